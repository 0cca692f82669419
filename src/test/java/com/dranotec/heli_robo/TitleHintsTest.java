package com.dranotec.heli_robo;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.engine.Text;

import static com.dranotec.heli_robo.GameDriver.*;

/** Issue 12, from GameApplication.create: the title level's hints. */
public class TitleHintsTest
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
	public void theSavePointShowsTheFirstHintAndTheTwoAreasTheSteerAndGrabHintsThenStartFadesIn()
	{
		Mocopter copter = start(TitleScene.class, "-controller");
		Text text = (Text)Engine.scene.find("instructions_text");
		DrawableObject startPrompt = Engine.scene.find("start");
		assertTrue("hidden until the save", text.isInvisible);
		HeadlessEngine.frames(60); // it lands first
		assertTrue("caught by the save point on the way", hold(Keys.RIGHT, 400, () -> copter.isPinned));
		assertTrue(text.isInvisible);
		runUntil(() -> !text.isInvisible, 600);
		assertEquals("Use up arrow to fly.", text.updateWithoutTweens());
		assertTrue("and steps again", text.active);
		runUntil(() -> !copter.isPinned, 600);

		assertTrue(hold(Keys.RIGHT, 300, () -> text.updateWithoutTweens().contains("steer")));
		assertEquals("Use left stick while holding R2 to steer.", text.updateWithoutTweens());
		assertEquals("at the area's left side", 0f, copter.location.getX(), 40f);
		assertTrue(hold(Keys.RIGHT, 300, () -> text.updateWithoutTweens().contains("pick things up")));
		assertEquals("Hold X to open your arms, release to close.\nYou can pick things up.", text.updateWithoutTweens());
		assertEquals(200f, copter.location.getX(), 40f);
		assertEquals("start is still transparent", 0f, startPrompt.color.alpha, 0.05f);
		HeadlessEngine.frames(300);
		assertNull("each area is taken out once touched", Engine.scene.find("text_change_area_1"));
		assertNull(Engine.scene.find("text_change_area_2"));
		assertTrue("start fades in", startPrompt.color.alpha > 0.2f);
		assertTrue("and the hint fades out", text.color.alpha < 1f);
		assertTrue(Engine.getCurrentScene() instanceof TitleScene);
	}
}
