/*
 * Drives the game headlessly through GameDriver, key by key and frame by frame, to check what
 * happens around a level rather than inside it: finishing and saving, the world map, the pause
 * menu, leaving a stage and losing every life. Setup deletes the save file before the process
 * state is reset, and teardown deletes it again, so a save written by one test cannot mark levels
 * cleared or unlocked in another. The map helpers look overlays up by name and return null while
 * the map is not up, so tests poll them through run or runUntil instead of reading them once.
 */
package com.dranotec.heli_robo;

import static org.junit.Assert.*;
import static com.dranotec.heli_robo.GameDriver.*;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.engine.ControllerState;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.engine.SceneGraph;
import com.dranotec.engine.Text;

/** From GameApplication.create: a level's end, saving, the world map, the pause menu and game over. */
public class LevelFlowTest
{
	/** Where Engine.save writes in a test run (no user path). */
	private static final File SAVE = new File("save.dat");

	@Before
	public void newProcess()
	{
		SAVE.delete();
		GameDriver.newProcess();
	}


	@After
	public void leaveScenes()
	{
		// The scene is cleared so the next test's newProcess starts with none left over; the save
		// is removed for the same reason setup removes it.
		Engine.clearScene();
		SAVE.delete();
	}

	private static LevelSelectMap map()
	{
		// Null while no overlay has this name, which callers read as "the map is not up yet".
		return (LevelSelectMap)Engine.overlays.find("LevelSelectMap");
	}

	private static LevelSelect sector()
	{
		return (LevelSelect)Engine.overlays.find("sector_1");
	}

	/** Runs until the map's level select listens (the world map pin's turn has come). */
	private static LevelSelect mapReady()
	{
		// All three must hold at once; sector() is looked up again for each check because the
		// overlay can appear between frames. Fails the test after 900 frames.
		runUntil(() -> sector() != null && sector().initialized && Engine.overlays.find("WorldMap").handlingEvents, 900);
		return sector();
	}

	private static int transitions()
	{
		// Tests compare this with 1 to check that repeated key presses start only one transition.
		return Engine.overlays.findAll("transition").size();
	}

	@Test
	public void finishingAwakeningSavesItUnlocksTheSecondLevelAndTheMapStartsItOnTheNextRun() throws Exception
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/awakening", "-startx", "400", "-starty", "100");
		DrawableObject key = (DrawableObject)Engine.scene.find("key");
		DrawableObject goal = (DrawableObject)Engine.scene.find("goal");
		// y grows downward, so this waits for the copter to sink from its start height of 100 to
		// the key.
		runUntil(() -> copter.location.getY() > 200f, 400);
		// SPACE is pressed directly, not through hold, so the grab stays held through the holds
		// below until its keyUp.
		Gdx.input.getInputProcessor().keyDown(Keys.SPACE);
		runUntil(() -> copter.linkedActor == key, 10);
		hold(Keys.UP, 60);
		hold(Keys.RIGHT, 200, () -> copter.location.getX() > 860f);
		// Centres the copter within 4 of x 900 and under 5 speed: each round taps RIGHT or LEFT
		// for one frame only while it is off, then lets it settle 3 frames; capped at 200 rounds.
		for(int i = 0; i < 200 && (Math.abs(copter.location.getX() - 900f) > 4f || Math.abs(copter.getVelocity()[0]) > 5f); i++)
		{
			if(Math.abs(copter.location.getX() - 900f) > 4f)
			{
				hold(copter.location.getX() < 900f ? Keys.RIGHT : Keys.LEFT, 1);
			}
			HeadlessEngine.frames(3);
		}
		// Releasing the grab drops the key onto the goal.
		Gdx.input.getInputProcessor().keyUp(Keys.SPACE);
		runUntil(() -> key.parent == goal, 120);
		runUntil(() -> Engine.scene.find("floppy") != null, 300);
		assertEquals("the floppy comes at the finish's frame 17", 17, goal.graphics.currentSprite.getFrameIndex());
		assertTrue("with the finish hull", goal.hasChild("terrain_cbb"));
		runUntil(() -> !goal.graphics.currentSprite.isPlaying(), 300);
		DrawableObject floppy = (DrawableObject)Engine.scene.find("floppy");
		assertFalse("the copter is shown again", copter.isInvisible);
		assertEquals("risen out of the goal", 204f, floppy.location.getY(), 1f);
		// Worked number: starting from y -32 and sinking 17 steps of 16 gives -32 + 272 = 240.
		assertEquals("the key sank with the top, from key_loc (y -32) 17 steps of 16", 240f, key.location.getY(), 1f);

