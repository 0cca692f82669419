/*
 * Drives the engine runtime through HeadlessEngine. startScene makes a RecordingScene active and
 * started, and frames() calls update and render. Assertions read the scene's hook counters, its
 * event log of "TYPE name" strings and Engine.scene's layer lookups. Keys go in through the input
 * processor the engine installed. Asset loading is tested against the test resource tree after a
 * PNG and a WAV stub are written into it.
 */
package com.dranotec.engine;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.dranotec.engine.HeadlessEngine.RecordingScene;
import com.dranotec.heli_robo.LevelDescriptor;

/** The engine runtime as GameApplication drives it: scenes, the studio logo, key input and assets. */
public class EngineRuntimeTest
{
	@Test
	public void activeSceneIsLoadedEnteredAndTicksItsObjectsKeptByNameAndDepth()
	{
		RecordingScene scene = HeadlessEngine.startScene("run_scene");
		// Starting the scene runs its load and enter hooks exactly once each.
		assertEquals(1, scene.loads);
		assertEquals(1, scene.enters);
		assertSame(scene, Engine.getCurrentScene());

		DrawableObject front = DrawableObject.create("front");
		DrawableObject back = DrawableObject.create("back");
		// A depth of -2 puts back on its own layer, apart from front at depth 0.
		back.location.setZ(-2f);
		back.location.velocity.setXY(60f, 0f);
		Engine.scene.add(front);
		Engine.scene.add(back);

		HeadlessEngine.frames(3);
		// 60 units a second over 3 updates giving 3 units means each update steps 1/60 s.
		assertEquals("moved by its velocity on each of the 3 updates", 3f, back.location.getX(), 0.001f);
		assertSame(back, Engine.scene.find("back"));
		assertTrue(Engine.scene.findLayer(-2f).getChildren().contains(back));
		assertFalse(Engine.scene.findLayer(0f).getChildren().contains(back));
		// getAll returns layers sorted by depth, so index 0 is the -2 layer.
		assertEquals("layers come in depth order", -2f, Engine.scene.getAll().get(0).location.getZ(), 0f);

		Engine.scene.remove(back);
		HeadlessEngine.frames(1);
		assertNull(Engine.scene.find("back"));
		// Removing an object and running on does not load the scene again.
		assertEquals(1, scene.loads);
	}

	@Test
	public void studioLogoPlaysThroughAndSendsGamePreloadOnce()
	{
		RecordingScene scene = HeadlessEngine.startScene("logo_scene");
		Engine.scene.add(new UntiedLogoScene("utglogo"));

		// 120 frames is 2 s at 1/60 s a frame; game_preload must not come yet. After 240 more
		// frames it must have come exactly once.
		HeadlessEngine.frames(60 * 2);
		assertTrue(UntiedLogoScene.started);
		assertEquals("not before the letters have played", 0, scene.count("GAME game_preload"));
		HeadlessEngine.frames(60 * 4);
		assertEquals(1, scene.count("GAME game_preload"));
	}

	@Test
	public void keyPressAndReleaseReachTheSceneAsDownAndUp()
	{
		RecordingScene scene = HeadlessEngine.startScene("key_scene");
		InputProcessor keys = Gdx.input.getInputProcessor();

		keys.keyDown(Input.Keys.ENTER);
		// A second keyDown without a keyUp between is logged as one enter_down.
		keys.keyDown(Input.Keys.ENTER);
		HeadlessEngine.frames(1);
		assertEquals("a repeated press is one press", 1, scene.count("KEYBOARD enter_down"));
		assertEquals(0, scene.count("KEYBOARD enter_up"));

		keys.keyUp(Input.Keys.ENTER);
		// Escape goes down and up within one frame, and the log must still keep down before up.
		keys.keyDown(Input.Keys.ESCAPE);
		keys.keyUp(Input.Keys.ESCAPE);
		HeadlessEngine.frames(1);
		assertEquals(1, scene.count("KEYBOARD enter_up"));
		assertTrue(scene.names.indexOf("KEYBOARD escape_down") < scene.names.indexOf("KEYBOARD escape_up"));
	}

	@Test
	public void assetsLoadPresentFilesAndGivePlaceholdersForMissingOnes() throws Exception
	{
		HeadlessEngine.startScene("asset_scene");
		// The root is three levels above records.dat: the first parent is dat/t34, then dat, then
		// the root.
		File root = new File(getClass().getResource("/dat/t34/records.dat").toURI()).getParentFile().getParentFile().getParentFile();
		Pixmap pixmap = new Pixmap(3, 2, Pixmap.Format.RGBA8888);
		PixmapIO.writePNG(new FileHandle(new File(root, "gfx/t34/dot.png")), pixmap);
		pixmap.dispose();
		// The WAV holds only the four header bytes, enough for the file to exist.
		new FileHandle(new File(root, "snd/t34/beep.wav")).writeBytes(new byte[] {'R', 'I', 'F', 'F'}, false);

		Asset image = Asset.load("gfx/t34/dot");
		// Loading the same path again returns the same Asset object.
		assertSame(image, Asset.load("gfx/t34/dot"));
		assertEquals(AssetType.TEXTURE, image.getType());
		assertEquals(3, ((Frame)image.get(0)).getWidth());
		assertEquals(2, ((Frame)image.get(0)).getHeight());
		// A missing texture yields a 64-wide frame, while the real gfx/pixel is 1 wide.
		assertEquals(64, ((Frame)Asset.load("gfx/t34/missing").get(0)).getWidth());
		assertEquals(1, ((Frame)Asset.load("gfx/pixel").get(0)).getWidth());

		Font font = (Font)Asset.load("fnt/t34/plain").get(0);
		assertEquals(24f, font.getLineSpacing(), 0f);
		assertTrue(font.getWidth("AB") > 0f);
		// A missing font still measures text to a positive width.
		assertTrue(((Font)Asset.load("fnt/t34/missing").get(0)).getWidth("AB") > 0f);

		// An existing sound file loads as a real object, not a proxy. A missing sound can still be
		// played, and missing music is still a Music.
		assertFalse(Proxy.isProxyClass(Asset.load("snd/t34/beep").get(0).getClass()));
		Sound silent = (Sound)Asset.load("snd/t34/missing").get(0);
		silent.play();
		assertTrue(Asset.load("snd/music/t34_missing").get(0) instanceof Music);

		Asset records = Asset.load("dat/t34/records");
		// One record of unknown kind is dropped, leaving 2 entries.
		assertEquals("the unknown record is skipped", 2, records.size());
		assertEquals(7, ((LevelDescriptor)records.get(0)).getId());
		assertEquals("Awakening", ((LevelDescriptor)records.get(0)).getTitle());
		assertEquals(".", ((DrawableObject)records.get(1)).getProperty("u_path"));
		Asset missing = Asset.load("dat/t34/missing");
		// A missing data file is flagged bad and holds no entries.
		assertTrue(missing.isBad());
		assertEquals(0, missing.size());
	}
}
