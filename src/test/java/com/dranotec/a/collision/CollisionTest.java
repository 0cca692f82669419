/*
 * Checks collision pairing, resolution, sensors and damage on a headless engine. Each test starts
 * a fresh recording scene and installs LevelManager's private collision rules through reflection.
 * It also sets two collision passes per frame, then places Probe actors, terrain hulls or bare
 * bodies and steps frames. Probes log the sources of collisions and the names of sensor events, so
 * a test can assert which groups met. One test calls CollisionResolver directly and steps no
 * frames.
 */
package com.dranotec.a.collision;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.engine.Body;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.HeadlessEngine;
import com.dranotec.engine.HeadlessEngine.RecordingScene;
import com.dranotec.engine.Line;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.heli_robo.LevelManager;

/** Bodies, groups and actors through the collision rules LevelManager sets up, run by Engine.update. */
public class CollisionTest
{
	/** An actor that keeps the names of the objects it collides with and of its sensor events. */
	private static final class Probe extends Actor
	{
		/**
		 * Arrival order is kept and duplicates stay, so the sensor test can compare the whole list
		 * as a string.
		 */
		final ArrayList<String> seen = new ArrayList<String>();

		/**
		 * The box must be named actor_cbb, because bottom() looks it up by that name. The probe
		 * joins Engine.scene here, so it takes part in the next frame without further setup.
		 */
		Probe(String name, String group, float x, float y)
		{
			super(name);
			addCollisionGroup(group);
			Shape box = Shape.create(ShapeType.BOX, 10f);
			box.name = "actor_cbb";
			addChild(box);
			location.set(x, y);
			Engine.scene.add(this);
		}

		@Override
		public void handleEvent(Event event)
		{
			if(event.name.equals("collision"))
			{
				seen.add(event.source.name);
			}
			else if(event.name.startsWith("sensor_"))
			{
				seen.add(event.name);
			}
			// Every event, logged or not, is passed on, so Actor's own handling (health,
			// destruction) still runs.
			super.handleEvent(event);
		}

		/**
		 * Falling probes move toward larger y, so the box's maximum y is the edge that rests on
		 * the ground.
		 */
		float bottom()
		{
			return ((Shape)getChildByName("actor_cbb")).getMaxY();
		}
	}

	private RecordingScene scene;

	@Before
	public void setUp() throws Exception
	{
		// The engine is initialized only once per run, but each test gets a new active scene.
		scene = HeadlessEngine.startScene("collision_scene");
		// registerCollisionRules is private, so it is reached by reflection. It is invoked with a
		// null receiver, so it must be static.
		Method rules = LevelManager.class.getDeclaredMethod("registerCollisionRules");
		rules.setAccessible(true);
		rules.invoke(null);
		// The group test depends on this: 2 frames × 2 passes gives 4 collision_phase_end events.
		CollisionSystem.setPassCount(2);
	}

	/** A terrain hull with its body, as the level loader makes one. */
	private static ConvexHull terrain(float... xy)
	{
		// Coordinates come in x,y pairs that form a closed polygon. j wraps to 0 for the last
		// vertex, so the last edge closes back to the first; with 8 floats, i=6 gives j=8%8=0.
		ConvexHull hull = ConvexHull.create("ground");
		for(int i = 0; i < xy.length; i += 2)
		{
			int j = (i + 2) % xy.length;
			hull.addEdge(Line.create(xy[i], xy[i + 1], xy[j], xy[j + 1]));
		}
		hull.enabled = false;
		Body body = new Body("terrain_cbb");
		body.isStatic = true;
		hull.addComponent(body);
		body.setShape(hull);
		// The same body is registered under both terrain groups, so rules keyed on either group
		// reach it.
		CollisionSystem.addBody("terrain", body);
		CollisionSystem.addBody("terrain_polygons", body);
		Engine.scene.add(hull);
		return hull;
	}

	@Test
	public void fallingActorsRestOnFlatGroundAndOnASlope()
	{
		// The slab's top is at y=300 for x from -500 to 500. On the triangle's slope from
		// (600,300) to (900,450), x=750 gives y = 300 + 150·150/300 = 375, the value asserted
		// below.
		terrain(-500, 300, 500, 300, 500, 400, -500, 400);
		terrain(600, 300, 900, 450, 600, 450);
		Probe flat = new Probe("flat", "actor", 0, 200);
		Probe sloped = new Probe("sloped", "actor", 750, 250);
		Probe noRetro = new Probe("no_retro", "actor", 200, 200);
		noRetro.addTag("no_retro");

		// Velocity is reset to 600 downward before every frame, so each probe keeps pushing into
		// the ground and the result is where resolution holds it, not where it drifted.
		for(int i = 0; i < 120; i++)
		{
			for(Probe p : new Probe[] {flat, sloped, noRetro})
			{
				p.location.velocity.setXY(0f, 600f);
			}
			HeadlessEngine.frames(1);
		}
		assertEquals(300f, flat.bottom(), 1f);
		assertEquals("handed back to the gate", 300f, noRetro.bottom(), 1f);
		assertEquals("slope surface under the centre", 375f, sloped.bottom(), 1.5f);
		// The slope must not push the probe sideways by more than a unit.
		assertEquals(750f, sloped.location.getX(), 1f);
	}

