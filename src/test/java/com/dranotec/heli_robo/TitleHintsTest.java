package com.dranotec.heli_robo;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.a.util.DesktopPlatform;
import com.dranotec.a.util.Platform;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.engine.Menu;
import com.dranotec.engine.Point;
import com.dranotec.engine.Segment;
import com.dranotec.engine.Text;

import static com.dranotec.heli_robo.GameDriver.*;

/** Issue 12, from GameApplication.create: the title level's hints, its website button and the feedback form. */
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
		Engine.browser = new DesktopPlatform();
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

	@Test
	public void aClickOnTheWebsiteTextOpensTheHomepage()
	{
		RecordingPlatform browser = new RecordingPlatform();
		Engine.browser = browser;
		start(TitleScene.class, "-controller");
		DrawableObject website = Engine.scene.find("website");
		runUntil(() -> !Engine.getCurrentScene().held, 300); // the fade from the logo
		HeadlessEngine.frames(2);
		float x = website.getMaxX() - 20f, y = website.getMaxY() - 4f;
		click(x - 400f, y);
		assertTrue("a click beside it opens nothing", browser.opened.isEmpty());
		click(x, y);
		assertEquals(Arrays.asList("http://studio.example"), browser.opened);
	}

	@Test
	public void theFeedbackFormBuiltFromItsDataPagesForwardAndBack()
	{
		start(TitleScene.class, "-controller");
		runUntil(() -> !Engine.getCurrentScene().held, 300); // the fade from the logo
		FeedbackForm form = new FeedbackForm();
		Engine.scene.add(form);
		HeadlessEngine.frames(2);
		DrawableObject contents = Engine.scene.find("contents");
		DrawableObject back = (DrawableObject)contents.getChildByName("back_btn");
		DrawableObject next = (DrawableObject)contents.getChildByName("next_btn");
		assertTrue("page 1 of 2: no way back", back.isInvisible);
		assertFalse(next.isInvisible);

		((Menu)next.getComponent("CButton")).press();
		runUntil(() -> contents.location.getX() == 1920f, 180);
		assertFalse(back.isInvisible);
		assertTrue("the last page", next.isInvisible);

		((Menu)back.getComponent("CButton")).press();
		runUntil(() -> contents.location.getX() == 0f, 180);
		assertTrue(back.isInvisible);
		assertFalse(next.isInvisible);
	}

	/** Records the addresses it is asked to open. */
	private static final class RecordingPlatform extends Platform
	{
		final ArrayList<String> opened = new ArrayList<String>();

		@Override
		public void openBrowser(String url)
		{
			opened.add(url);
		}

		@Override
		public String encodeBase64(byte[] input)
		{
			return null;
		}

		@Override
		public byte[] decodeBase64(String input)
		{
			return null;
		}

		@Override
		public void initialize()
		{
		}

		@Override
		public ArrayList newList()
		{
			return new ArrayList();
		}

		@Override
		public String[] emptyArray()
		{
			return new String[0];
		}
	}

	/** A click as InputManager sends it in one update: the move there, the press and the release (world point first). */
	private static void click(float x, float y)
	{
		String[] names = {"mouse_move", "mouse_l_down", "mouse_l_up"};
		for(String name : names)
		{
			Event.send(new Event(null, EventType.MOUSE, name, new Segment(Point.create(x, y), Point.create(0f, 0f), 0f, name.endsWith("down"), false, false)));
		}
		HeadlessEngine.frames(1);
	}
}

