package com.dranotec.heli_robo;

import static org.junit.Assert.*;
import static com.dranotec.heli_robo.GameDriver.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.actor.Actor;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.heli_robo.enemy.*;

/**
 * Issue 10, from GameApplication.create with -map: the enemies of dat/lvl/enemies_all (one in each
 * walled pen, plainest data) load through the level loader, move or fire as their code says, hurt
 * the copter and fall to its eye beam (S).
 */
public class EnemiesTest
{
	private Mocopter copter;

	@Before
	public void newProcess()
	{
		GameDriver.newProcess();
	}

	@After
	public void leaveScenes()
	{
		Engine.clearScene();
	}

	private Actor enemy(String name, Class<?> type)
	{
		Object found = Engine.scene.find(name);
		assertTrue(name + " loaded as " + type.getSimpleName(), type.isInstance(found));
		return (Actor) found;
	}

	/** Puts the copter at x,y at rest, as after flying there. */
	private void place(float x, float y)
	{
		copter.location.set(x, y, copter.location.getZ());
		copter.location.velocity.setXY(0f, 0f);
		copter.velocity.setXY(0f, 0f);
	}

	/** Runs until the enemy has walked at least 40 one way and then 40 back. */
	private static boolean walksToAndFro(Actor e, int frames)
	{
		float[] far = { e.location.getX(), e.location.getX() }; // the turning point and the start
		return run(() -> {
			float x = e.location.getX();
			if(Math.abs(x - far[1]) > Math.abs(far[0] - far[1]))
			{
				far[0] = x;
			}
			return Math.abs(far[0] - far[1]) > 40f && Math.abs(x - far[0]) > 40f;
		}, frames);
	}

	/** Runs until the copter has lost health; the copter starts with full health. */
	private boolean hurtsCopter(int frames)
	{
		copter.health.setValue(10f);
		return run(() -> copter.health.getValue() < 10f, frames);
	}

	/**
	 * The copter, at the enemy's height on the roomier side of its pen and facing it, fires the
	 * eye beam until the enemy is gone.
	 */
	private void shootDown(String name)
	{
		Actor e = (Actor) Engine.scene.find(name);
		copter.health.setValue(10f);
		for(int i = 0; i < 8 && Engine.scene.find(name) != null; i++)
		{
			float side = e.location.getX() > Math.round(e.location.getX() / 3000f) * 3000f ? 1f : -1f;
			place(e.location.getX() - 200f * side, e.location.getY());
			hold(side > 0f ? Keys.RIGHT : Keys.LEFT, 1);
			hold(Keys.S, 2);
			HeadlessEngine.frames(25);
		}
		assertNull(name + " destroyed by the eye beam", Engine.scene.find(name));
		assertTrue(name + " died", e.health.getValue() <= 0f);
	}

	@Test
	public void walkersWalkTurnAtWallsHurtOnContactAndFallToTheEyeBeam()
	{
		copter = start(GameplayScene.class, "-map", "dat/lvl/enemies_all");
		String[] names = { "pushbot", "missilebot", "critter1", "spiderbot", "spidergunner", "zapbot" };
		Class<?>[] types = { PushBot.class, MissileBot.class, Critter1.class, SpiderBot.class, SpiderGunner.class, ZapBot.class };
		for(int i = 0; i < names.length; i++)
		{
			Actor e = enemy(names[i], types[i]);
			place(3000f * (i + 1) + 1500f, 440f); // outside the pen
			assertTrue(names[i] + " walked to a wall and back", walksToAndFro(e, 1500));
			assertTrue(names[i] + " stays in its pen", Math.abs(e.location.getX() - 3000f * (i + 1)) < 600f);

			place(e.location.getX() - 40f, e.location.getY());
			assertTrue(names[i] + " hurts the copter on contact", hurtsCopter(30));
			float hp = copter.health.getValue();
			for(int f = 0; f < 5; f++)
			{
				place(e.location.getX() - 40f, e.location.getY());
				HeadlessEngine.frames(1);
			}
			assertEquals(names[i] + ": the copter is invincible for a while after a hit", hp, copter.health.getValue(), 0f);
			shootDown(names[i]);
		}
	}
}
