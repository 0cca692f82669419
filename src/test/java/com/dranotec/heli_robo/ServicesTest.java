/*
 * These tests check the game's update check, its play statistics and its sound at volume 0, all
 * run headlessly from GameDriver.newProcess. Each test gets a fresh temporary directory, which it
 * assigns to FileUtil.config.userPath after each scene start. The update test runs a JDK
 * HttpServer on a loopback port that serves a version string and a file body. It points the
 * update_url system property at that server and re-enters the title through firstTitle, which
 * resets the once-per-process flags; teardown clears the property again. The statistics test plays
 * through the title and a level, then checks the analytics file written at exit.
 */
package com.dranotec.heli_robo;

import static com.dranotec.heli_robo.GameDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FileUtil;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.engine.SoundPlayer;
import com.sun.net.httpserver.HttpServer;

/** The update check against a loopback update server, the play statistics, sound at volume 0. */
public class ServicesTest
{
	/**
	 * Downloads and the statistics file are written here through FileUtil.config.userPath.
	 */
	private File dir;

	@Before
	public void newProcess() throws Exception
	{
		GameDriver.newProcess();
		dir = Files.createTempDirectory("services").toFile();
	}

	@After
	public void leaveScenes()
	{
		Engine.clearScene();
		System.clearProperty("update_url");
	}

	/** A title entry as in a new process: the update check and the notice run once per process. */
	private static void firstTitle(String... args) throws Exception
	{
		// Clearing TitleScene's two static flags by reflection lets every call take the
		// first-entry path again.
		for(String name : new String[] {"updateChecked", "noticeShown"})
		{
			Field flag = TitleScene.class.getDeclaredField(name);
			flag.setAccessible(true);
			flag.set(null, false);
		}
		Engine.updateReady = false;
		// Engine.args is emptied before start, so the call's own arguments are the only ones
		// passed in.
		Engine.args.clear();
		start(TitleScene.class, args);
	}

