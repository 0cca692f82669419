package com.dranotec.heli_robo;

import static org.junit.Assert.*;
import static com.dranotec.heli_robo.GameDriver.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.actor.Actor;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;

public class EnemiesTest
{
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

	@Test
	public void scratch()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/enemies_walkers");
		String[] names = { "pushbot", "missilebot", "critter1", "spiderbot", "spidergunner", "zapbot" };
		for (String n : names)
		{
			DrawableObject e = Engine.scene.find(n);
			System.out.println("XX " + n + " " + e + (e == null ? "" : " " + e.getClass().getSimpleName() + " at " + e.location.getX() + "," + e.location.getY()));
		}
		HeadlessEngine.frames(60);
		for (String n : names)
		{
			DrawableObject e = Engine.scene.find(n);
			copter.location.set(e.location.getX() - 300, 380f, copter.location.getZ());
			float x0 = e.location.getX();
			float y0 = e.location.getY();
			for (int f = 0; f < 12; f++)
			{
				HeadlessEngine.frames(30);
				System.out.println("XX    " + n + " " + e.location.getX() + "," + e.location.getY() + " dir " + ((Actor) e).getDirection() + " frame " + (e.graphics.currentSprite == null ? -1 : e.graphics.currentSprite.getFrame()) + " copter hp " + copter.health.getValue());
			}
			System.out.println("XX " + n + " moved " + x0 + "," + y0 + " -> " + e.location.getX() + "," + e.location.getY() + " copter hp " + copter.health.getValue());
			copter.health.setValue(10f);
			copter.location.set(e.location.getX() - 250, 420f, copter.location.getZ());
			hold(Keys.RIGHT, 2);
			for (int i = 0; i < 6 && Engine.scene.find(n) != null; i++)
			{
				copter.location.set(copter.location.getX(), 420f, copter.location.getZ()); hold(Keys.S, 2);
				HeadlessEngine.frames(20);
				System.out.println("XX   shot " + i + " hp " + ((Actor) e).health.getValue() + " copter " + copter.location.getX() + "," + copter.location.getY() + " e " + e.location.getX());
			}
			System.out.println("XX " + n + " after shots: in scene " + (Engine.scene.find(n) != null));
		}
	}
}
