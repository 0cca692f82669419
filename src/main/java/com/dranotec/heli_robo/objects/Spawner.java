/*
 * Runs a level spawner that periodically dispenses a configured object through a pair of animated
 * claws. tick counts spawnTimer down and calls spawnObject while fewer than spawnLimit objects are
 * alive. spawnObject builds the object from the toSpawn name, parks it on the spawn_loc child and
 * tweens that child downward; tick keeps the object and the claws pinned to it. When spawn_loc
 * arrives, a trigger sends spawn_finished, and handleEvent releases the object and runs the claw
 * chain retract then close_claws through further triggers. A hidden spawner is pushed 256 units
 * back along its facing in update, then revealed by channel_toggle or rise and thumped back into
 * place in tick, while the first Mocopter is paused and the camera follows the spawner.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.LinkType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.ObjectLink;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.actor.Actor;
import com.dranotec.actor.Direction;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.Room;
import com.dranotec.heli_robo.enemy.MissileBot;
import com.dranotec.heli_robo.enemy.PushBot;

import java.util.ArrayList;

/**
 * Spawner actor: dispenses objects through its claws.
 */
public final class Spawner extends Actor {

	private static boolean debug = false;

	/**
	 * When true, copyInto carries spawnerId over to the copy, so objects tagged with this id still
	 * match the copy in level_objects_restored.
	 */
	public static boolean preserveId = false;

	/**
	 * Shared across all spawners; each constructor takes the next value as its spawnerId.
	 */
	private static int instanceCount = 0;

	/**
	 * Stored on every spawned object as its spawner_id property, which is how
	 * level_objects_restored finds this spawner's objects again.
	 */
	private int spawnerId;
	// when channel == -1, this spawner works on its own
	private int channel;
	/**
	 * Gates the spawn timer in tick; channel_toggle flips it once the spawner is no longer hidden.
	 */
	private boolean enabled;

	/**
	 * Live objects from this spawner; its size is compared against spawnLimit, and entries leave
	 * only through object_die.
	 */
	private ArrayList spawnedObjects;
	/**
	 * True from spawnObject until spawn_finished; while set, the timer does not run and
	 * currentObject is pinned to spawn_loc every tick.
	 */
	private boolean spawning;
	private DrawableObject currentObject;
	private float spawnTimer;
	/**
	 * Delay loaded into spawnTimer after each finished spawn; spawnTimer starts at 0, so the first
	 * spawn happens on the first eligible tick.
	 */
	private float spawnInterval = 5;

	private DrawableObject spawnLoc;
	/**
	 * Object name matched in spawnObject, optionally with a direction suffix such as _dir_up.
	 */
	private String toSpawn;
	/**
	 * When false, the first death of any spawned object sets spawnLimit to 0 and ends spawning for
	 * good.
	 */
	private boolean respawns;
	private int spawnLimit;
	private Direction spawnDir;

	private DrawableObject clawFront;
	private DrawableObject clawBack;
	private DrawableObject clawBackDummy;
	/**
	 * Static, so claw and spawn_loc rest positions are measured from the first spawner to run
	 * update and then reused by every spawner.
	 */
	private static boolean initialized = false;
	private static float clawFrontX;
	private static float clawClosedX;
	private static float clawY;
	private static float[] spawnLocPos;

	private boolean hidden = false;
	private boolean active;
	/**
	 * Counts down once per thump in tick after reveal; reaching 0 ends the reveal sequence.
	 */
	private float thumpsLeft = 16.0f;
	private float thumpDelay = 0.2f;
	private float thumpTimer = thumpDelay;
	private boolean revealed = false;

	/**
	 * Private; instances come from load or copy, which also fill in the fields set here.
	 */
	private Spawner(String name) {
		super(name);

		spawnerId = instanceCount++;

		// {com.dranotec.actor.Actor}
		this.cullable = true;
		this.needsRedraw = true;

		// {Spawner}
		this.channel = -1;
		this.enabled = true;

		this.spawnedObjects = new ArrayList();
		this.spawning = false;
		this.currentObject = null;
		this.spawnTimer = 0;

		this.toSpawn = "";
		this.respawns = true;
		this.spawnLimit = 1;
		this.spawnDir = null;

		this.clawBackDummy = null;
		this.clawBack = null;
		this.clawFront = null;

		// make Spawner indestructible
		this.addTag("indestructible");
	}

