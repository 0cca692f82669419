package com.dranotec.heli_robo;

import static org.junit.Assert.*;
import static com.dranotec.heli_robo.GameDriver.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;

/** Issue 9, from GameApplication.create with -map: the level objects in play. */
public class LevelObjectsTest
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

	private static DrawableObject find(String name)
	{
		return (DrawableObject)Engine.scene.find(name);
	}

	/** The gate's top parts slide 175 out when it opens (its closed x is -60/60 in these levels). */
	private static boolean slidOpen(String gate)
	{
		DrawableObject g = find(gate);
		return g.getChildByName("top_l").location.getX() == -235f && g.getChildByName("top_r").location.getX() == 235f;
	}

	private static Object field(Object o, String name)
	{
		try
		{
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void switchesSignsModulesAndPlugsOpenTheirGates()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/objects_gates");
		runUntil(() -> slidOpen("gate_switch"), 600);
		assertTrue("the laser cannon's beam presses the laser switch", slidOpen("gate_laser"));
		assertFalse(slidOpen("gate_module"));
		DrawableObject sign = find("sign");
		assertTrue(sign.getChildByName("sign_on").isInvisible);
		hold(Keys.UP, 20);
		for(int i = 0; i < 5 && !(Boolean)field(find("module"), "isDestroyed"); i++)
		{
			hold(Keys.S, 10);
			HeadlessEngine.frames(20);
		}
		runUntil(() -> slidOpen("gate_module"), 600);
		assertFalse("the sign listed before the gate toggled too", sign.getChildByName("sign_on").isInvisible);
	}
}
