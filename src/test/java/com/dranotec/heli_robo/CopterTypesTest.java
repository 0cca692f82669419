/*
 * Plays the full game headlessly through GameDriver, whose start, runUntil, run and hold helpers
 * are statically imported. Each test starts a new process, launches GameplayScene on a level with
 * a chosen copter type and waits for play. It then holds keys and steps frames. Assertions read
 * copter state, the per-type energy kept in LevelManager.mocopterCosts and objects found directly
 * in the scene's layers. Static state (start type, boost input) is reset and the scene cleared
 * after each test, so one test cannot leak into the next.
 */
package com.dranotec.heli_robo;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.engine.Sprite2;
import com.dranotec.heli_robo.mocopter.FatmocopterActor;
import com.dranotec.heli_robo.mocopter.HotmocopterBoss;
import com.dranotec.heli_robo.mocopter.QuickMocopter;
import com.dranotec.heli_robo.objects.HomingHornet;
import com.dranotec.heli_robo.objects.JunkObject;

import static com.dranotec.heli_robo.GameDriver.*;

/** From GameApplication.create: the copter types, their specials and the copter select dialog. */
public class CopterTypesTest
{
	@Before
	public void newProcess()
	{
		GameDriver.newProcess();
		LevelManager.startMocopter = null;
	}

	@After
	public void leaveScenes()
	{
		LevelManager.startMocopter = null;
		// Boost tests set canBoostInput to true. It is static, so it is set back to false here.
		Mocopter.canBoostInput = false;
		Engine.clearScene();
	}

	/** Starts the level with a copter of that type (null: the default) and runs it until play begins. */
	private static Mocopter play(MocopterType type, String level)
	{
		// startMocopter must be set before start, because the level reads it when it begins.
		LevelManager.startMocopter = type;
		start(GameplayScene.class, "-map", level);
		// The helper waits up to 600 frames for the scene to be started and not held, then gives
		// play 30 more frames before taking the first copter.
		runUntil(() -> Engine.getCurrentScene().isStarted() && !Engine.getCurrentScene().held, 600);
		HeadlessEngine.frames(30);
		return Mocopter.instances.get(0);
	}

	@Test
	public void f10OpensTheCopterSelectDialogAndAChoiceSwapsTheCopterWithFullHealth()
	{
		Mocopter copter = play(null, "dat/lvl/awakening");
		hold(Keys.F10, 1);
		HeadlessEngine.frames(5);
		assertTrue(Engine.scene.find("dialog") instanceof CharacterSelectDialog);
		assertFalse("the dialog has the controls", copter.isControllable);
		hold(Keys.DOWN, 1); // ATMO -> QUICK
		// The wait is 70 frames, a little over one second at 1/60 s a frame, so the release of
		// ENTER counts as a confirm.
		HeadlessEngine.frames(70); // after a second one release confirms
		hold(Keys.ENTER, 1);
		HeadlessEngine.frames(60);
		Mocopter swapped = Mocopter.instances.get(0);
		assertTrue(swapped instanceof QuickMocopter);
		assertEquals(1, Mocopter.instances.size());
		assertSame(swapped, Engine.scene.find("player"));
		// The new type's full health is 15, because the old copter had full health when swapped.
		assertEquals("full health of the new type (it had full health)", 15f, swapped.health.getValue(), 0f);
		assertTrue(swapped.isControllable);
		assertNull(Engine.scene.find("dialog"));
		assertEquals("respawns make it too", MocopterType.QUICKMOCOPTER, Mocopter.defaultType);
		// Exactly one EnergyMeter may be found, so the preview copters in the dialog must not have
		// added one.
		assertEquals("only the new copter's energy meter; the previews made none", 1, all(EnergyMeter.class).size());

		hold(Keys.F10, 1);
		hold(Keys.UP, 1); // QUICK -> ATMO
		HeadlessEngine.frames(70);
		// F10 closes the dialog as well as opening it, and the highlighted ATMO choice still takes
		// effect.
		hold(Keys.F10, 1); // F10 also closes it
		HeadlessEngine.frames(60);
		assertEquals(MocopterType.ATMOCOPTER, Mocopter.instances.get(0).getMocopterType());
		assertNull(Engine.scene.find("dialog"));
		// After swapping back, no EnergyMeter may be left in the layers.
		assertEquals("the swapped-out copter's meter went with it", 0, all(EnergyMeter.class).size());
	}