	/**
	 * Loads the spawner asset and copies its first entry, leaving the asset's own instance
	 * untouched.
	 */
	private static Spawner fromTemplate() {
		return (Spawner)((DrawableObject)Asset.load("dat/object/spawner").get(0)).copy();
	}

	@Override
	public final void update() {
		// Setup below runs only while the inherited initialized flag is false; otherwise update
		// returns immediately.
		if (super.initialized) {
			return;
		}

		super.update();

		// determine current state
		if (hidden && !revealed) {
			// rise into position
			revealed = true;
			isActive = false;
			Engine.scene.remove(this);
			Engine.scene.flush();

			// up
			if (rotation.getAngle() == 0) {
				location.moveTo(
					location.getX(), location.getY() + 256,
					-0.48f, 0, EaseType.CONSTANT);
			}
			// left
			else if (rotation.getAngle() == Geometry.toRadians(90)) {
				location.moveTo(
					location.getX() - 256, location.getY(),
					-0.48f, 0, EaseType.CONSTANT);
			}
			// down
			else if (rotation.getAngle() == Geometry.toRadians(180)) {
				location.moveTo(
					location.getX(), location.getY() - 256,
					-0.48f, 0, EaseType.CONSTANT);
			}
			// right
			else if (rotation.getAngle() == Geometry.toRadians(270)) {
				location.moveTo(
					location.getX() + 256, location.getY(),
					-0.48f, 0, EaseType.CONSTANT);
			}

			Engine.scene.addObject(this);
			Engine.scene.flush();

			isActive = true;

			// no need to update
			needsUpdate = false;
		}

		spawnLoc = this.getChildByName("spawn_loc");

		// notify the spawner when it has finished spawning
		Trigger t = new Trigger(
			"notify_spawner",
			new Event(spawnLoc, EventType.GAME, "reached_target_location"),
			new Event(this, EventType.GAME, "spawn_finished"),
			Scope.TARGET);
		t.repeatCount = -1;
		spawnLoc.addTrigger(t);

		clawFront = this.getChildByName("claw_front");
		clawBack = this.getChildByName("claw_back");

		if (!initialized) {
			clawFrontX = clawFront.location.getX();
			// Closed position is 25 units inward of the open one; for example, an open front x of
			// 40 gives a closed x of 15 and the back claw mirrored at -15.
			clawClosedX = clawFrontX - 25;
			clawY = 16;

			spawnLocPos = new float[] {
				spawnLoc.location.getX(),
				spawnLoc.location.getY() };

			initialized = true;
		}

		// reset claw positions
		clawFront.location.moveTo(
			clawClosedX, clawY, clawFront.location.getZ(),
			0, EaseType.CONSTANT);
		clawBack.location.moveTo(
			-clawClosedX, clawY, clawBack.location.getZ(),
			0, EaseType.CONSTANT);

		// create behind object
		clawBackDummy = DrawableObject.create("claw_back_dummy");
		clawBackDummy.location.setPosition(
			clawBack.location.getX(),
			clawBack.location.getY());
		this.addChild(clawBackDummy);

		// detach the back claw and give it its own z
		clawBack.isActive = false;
		float[] cbPos = clawBack.location.getPosition();
		this.removeChild(clawBack);
		clawBack.isActive = true;
		clawBack.location.setPosition(
			cbPos[0],
			cbPos[1],
			-0.49f);
		clawBack.rotation.setRotation(this.rotation.getAngle());
		clawBack.scale.setScale(
			this.scale.getX(),
			this.scale.getY());
		Engine.scene.addObject(clawBack);

		// default spawn direction
		if (spawnDir == null) {
			// Used for spawned actors whose toSpawn carries no direction suffix.
			spawnDir = getDirection();
		}

		quickDraw = false;
		
		Event.register(this, EventType.GAME);
	}

