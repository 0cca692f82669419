/*
 * These tests exercise the title level: its hint text as the copter reaches the save point and two
 * trigger areas, its website text under mouse clicks and a drag, its corner layout, and the paging
 * of a feedback form. Mouse input goes through mouse, which swaps Gdx.graphics for a 1920x1080
 * MockGraphics for one frame. It goes through click as well, which shifts view coordinates by 960
 * and 540 into screen pixels. Browser requests go to a RecordingPlatform set as Engine.browser,
 * and teardown puts back a DesktopPlatform.
 */
package com.dranotec.heli_robo;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.dranotec.a.util.DesktopPlatform;
import com.dranotec.a.util.Platform;
import com.dranotec.engine.Camera;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Font;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.engine.Menu;
import com.dranotec.engine.Text;

import static com.dranotec.heli_robo.GameDriver.*;

/** From GameApplication.create: the title level's hints, its website button and the feedback form. */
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
		// The hint appears only after the pin, and the copter is released later.
		runUntil(() -> !text.isInvisible, 600);
		assertEquals("Use up arrow to fly.", text.getText());
		assertTrue("and steps again", text.active);
		runUntil(() -> !copter.isPinned, 600);

		assertTrue(hold(Keys.RIGHT, 300, () -> text.getText().contains("steer")));
		assertEquals("Use left stick while holding R2 to steer.", text.getText());
		// The steer hint appears with the copter at x = 0 within 40, the area's left side; the
		// grab hint comes near x = 200.
		assertEquals("at the area's left side", 0f, copter.location.getX(), 40f);
		assertTrue(hold(Keys.RIGHT, 300, () -> text.getText().contains("pick things up")));
		assertEquals("Hold X to open your arms, release to close.\nYou can pick things up.", text.getText());
		assertEquals(200f, copter.location.getX(), 40f);
		assertEquals("start is still transparent", 0f, startPrompt.color.alpha, 0.05f);
		// 300 frames in which start fades in and the hint fades out.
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
		Text website = (Text)Engine.scene.find("website");
		runUntil(() -> !Engine.getCurrentScene().held, 300); // the fade from the logo
		HeadlessEngine.frames(2);
		// Its two lines end at the view's bottom right corner, the longer second one starting at left.
		Font font = (Font)website.getFont().getData(0);
		// s is the text's vertical scale, line the scaled spacing between lines, and left the x
		// where the text begins, with its right end at 960, the view's right side.
		float s = website.scale.getY(), line = font.getLineSpacing() * s, left = 960f - website.getRawWidth() * s;
		// y grows downward, with 540 at the bottom, so first is the middle of the upper line: two
		// spacings up from the bottom plus half a line height; second is one spacing lower.
		float first = 540f - 2f * line + font.getLineHeight() * s / 2f, second = first + line;
		// Ten units left of where the second line begins.
		click(left - 10f, second);
		// Ten units above the top of the two lines, at an x within their width.
		click(940f, 540f - 2f * line - 10f);
		click(940f, 539f);
		assertTrue("a click beside it (left, above, below) opens nothing", browser.opened.isEmpty());
		// Four units inside the second line's left end, then the middle of the first line; each
		// opens the page once, giving two entries.
		click(left + 4f, second);
		click((left + 960f) / 2f, first);
		assertEquals(Arrays.asList("http://studio.example", "http://studio.example"), browser.opened);
	}

	@Test
	public void aDraggableButtonIsPulledToTheMouseAndKeepsItsLayer()
	{
		Engine.browser = new RecordingPlatform();
		start(TitleScene.class, "-controller");
		Text website = (Text)Engine.scene.find("website");
		runUntil(() -> !Engine.getCurrentScene().held, 300);
		HeadlessEngine.frames(2);
		((Menu)website.getComponent("CButton")).isDraggable = true;
		mouse(input -> {
			input.mouseMoved(1900, 1070);
			input.touchDown(1900, 1070, 0, Buttons.LEFT);
		});
		mouse(input -> input.touchDragged(1880, 1060, 0));
		mouse(input -> input.touchUp(1880, 1060, 0, Buttons.LEFT));
		// 960 is the view's right edge, where the text sat before the drag.
		assertNotEquals("dragged", 960f, website.location.getX(), 1f);
		assertEquals("on its layer still", 999f, website.location.getZ(), 0f);
	}

	@Test
	public void theVersionAndWebsiteTextsSitInTheCornersOfTheViewThatDrawsThem()
	{
		start(TitleScene.class, "-controller");
		DrawableObject version = Engine.scene.find("version"), website = Engine.scene.find("website");
		// The camera belongs to the layer that the website text's z falls in; maxY is the bottom
		// in these y-down coordinates.
		Camera view = Engine.getCamera(Engine.scene.getLayer(website.location.getZ()).layerIndex);
		assertEquals("bottom left", view.getMinX(), version.location.getX(), 1f);
		assertEquals(view.getMaxY(), version.location.getY(), 1f);
		assertEquals("bottom right", view.getMaxX(), website.location.getX(), 1f);
		assertEquals(view.getMaxY(), website.location.getY(), 1f);
	}

	@Test
	public void theFeedbackFormBuiltFromItsDataPagesForwardAndBack()
	{
		start(TitleScene.class, "-controller");
		runUntil(() -> !Engine.getCurrentScene().held, 300); // the fade from the logo
		// The form is added by hand after the title settles, and the two frames let it build its
		// pages.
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
		/**
		 * Each openBrowser call appends, so repeated addresses are kept in order.
		 */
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

	/** A left click through the input processor at a point of the 1920x1080 view, on a screen of that size. */
	private static void click(float x, float y)
	{
		// The view's origin is at the screen's centre, so 960 and 540 are added; the int casts
		// truncate toward zero, so -10.5 becomes -10 before the shift.
		mouse(input -> {
			input.mouseMoved((int)x + 960, (int)y + 540);
			input.touchDown((int)x + 960, (int)y + 540, 0, Buttons.LEFT);
			input.touchUp((int)x + 960, (int)y + 540, 0, Buttons.LEFT);
		});
	}

	/** Mouse input through the input processor, and a frame, on a screen of 1920x1080. */
	private static void mouse(java.util.function.Consumer<InputProcessor> events)
	{
		// The headless graphics are kept and put back after one frame; the mock answers only width
		// and height.
		Graphics headless = Gdx.graphics;
		Gdx.graphics = new MockGraphics()
		{
			@Override
			public int getWidth()
			{
				return 1920;
			}

			@Override
			public int getHeight()
			{
				return 1080;
			}
		};
		// The events go to whichever processor Gdx.input holds at this moment, and one frame then
		// handles them.
		events.accept(Gdx.input.getInputProcessor());
		HeadlessEngine.frames(1);
		Gdx.graphics = headless;
	}
}
