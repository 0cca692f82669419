/*
 * JUnit tests drive the game headlessly through GameDriver, pressing keys frame by frame, to check
 * replay recording, playback and the title's attract demo. Each test runs between
 * GameDriver.newProcess and Engine.clearScene. The first test records a level with F5 and checks
 * the saved file against the replay in memory. It then plays that replay back with F6 and compares
 * the final copter position with the one at the end of recording. The second test waits on an idle
 * title for one of the shipped replays, then checks that ENTER, F1 and the replay's end each lead
 * where they should.
 */
package com.dranotec.heli_robo;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.engine.Replay;
import com.dranotec.engine.SoundPlayer;

import static com.dranotec.heli_robo.GameDriver.*;

/** From GameApplication.create: F5 records a level from its start, F6 plays it back, the title's attract demo. */
public class ReplayTest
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
	public void f5RecordsTheLevelFromItsStartAndF6PlaysItBackToWhereTheRecordingStopped() throws Exception
	{
		Mocopter first = start(GameplayScene.class, "-map", "dat/lvl/awakening");
		HeadlessEngine.frames(200);
		hold(Keys.RIGHT, 40);
		hold(Keys.F5, 1);
		// F5 restarts the level, so the wait is for slot 0 of Mocopter.instances to hold a new
		// copter and for the scene's held flag to clear, bounded by 600 frames.
		runUntil(() -> Mocopter.instances.get(0) != first && !Engine.getCurrentScene().held, 600);
		assertTrue(Engine.isRecording());
		Mocopter copter = Mocopter.instances.get(0);
		assertEquals("the level starts again", -1000f, copter.location.getX(), 0.5f);
		hold(Keys.UP, 20);
		hold(Keys.F6, 1); // ignored while recording, and recorded
		assertTrue(Engine.isRecording());
		hold(Keys.UP, 20);
		// RIGHT goes down through the input processor directly rather than through hold, so it
		// stays pressed over the next 100 frames and over the F5 frame too.
		Gdx.input.getInputProcessor().keyDown(Keys.RIGHT);
		HeadlessEngine.frames(100);
		Gdx.input.getInputProcessor().keyDown(Keys.F5); // with RIGHT held, so the last recorded frame moves it
		HeadlessEngine.frames(1);
		Gdx.input.getInputProcessor().keyUp(Keys.F5);
		Gdx.input.getInputProcessor().keyUp(Keys.RIGHT);
		HeadlessEngine.frames(1);
		// Taken after the frame that ends the recording; playback must reproduce this position to
		// within 0.01.
		float x = copter.location.getX(), y = copter.location.getY();
		assertFalse(Engine.isRecording());
		// The file sits in the working directory under the replay's name plus .dat; comparing
		// level, player_form, seed and frame count after parsing checks that it matches the replay
		// in memory.
		File file = new File(Engine.getReplay().name + ".dat");
		Replay saved = Replay.parseReplay(new String(Files.readAllBytes(file.toPath()), "UTF-8"), null);
		// Deleted before the asserts, so a failing assert leaves no file behind.
		file.delete();
		assertEquals("dat/lvl/awakening", saved.levelId);
		assertEquals("ATMOCOPTER", saved.getProperty("player_form"));
		assertEquals(Engine.getReplay().initialRandomSeed, saved.initialRandomSeed);
		assertEquals(Engine.getReplay().getFrameCount(), saved.getFrameCount());

		hold(Keys.F6, 1);
		// Playback also restarts the level, so a new Mocopter in slot 0 marks that it has begun.
		runUntil(() -> Engine.isReplaying() && Mocopter.instances.get(0) != copter, 600);
		Mocopter played = Mocopter.instances.get(0);
		assertEquals("from the level's start", -1000f, played.location.getX(), 0.5f);
		runUntil(() -> !Engine.isReplaying(), 600);
		assertEquals("where the recording stopped", x, played.location.getX(), 0.01f);
		assertEquals(y, played.location.getY(), 0.01f);
		assertTrue("in the air, far from the start", x > -500f && y < 200f);
		// When playback ends the game shows the title, and the -map argument then leads back into
		// the level; the wait ends once that scene is no longer held.
		runUntil(() -> Engine.getCurrentScene() instanceof TitleScene, 300);
		runUntil(() -> Engine.getCurrentScene() instanceof GameplayScene && !Engine.getCurrentScene().held, 600); // -map
		assertFalse("the F5 released at its end starts no recording", Engine.isRecording() || GameplayScene.recording);
		// The first F6 starts a playback of the replay in memory, and the second one stops it at
		// once.
		hold(Keys.F6, 1);
		runUntil(() -> Engine.isReplaying(), 600);
		hold(Keys.F6, 1);
		assertFalse("the player's F6 stops a playback", Engine.isReplaying());
	}

	@Test
	public void anIdleTitleOrF1PlaysAShippedReplayOfAwakeningAndEnterReturnsToTheTitle() throws Exception
	{
		// The wait allows 60 * 25 + 300 = 1800 frames for the idle title to start the demo;
		// -high_volume_attract is checked below as a raw attract volume of exactly 1.
		start(TitleScene.class, "-controller", "-high_volume_attract");
		runUntil(() -> Engine.getCurrentScene() instanceof GameplayScene && !Engine.getCurrentScene().held, 60 * 25 + 300);
		assertTrue("attract mode", LevelManager.skipIntro);
		assertTrue(Engine.isReplaying());
		Replay first = Engine.getReplay();
		// The == comparison requires the engine to play the very object Asset.load returns for
		// that path, not an equal one.
		assertTrue(first == Asset.load("dat/replay/replay_" + shippedIndex(first)).get(0));
		assertEquals(first.levelId, LevelManager.getCurrentLevel());
		Mocopter copter = Mocopter.instances.get(0);
		assertEquals("at the level's start", -1000f, copter.location.getX(), 0.5f);
		// 7 * 60 + 30 = 450 frames, seven and a half seconds at 60 frames a second, after which
		// the copter must be more than 50 away from x = -1000.
		HeadlessEngine.frames(7 * 60 + 30);
		assertNotEquals("flown by the replay", -1000f, copter.location.getX(), 50f);
		// getRawVolume is read by reflection with setAccessible, and a delta of 0 demands exactly
		// 1.
		Method volume = SoundPlayer.class.getDeclaredMethod("getRawVolume");
		volume.setAccessible(true);
		assertEquals("the first attract sound, at full volume", 1f, (Float)volume.invoke(SoundPlayer.get("attract_sound")), 0f);

		hold(Keys.ENTER, 1);
		runUntil(() -> Engine.getCurrentScene() instanceof TitleScene && !Engine.getCurrentScene().held, 600);
		assertFalse(LevelManager.skipIntro);
		assertFalse(Engine.isReplaying());

		hold(Keys.F1, 1);
		runUntil(() -> Engine.getCurrentScene() instanceof GameplayScene && Engine.isReplaying(), 600);
		assertNotSame("another shipped replay", first, Engine.getReplay());
		// Called only for its asserts: it fails unless the new replay is one of the shipped ones.
		shippedIndex(Engine.getReplay());
		// 1500 frames cover the whole shipped replay and the return to the title.
		runUntil(() -> Engine.getCurrentScene() instanceof TitleScene && !Engine.getCurrentScene().held, 1500);
		assertFalse("at its end it returns to the title", LevelManager.skipIntro);
		assertFalse("the F5 released at its end starts no recording", Engine.isRecording() || GameplayScene.recording);
	}

	/**
	 * Loads replay_0 to replay_3, asserts that each is a replay of awakening in ATMOCOPTER form,
	 * and returns the index whose loaded object is the given replay by identity.
	 */
	private static int shippedIndex(Replay replay)
	{
		for (int i = 0; i < 4; i++)
		{
			Replay shipped = (Replay)Asset.load("dat/replay/replay_" + i).get(0);
			assertEquals("dat/lvl/awakening", shipped.levelId);
			assertEquals("ATMOCOPTER", shipped.getProperty("player_form"));
			if (shipped == replay)
			{
				return i;
			}
		}
		// fail throws, so the return of -1 after it is never reached.
		fail("not a shipped replay");
		return -1;
	}
}