	/**
	 * clawBack lives in the scene, not under this spawner, so it must be removed on its own.
	 */
	@Override
	public final void destroy() {
		clawBack.removeFromParent();
		super.destroy();
	}

	private boolean isHidden() {
		return hidden;
	}

	private void reveal() {
		hidden = false;
		// Setting active starts the thump countdown in tick.
		active = true;
		this.needsUpdate = false;

		// The first Mocopter stops updating while the camera works on the spawner. tick sets it
		// updating again once thumpsLeft runs out.
		if (Mocopter.instances.size() > 0) {
			Mocopter m = Mocopter.instances.get(0);
			if (m != null) {
				m.active = false;
				Engine.camera.follow(m);
				Engine.camera.duration = .25f;
				Engine.camera.easeType = EaseType.EXPOOUT;
				// The camera is pointed at the Mocopter and then at the spawner with a 0.25
				// expo-out ease, so it moves from the player to the spawner.
				Engine.camera.follow(this);
			}
		}
	}

	private boolean isSpawning() {
		return spawning;
	}

	@Override
	public final void handleEvent(Event e) {
		if (e.type == EventType.GAME) {
			// initiate withdrawal when we have had a successful dispense
			if (e.name.equals("spawn_finished") && e.sender == this) {
				// reset the animation
				spawnLoc.location.moveTo(
					spawnLocPos[0], spawnLocPos[1],
					0, 0, EaseType.CONSTANT);

				// restore object to the game
				DrawableObject o = currentObject;
				o.removeTag("currently_spawning");
				o.active = true;
				o.needsUpdate = true;

				// release collision exclusions
				for (GameObject go : (ArrayList<GameObject>)o.getChildObjects()) {
					if (go instanceof Body &&
					(((Body)go).exclusions) != null)
					{
						((Body)go).exclusions.remove(this);
					}
				}

				spawning = false;
				// For example, with the default interval of 5 the next spawn can start 5 delta
				// units later, provided the count is still below spawnLimit.
				spawnTimer = spawnInterval;

				// The z changes to -0.2, so the object is taken out of the scene and added back
				// around the change, as in update.
				o.isActive = false;
				Engine.scene.remove(o);
				Engine.scene.flush();
				o.location.setPosition(
					o.location.getX(),
					o.location.getY(),
					-0.2f);
				Engine.scene.addObject(o);
				Engine.scene.flush();
				o.isActive = true;

				// retract claws
				clawFront.location.moveTo(
					clawFrontX, clawFront.location.getY(), clawFront.location.getZ(),
					0.2f, EaseType.EXPOOUT);
				clawBackDummy.location.moveTo(
					-clawFrontX, clawBackDummy.location.getY(), clawFront.location.getZ(),
					0.2f, EaseType.EXPOOUT);
				// When clawFront arrives, its parent (this spawner) gets retract.
				Trigger t = new Trigger(
					"retract",
					new Event(new ObjectLink(clawFront, LinkType.SELF), EventType.GAME, "reached_target_location"),
					new Event(new ObjectLink(clawFront, LinkType.PARENT), EventType.GAME, "retract"),
					Scope.LOCAL);
				clawFront.addTrigger(t);

				currentObject = null;

				e.consume();
			}

			// handle destruction of a spawned object:
			// * if spawning is not indefinite, disable further
			//   spawning by lowering spawnLimit to 0
			// * remove the object from the list
			else if (e.name.equals("object_die")) {
				DrawableObject target = null;
				// Only objects this spawner produced are handled; object_die events from other
				// objects are passed on to Actor.
				for (DrawableObject o : (ArrayList<DrawableObject>)spawnedObjects) {
					if (o == e.sender) {
						target = o;
						break;
					}
				}
				if (target != null) {
					if (!respawns) {
						spawnLimit = 0;
					}

					spawnedObjects.remove(target);

					e.consume();
				}
			}

			// retract
			else if (e.name.equals("retract") &&
			!e.isHandled())
			{
				// The trigger removes itself so that later claw arrivals do not send retract
				// again.
				clawFront.removeTrigger(clawFront.getTrigger("retract"));
				clawFront.location.moveTo(
					clawFront.location.getX(), clawY, clawFront.location.getZ(),
					1, EaseType.CONSTANT);
				clawBackDummy.location.moveTo(
					clawBackDummy.location.getX(), clawY, clawBackDummy.location.getZ(),
					1, EaseType.CONSTANT);
				Trigger t = new Trigger(
					"close_claws",
					new Event(new ObjectLink(clawFront, LinkType.SELF), EventType.GAME, "reached_target_location"),
					new Event(new ObjectLink(clawFront, LinkType.PARENT), EventType.GAME, "close_claws"),
					Scope.LOCAL);
				clawFront.addTrigger(t);

				e.consume();
			}

			// close claws
			else if (e.name.equals("close_claws") &&
			!e.isHandled())
			{
				// Removed like retract so that the closing motion does not restart the chain.
				clawFront.removeTrigger(clawFront.getTrigger("close_claws"));
				clawFront.location.moveTo(
					clawClosedX, clawFront.location.getY(),	clawFront.location.getZ(),
					1, EaseType.CONSTANT);
				clawBackDummy.location.moveTo(
					-clawClosedX, clawBackDummy.location.getY(), clawBackDummy.location.getZ(),
					1, EaseType.CONSTANT);

				e.consume();
			}

			// restores spawned object pointers
			else if (e.name.equals("level_objects_restored")) {
				// Rebuilds spawnedObjects and currentObject from restored actors whose spawner_id
				// matches this spawner.
				ArrayList<Actor> a = (ArrayList)e.data;

				for (Actor actor : a) {
					Integer id = (Integer)actor.getProperty("spawner_id");
					if (id != null && id.intValue() == spawnerId) {
						this.spawnedObjects.add(actor);
						if (actor.hasTag("currently_spawning")) {
							this.currentObject = actor;
						}
					}
				}

				// discard event
				e.markHandled();
			}

			// channel toggle
			else if (e.name.equals("channel_toggle")) {
				int channel = ((Integer)e.data).intValue();
				if (this.channel == channel) {
					// On a hidden spawner the first matching toggle reveals it; later toggles flip
					// enabled.
					if (hidden) {
						reveal();
					}
					else {
						enabled = !enabled;
					}
					e.markHandled();
				}
			}

			// initiate rising
			else if (e.name.equals("rise") &&
					 e.sender == this)
			{
				reveal();

				e.consume();
			}
		}

		// Anything not consumed above, including GAME events for other names or senders, goes to
		// Actor.
		if (!e.isConsumed()) {
			super.handleEvent(e);
		}
	}

