/*
 * Play tests that run the game headlessly through GameDriver. Each test resets process state,
 * starts a scene with command-line style arguments, then feeds keys with hold, advances frames
 * with HeadlessEngine.frames or runUntil, and checks named scene objects, copter positions and
 * LevelManager statics. Static fields such as TitleScene's noticeShown and Mocopter.canBoostInput
 * are set directly where a test needs a known starting state. Screen Y grows downward, so a
 * smaller Y is higher.
 */
package com.dranotec.heli_robo;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.actor.Attack;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;

import static com.dranotec.heli_robo.GameDriver.*;

/** From GameApplication.create: the title level, the way into a level, and play in a level. */
public class TitleToLevelTest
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
	public void titleLevelFliesTheCopterShowsTheNoticeOnceAndItsFloorSwitchStartsAwakening() throws Exception
	{
		// The flag is private and static, so reflection clears it; if an earlier start had left it
		// set, the notice assertions below would fail.
		Field noticeShown = TitleScene.class.getDeclaredField("noticeShown");
		noticeShown.setAccessible(true);
		noticeShown.set(null, false); // as in a new process
		start(TitleScene.class, "-controller");
		assertNull("no demo notice with -controller", Engine.scene.find("dialog"));

		// Engine.args still holds the -controller flag from the previous start; clearing it lets
		// the next start show the demo notice.
		Engine.args.clear();
		Mocopter copter = start(TitleScene.class);
		assertSame(copter, Engine.scene.find("player"));
		assertTrue(Engine.scene.find("dialog") instanceof DialogOk);
		hold(Keys.ENTER, 1);
		HeadlessEngine.frames(30);
		assertTrue("then the keyboard/controller choice", Engine.scene.find("dialog") instanceof ControlSelectDialog);
		// LEFT then ENTER picks the keyboard entry, as the controlScheme assertion confirms.
		hold(Keys.LEFT, 1);
		hold(Keys.ENTER, 1);
		HeadlessEngine.frames(90);
		assertNull(Engine.scene.find("dialog"));
		assertEquals(InputType.KEYBOARD, LevelManager.controlScheme);

		// UP must lower Y by more than 50, because a smaller Y is higher on screen.
		float y = copter.location.getY();
		hold(Keys.UP, 30);
		assertTrue("UP raises it", copter.location.getY() < y - 50f);
		HeadlessEngine.frames(120);
		float x = copter.location.getX();
		hold(Keys.RIGHT, 20);
		assertTrue("RIGHT moves it right", copter.location.getX() > x + 30f);
		x = copter.location.getX();
		hold(Keys.LEFT, 20);
		assertTrue("LEFT moves it left", copter.location.getX() < x - 30f);

		// The predicate form of hold keeps RIGHT pressed for up to 600 frames and returns true
		// once the predicate holds, here when the floor switch has loaded the gameplay scene.
		assertTrue(hold(Keys.RIGHT, 600, () -> Engine.getCurrentScene() instanceof GameplayScene));
		assertEquals("dat/lvl/awakening", LevelManager.getCurrentLevel());
		assertNotNull("its objects are in the scene", Engine.scene.find("savepoint"));
		assertSame(Mocopter.instances.get(0), Engine.scene.find("player"));

		// The flag is now set, so a second title start in the same process must not show the
		// dialog again.
		start(TitleScene.class);
		assertNull("the notice appears once", Engine.scene.find("dialog"));
	}

	@Test
	public void mapArgumentStartsALevelFileMadeOutsideTheProjectAtStartXY()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/t5_hangar", "-startx", "150", "-starty", "40");
		assertEquals("dat/lvl/t5_hangar", LevelManager.getCurrentLevel());
		assertEquals(150f, copter.location.getX(), 1f);
		// Y gets a looser tolerance than X because the copter may already be falling when it is
		// read.
		assertEquals(40f, copter.location.getY(), 10f);
		assertEquals("its Nut, made from the type tag, is counted", 1, LevelManager.getNutTotal());
		HeadlessEngine.frames(400);
		// The resting Y is the floor top minus 24: 500 - 24 = 476, as 300 - 24 = 276 in the next
		// test.
		assertEquals("it falls onto the file's floor (top 500) and rests there", 476f, copter.location.getY(), 1f);
	}

	@Test
	public void inALevelTheCameraFollowsThePlayerAlongTheFloorAndNutsAreCounted()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/awakening", "-startx", "-400");
		HeadlessEngine.frames(300);
		// A one-element array lets the lambda update the value; the maximum Y is the lowest point
		// reached.
		float[] lowest = {copter.location.getY()};
		assertTrue(hold(Keys.RIGHT, 300, () -> {
			lowest[0] = Math.max(lowest[0], copter.location.getY());
			return copter.location.getX() > 260f;
		}));
		assertEquals("rests on the floor (top 300) and never sinks into it", 276f, lowest[0], 0.5f);
		assertEquals("the three nuts on the way", 3, LevelManager.getNutCount());
		assertEquals(copter.location.getX(), Engine.camera.location.getX(), 20f);
		assertEquals(copter.location.getY(), Engine.camera.location.getY(), 20f);
	}

	@Test
	public void aSavePointSavesTheCheckpointAndDeathRespawnsThereUntilNoLivesAreLeft()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/awakening");
		HeadlessEngine.frames(300);
		// The save point pins the copter; waiting until it is released means the save has
		// finished.
		assertTrue("caught by the save point", hold(Keys.RIGHT, 300, () -> copter.isPinned));
		runUntil(() -> !copter.isPinned, 600);
		assertEquals("the first save gives a life", 3, LevelManager.startingLives);
		assertTrue(hold(Keys.RIGHT, 300, () -> LevelManager.getNutCount() == 1));

		// Each K kill costs a life: 2, 1, then 0 remain, and each respawn happens at the save
		// point with the nut count of the checkpoint, 0, although one nut was taken after saving.
		// With no lives left, one more kill ends in GameOverScene.
		for(int lives = 2; lives >= 0; lives--)
		{
			Mocopter dying = Mocopter.instances.get(0);
			hold(Keys.K, 1); // the debug key: a 999 hit on the player
			runUntil(() -> Mocopter.instances.get(0) != dying, 120);
			Mocopter respawned = Mocopter.instances.get(0);
			assertSame(respawned, Engine.scene.find("player"));
			assertEquals("at the save point", -600f, respawned.location.getX(), 1f);
			assertEquals(156f, respawned.location.getY(), 1f);
			assertEquals("the nut count of the checkpoint", 0, LevelManager.getNutCount());
			assertEquals(lives, LevelManager.startingLives);
		}
		hold(Keys.K, 1);
		runUntil(() -> Engine.getCurrentScene() instanceof GameOverScene, 120);
	}

	@Test
	public void deathBeforeTheFirstSaveRespawnsAtTheStartUntilNoLivesAreLeft()
	{
		start(GameplayScene.class, "-map", "dat/lvl/awakening");
		HeadlessEngine.frames(300);
		for(int lives = 1; lives >= 0; lives--)
		{
			Mocopter dying = Mocopter.instances.get(0);
			hold(Keys.K, 1);
			// No wait is needed here, because the respawn is checked right after the one-frame
			// press.
			Mocopter respawned = Mocopter.instances.get(0);
			assertNotSame(dying, respawned);
			assertSame(respawned, Engine.scene.find("player"));
			assertEquals("at player_start", -1000f, respawned.location.getX(), 1f);
			assertEquals(lives, LevelManager.startingLives);
			HeadlessEngine.frames(60);
			// A Y below 300 means the copter is above the floor top of 300.
			assertTrue("it flies again", respawned.location.getY() < 300f && respawned.health.getValue() > 0f);
		}
		hold(Keys.K, 1);
		runUntil(() -> Engine.getCurrentScene() instanceof GameOverScene, 120);
	}

	@Test
	public void aBoostsOnceUnlockedAndSFiresTheEyeBeamAtMostThreeAtATime()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/awakening", "-startx", "-400");
		HeadlessEngine.frames(300);
		hold(Keys.A, 10);
		// Without the upgrade, ten frames of A leave X at its start value.
		assertEquals("A does nothing before the upgrade", -400f, copter.location.getX(), 0.5f);
		Mocopter.canBoostInput = true; // as the BoostUpgrade pickup does
		hold(Keys.A, 10);
		assertTrue("one press, a burst of speed", copter.location.getX() > -400f + 150f);

		// The copter is raised first so that the beam does not hit the floor.
		hold(Keys.UP, 90); // well off the floor, which a beam at rest would hit; the camera zooms out
		hold(Keys.S, 20);
		assertEquals("one beam per press", 1, copter.shotCount);
		assertTrue(Engine.scene.find("shot") instanceof Attack);
		runUntil(() -> copter.shotCount == 0, 60); // a beam ends when it leaves the screen
		// Each press takes 1 + 11 = 12 frames, so all three shots fit within the cooldown spacing;
		// the fourth press finds maxShots in flight and adds none.
		for(int i = 0; i < 3; i++)
		{
			hold(Keys.S, 1);
			HeadlessEngine.frames(11); // the rest of the 0.2 s cooldown
		}
		hold(Keys.S, 1);
		assertEquals("at most maxShots in flight", 3, copter.shotCount);
	}

	@Test
	public void spaceGrabsTheKeyWhichFollowsTheCopterUntilSpaceIsReleased()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/awakening", "-startx", "400", "-starty", "100");
		DrawableObject key = (DrawableObject)Engine.scene.find("key");
		runUntil(() -> copter.location.getY() > 200f, 400); // falling, hands level with the key on the floor
		// keyDown is sent directly so that SPACE stays held across the later holds until the
		// matching keyUp.
		Gdx.input.getInputProcessor().keyDown(Keys.SPACE);
		runUntil(() -> copter.linkedActor == key, 10);
		hold(Keys.UP, 60);
		assertEquals("carried under the hands (arm 48 + the key's grab offset 40)", copter.location.getY() + 88f, key.location.getY(), 1f);
		hold(Keys.RIGHT, 30);
		assertEquals(copter.location.getX(), key.location.getX(), 1f);
		assertTrue(key.location.getX() > 450f);
		Gdx.input.getInputProcessor().keyUp(Keys.SPACE);
		// After release the key is unlinked and falls back toward the floor.
		runUntil(() -> copter.linkedActor == null && key.location.getY() > 275f, 120);
	}
}