	@Test
	public void aSavePointShowsTheRechargeOfACopterThatUsedEnergy()
	{
		Mocopter copter = play(MocopterType.QUICKMOCOPTER, "dat/lvl/awakening");
		hold(Keys.S, 2);
		int quick = LevelManager.mocopterTypes.indexOf(MocopterType.QUICKMOCOPTER);
		// Two frames of S fire one shot: 100 - 0.5 = 99.5.
		assertEquals("one shot costs 0.5", 99.5f, LevelManager.mocopterCosts.get(quick), 0.01f);
		assertTrue("caught by the save point", hold(Keys.RIGHT, 300, () -> copter.isPinned));
		assertTrue("the recharge is shown", run(() -> Engine.scene.find("copter_menu_item") instanceof CopterMenuItem, 120));
		CopterMenuItem item = (CopterMenuItem)Engine.scene.find("copter_menu_item");
		assertEquals("QUICKMOCOPTER", item.getLabel());
		// The meter sprite is taken before the recharge, so its frame can be checked afterwards.
		Sprite2 meter = item.getChildByName("copter_meter").graphics.currentSprite;
		runUntil(() -> !copter.isPinned, 600);
		assertEquals(100f, LevelManager.mocopterCosts.get(quick), 0f);
		assertEquals("its meter rose to the new energy", 100f, item.energy.getValue(), 0f);
		// A full meter shows its last frame, at index frame count - 1.
		assertEquals("full is the meter's last frame", meter.getFrameCount() - 1, meter.getFrameIndex());
		assertTrue("then it fades out and is removed (its t_kill enabled by enable_trigger)", run(() -> Engine.scene.find("copter_menu_item") == null, 300));
	}

	private static final String ARENA = "dat/lvl/copter_arena";

	private static float energy(MocopterType type)
	{
		// Energies are indexed by the type's position in mocopterTypes.
		return LevelManager.mocopterCosts.get(LevelManager.mocopterTypes.indexOf(type));
	}

	/** The objects of that class directly in the scene's layers. */
	private static ArrayList<DrawableObject> all(Class<?> kind)
	{
		// Only direct children of each layer are searched, and disposed objects are skipped.
		ArrayList<DrawableObject> found = new ArrayList<DrawableObject>();
		for (DrawableObject layer : Engine.scene.getAll())
			for (DrawableObject o : layer.getChildren())
				if (kind.isInstance(o) && !o.disposed)
					found.add(o);
		return found;
	}

	private static void down(int key)
	{
		// down presses without releasing, so every call needs a matching up.
		Gdx.input.getInputProcessor().keyDown(key);
	}

	private static void up(int key)
	{
		Gdx.input.getInputProcessor().keyUp(key);
	}

	@Test
	public void quickFiresRapidlyWhileSHeldAndItsBoostDrainsEnergy()
	{
		Mocopter copter = play(MocopterType.QUICKMOCOPTER, ARENA);
		hold(Keys.S, 30);
		float afterShots = energy(MocopterType.QUICKMOCOPTER);
		// 97 ± 0.5 means about six 0.5 shots in 30 frames, that is 0.5 s, one shot per 0.1 s.
		assertEquals("a shot (0.5 energy) every 0.1 s while held", 97f, afterShots, 0.5f);

		Mocopter.canBoostInput = true;
		down(Keys.UP);
		down(Keys.A);
		boolean fast = false;
		for (int i = 0; i < 60; i++)
		{
			HeadlessEngine.frames(1);
			// The flag is sticky, so a single fast frame within the 60 is enough.
			fast |= copter.isMovingFast();
		}
		up(Keys.A);
		up(Keys.UP);
		assertTrue(fast);
		float drained = afterShots - energy(MocopterType.QUICKMOCOPTER);
		assertTrue("about 5 a second while boosting: " + drained, drained > 3f && drained < 6f);
		// The first 60 frames let the copter slow down. The energy read after them must not change
		// over the next 60.
		HeadlessEngine.frames(60);
		float rested = energy(MocopterType.QUICKMOCOPTER);
		HeadlessEngine.frames(60);
		assertEquals("no drain once slow again", rested, energy(MocopterType.QUICKMOCOPTER), 0f);
	}

	@Test
	public void fatTakesAtMostOneDamageForEnergyAndItsBoostBonksALightActor()
	{
		Mocopter copter = play(MocopterType.FATMOCOPTER, ARENA);
		assertTrue(copter instanceof FatmocopterActor);
		hold(Keys.K, 1); // the debug key: a 999 hit
		// The 999 hit takes off only 1 health; the test expects 39 after it. The hit costs 7
		// energy: 100 - 7 = 93.
		assertEquals("capped at 1", 39f, copter.health.getValue(), 0f);
		assertEquals("costs 7 energy", 93f, energy(MocopterType.FATMOCOPTER), 0f);

		Actor target = (Actor)Engine.scene.find("target");
		assertNotNull(target);
		Mocopter.canBoostInput = true;
		down(Keys.LEFT);
		// A is held for up to 60 frames, stopping early once the target is disposed or has no
		// health left.
		hold(Keys.A, 60, () -> target.disposed || target.health.getValue() <= 0f);
		up(Keys.LEFT);
		assertTrue("crushed", target.health.getValue() <= 0f);
		// The ram takes 4 more: 93 - 4 = 89.
		assertEquals("a ram costs 4", 89f, energy(MocopterType.FATMOCOPTER), 0f);
		assertTrue("the bonk shakes the camera", Engine.camera.findChild("bonk_shake") != null);
		assertTrue("and stops the copter at the target", copter.location.getX() > -400f);
	}