	private void spawnObject() {
		spawning = true;

		DrawableObject spawned = null;

		Direction dir = null;
		// The direction suffix is stripped only for the name match below; for example,
		// pushbot_dir_left gives dir LEFT and the name pushbot, and the full name is put back
		// afterwards.
		String savedToSpawn = this.toSpawn;
		if (this.toSpawn.indexOf("_dir_up") != -1) {
			dir = Direction.UP;
			this.toSpawn = this.toSpawn.replace("_dir_up", "");
		}
		else if (this.toSpawn.indexOf("_dir_down") != -1) {
			dir = Direction.DOWN;
			this.toSpawn = this.toSpawn.replace("_dir_down", "");
		}
		else if (this.toSpawn.indexOf("_dir_left") != -1) {
			dir = Direction.LEFT;
			this.toSpawn = this.toSpawn.replace("_dir_left", "");
		}
		else if (this.toSpawn.indexOf("_dir_right") != -1) {
			dir = Direction.RIGHT;
			this.toSpawn = this.toSpawn.replace("_dir_right", "");
		}

		// An unmatched name leaves spawned null, and the else branch at the end clears spawning
		// again.
		if (toSpawn.equals("key")) {
			final String RES = "dat/objects/key";
			spawned = (Key)((DrawableObject)Asset.load(RES).get(0)).copy();
		}

		else if (toSpawn.equals("pushbot")) {
			final String RES = "dat/enemy/pushbot";
			spawned = (PushBot)((DrawableObject)Asset.load(RES).get(0)).copy();
		}

		else if (toSpawn.equals("missilebot")) {
			final String RES = "dat/enemy/missilebot";
			spawned = (MissileBot)((DrawableObject)Asset.load(RES).get(0)).copy();
		}

		else if (toSpawn.equals("box") ||
				 toSpawn.equals("crate"))
		{
			final String RES = "dat/objects/box";
			spawned = (Box)((DrawableObject)Asset.load(RES).get(0)).copy();
		}

		else if (toSpawn.equals("bomb") ||
				 toSpawn.equals("time_bomb"))
		{
			final String RES = "time_bomb";
			spawned = TimeBomb.deserializeNew(RES);
		}

		else if (toSpawn.equals("lantern")) {
			final String RES = "dat/objects/lantern";
			spawned = (Lantern)((DrawableObject)Asset.load(RES).get(0)).copy();
		}

		else if (toSpawn.equals("reflector")) {
			final String RES = "dat/objects/reflector";
			spawned = (Reflector)((DrawableObject)Asset.load(RES).get(0)).copy();
		}

		// An explicit suffix direction wins; spawnDir is applied later only when dir is still
		// null.
		if (dir != null && spawned != null) {
			((Actor)spawned).setDirection(dir);
		}

		this.toSpawn = savedToSpawn;

		// animate rising of spawned object
		EaseType et = EaseType.CONSTANT;

		// register the object's id as its spawnerId
		if (spawned != null) {
			spawned.addTag("throw_level_object_save_event");
			spawned.setProperty("spawner_id", Integer.valueOf(this.spawnerId));
			// The object starts at spawn_loc's position, paused, at z -0.2.
			float[] pos = this.getChildByName("spawn_loc").location.getPosition();
			spawned.location.setPosition(pos[0], pos[1], -0.2f);
			spawned.active = false;
			spawned.needsUpdate = false;
			spawned.update();

			// exclude collisions with the spawner while spawning
			for (GameObject go : (ArrayList<GameObject>)spawned.getChildObjects()) {
				if (go instanceof Body) {
					if (((Body)go).exclusions == null) {
						((Body)go).exclusions = new ArrayList();
					}
					((Body)go).exclusions.add(this);
				}
			}

			if (spawned instanceof Actor && dir == null) {
				((Actor)spawned).setDirection(this.spawnDir);
			}

			// spawn_loc is snapped to rest, then tweened to (0, -64) over 3; its arrival fires the
			// notify_spawner trigger and so spawn_finished.
			spawnLoc.location.moveTo(
				spawnLocPos[0], spawnLocPos[1],
				0, 0,
				EaseType.CONSTANT);
			spawnLoc.location.moveTo(
				0, -64,
				0, 3,
				et);
			currentObject = spawned;
			Engine.scene.addObject(spawned);
			spawnedObjects.add(currentObject);
			currentObject.addTag("currently_spawning");

			if (this.hasTag("always_visible")) {
				spawned.cullable = false;
				spawned.isInvisible = false;
			}

			// The object is added to the room of the first Mocopter (if it is in one), not to a room
			// taken from the spawner.
			String roomName = Mocopter.instances.size() > 0 ? Mocopter.instances.get(0).getRoomName() : null;
			// Looks up the named scene object and adds the spawned object to its room component.
			if (roomName != null) ((Room)Engine.scene.find(roomName).getComponent("room")).addObject(spawned);
		}
		else {
			spawning = false;
		}
	}

