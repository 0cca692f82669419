/*
 * Starts small test levels with -map and checks level objects as the game runs them: gates and the
 * switches that open them, a claw across a save and a respawn, writing objects out and reading
 * them back, spawners, collectibles and carried props, hazards, a conveyor, a pull switch, a goal,
 * status-off objects and a camera line. Objects are found by name in the current scene, and
 * private state is read by reflection through field. Several tests start the game more than once;
 * Engine.args is cleared before each later start because start appends its arguments instead of
 * replacing them.
 */
package com.dranotec.heli_robo;

import static org.junit.Assert.*;
import static com.dranotec.heli_robo.GameDriver.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.heli_robo.enemy.Crusher;
import com.dranotec.heli_robo.objects.Box;
import com.dranotec.heli_robo.objects.Claw;
import com.dranotec.heli_robo.objects.Grinder;

/** From GameApplication.create with -map: the level objects in play. */
public class LevelObjectsTest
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

	private static DrawableObject find(String name)
	{
		// Null when the scene has no object of that name; a non-drawable object fails the cast.
		return (DrawableObject)Engine.scene.find(name);
	}

	/** The gate's top parts slide 175 out when it opens (its closed x is -60/60 in these levels). */
	private static boolean slidOpen(String gate)
	{
		DrawableObject g = find(gate);
		// Exact float comparison: a closed part at -60 sliding 175 out ends at -60 - 175 = -235,
		// and 60 + 175 = 235 on the right.
		return g.getChildByName("top_l").location.getX() == -235f && g.getChildByName("top_r").location.getX() == 235f;
	}

	/** The gate's live smoke particles. */
	private static int smoke(String gate)
	{
		// Sums the particles of every ParticleSystem child; 0 when there is none or all are empty.
		int n = 0;
		for(DrawableObject o : find(gate).getChildren())
			if(o instanceof ParticleSystem)
				n += ((ParticleSystem)o).getParticles().size();
		return n;
	}

	private static Object field(Object o, String name)
	{
		try
		{
			// getDeclaredField sees only fields declared on the object's own class, not inherited
			// ones; a missing field turns into an AssertionError so the test fails rather than
			// erroring.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void switchesSignsModulesAndPlugsOpenTheirGates()
	{
		start(GameplayScene.class, "-map", "dat/lvl/objects_gates");
		// The switch gate is waited for; the laser and plug gates are only checked after it, as
		// they open earlier or at the same time.
		runUntil(() -> slidOpen("gate_switch"), 600);
		assertTrue("the laser cannon's beam presses the laser switch", slidOpen("gate_laser"));
		assertTrue("and holds it down (an invincible switch; with 10 hp the beam killed it)", (Boolean)field(find("laser_switch"), "active"));
		assertTrue("the plugulon resting on the plug switch", slidOpen("gate_plug"));
		assertTrue("a spawner spawns in a level without rooms", find("box") instanceof Box);
		assertFalse(slidOpen("gate_module"));
		assertEquals("a closed gate makes no smoke", 0, smoke("gate_module"));
		DrawableObject sign = find("sign");
		assertTrue(sign.getChildByName("sign_on").isInvisible);
		// Up to five volleys, each lifting the copter 6 frames, firing for 10 and waiting 20,
		// stopping as soon as the module is destroyed.
		for(int i = 0; i < 5 && !(Boolean)field(find("module"), "isDestroyed"); i++)
		{
			hold(Keys.UP, 6); // off the floor, which a beam at rest would hit
			hold(Keys.S, 10);
			HeadlessEngine.frames(20);
		}
		assertTrue("it smokes while it turns open", run(() -> smoke("gate_module") > 0, 600));
		runUntil(() -> slidOpen("gate_module"), 600);
		assertFalse("the sign listed before the gate toggled too", sign.getChildByName("sign_on").isInvisible);
	}

	@Test
	public void aClawHoldsItsActorAcrossASaveDropsItOnItsChannelAndRespawnWorksWithACannon()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/objects_claw");
		DrawableObject claw = find("claw");
		// The cannon must have fired its beam before the claw and switch are checked against it.
		runUntil(() -> field(find("cannon"), "beam") != null, 10);
		DrawableObject crate = find("crate");
		runUntil(() -> field(claw, "grabbed") == crate, 300);
		HeadlessEngine.frames(30);
		// Read after 30 frames so the crate has settled in the claw before the save point copies
		// the scene.
		float heldY = crate.location.getY();
		assertTrue("caught by the save point", hold(Keys.RIGHT, 300, () -> copter.isPinned));
		runUntil(() -> !copter.isPinned, 600);
		assertSame("the save's copy leaves the claw its actor", crate, field(claw, "grabbed"));
		assertEquals("still held up", heldY, crate.location.getY(), 0f);
		assertTrue(hold(Keys.RIGHT, 300, () -> copter.location.getX() > 200f));
		HeadlessEngine.frames(120);
		assertNull("the switch's toggle opens the claw", field(claw, "grabbed"));
		assertNull("and, heard first, closes the laser cannon on that channel", field(find("cannon"), "beam"));
		HeadlessEngine.frames(120);
		// 276 is the floor height these levels share; a crate still grabbed would stay at heldY.
		assertEquals("it falls to the floor and is not grabbed again", 276f, crate.location.getY(), 1f);
		assertNull(field(claw, "grabbed"));

		Mocopter dying = Mocopter.instances.get(0);
		hold(Keys.K, 1);
		runUntil(() -> Mocopter.instances.get(0) != dying, 120);
		// The save point's x, not player_start, since the copter was pinned there earlier.
		assertEquals("respawned at the save point", -600f, Mocopter.instances.get(0).location.getX(), 1f);
		DrawableObject gate = find("gate");
		assertTrue(hold(Keys.RIGHT, 600, () -> gate.initialized));
		HeadlessEngine.frames(10);
		// Counted 10 frames after the gate initialized, so only the smoke systems its own update
		// made are present.
		assertEquals("the restored gate has only the smoke its update made (copied generators had no particle system and crashed)", 4,
			gate.getChildren().stream().filter(o -> o.name.equals("smoke_psys")).count());
		assertEquals(2, gate.getChildByName("top_l").getChildren().stream().filter(o -> o.name.equals("gen")).count());
	}

	@Test
	public void aCrusherAClawAndAGrinderWrittenOutReadBackWithTheirSettings()
	{
		start(GameplayScene.class, "-map", "dat/lvl/objects_claw");
		DataWriter w = new DataWriter();
		Crusher.parse("<Crusher>\nchannel 3\nis_running false\nout_speed 20\nin_speed 7\ntime_offset 0.5\n</Crusher>", null).serialize(w);
		find("claw").serialize(w);
		Grinder.deserialize("<Grinder>\nid 4\nspeed 2\n</Grinder>", null).serialize(w);
		// (?m) makes ^ match at each line start, and the lookahead splits before each line opening
		// with <C or <G without consuming it, giving the crusher, claw and grinder in the order
		// written.
		String[] objects = w.getText().split("(?m)^(?=<[CG])");
		Crusher crusher = Crusher.parse(objects[0], null);
		// Arrays.asList compares boxed values, so 20f must meet a Float field and 3 an Integer
		// one; the values are those of the parsed text.
		assertEquals(Arrays.asList(3, false, 20f, 7f, 0.5f), Arrays.asList(field(crusher, "channel"), field(crusher, "running"),
			field(crusher, "outSpeed"), field(crusher, "inSpeed"), field(crusher, "timeOffset")));
		// Channel 1 is the claw's setting in the objects_claw level it was written from.
		assertEquals(1, field(Claw.deserialize(objects[1], null), "channel"));
		Grinder grinder = Grinder.deserialize(objects[2], null);
		assertEquals(Arrays.asList(4, 2f), Arrays.asList(field(grinder, "objectId"), field(grinder, "speed")));
	}

	@Test
	public void spawnersSpawnEachTypeAndRespawnWhatDies()
	{
		start(GameplayScene.class, "-map", "dat/lvl/objects_spawners");
		runUntil(() -> find("box") != null && find("box").active, 600); // rises out of its spawner over 3 s
		HeadlessEngine.frames(60);
		for(String type : new String[]{"box", "key", "lantern", "reflector", "time_bomb"})
		{
			// A tolerance of 9 allows for the different heights of the five object types resting
			// on the floor.
			assertEquals(type + " spawned and dropped to the floor", 276f, find(type).location.getY(), 9f);
		}
		DrawableObject box = find("box");
		// Up to ten volleys, each lifting 6 frames, firing 10 and waiting 30.
		for(int i = 0; i < 10 && !box.destroyed; i++)
		{
			hold(Keys.UP, 6); // off the floor, which a beam at rest would hit
			hold(Keys.S, 10);
			HeadlessEngine.frames(30);
		}
		assertTrue("shot down", box.destroyed);
		// A different active Box instance, so the destroyed one still in the list does not count.
		runUntil(() -> find("box") instanceof Box && find("box") != box && find("box").active, 900);
		HeadlessEngine.frames(60);
		assertEquals("a new one from the spawner", 0f, find("box").location.getX(), 1f);
		assertEquals(276f, find("box").location.getY(), 1f);
	}

	@Test
	public void nutsAndBoltsCountPropsAreCarriedAndDroppedAndAGrabbedTimeBombExplodes()
	{
		Mocopter first = start(GameplayScene.class, "-map", "dat/lvl/objects_props");
		assertEquals(1, LevelManager.getNutTotal());
		assertEquals(1, LevelManager.getBoltTotal());
		HeadlessEngine.frames(200);
		assertTrue(hold(Keys.RIGHT, 300, () -> first.location.getX() > 0f));
		assertEquals("the nut", 1, LevelManager.getNutCount());
		assertEquals("the bolt, which has no sprite", 1, LevelManager.getBoltCount());
		DrawableObject count = find("nut_text");
		float[] alpha = {1f};
		// Keeps the last alpha seen while the count is still a child of the copter; once it is
		// removed, that alpha must show it had faded out.
		assertTrue("the nut's count fades in, then out, and then goes", run(() -> {
			boolean gone = !first.getChildren().contains(count);
			alpha[0] = gone ? alpha[0] : count.color.alpha;
			return gone;
		}, 400));
		assertTrue("not while still shown (kill waits for the fade out that enables it)", alpha[0] < 0.1f);

		Engine.args.clear();
		Mocopter c = start(GameplayScene.class, "-map", "dat/lvl/objects_props", "-startx", "400", "-starty", "100");
		DrawableObject key = find("key");
		runUntil(() -> c.location.getY() > 200f, 400);
		Gdx.input.getInputProcessor().keyDown(Keys.SPACE);
		runUntil(() -> c.linkedActor == key, 10);
		hold(Keys.UP, 60);
		// A carried prop hangs 88 below the copter.
		assertEquals("carried", c.location.getY() + 88f, key.location.getY(), 1f);
		hold(Keys.RIGHT, 30);
		assertEquals(c.location.getX(), key.location.getX(), 1f);
		Gdx.input.getInputProcessor().keyUp(Keys.SPACE);
		// Over 275 means the key fell back to the floor at 276 once released.
		runUntil(() -> c.linkedActor == null && key.location.getY() > 275f, 120);

		Engine.args.clear();
		Mocopter b = start(GameplayScene.class, "-map", "dat/lvl/objects_props", "-startx", "-600", "-starty", "100");
		runUntil(() -> find("time_bomb") != null && find("time_bomb").active, 400);
		DrawableObject bomb = find("time_bomb");
		HeadlessEngine.frames(60);
		hold(Keys.UP, 60);
		// Flies left until within 60 of the bomb's x, then waits for the copter to sink to within
		// 90 above it.
		hold(Keys.LEFT, 300, () -> b.location.getX() < bomb.location.getX() + 60f);
		runUntil(() -> b.location.getY() > bomb.location.getY() - 90f, 400); // the hands come down to its top
		Gdx.input.getInputProcessor().keyDown(Keys.SPACE);
		runUntil(() -> b.linkedActor == bomb, 30);
		hold(Keys.UP, 30);
		Gdx.input.getInputProcessor().keyUp(Keys.SPACE);
		// Up to 1800 frames for the grabbed bomb's timer to run out.
		runUntil(() -> bomb.destroyed, 1800);
		assertNotNull("its blast", find("explosion"));
	}

	@Test
	public void hazardsAndCannonsHurtTheCopterABumperBouncesItAndShotsBreakABarrier()
	{
		Mocopter bounced = start(GameplayScene.class, "-map", "dat/lvl/objects_hazards", "-startx", "2000", "-starty", "200");
		runUntil(() -> bounced.location.getY() > 380f, 400); // after the start's hover
		float[] lowest = {0f};
		// lowest keeps the largest y reached; the bounce is seen once the copter is 60 above that.
		assertTrue("the bumper (top 436) throws it back up", run(() -> {
			lowest[0] = Math.max(lowest[0], bounced.location.getY());
			return bounced.location.getY() < lowest[0] - 60f;
		}, 60));
		// The copter never reached the bumper's top at 436, and its health stayed at 10.
		assertTrue(lowest[0] < 436f);
		assertEquals(10f, bounced.health.getCurrent(), 0f);

		String[][] hazards = {{"grinder", "-4000"}, {"electrap", "-3000"}, {"elecrope", "-2000"}, {"acid", "-1000"},
				{"laser_cannon", "0"}, {"projectile_cannon", "1000"}};
		for(String[] hazard : hazards)
		{
			Engine.args.clear();
			// Each start x drops the copter from y 200 onto one hazard.
			Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/objects_hazards", "-startx", hazard[1], "-starty", "200");
			// Read right after start, so the comparison is against this copter's health, not the
			// previous one's.
			float hp = copter.health.getCurrent();
			assertTrue(hazard[0] + " hurts the copter falling onto it", run(() -> copter.health.getCurrent() < hp, 300));
		}

		Engine.args.clear();
		start(GameplayScene.class, "-map", "dat/lvl/objects_hazards", "-startx", "2750", "-starty", "300");
		DrawableObject barrier = find("barrier");
		HeadlessEngine.frames(300);
		// Up to six volleys; per the assertion, two shots of 4 remove 8 hp.
		for(int i = 0; i < 6 && !barrier.destroyed; i++)
		{
			hold(Keys.UP, 6); // off the floor, which a beam at rest would hit
			hold(Keys.S, 10);
			HeadlessEngine.frames(20);
		}
		assertTrue("two shots of 4 break the barrier (8 hp)", barrier.destroyed);
	}

	@Test
	public void aConveyorCarriesAndAMediumSwitchStopsItWhileTheCopterRestsOnIt()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/objects_conveyor");
		DrawableObject crate = find("crate");
		DrawableObject sw = find("switch_med");
		runUntil(() -> crate.location.getX() > -290f, 400); // it fell onto the belt after the start's hover
		float x = crate.location.getX();
		HeadlessEngine.frames(30);
		// Worked number: 30 frames are half a second, and at 48 a second the crate moves 24,
		// within 2.
		assertEquals("carried 48 a second (speed 1)", x + 24f, crate.location.getX(), 2f);
		runUntil(() -> (Boolean)field(sw, "pressed"), 200); // the copter lands on the medium switch
		// One frame lets the toggle take effect before x is recorded.
		HeadlessEngine.frames(1);
		x = crate.location.getX();
		for(int i = 0; i < 60; i++)
		{
			HeadlessEngine.frames(1);
			assertTrue("it stays pressed while the copter rests on it", (Boolean)field(sw, "pressed"));
		}
		assertEquals("its toggle stopped the belt", x, crate.location.getX(), 0f);
		// The copter rests on the switch at y 476.
		assertEquals(476f, copter.location.getY(), 1f);
		hold(Keys.UP, 40);
		assertFalse("released when the copter leaves", (Boolean)field(sw, "pressed"));
		HeadlessEngine.frames(30);
		assertTrue("and the belt runs again", crate.location.getX() > x + 20f);
	}

	@Test
	public void aPullSwitchPulledUpTogglesItsChannelAndSlidesBackWhenReleased()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/objects_pull");
		DrawableObject pull = find("pull_switch");
		DrawableObject signOn = find("sign").getChildByName("sign_on");
		// Waits until the copter has sunk past 390, 50 above the switch's rest at 440.
		runUntil(() -> copter.location.getY() > 440f - 50f, 400);
		Gdx.input.getInputProcessor().keyDown(Keys.SPACE);
		runUntil(() -> copter.linkedActor == pull, 30);
		hold(Keys.UP, 60);
		// Worked number: 440 - 192 = 248, within 0.5.
		assertEquals("pulled up its full 192", 440f - 192f, pull.location.getY(), 0.5f);
		assertFalse("leaving its rest toggled the channel", signOn.isInvisible);
		Gdx.input.getInputProcessor().keyUp(Keys.SPACE);
		HeadlessEngine.frames(1);
		assertNull("released", copter.linkedActor);
		// Exact comparison, so the switch must stop right at rest.
		runUntil(() -> pull.location.getY() == 440f, 120);
		HeadlessEngine.frames(1);
		assertTrue("back at rest it toggles again", signOn.isInvisible);

		Engine.args.clear();
		Mocopter again = start(GameplayScene.class, "-map", "dat/lvl/objects_pull");
		DrawableObject pullAgain = find("pull_switch");
		runUntil(() -> again.location.getY() > 440f - 50f, 400);
		Gdx.input.getInputProcessor().keyDown(Keys.SPACE);
		// The test ends with the switch still held; leaveScenes tears the scene down.
		runUntil(() -> again.linkedActor == pullAgain, 30); // held while the scene is torn down after the test
	}

	@Test
	public void aGoalIgnoresAKeyLandingOffCentreAndTakesTheNextAndStatusOffObjectsStartHidden()
	{
		start(GameplayScene.class, "-map", "dat/lvl/objects_goal");
		DrawableObject goal = find("goal");
		DrawableObject status = find("status_off_3");
		HeadlessEngine.frames(1);
		assertTrue("hidden until its channel toggles", status.isInvisible);
		runUntil(() -> field(goal, "grabbedActor") == find("key"), 400);
		// Below 470 would mean the off-centre key never fell into the goal's area.
		assertTrue("it fell in after the first", find("key_off_centre").location.getY() > 470f);
		assertNotSame("the first, 40 off centre, is left where it lies", goal, find("key_off_centre").parent);
		runUntil(() -> !status.isInvisible, 200); // the copter lands on the switch of channel 3
	}

	@Test
	public void statusOffObjectsShowOnTheirOwnChannelOnlyAndTheToggleStillOpensItsGate()
	{
		start(GameplayScene.class, "-map", "dat/lvl/objects_status");
		// Channel 1 shows status_off_1 only; the ones on channels 11 and 99 stay hidden.
		runUntil(() -> !find("status_off_1").isInvisible, 300); // the box on the medium switch toggles channel 1
		assertTrue("status_off_11 waits for channel 11", find("status_off_11").isInvisible);
		assertTrue(find("status_off_99").isInvisible);
		runUntil(() -> slidOpen("gate_b"), 600);
	}

	@Test
	public void aStatusOffObjectStaysHiddenWhenItsRoomIsEntered()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/objects_status", "-startx", "-200");
		// Succeeds once the copter's room name reports room_b, within 300 frames of RIGHT.
		assertTrue(hold(Keys.RIGHT, 300, () -> "room_b".equals(copter.getRoomName())));
		assertTrue("its channel never toggled", find("status_off_5").isInvisible);
	}

	@Test
	public void aDontForgetTheKeyObjectLetsTheCopterRespawn()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/objects_status");
		assertTrue("caught by the save point", hold(Keys.RIGHT, 300, () -> copter.isPinned));
		runUntil(() -> !copter.isPinned, 600);
		hold(Keys.K, 1);
		runUntil(() -> Mocopter.instances.size() > 0 && Mocopter.instances.get(0) != copter, 120);
		// The save point's x, so the death after it respawns there.
		assertEquals("at the save point", -600f, Mocopter.instances.get(0).location.getX(), 1f);
	}

	@Test
	public void aCamLinesHullHoldsTheCameraOnItsLine()
	{
		Mocopter copter = start(GameplayScene.class, "-map", "dat/lvl/cam_lines");
		hold(Keys.UP, 300);
		// Negative y is above the line, so the copter left it while the camera stayed.
		assertTrue("it flew up, away from the line", copter.location.getY() < -300f);
		assertEquals("the camera stays on the line at y 100", 100f, Engine.camera.location.getY(), 1f);
		hold(Keys.RIGHT, 60);
		assertTrue("and follows the copter along it", Engine.camera.location.getX() > 100f);
	}
}