	@Test
	public void attackDamagesAnEnemyUntilItIsDestroyedAndLeavesTheScene()
	{
		// With health 2, each attack below must take off exactly 1: after the first the value is
		// 1, and after the second it is 0.
		Actor enemy = new Probe("enemy", "enemy", 0, 0);
		enemy.health.setValue(2f);
		for(int hit = 1; hit <= 2; hit++)
		{
			// A fresh Attack is built each round because the previous one is removed from its
			// parent. Its box must be named attack_cbb.
			Attack attack = new Attack("attack", null, new String[0]);
			Shape box = Shape.create(ShapeType.BOX, 5f);
			box.name = "attack_cbb";
			attack.addChild(box);
			Engine.scene.add(attack);
			HeadlessEngine.frames(60);
			assertEquals(2f - hit, enemy.health.getWrappedValue(), 0f);
			attack.removeFromParent();
		}
		// Reaching 0 health raises actor_destroyed once, and the enemy is gone from layer 0 and
		// from name lookup.
		assertEquals(1, scene.count("GAME actor_destroyed"));
		assertFalse(Engine.scene.findLayer(0f).getChildren().contains(enemy));
		assertNull(Engine.scene.find("enemy"));
	}

	@Test
	public void sensorReportsAnActorEnteringAndLeaving()
	{
		Probe mine = new Probe("mine", "actor_sensor", 0, 0);
		Body sensor = new Body("actor_sensor");
		sensor.sensor = true;
		sensor.setShape(Shape.create(ShapeType.BOX, 40f));
		mine.addChild(sensor);
		// The transform is synced before any frame, so the sensor box sits on the mine from the
		// first pass.
		sensor.syncTransform();
		CollisionSystem.put("actor_sensor", sensor);
		// The walker starts 200 units left and must finish past x=100, so it enters and leaves the
		// 40-unit sensor box. That gives exactly sensor_on, then sensor_off.
		Probe walker = new Probe("walker", "actor", -200, 0);

		for(int i = 0; i < 60; i++)
		{
			walker.location.velocity.setXY(400f, 0f);
			HeadlessEngine.frames(1);
		}
		assertTrue(walker.location.getX() > 100f);
		assertEquals("[sensor_on, sensor_off]", mine.seen.toString());
	}

	@Test
	public void groupsWithoutARuleAreNeverPaired()
	{
		// All four boxes overlap within 4 units. Only the player–area and enemy–actor pairs are
		// expected to meet.
		Probe player = new Probe("player", "player", 0, 0);
		Probe enemy = new Probe("enemy", "enemy", 4, 0);
		Probe area = new Probe("area", "area", 0, 4);
		Probe actor = new Probe("actor", "actor", 4, 4);
		HeadlessEngine.frames(2);

		assertEquals("one per pass, two passes a frame", 4, scene.count("SYSTEM collision_phase_end"));
		assertTrue(player.seen.contains("area"));
		assertTrue(enemy.seen.contains("actor"));
		assertFalse(player.seen.contains("enemy") || player.seen.contains("actor"));
		assertFalse(enemy.seen.contains("player") || enemy.seen.contains("area"));
	}

	@Test
	public void aResolverInFullModePushesTheFirstBodyOutAndCollinearSegmentsMeetOnlyWhereTheyOverlap()
	{
		ArrayList<Body> first = new ArrayList<Body>(), second = new ArrayList<Body>();
		DrawableObject a = DrawableObject.create("a"), b = DrawableObject.create("b");
		b.location.set(6, 2);
		for(DrawableObject p : new DrawableObject[] {a, b})
		{
			Engine.scene.add(p);
			Body body = new Body("cbb");
			body.setShape(Shape.create(ShapeType.BOX, 10f));
			p.addChild(body);
			body.syncTransform();
			(first.isEmpty() ? first : second).add(body);
		}
		// RESOLVE for the first list and NONE for the second means only a is moved. b stays put.
		new CollisionResolver(PhaseMode.FULL).run(first, second, null, ResolutionMode.RESOLVE, ResolutionMode.NONE, "a", "b");
		// The x overlap is the shorter one, so a moves only along x and its y stays 0.
		assertEquals("out along the shorter overlap, x", -14f, a.location.getX(), 0.01f);
		assertEquals(0f, a.location.getY(), 0.01f);

		// Collinear segments count as intersecting only when their extents share points: [0,10]
		// and [20,30] do not, [0,10] and [5,15] do.
		assertFalse(Line.create(0, 0, 10, 0).intersects(Line.create(20, 0, 30, 0)));
		assertTrue(Line.create(0, 0, 10, 0).intersects(Line.create(5, 0, 15, 0)));
	}

	@Test
	public void aDiagonalHitPushesTheEnemyAway()
	{
		Actor enemy = new Probe("enemy", "enemy", -4, 4);
		// Health 100 keeps the enemy alive, so the test measures only the push.
		enemy.health.setValue(100f);
		Attack attack = new Attack("attack", null, new String[0]);
		// Knockback must be switched on. Without it the enemy only takes damage and the position
		// assertion fails.
		attack.useKnockback = true;
		Shape box = Shape.create(ShapeType.BOX, 5f);
		box.name = "attack_cbb";
		attack.addChild(box);
		Engine.scene.add(attack);
		HeadlessEngine.frames(30);
		// The enemy starts at (-4,4) from the attack. The push must carry it along that diagonal
		// beyond 50 units on each axis within 30 frames.
		assertTrue("pushed up-left, was at " + enemy.location.getX(), enemy.location.getX() < -50f && enemy.location.getY() > 50f);
	}
}