	@Override
	public final void tick(float delta) {
		// Invisible spawners skip the whole tick unless they have the CInvincibility effect.
		if (!this.isVisible() && !hasEffect("CInvincibility")) return;

		// update internal count
		if (active && thumpsLeft > 0) {
			thumpTimer -= delta;
			if (thumpTimer <= 0) {
				thumpTimer = thumpDelay;
				
				thumpsLeft--;

				// Duration 0 makes the camera follow each thump at once instead of easing.
				Engine.camera.duration = 0;

				// thump against the spawner's rotation
				final float SMALL_MAGNITUDE = 16;
				// Each thump moves 16 units against the facing. There are 16 thumps (thumpsLeft
				// starts at 16), so the total is 16 × 16 = 256, matching the 256-unit shift in
				// update. At thumpDelay 0.2 this takes about 3.2 in delta units.
				if (rotation.getAngle() == 0) {
					location.moveBy(0, -SMALL_MAGNITUDE, 0, 0, EaseType.CONSTANT);
				}
				// left
				else if (rotation.getAngle() == Geometry.toRadians(90)) {
					location.moveBy(SMALL_MAGNITUDE, 0, 0, 0, EaseType.CONSTANT);
				}
				// down
				else if (rotation.getAngle() == Geometry.toRadians(180)) {
					location.moveBy(0, SMALL_MAGNITUDE, 0, 0, EaseType.CONSTANT);
				}
				// right
				else if (rotation.getAngle() == Geometry.toRadians(270)) {
					location.moveBy(-SMALL_MAGNITUDE, 0, 0, 0, EaseType.CONSTANT);
				}

				// SFX
				SoundPlayer sp = SoundPlayer.create(
					"echo_thump",
					Asset.load("snd/sfx/echo_thump"));
				SoundPlayer.play2(sp);

				// After the last thump the spawner is re-enabled, moved to z 199, and the camera
				// and the first Mocopter get control back.
				if (thumpsLeft <= 0) {
					// deactivate
					active = false;
					enabled = true;
					needsUpdate = true;

					// slide out
					isActive = false;
					Engine.scene.remove(this);
					Engine.scene.flush();
					location.moveTo(
						location.getX(), location.getY(),
						199.0f, 0, EaseType.CONSTANT);
					Engine.scene.addObject(this);
					Engine.scene.flush();

					if (Mocopter.instances.size() > 0) {
						Mocopter m = Mocopter.instances.get(0);
						if (m != null) {
							m.active = true;
							Engine.camera.unfollow();
							Engine.camera.duration = 0;
							Engine.camera.follow(m);
						}
					}
				}
			}
		}

		// advance spawn timer
		if (enabled && !spawning) {
			spawnTimer -= delta;
			// For example, with spawnLimit 1 and one live object, the timer keeps running below 0
			// but nothing spawns until that object dies.
			if (spawnTimer <= 0 &&
				spawnedObjects.size() < spawnLimit)
			{
				spawnObject();
			}
		}

		// Clears a spawning flag left without an object, for example after a restore that found no
		// currently_spawning actor.
		if (spawning && currentObject == null) {
			spawning = false;
		}

		// reposition current object and check to see
		// if it's time to retract the claw
		if (spawning) {
			float[] pos = spawnLoc.location.getPosition();
			currentObject.location.setPosition(pos[0], pos[1]);

			// pause spawned object...
			currentObject.active = false;
			// The paused object is updated only once spawn_loc has moved below y 16.
			if (spawnLoc.location.getY() < 16) {
				currentObject.needsUpdate = true;
			}
			else {
				currentObject.needsUpdate = false;
			}

			// update position of front claw
			if (spawnLoc.location.getY() < clawY &&
				spawnLoc.location.getY() > -64)
			{
				// y
				clawFront.location.moveTo(
					clawFront.location.getX(), spawnLoc.location.getY(), clawFront.location.getZ(),
					0, EaseType.CONSTANT);
				clawBackDummy.location.moveTo(
					clawBackDummy.location.getX(), spawnLoc.location.getY(), clawBackDummy.location.getZ(),
					0, EaseType.CONSTANT);
			}
		}

		super.tick(delta);

		// update location of back claw
		float[] pos = clawBackDummy.location.getPosition();
		clawBack.location.setPosition(pos[0], pos[1]);
	}

