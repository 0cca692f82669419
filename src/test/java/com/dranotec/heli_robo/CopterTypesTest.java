package com.dranotec.heli_robo;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.heli_robo.mocopter.QuickMocopter;

import static com.dranotec.heli_robo.GameDriver.*;

/** Issue 11, from GameApplication.create: the copter types, their specials and the copter select dialog. */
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
		Mocopter.canBoostInput = false;
		Engine.clearScene();
	}

	/** Starts the level with a copter of that type (null: the default) and runs it until play begins. */
	private static Mocopter play(MocopterType type, String level)
	{
		LevelManager.startMocopter = type;
		start(GameplayScene.class, "-map", level);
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
		HeadlessEngine.frames(70); // after a second one release confirms
		hold(Keys.ENTER, 1);
		HeadlessEngine.frames(60);
		Mocopter swapped = Mocopter.instances.get(0);
		assertTrue(swapped instanceof QuickMocopter);
		assertEquals(1, Mocopter.instances.size());
		assertSame(swapped, Engine.scene.find("player"));
		assertEquals("full health of the new type (it had full health)", 15f, swapped.health.getValue(), 0f);
		assertTrue(swapped.isControllable);
		assertNull(Engine.scene.find("dialog"));
		assertEquals(MocopterType.QUICKMOCOPTER, Mocopter.defaultType);
		int meters = 0;
		for (DrawableObject layer : Engine.scene.getAll())
			for (DrawableObject o : layer.getChildren())
				meters += o instanceof EnergyMeter ? 1 : 0;
		assertEquals("only the new copter's energy meter; the previews made none", 1, meters);
	}

	@Test
	public void aSavePointShowsTheRechargeOfACopterThatUsedEnergy()
	{
		Mocopter copter = play(MocopterType.QUICKMOCOPTER, "dat/lvl/awakening");
		hold(Keys.S, 2);
		int quick = LevelManager.mocopterTypes.indexOf(MocopterType.QUICKMOCOPTER);
		assertEquals("one shot costs 0.5", 99.5f, LevelManager.mocopterCosts.get(quick), 0.01f);
		assertTrue("caught by the save point", hold(Keys.RIGHT, 300, () -> copter.isPinned));
		assertTrue("the recharge is shown", run(() -> Engine.scene.find("copter_menu_item") instanceof CopterMenuItem, 120));
		assertEquals("QUICKMOCOPTER", ((CopterMenuItem)Engine.scene.find("copter_menu_item")).getLabel());
		runUntil(() -> !copter.isPinned, 600);
		assertEquals(100f, LevelManager.mocopterCosts.get(quick), 0f);
		assertEquals("its meter rose to the new energy", 100f, ((CopterMenuItem)Engine.scene.find("copter_menu_item")).energy.getValue(), 0f);
	}
}