	@Test
	public void aNewerVersionOnTheServerMakesTheTitleAskYesDownloadsItNoShowsTheNoticeAnEqualOneAsksNothing() throws Exception
	{
		// A one-element array, so the handler lambdas can read a version that the test changes
		// between steps.
		String[] version = {"1.1"};
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// update_url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update/version", exchange -> {
			byte[] body = version[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/update/file", exchange -> {
			byte[] body = "new build".getBytes(StandardCharsets.UTF_8);
			// 1.3's connection breaks after these bytes
			exchange.sendResponseHeaders(200, version[0].equals("1.3") ? 1000 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			firstTitle("-controller");
			assertNull("no update_url, no check", Engine.scene.find("update_dialog"));

			System.setProperty("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update");
			firstTitle();
			// Set after firstTitle and before Yes is chosen, so the download lands in dir as
			// update_1.1.
			FileUtil.config.userPath = dir.getPath();
			assertTrue(Engine.scene.find("update_dialog") instanceof DialogYesNo);
			assertNull("the notice waits", Engine.scene.find("dialog"));
			hold(Keys.RIGHT, 1); // Yes
			hold(Keys.ENTER, 1);
			runUntil(() -> Engine.updateReady, 120);
			assertEquals("new build", new String(Files.readAllBytes(new File(dir, "update_1.1").toPath()), StandardCharsets.UTF_8));

			firstTitle();
			hold(Keys.LEFT, 1); // No
			hold(Keys.ENTER, 1);
			// Declining the update brings up the notice that was held back while the update dialog
			// was open.
			runUntil(() -> Engine.scene.find("dialog") instanceof DialogOk, 120);
			assertFalse(Engine.updateReady);

			version[0] = "1.0";
			firstTitle();
			assertNull("an equal version asks nothing", Engine.scene.find("update_dialog"));
			assertTrue(Engine.scene.find("dialog") instanceof DialogOk);

			// A version string the check cannot read is treated like no newer version, so only the
			// notice appears.
			version[0] = "1.2-beta";
			firstTitle();
			assertTrue("a version it cannot read asks nothing", Engine.scene.find("dialog") instanceof DialogOk);

			version[0] = "1.3";
			firstTitle();
			FileUtil.config.userPath = dir.getPath();
			hold(Keys.RIGHT, 1); // Yes
			hold(Keys.ENTER, 1);
			// A fixed 30 frames rather than runUntil: after them nothing may be ready and no
			// update_1.3 may exist.
			HeadlessEngine.frames(30);
			assertFalse("a broken download is not ready", Engine.updateReady);
			assertFalse(new File(dir, "update_1.3").exists());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void aRunThroughTheTitleAndALevelWithTwoDeathsANutAndABoltWritesItsStatisticsOnceAtExit() throws Exception
	{
		for(String name : new String[] {"levelSaver", "levelData"})
		{
			Field field = LevelManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null); // as in a new process
		}
		start(TitleScene.class, "-a2d", "-controller");
		FileUtil.config.userPath = dir.getPath();
		LevelManager.manualLevel = "dat/lvl/services_stats"; // as -map sets it
		// UP for 30 frames lifts off; the RIGHT hold then runs for up to 600 frames and stops once
		// the scene is a GameplayScene, returning whether that happened.
		hold(Keys.UP, 30);
		HeadlessEngine.frames(120);
		assertTrue("the floor switch", hold(Keys.RIGHT, 600, () -> Engine.getCurrentScene() instanceof GameplayScene));
		runUntil(() -> Engine.scene.find("player") != null, 300);
		Mocopter copter = Mocopter.instances.get(0);
		HeadlessEngine.frames(300);
		assertTrue("caught by the save point", hold(Keys.RIGHT, 300, () -> copter.isPinned));
		runUntil(() -> !copter.isPinned, 600);
		// Two deaths by K; each waits for slot 0 to hold a new Mocopter, the one that respawns.
		for(int death = 0; death < 2; death++)
		{
			HeadlessEngine.frames(60);
			Mocopter dying = Mocopter.instances.get(0);
			hold(Keys.K, 1);
			runUntil(() -> Mocopter.instances.get(0) != dying, 120);
		}
		HeadlessEngine.frames(60);
		// After the bolt is picked up the nut count must still be 2, and the level's record below
		// must show the same.
		assertTrue(hold(Keys.RIGHT, 400, () -> LevelManager.getBoltCount() == 1));
		assertEquals(2, LevelManager.getNutCount());
		LevelManager.manualLevel = null;
		start(TitleScene.class); // back on the title
		FileUtil.config.userPath = dir.getPath();
		HeadlessEngine.frames(60);
		// The copter's position on the title at quit time, compared later with quit_location.
		float[] quit = Mocopter.instances.get(0).location.getPosition();

		new GameApplication().dispose(); // the program's exit
		// Two PreloadThread instances are started together and joined, and exactly one data_ file
		// must result.
		Thread[] hooks = {new PreloadThread(), new PreloadThread()}; // one per title entry, run at once
		for(Thread hook : hooks)
		{
			hook.start();
		}
		for(Thread hook : hooks)
		{
			hook.join();
		}

		File[] written = dir.listFiles((d, name) -> name.startsWith("data_"));
		assertEquals("written once", 1, written.length);
		String data = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
		assertEquals(1, count(data, "<AnalyticsCollection"));
		assertEquals("both trips through the title are kept", 2, count(data, "level_name dat/lvl/title_00"));
		// Cuts out the level's record from its level_name to the next </Analytics>, so the counts
		// below see only this level.
		String level = data.substring(data.indexOf("level_name dat/lvl/services_stats"));
		level = level.substring(0, level.indexOf("</Analytics>"));
		assertTrue("the bolt leaves the nut count", level.contains("nuts_collected 2"));
		assertTrue(level.contains("death_count 2"));
		assertEquals("one duration per death", 2, count(level, "life_duration"));
		// Splitting on "life_duration " gives [before, first, second], so index 2 begins with the
		// second value, and its first whitespace-separated token must be under 5.
		assertTrue("durations of play, not the process clock", Float.parseFloat(level.split("life_duration ")[2].split("\\s")[0]) < 5f);
		// Three paths: one for each of the two lives that ended and one for the life after the
		// second death.
		assertEquals("a path per life", 3, count(level, "<Path>"));
		// The regex needs a non-zero digit somewhere after a decimal point, so "total_play_time
		// 12.05" matches and "12.0" does not.
		assertTrue("total_play_time is their sum, not truncated", data.matches("(?s).*total_play_time \\d+\\.\\d*[1-9].*"));
		// lastIndexOf picks the second title visit, the one quit from; whitespace is collapsed to
		// single spaces so the quit_location text matches across line breaks.
		String title = data.substring(data.lastIndexOf("level_name dat/lvl/title_00")).replaceAll("\\s+", " ");
		assertTrue("quit on the title", title.contains("quit_location <Point> x " + quit[0] + " y " + quit[1]));
		assertTrue(title.contains("<Path> node"));
	}

	/**
	 * The limit of -1 keeps trailing empty strings, so count("a<Path>b<Path>", "<Path>") splits
	 * into ["a", "b", ""] and returns 2; part is read as a regex.
	 */
	private static int count(String text, String part)
	{
		return text.split(part, -1).length - 1;
	}

	@Test
	public void atSfxVolumeZeroTheLevelEndSoundStillEndsTheLevel()
	{
		// The shared u_config object holds volume 0 only around start and is set back to 1 in
		// finally, even if start throws.
		GameObject config = (GameObject)Asset.get("dat/u_config").get(0);
		config.setProperty("sfx_volume", "0");
		try
		{
			start(GameplayScene.class, "-map", "dat/lvl/services_stats");
		}
		finally
		{
			config.setProperty("sfx_volume", "1");
		}
		Event.send(new Event(null, EventType.GAME, "grabbed_floppy")); // as the grabbed Floppy does
		// The end sound must still play at volume 0, and the LevelSelectMap overlay must then
		// appear within 900 frames.
		runUntil(() -> SoundPlayer.isPlaying("level_end_sound"), 600);
		runUntil(() -> Engine.overlays.find("LevelSelectMap") != null, 900);
	}
}