	@Test
	public void junkSummonsAShieldOfJunkAndFlingsIt()
	{
		Mocopter copter = play(MocopterType.JUNKMOCOPTER, ARENA);
		hold(Keys.C, 1);
		// Summoning costs 20: 100 - 20 = 80.
		assertEquals(80f, energy(MocopterType.JUNKMOCOPTER), 0f);
		HeadlessEngine.frames(90);
		ArrayList<DrawableObject> junk = all(JunkObject.class);
		assertEquals(14, junk.size());
		for (DrawableObject j : junk)
			assertTrue("in a ring around the copter", Geometry.distance(j.location.getX(), j.location.getY(), copter.location.getX(), copter.location.getY()) < 200f);
		hold(Keys.C, 1);
		assertEquals("flinging is free", 80f, energy(MocopterType.JUNKMOCOPTER), 0f);
		for (DrawableObject j : junk)
		{
			float dx = j.location.getX() - copter.location.getX(), dy = j.location.getY() - copter.location.getY();
			// The dot product of velocity and offset, divided by the distance, is the outward
			// speed. Each piece not yet disposed must leave faster than 1000.
			assertTrue("flung outward", j.disposed || (j.location.velocity.x * dx + j.location.velocity.y * dy) / Geometry.distance(0f, 0f, dx, dy) > 1000f);
		}
	}

	@Test
	public void hiveCallsFourHornetsAndReleasesThemToHome()
	{
		play(MocopterType.HIVEMOCOPTER, ARENA);
		hold(Keys.C, 1);
		// Calling the hornets costs 15 (100 - 15 = 85), and the second C that releases them costs
		// nothing.
		assertEquals(85f, energy(MocopterType.HIVEMOCOPTER), 0f);
		HeadlessEngine.frames(90);
		ArrayList<DrawableObject> hornets = all(HomingHornet.class);
		assertEquals(4, hornets.size());
		for (DrawableObject h : hornets)
			assertFalse(((HomingHornet)h).homing);
		hold(Keys.C, 1);
		assertEquals(85f, energy(MocopterType.HIVEMOCOPTER), 0f);
		for (DrawableObject h : hornets)
			assertTrue("released", ((HomingHornet)h).homing);
	}

	@Test
	public void blastFiresThreeMissiles()
	{
		play(MocopterType.BLASTMOCOPTER, ARENA);
		int before = all(Attack.class).size();
		hold(Keys.UP, 20); // off the floor, which would stop them at once
		hold(Keys.C, 1);
		// The missiles cost 10: 100 - 10 = 90. Exactly three new Attack objects must appear.
		assertEquals(90f, energy(MocopterType.BLASTMOCOPTER), 0f);
		assertEquals(before + 3, all(Attack.class).size());
	}

	@Test
	public void hotIsImmuneWhileBoostingAndBurnsWhatItHits()
	{
		Mocopter copter = play(MocopterType.HOTMOCOPTER, ARENA);
		assertTrue(copter instanceof HotmocopterBoss);
		assertFalse(copter.hasTag("bumper_immune"));
		Actor target = (Actor)Engine.scene.find("target");
		Mocopter.canBoostInput = true;
		boolean immune = false;
		down(Keys.LEFT);
		down(Keys.A);
		// The loop stops as soon as the target starts burning, and immunity is sampled on every
		// frame before that.
		for (int i = 0; i < 60 && !target.hasComponent("ongoing_fire_damage"); i++)
		{
			HeadlessEngine.frames(1);
			immune |= copter.hasTag("bumper_immune");
		}
		up(Keys.A);
		up(Keys.LEFT);
		assertTrue("a fireball while boosting", immune);
		assertTrue("burning", target.hasComponent("ongoing_fire_damage"));
		assertTrue("hit for 4 at once", target.health.getValue() <= 6f);
		HeadlessEngine.frames(60);
		assertFalse("not after the boost", copter.hasTag("bumper_immune"));
		HeadlessEngine.frames(300);
		// Over 300 more frames (5 s), the burn must take at least 2.5 more health.
		assertTrue("the burn goes on", target.health.getValue() <= 6f - 2.5f);
	}

	@Test
	public void slowSlowsTimeWhileCIsHeldAndSStillFires()
	{
		play(MocopterType.SLOWMOCOPTER, ARENA);
		down(Keys.C);
		HeadlessEngine.frames(120);
		// With C held, time runs at a quarter speed; 120 frames after release it is back to 1.
		assertEquals("world time at a quarter", 0.25f, Engine.timeScale.getWrappedValue(), 0.01f);
		assertTrue("drains while held", energy(MocopterType.SLOWMOCOPTER) < 100f);
		up(Keys.C);
		HeadlessEngine.frames(120);
		assertEquals(1f, Engine.timeScale.getWrappedValue(), 0.01f);
		int before = all(Attack.class).size();
		hold(Keys.UP, 20);
		hold(Keys.S, 2);
		// One press of S adds exactly one Attack even on this type.
		assertEquals("S fires the eye beam", before + 1, all(Attack.class).size());
	}
}
