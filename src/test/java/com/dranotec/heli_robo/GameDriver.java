package com.dranotec.heli_robo;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.Gdx;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.engine.SceneGraph;

/** Starts the program as GameApplication.create does and drives it with keys, frame by frame. */
public final class GameDriver
{
	private GameDriver()
	{
	}

	/** As a new process: the headless backend, no arguments, no level chosen, no transition or listener left. Call from @Before. */
	public static void newProcess()
	{
		HeadlessEngine.startApp();
		Engine.args.clear();
		LevelManager.manualLevel = null;
		Engine.overlays = new SceneGraph();
		Event.clearListeners();
	}

	/** Starts the program with these arguments and runs it until the player copter is in a scene of that class. */
	public static Mocopter start(Class<?> sceneClass, String... args)
	{
		Engine.args.addAll(Arrays.asList(args));
		new GameApplication().create();
		runUntil(() -> sceneClass.isInstance(Engine.getCurrentScene()) && Engine.scene.find("player") != null, 900);
		return Mocopter.instances.get(0);
	}

	/** Runs frames until done or maxFrames; tells whether done was reached. */
	public static boolean run(BooleanSupplier done, int maxFrames)
	{
		for(int i = 0; i < maxFrames && !done.getAsBoolean(); i++)
		{
			HeadlessEngine.frames(1);
		}
		return done.getAsBoolean();
	}

	public static void runUntil(BooleanSupplier done, int maxFrames)
	{
		assertTrue("reached within " + maxFrames + " frames", run(done, maxFrames));
	}

	/** Holds the key for the given frames or until done, then releases it; tells whether done was reached. */
	public static boolean hold(int key, int frames, BooleanSupplier done)
	{
		Gdx.input.getInputProcessor().keyDown(key);
		boolean reached = run(done, frames);
		Gdx.input.getInputProcessor().keyUp(key);
		HeadlessEngine.frames(1);
		return reached;
	}

	public static void hold(int key, int frames)
	{
		hold(key, frames, () -> false);
	}
}