		// Rises until above 130, then sinks back past 150 toward the floppy, which rose to 204.
		hold(Keys.UP, 60, () -> copter.location.getY() < 130f);
		run(() -> copter.location.getY() > 150f, 200);
		Gdx.input.getInputProcessor().keyDown(Keys.SPACE);
		runUntil(() -> copter.linkedActor == floppy, 10);
		assertNotNull("the grabbed floppy starts the warp", Engine.scene.find("warp_effect"));
		runUntil(() -> map() != null && map().initialized, 900);
		// The grab is let go only once the map has initialized, so the warp the grab started is
		// not cut short.
		Gdx.input.getInputProcessor().keyUp(Keys.SPACE);
		assertTrue(LevelManager.findLevelState("dat/lvl/awakening").cleared);
		assertFalse("its map_link is unlocked", LevelManager.findLevelState("dat/lvl/ascent").locked);
		assertTrue(SAVE.exists());

		DrawableObject resume = (DrawableObject)Engine.overlays.find("resume_text");
		runUntil(() -> resume.color.alpha == 1f, 600);
		assertFalse("the completion display waits for ENTER", Engine.overlays.find("WorldMap").handlingEvents);
		hold(Keys.ENTER, 1);
		assertEquals("then the map, at the level just played", "dat/lvl/awakening", mapReady().current.levelData.getAsset());
		DrawableObject coordinates = (DrawableObject)Engine.overlays.find("input_coordinates");
		assertTrue("the chain goes on with input_coordinates, the item after the display", run(() -> coordinates.color.alpha == 1f, 120));