	private static Spawner deserializeNew(String resName) {
		return load(resName, null);
	}

	public static Spawner load(String resName, Spawner o) {
		DataReader dr = new DataReader(resName);

		// check for valid type name ("<" + type + ">")
		if (!dr.header().equals("<Spawner>")) {
			ErrorReport r = ErrorReport.create("data_cast_fail");
			r.setMessage(dr.header() + " =/= " + "<Spawner>");
			Event.send(null, EventType.ERROR, "data_cast_fail", r);
		}

		// With no target given, a new spawner is created and filled in, using the constructor's
		// defaults for any token that is missing.
		if (o == null) o = new Spawner("obj");
		
		// deserialize data
		while (dr.hasNext()) {
			String tok = dr.nextString();

			if (tok.equals("channel")) {
				o.channel = dr.nextInt();
			}

			else if (tok.equals("is_enabled")) {
				o.enabled = dr.nextBoolean();
			}

			// {Spawner}
			if (tok.equals("to_spawn")) {
				o.toSpawn = dr.nextString();
			}

			else if (tok.equals("respawns")) {
				o.respawns = dr.nextBoolean();
			}

			else if (tok.equals("spawn_limit")) {
				o.spawnLimit = dr.nextInt();
			}

			else if (tok.equals("spawn_dir")) {
				// Direction.valueOf throws IllegalArgumentException if the name is not a Direction
				// constant.
				o.spawnDir = Direction.valueOf(dr.nextString());
			}

			else if (tok.equals("is_hidden")) {
				o.hidden = dr.nextBoolean();
			}

			// {com.dranotec.actor.Actor}
			else if (tok.equals("base")) {
				// Actor's own fields are read from the named resource into this same object.
				Actor.deserialize(dr.nextString(), o);
			}
			else if (tok.equals("deserialize_action")) {
				o.addDeserializeAction("<Spawner>", dr.nextString());
			}
		}

		return o;
	}

