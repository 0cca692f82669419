package com.dranotec.heli_robo;

import static org.junit.Assert.*;
import static com.dranotec.heli_robo.GameDriver.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;

public class LevelFlowTest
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
	public void explore()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/awakening", "-startx", "400", "-starty", "100");
		DrawableObject key = (DrawableObject)Engine.scene.find("key");
		runUntil(() -> copter.location.getY() > 200f, 400);
		Gdx.input.getInputProcessor().keyDown(Keys.SPACE);
		runUntil(() -> copter.linkedActor == key, 10);
		hold(Keys.UP, 60);
		hold(Keys.RIGHT, 200, () -> copter.location.getX() > 860f);
		HeadlessEngine.frames(30);
		for(int i = 0; i < 100 && Math.abs(copter.location.getX() - 900f) > 4f; i++)
		{
			hold(copter.location.getX() < 900f ? Keys.RIGHT : Keys.LEFT, 2);
		}
		System.err.println("XX copter " + copter.location.getX() + " key " + key.location.getX() + "," + key.location.getY());
		HeadlessEngine.frames(60);
		System.err.println("XX copter " + copter.location.getX() + " key " + key.location.getX() + "," + key.location.getY());
		Gdx.input.getInputProcessor().keyUp(Keys.SPACE);
		for(int i = 0; i < 40; i++)
		{
			HeadlessEngine.frames(3);
			System.err.println("XY " + i + " copter " + copter.location.getX() + "," + copter.location.getY() + " frame " + ((DrawableObject)Engine.scene.find("goal")).graphics.currentSprite.getFrameIndex() + " floppy " + Engine.scene.find("floppy"));
		}
		runUntil(() -> Engine.scene.find("floppy") != null, 300);
		DrawableObject floppy = (DrawableObject)Engine.scene.find("floppy");
		for(int i = 0; i < 8; i++)
		{
			HeadlessEngine.frames(30);
			System.err.println("XX " + i + " copter " + copter.location.getX() + "," + copter.location.getY() + " floppy " + floppy.location.getX() + "," + floppy.location.getY() + " inv " + copter.isInvisible);
		}
		hold(Keys.UP, 60, () -> copter.location.getY() < 130f);
		run(() -> copter.location.getY() > 150f, 200);
		Gdx.input.getInputProcessor().keyDown(Keys.SPACE);
		boolean got = run(() -> copter.linkedActor == floppy, 10);
		System.err.println("XX grabbed " + got + " " + copter.linkedActor + " " + copter.location.getY() + " ctl " + copter.isControllable + " pinned " + copter.isPinned + " inst " + (Mocopter.instances.get(0) == copter));
		for(int i = 0; i < 20; i++)
		{
			HeadlessEngine.frames(30);
			System.err.println("XX " + i + " scene " + Engine.getCurrentScene() + " warp " + Engine.scene.find("warp_effect") + " lvl " + LevelManager.getCurrentLevel() + " map " + Engine.scene.find("LevelSelectMap"));
		}
	}
}
