package com.dranotec.heli_robo;

import static org.junit.Assert.*;
import static com.dranotec.heli_robo.GameDriver.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.engine.Body;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.heli_robo.enemy.*;
import com.dranotec.heli_robo.enemy.boss.Boss;
import com.dranotec.heli_robo.enemy.boss.Fist;

/**
 * From GameApplication.create with -map: the enemies of dat/lvl/enemies_all (one in each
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

	/** Starts the level with -map and runs until its opening transition is over. */
	private void startLevel(String level)
	{
		copter = start(GameplayScene.class, "-map", level);
		HeadlessEngine.frames(300);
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

	/**
	 * Hovers the copter at hoverX outside the pen, where the whole pen is on screen (an enemy off
	 * screen stands still), until the enemy has walked at least 40 one way and then 40 back.
	 */
	private boolean walksToAndFro(Actor e, float hoverX, int frames)
	{
		float[] far = { e.location.getX(), e.location.getX() }; // the turning point and the start
		return hover(hoverX, 0f, frames, () -> {
			float x = e.location.getX();
			if(Math.abs(x - far[1]) > Math.abs(far[0] - far[1]))
			{
				far[0] = x;
			}
			return Math.abs(far[0] - far[1]) > 40f && Math.abs(x - far[0]) > 40f;
		});
	}

	/** Holds the copter at x,y (as if it hovered there) for up to frames or until done. */
	private boolean hover(float x, float y, int frames, BooleanSupplier done)
	{
		return run(() -> {
			place(x, y);
			return done.getAsBoolean();
		}, frames);
	}

	/** An attack of the enemy's (its hit data names it) is in the scene. */
	private static boolean fired(Actor e, String name)
	{
		for(Object o : Engine.scene.findAll(name))
		{
			if(o instanceof Attack && ((Attack) o).hitData.target == e)
			{
				return true;
			}
		}
		return false;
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
		shootDown(name, 200f);
	}

	private void shootDown(String name, float distance)
	{
		Actor e = (Actor) Engine.scene.find(name);
		copter.health.setValue(10f);
		for(int i = 0; i < 8 && Engine.scene.find(name) != null; i++)
		{
			float side = e.location.getX() > Math.round(e.location.getX() / 3000f) * 3000f ? 1f : -1f;
			place(e.location.getX() - distance * side, e.location.getY());
			hold(side > 0f ? Keys.RIGHT : Keys.LEFT, 1);
			hold(Keys.S, 2);
			HeadlessEngine.frames(25);
		}
		assertNull(name + " destroyed by the eye beam", Engine.scene.find(name));
		assertTrue(name + " was hit", e.health.getValue() < 8f);
	}

	@Test
	public void walkersWalkTurnAtWallsHurtOnContactAndFallToTheEyeBeam()
	{
		startLevel("dat/lvl/enemies_all");
		String[] names = { "pushbot", "missilebot", "critter1", "spiderbot", "spidergunner", "zapbot" };
		Class<?>[] types = { PushBot.class, MissileBot.class, Critter1.class, SpiderBot.class, SpiderGunner.class, ZapBot.class };
		for(int i = 0; i < names.length; i++)
		{
			Actor e = enemy(names[i], types[i]);
			assertTrue(names[i] + " walked to a wall and back", walksToAndFro(e, 3000f * (i + 1) + 500f, 1500));
			assertTrue(names[i] + " stays in its pen", Math.abs(e.location.getX() - 3000f * (i + 1)) < 300f);

			place(e.location.getX() - 40f, e.location.getY());
			assertTrue(names[i] + " hurts the copter on contact", hurtsCopter(30));
			float hp = copter.health.getValue();
			assertEquals(names[i] + ": by its contact damage once, though two of its bodies touch the copter", 8f, hp, 0f);
			for(int f = 0; f < 5; f++)
			{
				place(e.location.getX() - 40f, e.location.getY());
				HeadlessEngine.frames(1);
			}
			assertEquals(names[i] + ": the copter is invincible for a while after a hit", hp, copter.health.getValue(), 0f);
			shootDown(names[i]);
		}
	}

	@Test
	public void shootersFireAtTheCopterNotAtThemselvesAndFallToTheEyeBeam()
	{
		startLevel("dat/lvl/enemies_all");

		// MiniSentry steers at the copter and fires a small electric ball (power 1) every 2.5 s.
		Actor mini = enemy("minisentry", MiniSentry.class);
		float x = mini.location.getX();
		float y = mini.location.getY();
		copter.health.setValue(10f);
		hover(x + 500f, y + 100f, 60, () -> false);
		assertTrue("it steers at the copter", mini.location.getX() > x + 2f && mini.location.getY() > y + 2f);
		assertTrue("minisentry fires", hover(x + 500f, y, 300, () -> fired(mini, "shot")));
		assertTrue("its shot hurts the copter", hover(x + 500f, mini.location.getY(), 120, () -> copter.health.getValue() < 10f));
		assertEquals("by its power", 9f, copter.health.getValue(), 0f);
		shootDown("minisentry");

		// MegaSentry faces the copter and fires an electric ball (power 2), then junk from its
		// launchers; none of its shots hit itself.
		Actor mega = enemy("megasentry", MegaSentry.class);
		x = mega.location.getX();
		y = mega.location.getY();
		copter.health.setValue(10f);
		assertTrue("megasentry fires", hover(x - 400f, y, 300, () -> fired(mega, "shot")));
		assertEquals("facing the copter", -1f, mega.scale.getX(), 0f);
		assertTrue("its shots hurt the copter", hover(x - 400f, y, 120, () -> copter.health.getValue() < 10f));
		float hp = copter.health.getValue();
		assertTrue("by the power of the ball (2) or junk (4)", hp == 8f || hp == 6f);
		hover(x - 400f, y, 600, () -> {
			copter.health.setValue(10f); // kept alive while the sentry goes through its cycle
			return false;
		});
		assertEquals("it never hits itself", 8f, mega.health.getValue(), 0f);
		shootDown("megasentry");

		// LaserBot opens (its animation ends), aims at the copter and fires a laser beam.
		Actor laserBot = enemy("laserbot", LaserBot.class);
		x = laserBot.location.getX();
		y = laserBot.location.getY();
		copter.health.setValue(10f);
		assertTrue("the laser hurts the copter", hover(x - 400f, y, 900, () -> copter.health.getValue() < 10f));
		assertNotNull("a laser beam is out", Engine.scene.find("laser"));
		shootDown("laserbot");

		// The Plugulon builds its prop and plug bodies from its shapes and fires an electric ball
		// (power 2) at the copter within 1000.
		Actor plug = enemy("plugulon", PropGrabber.class);
		assertTrue(plug.getComponent("prop_cbb") instanceof Body && plug.getComponent("plug_cbb") instanceof Body);
		x = plug.location.getX();
		y = plug.location.getY();
		copter.health.setValue(10f);
		assertTrue("plugulon fires", hover(x - 400f, y, 600, () -> fired(plug, "shot")));
		assertTrue("its ball hurts the copter", hover(x - 400f, y, 120, () -> copter.health.getValue() < 10f));
		assertEquals("by its power", 8f, copter.health.getValue(), 0f);
		shootDown("plugulon");

		// MissileBot stops under the copter and launches a missile that homes in and hits (3).
		Actor missileBot = enemy("missilebot", MissileBot.class);
		copter.health.setValue(10f);
		hover(missileBot.location.getX() + 800f, 100f, 60, () -> false); // in sight first, as when flying to it
		assertTrue("missilebot launches", hover(missileBot.location.getX(), 100f, 300, () -> Engine.scene.find("missile") instanceof Missile));
		Missile missile = (Missile) Engine.scene.find("missile");
		float mx = missileBot.location.getX();
		assertTrue("the missile hits the copter", hover(mx + Math.signum(6000f - mx) * 200f, 0f, 600, () -> copter.health.getValue() < 10f));
		assertEquals("by its power", 7f, copter.health.getValue(), 0f);
		HeadlessEngine.frames(2);
		assertNotSame("and is gone", missile, Engine.scene.find("missile"));

		// SpiderGunner charges and fires bursts of small electric balls (power 1) at the copter.
		Actor gunner = enemy("spidergunner", SpiderGunner.class);
		x = gunner.location.getX() - 200f;
		copter.health.setValue(10f);
		assertTrue("spidergunner fires", hover(x, 300f, 600, () -> fired(gunner, "shot")));
		assertTrue("its shots hurt the copter", hover(x, 300f, 120, () -> copter.health.getValue() < 10f));
		assertEquals("by their power", 9f, copter.health.getValue(), 0f);
	}

	/** dat/lvl/enemies_far: an enemy off screen does nothing. */
	@Test
	public void aMegaSentryFarOffScreenFiresNothing()
	{
		startLevel("dat/lvl/enemies_far");
		Actor mega = enemy("megasentry", MegaSentry.class);
		copter.health.setValue(10f);
		assertFalse("6000 away it fires nothing", run(() -> fired(mega, "shot"), 600));
		assertEquals(10f, copter.health.getValue(), 0f);
	}

	/** A LaserBot that opened with the copter 1500 or more away closes again. */
	@Test
	public void aLaserBotThatOpenedWithTheCopterFarFiresWhenItComesNear()
	{
		startLevel("dat/lvl/enemies_far");
		Actor laserBot = enemy("laserbot", LaserBot.class);
		float x = laserBot.location.getX();
		float y = laserBot.location.getY();
		hover(x + 1700f, y, 400, () -> false); // it opens and, the copter far, closes
		assertTrue("near, it opens again and fires", hover(x + 400f, y, 1200, () -> Engine.scene.find("laser") != null));
	}

	@Test
	public void hazardsMagnetMineAndCrusherHurtTheCopterAndDie()
	{
		startLevel("dat/lvl/enemies_all");

		// A MagnetMine turns red and pulls itself to an actor in its sensor; touching its hazard
		// box hurts the copter and blows the mine up.
		Actor mine = enemy("magnetmine", MagnetMine.class);
		float x = mine.location.getX();
		float y = mine.location.getY();
		copter.health.setValue(10f);
		assertTrue("the mine is pulled to the copter", hover(x - 250f, y, 60, () -> mine.location.getX() < x - 20f));
		assertEquals("red", mine.graphics.currentSprite.name);
		place(mine.location.getX(), mine.location.getY()); // onto its hazard box
		HeadlessEngine.frames(1);
		float hp = copter.health.getValue();
		assertEquals("and hurts it once, not once per collision pass", 8f, hp, 0f);
		HeadlessEngine.frames(2);
		assertNull("the mine blew up", Engine.scene.find("magnetmine"));
		assertTrue(mine.health.getValue() > 0f);
		HeadlessEngine.frames(60);
		assertEquals("and hurts no more", hp, copter.health.getValue(), 0f);

		// Another mine, shot from beyond its sensor.
		enemy("magnetmine_b", MagnetMine.class);
		shootDown("magnetmine_b", 360f);

		// The Crusher strikes down to the floor, returns and strikes again; it hurts the copter
		// under it.
		Actor crusher = enemy("crusher", Crusher.class);
		place(crusher.location.getX() + 800f, 440f); // out of the pen
		float[] span = { crusher.location.getY(), crusher.location.getY() }; // highest, lowest
		assertTrue("the crusher strikes down to the floor and returns", run(() -> {
			float cy = crusher.location.getY();
			span[0] = Math.min(span[0], cy);
			span[1] = Math.max(span[1], cy);
			return span[1] - span[0] > 250f && cy < span[1] - 100f;
		}, 900));
		assertEquals("the floor stops it (top 500, its box 64 high)", 436f, span[1], 2f);
		copter.health.setValue(10f);
		assertTrue("it hurts the copter under it", hover(crusher.location.getX(), 440f, 600, () -> copter.health.getValue() < 10f));
		shootDown("crusher");
	}

	@Test
	public void bossStartsOnBossEnableFromItsLevelItsFistRisesTracksAndSlamsAndTheBossFallsToTheEyeBeam()
	{
		startLevel("dat/lvl/enemies_boss");
		Actor boss = enemy("boss", Boss.class);
		Actor fist = enemy("fist", Fist.class);
		assertFalse("the boss waits", boss.active);
		assertFalse(fist.active);
		float fistY = fist.location.getY();
		HeadlessEngine.frames(120);
		assertEquals("and so does its fist", fistY, fist.location.getY(), 0f);

		// The level's cutscene area sends boss_enable to the boss when the copter flies in.
		assertTrue("entering the area starts the fight", hold(Keys.RIGHT, 300, () -> boss.active));
		assertTrue(fist.active);

		// Every 7 s the fist rises 400 above the copter, glides over it and slams down on
		// boss_floor.
		float floorTop = Engine.scene.find("boss_floor").getMinY();
		float[] highest = { fist.location.getY() };
		assertTrue("the fist rises above the copter", run(() -> {
			highest[0] = Math.min(highest[0], fist.location.getY());
			return highest[0] < copter.location.getY() - 350f;
		}, 900));
		assertTrue("glides over the copter", run(() -> Math.abs(fist.location.getX() - copter.location.getX()) < 5f, 300));
		float[] lowest = { fist.location.getY() };
		run(() -> {
			lowest[0] = Math.max(lowest[0], fist.location.getY());
			return false;
		}, 120);
		assertEquals("and slams down onto boss_floor", floorTop, lowest[0] + fist.getHeight() / 2f, 1f);

		shootDown("boss");
		assertTrue("the boss died", boss.health.getValue() <= 0f);
	}
}