		// The next start reads the save back; the title's floor switch then leads to the map.
		Engine.clearScene();
		// Unlike setup, this keeps save.dat, which the next start reads back.
		GameDriver.newProcess();
		Field noticeShown = TitleScene.class.getDeclaredField("noticeShown");
		noticeShown.setAccessible(true);
		// The field is private and static, so reflection sets it on no instance.
		noticeShown.set(null, true); // the demo notice and its control choice are not the subject here
		LevelManager.controlScheme = InputType.KEYBOARD;
		start(TitleScene.class);
		assertTrue(LevelManager.findLevelState("dat/lvl/awakening").cleared);
		hold(Keys.UP, 30); // off the floor
		assertTrue(hold(Keys.RIGHT, 600, () -> map() != null));
		LevelSelect select = mapReady();
		// RIGHT then LEFT checks the cursor moves both ways; the final RIGHT leaves it on ascent
		// for ENTER.
		hold(Keys.RIGHT, 1);
		assertEquals("dat/lvl/ascent", select.current.levelData.getAsset());
		hold(Keys.LEFT, 1);
		assertEquals("dat/lvl/awakening", select.current.levelData.getAsset());
		hold(Keys.RIGHT, 1);
		hold(Keys.ENTER, 1);
		runUntil(() -> map() == null && Engine.scene.find("player") != null && Engine.getCurrentScene() instanceof GameplayScene, 900);
		assertEquals("dat/lvl/ascent", LevelManager.getCurrentLevel());
		assertNotNull(Engine.scene.find("goal"));
	}

	@Test
	public void escPausesEnterResumesAndExitStageLeadsToTheMapWithoutClearingTheLevel()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/awakening");
		HeadlessEngine.frames(200);
		hold(Keys.ESCAPE, 1);
		assertTrue(Engine.scene.find("pause_menu") instanceof PauseMenu);
		// A second ESC while the menu is open must not stack another menu.
		hold(Keys.ESCAPE, 1);
		assertEquals("ESC over the pause menu opens no second one", 1, Engine.scene.findAll("pause_menu").size());
		float x = copter.location.getX();
		hold(Keys.RIGHT, 30);
		// 30 frames of RIGHT while paused must leave the copter within 0.01 of where it was.
		assertEquals("the scene halts", x, copter.location.getX(), 0.01f);
		hold(Keys.ENTER, 1);
		// 40 frames let the menu close before the copter is driven again.
		HeadlessEngine.frames(40);
		hold(Keys.RIGHT, 30);
		assertTrue("ENTER resumes", copter.location.getX() > x + 30f);
		hold(Keys.F10, 1);
		HeadlessEngine.frames(70);
		hold(Keys.ESCAPE, 1);
		assertNull("ESC over the copter select dialog is the dialog's", Engine.scene.find("pause_menu"));
		runUntil(() -> copter.isControllable, 120);

		hold(Keys.ESCAPE, 1);
		HeadlessEngine.frames(30);
		// Sent as a controller event rather than a key, moving the pause menu's selection to the
		// item that asks to exit the stage.
		Event.send(new Event(null, EventType.CONTROLLER, "select_up", new ControllerState()));
		HeadlessEngine.frames(30);
		assertTrue("Exit stage?", Engine.scene.find("dialog") instanceof DialogYesNo);
		hold(Keys.RIGHT, 1); // Yes
		hold(Keys.ENTER, 1);
		runUntil(() -> map() != null, 600);
		assertEquals("one transition", 1, transitions());
		mapReady();
		assertFalse("a stage left is not cleared", LevelManager.findLevelState("dat/lvl/awakening").cleared);
		// Leaving a stage clears nothing, so no save is written.
		assertFalse(SAVE.exists());
	}

	@Test
	public void inAMapRunEachMapWaitsForInputAndStartsTheLevelChosen()
	{
		start(GameplayScene.class, "-map", "dat/lvl/awakening");
		LevelSaveStatus ascent = LevelManager.findLevelState("dat/lvl/ascent");
		// Unlocked by hand and added to the save data so the map cursor can reach ascent without
		// finishing awakening.
		ascent.locked = false;
		Engine.getSaveData().addChild(ascent);
		for(String level : new String[] {"dat/lvl/ascent", "dat/lvl/awakening", "dat/lvl/ascent"})
		{
			HeadlessEngine.frames(100);
			hold(Keys.G, 1);
			HeadlessEngine.frames(60);
			hold(Keys.ENTER, 1);
			mapReady();
			// The map opens at the level just played, so RIGHT from awakening reaches ascent and
			// LEFT from ascent returns to awakening.
			hold(level.endsWith("ascent") ? Keys.RIGHT : Keys.LEFT, 1);
			hold(Keys.ENTER, 1);
			runUntil(() -> map() == null && Engine.getCurrentScene() instanceof GameplayScene && Engine.scene.find("player") != null, 900);
			assertEquals(level, LevelManager.getCurrentLevel());
			assertNotNull("with its title card", Engine.scene.find("title_card"));
		}
	}

	@Test
	public void aLevelOffTheWorldMapEndsOnTheMapWhoseDisplayCountsTheNutsCollected()
	{
		start(GameplayScene.class, "-map", "dat/lvl/services_stats", "-startx", "-200");
		runUntil(() -> LevelManager.getNutCount() == 1, 300);
		// Ends the level through the same event the grabbed floppy sends, without flying to one.
		Event.send(new Event(null, EventType.GAME, "grabbed_floppy")); // as the grabbed Floppy does
		runUntil(() -> map() != null && map().initialized, 900);
		Text nuts = (Text)Engine.overlays.find("nuts_text");
		// One nut collected of the level's two.
		runUntil(() -> nuts.getText().equals("1 / 2"), 600);
		hold(Keys.ENTER, 1);
		mapReady();
	}

	@Test
	public void inTheSecondLevelWithNoRoomNorSavePointDeathRespawnsAtTheStart()
	{
		Mocopter dying = start(GameplayScene.class, "-map", "dat/lvl/ascent");
		HeadlessEngine.frames(300);
		hold(Keys.K, 1);
		HeadlessEngine.frames(60);
		// The respawned copter replaces the dying one at index 0 of the instance list.
		Mocopter respawned = Mocopter.instances.get(0);
		assertNotSame(dying, respawned);
		assertSame(respawned, Engine.scene.find("player"));
		assertEquals("at player_start", -1000f, respawned.location.getX(), 1f);
		assertEquals(1, LevelManager.startingLives);
		assertNotNull("the level's objects stay", Engine.scene.find("key"));
	}

	@Test
	public void gameOverLeadsToTheMapWhereTheLockedLevelRefusesAndAwakeningStartsAgain()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/awakening");
		HeadlessEngine.frames(300);
		assertTrue("caught by the save point", hold(Keys.RIGHT, 300, () -> copter.isPinned));
		runUntil(() -> !copter.isPinned, 600);
		// At most five deaths; after each K it waits until either the game is over or a new copter
		// has replaced the dying one.
		for(int i = 0; i < 5 && !(Engine.getCurrentScene() instanceof GameOverScene); i++)
		{
			Mocopter dying = Mocopter.instances.get(0);
			hold(Keys.K, 1);
			runUntil(() -> Engine.getCurrentScene() instanceof GameOverScene || Mocopter.instances.get(0) != dying, 120);
		}
		GameOverScene gameOver = (GameOverScene)Engine.getCurrentScene();
		HeadlessEngine.frames(60);
		hold(Keys.ENTER, 1);
		// The second ENTER checks that a repeated press starts no second transition.
		hold(Keys.ENTER, 1);
		assertEquals("one transition for any number of releases", 1, transitions());
		runUntil(() -> map() != null, 600);
		LevelSelect select = mapReady();
		hold(Keys.RIGHT, 1);
		// With the save deleted and nothing cleared, RIGHT cannot leave awakening.
		assertEquals("the second level is locked", "dat/lvl/awakening", select.current.levelData.getAsset());
		hold(Keys.ENTER, 1);
		runUntil(() -> Engine.getCurrentScene() instanceof GameplayScene && Engine.scene.find("player") != null, 900);
		assertNotSame(gameOver, Engine.getCurrentScene());
		assertEquals("dat/lvl/awakening", LevelManager.getCurrentLevel());
	}
}