	@Override
	public final Copyable copy() {
		return copyInto(new Spawner(typeName));
	}

	@Override
	public final Copyable copyInto(Copyable o_) {
		if (o_ == null) {
			o_ = new Spawner(new String(typeName));
		}

		Spawner o = (Spawner)o_;

		super.copyInto(o_);

		// {Spawner}
		if (preserveId) {
			o.spawnerId = this.spawnerId;
		}
		o.channel = this.channel;
		o.enabled = this.enabled;
		// A copy starts with no spawned objects and no current object; only its settings and state
		// flags are copied.
		o.spawnedObjects = new ArrayList();
		o.spawning = this.spawning;
		o.currentObject = null;
		o.spawnTimer = this.spawnTimer;
		o.spawnInterval = this.spawnInterval;
		o.toSpawn = this.toSpawn;
		o.respawns = this.respawns;
		o.spawnLimit = this.spawnLimit;
		o.spawnDir = this.spawnDir;
		o.hidden = this.hidden;

		o.active = this.active;
		o.thumpsLeft = this.thumpsLeft;
		o.revealed = this.revealed;

		// The copy gets claw_back back as a child at the dummy's position, and the dummy is
		// removed, so its own update can find claw_back and detach it again.
		if (this.clawBack != null) {
			DrawableObject claw = (DrawableObject)this.clawBack.copy();
			claw.typeName = "claw_back";
			claw.location.setPosition(
				this.clawBackDummy.location.getX(),
				this.clawBackDummy.location.getY());
			o.addChild(claw);
			o.removeChildNamed("claw_back_dummy");
		}

		// Resets the copy's spawn_loc tween so it does not continue an animation from the source
		// spawner.
		o.getChildByName("spawn_loc").location.tween.reset();

		return o;
	}

	/**
	 * Delegates to copy, so a clone is a new Spawner built by copyInto.
	 */
	@Override
	public final Object clone() { return this.copy(); }

}
