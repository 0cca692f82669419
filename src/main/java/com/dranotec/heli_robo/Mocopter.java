package com.dranotec.heli_robo;

import com.dranotec.a.collision.ConstraintMode;
import com.dranotec.a.collision.ConstraintSide;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.a.collision.DistanceConstraint;
import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.ControllerState;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Follow;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.engine.Velocity;
import com.dranotec.heli_robo.mocopter.BlastmocopterActor;
import com.dranotec.heli_robo.mocopter.FatmocopterActor;
import com.dranotec.heli_robo.mocopter.HiveMocopterBoss;
import com.dranotec.heli_robo.mocopter.HotmocopterBoss;
import com.dranotec.heli_robo.mocopter.JunkMocopter;
import com.dranotec.heli_robo.mocopter.QuickMocopter;
import com.dranotec.heli_robo.mocopter.SlowMocopter;

import java.util.ArrayList;

/**
 * The player's copter, the ATMOCOPTER; the other types are the subclasses in heli_robo.mocopter.
 * It flies under KEYBOARD and CONTROLLER input: UP (r2) thrusts against gravity, LEFT/RIGHT (the
 * left stick or d-pad) steer, both up to topLimit with the velocity's decay as damping; A (south)
 * boosts once canBoostInput is set; S (west) fires the eye beam, at most maxShots at a time and
 * shotCooldown apart; SPACE (east) closes the two Grabber hands and carries what they hold until
 * it is released. update() sets the copter up once (subclasses then set their tuning); the first
 * of instances is the player. On death it takes a life from LevelManager and sends GAME
 * "player_respawn" (which the last save point takes; before any save it starts again at
 * player_start), or "game_over" when none is left.
 */
public class Mocopter extends Actor {
	/** The live copters; the first is the player. */
	public static ArrayList<Mocopter> instances = new ArrayList<Mocopter>();
	/** The type a respawn creates. */
	public static MocopterType defaultType = MocopterType.ATMOCOPTER;
	/** Whether the boost button works (the boost upgrade is in the save data). */
	public static boolean canBoostInput = false;
	/** With usesGroupLayer, copters made now are previews: their loose parts go into this group. */
	public static DrawableObject sceneGroup;
	public static boolean usesGroupLayer = false;

	private static final float GRAVITY = 900f;
	private static final float HAND_SPREAD = 56f;
	private static final float ARM_Y = 48f;
	private static final float MAX_TILT = 0.3f;

	// movement tuning, set by the subclasses in update()
	/** Top speed from the copter's own thrust and steering. */
	public float topLimit = 400f;
	public float boostCooldown = 0.5f;
	public float boostSpeed = 1800f;
	/** Time left before the next boost may start. */
	public float boostTimer = 0f;
	/** Damping of the drift (location.velocity) per 1/60 s. */
	public float velocityDamping = 0.9f;
	/** The copter's own flight velocity; its decay damps it per 1/60 s. */
	public Velocity velocity;
	/** The stick steers in proportion instead of full left or right. */
	public boolean isAnalog = false;
	/** Scales the steering and thrust acceleration. */
	public float pushFactor = 1f;
	/** Wind-up time between boost_start and on_boost. */
	public float pendingBoost = 0f;
	/** Wind-up time left. */
	public float boostRemaining = 0f;
	/** Lean, -1 to 1, applied to the head's rotation at the start of each tick. */
	public float tilt = 0f;
	/** A boost shows the BoostEffect flash. */
	public boolean showsTrail = true;
	public boolean boostSoundPlayed = false;
	/** A boost waits for the cooldown (set by a press during it, or by a script). */
	public boolean boostQueued = false;
	/** The boost button must be released before it boosts again. */
	public boolean buttonLatched = false;

	// eye beam
	public int maxShots = 3;
	public float shotCooldown = 0.2f;
	public int shotCount = 0;
	/** A shot was fired on this press; cleared when the button is released. */
	public boolean shotHeld = false;

	// look
	/** The head; its x scale is the facing (1 right, -1 left). */
	public DrawableObject head;
	public float eyeOneX = -1f;
	public float eyeOneY = -1f;
	public float eyeTwoX = -1f;
	public float eyeTwoY = -1f;
	public float headWidth = 64f;

	// grabbing
	/** The carry point under the copter; a held object is kept on it. */
	public DrawableObject grabDummy;
	/** Holds the grabbed object (second) on grabDummy; the Grabbers enable it. */
	public DistanceConstraint grabConstraint;
	public Actor linkedActor;
	/** Extra depth of the carry point, set by the grabbed object. */
	public float grabOffsetY = 0f;
	/** The grab holds the object where it is (a switch) instead of carrying it. */
	public boolean allowsTerrainHits = false;
	public DoorState armState = DoorState.REST;
	/** How far the camera looks below the copter. */
	public float lookOffset = 0f;

	// control and state
	public boolean isControllable = true;
	public boolean isFrozen = false;
	public boolean isAutoPiloting = false;
	/** Just saved or respawned: save points ignore the copter until it is flown again. */
	public boolean isRespawning = false;
	public boolean isPinned = false;
	/** The object that holds the copter, if any. */
	public DrawableObject boltTarget;

	private final MocopterType type;
	/** The group of a preview copter, null for a live one. */
	private final DrawableObject group;
	private Grabber leftHand;
	private Grabber rightHand;
	private CameraBoundsController cameraBounds;
	private CameraZoomController cameraZoom;
	private String roomName;
	private boolean heightLock = false;
	private boolean windingUp = false;
	private float throttle = 0f;
	private float lookShift = 0f;
	private float shotTimer = 0f;
	private float handSpread = HAND_SPREAD;
	// input state
	private boolean upHeld, leftHeld, rightHeld, boostHeld, shootHeld, grabHeld;
	private float stickX = 0f;

	public Mocopter(MocopterType type) {
		super("player");
		typeName += ":Mocopter";
		this.type = type;
		group = usesGroupLayer ? sceneGroup : null;
		location.set(0f, 0f, 1f);
		alliance = 1;
		// 0..10: a swap keeps the share of the maximum (the subclasses set their own range)
		health.setLimit(Range.of(0f, 10f));
		// Still collides while hidden (the Goal hides it during its finish), as level objects do.
		needsRedraw = true;
		velocity = Velocity.obtain(0f, 0f, 0f);
		velocity.decay = velocityDamping;

		graphics.setAsset(Asset.get("gfx/actor/" + type.name().toLowerCase() + "/body"));
		head = DrawableObject.create("head");
		head.graphics.setAsset(Asset.get("gfx/actor/" + type.name().toLowerCase() + "/head"));
		head.location.set(0f, 0f, 1f);
		addChild(head);

		Shape box = Shape.create(ShapeType.BOX, 0.5f);
		box.name = "actor_cbb";
		box.scale.set(headWidth, 48f);
		addChild(box);
		addCollisionGroup("actor");
		addCollisionGroup("player");

		if (group == null) {
			instances.add(this);
		}
	}

	/** A copter of the given type (not yet in the scene). */
	public static Mocopter create(MocopterType type) {
		switch (type) {
			case QUICKMOCOPTER: return new QuickMocopter();
			case SLOWMOCOPTER: return new SlowMocopter();
			case FATMOCOPTER: return new FatmocopterActor();
			case JUNKMOCOPTER: return new JunkMocopter();
			case HIVEMOCOPTER: return new HiveMocopterBoss();
			case HOTMOCOPTER: return new HotmocopterBoss();
			case BLASTMOCOPTER: return new BlastmocopterActor();
			default: return new Mocopter(type);
		}
	}

	/** Reads a &lt;Player&gt; record (an Actor part under "base") into target, or a new copter. */
	public static Mocopter deserialize(String data, Mocopter target) {
		DataReader reader = new DataReader(data);
		Mocopter m = target == null ? create(defaultType) : target;
		while (reader.hasNext()) {
			String key = reader.next();
			if (key.equals("base")) {
				Actor.deserialize(reader.next(), m);
			}
			else {
				reader.next();
			}
		}
		return m;
	}

	/** The copter's type. */
	public MocopterType getMocopterType() {
		return type;
	}

	/** Eye beam, durability, speed, boost and energy use, each 0 to 1, for the select screen. */
	public float[] getTraits() {
		return new float[] { 0.5f, 0.5f, 0.5f, 0.5f, 0f };
	}

	/** Sets the copter up once: bodies, arms, input and (for the player) the camera helpers. */
	@Override
	public void update() {
		if (initialized) return;
		super.update();

		grabDummy = DrawableObject.create("grab_dummy");
		grabConstraint = new DistanceConstraint("grab_constraint", ConstraintMode.EXACT,
				ConstraintSide.SECOND, ConstraintSide.NONE, grabDummy, null);
		grabConstraint.enabled = false;
		grabConstraint.threshold = 0f;
		leftHand = makeHand("grabber_left", Side.LEFT);
		rightHand = makeHand("grabber_right", Side.RIGHT);
		leftHand.partner = rightHand;
		rightHand.partner = leftHand;
		placeParts(0f);

		if (group == null) {
			Event.subscribe(this, EventType.KEYBOARD);
			Event.subscribe(this, EventType.CONTROLLER);
			Event.subscribe(this, EventType.GAME);
			if (cameraBounds == null) {
				cameraBounds = new CameraBoundsController(this);
				cameraBounds.lineBody = LevelManager.camLinesObject;
				Engine.scene.add(cameraBounds);
			}
			if (cameraZoom == null) {
				cameraZoom = new CameraZoomController();
				cameraZoom.addChild(new Follow(this));
				Engine.scene.add(cameraZoom);
			}
			Engine.camera.follow(this);
			// A life starts: its duration and path go to the level's stats.
			LevelManager.getLevelData().setSpawnTime(Engine.time);
			addChild(new LocationTracker());
		}
		initialize();
	}

	private Grabber makeHand(String handName, Side side) {
		Grabber hand = new Grabber(handName, side, this);
		hand.graphics.setAsset(Asset.get("gfx/actor/grabber/hand"));
		hand.shadow = DrawableObject.create(handName + "_shadow");
		hand.shadow.graphics.setAsset(Asset.get("gfx/actor/grabber/hand"));
		hand.shadow.color.set(0f, 0f, 0f, 0.33f);
		addPart(hand);
		addPart(hand.shadow);
		return hand;
	}

	private void addPart(DrawableObject part) {
		part.location.set(location.getX(), location.getY(), location.getZ() - 0.5f);
		if (group != null) {
			group.addChild(part);
		}
		else {
			Engine.scene.add(part);
		}
	}

	/** The hands and their shadows: the parts that are not children. */
	public ArrayList<DrawableObject> getDummyNodes() {
		ArrayList<DrawableObject> nodes = new ArrayList<DrawableObject>();
		if (leftHand != null) {
			nodes.add(leftHand);
			nodes.add(leftHand.shadow);
			nodes.add(rightHand);
			nodes.add(rightHand.shadow);
		}
		return nodes;
	}

	/** Puts the hands back at rest under the copter (after it was moved). */
	public void refreshArms() {
		handSpread = HAND_SPREAD;
		placeParts(0f);
	}

	private void placeParts(float dt) {
		if (leftHand == null) return;
		float x = location.getX();
		float y = location.getY();
		grabDummy.location.set(x, y + ARM_Y + grabOffsetY);
		if (linkedActor == null) {
			handSpread = grabHeld ? Math.max(0f, handSpread - 240f * dt) : HAND_SPREAD;
			placeHand(leftHand, x - handSpread, y + ARM_Y);
			placeHand(rightHand, x + handSpread, y + ARM_Y);
		}
		else {
			grabConstraint.solve(dt);
			leftHand.solveGrab();
			rightHand.solveGrab();
		}
		leftHand.shadow.location.set(leftHand.location.getX(), leftHand.location.getY() + 8f);
		rightHand.shadow.location.set(rightHand.location.getX(), rightHand.location.getY() + 8f);
	}

	private void placeHand(Grabber hand, float x, float y) {
		// A hand that touched something is left to close in by itself.
		if (!hand.isPending()) {
			hand.location.set(x, y);
		}
	}

	/** Lets go of whatever the hands hold and opens them. */
	public void resetHands() {
		grabHeld = false;
		if (leftHand == null) return;
		leftHand.release();
		rightHand.release();
		armState = DoorState.REST;
		handSpread = HAND_SPREAD;
	}

	private void removeParts() {
		if (leftHand == null) return;
		resetHands();
		for (DrawableObject part : getDummyNodes()) {
			part.removeFromParent();
		}
	}

	// ---- camera

	/** The CameraBoundsController that keeps the camera near the level's camera lines. */
	public CameraBoundsController getCameraController() {
		return cameraBounds;
	}

	public CameraZoomController getTransitionCamera() {
		return cameraZoom;
	}

	/** Takes over another copter's camera helpers (a copter swap), so none are made twice. */
	public void replaceCameras(Mocopter old, CameraBoundsController bounds, CameraZoomController zoom) {
		cameraBounds = bounds;
		cameraZoom = zoom;
		if (zoom != null) {
			zoom.removeChild("CFollow");
			zoom.addChild(new Follow(this));
		}
	}

	// ---- rooms

	/** The name of the room hull the copter is in, or null. */
	public String getRoomName() {
		return roomName;
	}

	/** Sets the room the copter is in (after a respawn or a swap). */
	public void deserializeNew(String room) {
		roomName = room;
	}

	/** When the copter has left its room hull for another, hides the old room and shows the new. */
	private void updateRoom() {
		DrawableObject layer = Engine.scene.findLayer(64f);
		if (layer == null) return;
		float x = location.getX();
		float y = location.getY();
		if (roomName != null) {
			DrawableObject current = Engine.scene.find(roomName);
			if (current instanceof ConvexHull && ((ConvexHull)current).contains(x, y)) return;
		}
		for (DrawableObject hull : layer.getChildren()) {
			if (hull instanceof ConvexHull && hull.hasComponent("room")
					&& ((ConvexHull)hull).contains(x, y)) {
				if (roomName != null) {
					LevelManager.hideRoomObjects(roomName);
				}
				roomName = hull.name;
				LevelManager.showRoomObjects(roomName);
				return;
			}
		}
	}

	// ---- movement

	/** Holds the altitude (no gravity) until the copter is flown again. */
	public void setHeightLock(boolean lock) {
		heightLock = lock;
	}

	/** Scripted steering: faces left and leans by amount. */
	public void moveLeft(float amount) {
		setFacing(false);
		tilt = -amount;
	}

	public void moveRight(float amount) {
		setFacing(true);
		tilt = amount;
	}

	/** Runs the rotor at full speed. */
	public void setFullThrottle() {
		throttle = 1f;
	}

	public void stopVelocity() {
		velocity.setXY(0f, 0f);
	}

	/** Faster than the copter's own top speed: boosting or thrown. */
	public boolean isMovingFast() {
		return Geometry.distance(0f, 0f, velocity.x, velocity.y) > topLimit + 1f;
	}

	public boolean isPaused() {
		return paused;
	}

	/** Flight velocity plus drift (a released object takes it along). */
	public float[] getVelocity() {
		return new float[] { velocity.x + location.velocity.x, velocity.y + location.velocity.y };
	}

	private void setFacing(boolean right) {
		head.scale.set(right ? 1f : -1f, head.scale.getY());
	}

	private float facing() {
		return head.scale.getX() < 0f ? -1f : 1f;
	}

	private float steering() {
		if (stickX != 0f) {
			return isAnalog ? stickX : Math.signum(stickX);
		}
		return (rightHeld ? 1f : 0f) - (leftHeld ? 1f : 0f);
	}

	private void fly(float dt) {
		float steer = steering();
		if (steer != 0f || upHeld || boostHeld) {
			// flown again: the copter no longer hovers and save points see it again
			heightLock = false;
			isRespawning = false;
		}
		if (steer != 0f) {
			setFacing(steer > 0f);
		}
		float accel = topLimit * 6f * pushFactor;
		float speed = Geometry.distance(0f, 0f, velocity.x, velocity.y);
		float ay = heightLock ? 0f : GRAVITY;
		if (upHeld) {
			ay -= GRAVITY + accel;
		}
		velocity.x += steer * accel * dt;
		velocity.y += ay * dt;
		// Steering and thrust never push past topLimit; a faster boost is left to the damping.
		float newSpeed = Geometry.distance(0f, 0f, velocity.x, velocity.y);
		if (newSpeed > topLimit && newSpeed > speed) {
			float scale = Math.max(topLimit, speed) / newSpeed;
			velocity.x *= scale;
			velocity.y *= scale;
		}
		float damping = (float)Math.pow(velocity.decay, dt * 60f);
		velocity.x *= damping;
		if (heightLock) {
			velocity.y = 0f;
		}
		else {
			velocity.y *= damping;
		}
		tilt = Geometry.clamp(velocity.x / topLimit, -1f, 1f);
		throttle = upHeld ? 1f : 0.5f;
	}

	// ---- boost

	private void startBoost() {
		boostQueued = false;
		boostTimer = boostCooldown;
		windingUp = true;
		boostRemaining = pendingBoost;
		handleEvent(new Event(this, EventType.GAME, "boost_start"));
	}

	private void boost() {
		windingUp = false;
		float dx = steering();
		float dy = upHeld ? -1f : 0f;
		if (dx == 0f && dy == 0f) {
			dx = facing();
		}
		float length = Geometry.distance(0f, 0f, dx, dy);
		velocity.setXY(dx / length * boostSpeed, dy / length * boostSpeed);
		heightLock = false;
		isRespawning = false;
		handleEvent(new Event(this, EventType.GAME, "on_boost"));
		emitDebris();
	}

	/** The sound and flash of a boost, once per press (the on_boost hook; Fat has its own). */
	private void boostEffects() {
		if (boostSoundPlayed) return;
		boostSoundPlayed = true;
		SoundPlayer.play(SoundPlayer.create("boost", Asset.get("snd/sfx/boost")));
		if (showsTrail) {
			BoostEffect flash = new BoostEffect(this);
			flash.location.set(location.getX(), location.getY(), location.getZ() + 0.5f);
			Engine.scene.add(flash);
		}
	}

	/** Trail particles for one boost; the subclasses colour their own. */
	public void emitDebris() {
		for (int i = 0; i < 2; i++) {
			TrailSprite part = new TrailSprite("part", new Color2(1f, 1f, 1f, 1f), new Color2(0.5f, 0.85f, 1f, 1f));
			part.blendAmount = 0.2f + Geometry.randomSigned() * 0.05f;
			part.location.set(location.getX() + velocity.x * 0.06f + Geometry.randomSigned() * 50f,
					location.getY() + velocity.y * 0.06f + Geometry.randomSigned() * 50f, 2000f);
			part.location.velocity.setXY(-velocity.x * 0.25f, -velocity.y * 0.25f);
			part.shrinkChildren = false;
			part.fallSpeed = 0f;
			part.spreadSpeed = 0f;
			part.spawnSpread = 0f;
			Engine.scene.add(part);
		}
	}

	// ---- eye beam

	/** Fires one eye beam the way the copter faces; its end sends shot_die back. */
	protected void fireEyeBeam() {
		SoundPlayer.play(SoundPlayer.create("eye_beam", Asset.get("snd/sfx/eye_beam")));
		++shotCount;
		float dir = facing();

		Attack shot = new Attack("shot", this, null);
		shot.graphics.setAsset(Asset.get("gfx/effect/eye_beam"));
		shot.graphics.addAnimation("loop", Asset.get("gfx/effect/eye_beam_loop"));
		shot.alliance = alliance;
		shot.hitData.power = 4f;
		shot.oneShot = true;
		shot.destroyWhenDead = true;
		shot.cullable = true;
		shot.useKnockback = true;
		shot.knockbackMode = KnockbackMode.RELATIVE;
		shot.knockbackForce = new float[] { 240f, 240f };
		shot.location.set(location.getX(), location.getY() - 6f, location.getZ());
		shot.location.velocity.setXY(1500f * dir, 0f);
		shot.scale.set(dir, 1f);
		shot.hitGraphic = Asset.get("gfx/effect/purple_explosion_small");
		shot.hitSound = "snd/sfx/zap";
		shot.blockSound = "snd/sfx/elec_terrain_hit";
		shot.invincibilityTime = 0f;
		shot.addAttachment(this);
		shot.setSize(24, 24);
		shot.addTrigger(new Trigger("t_anim", new Event(shot, EventType.GAME, "animation_stop"),
				new Event(shot, EventType.GAME, "show_sprite", "loop"), Scope.LOCAL));

		if (eyeOneX != -1f) {
			addChild(eyeFlash("eye_effect_1", eyeOneX * dir, eyeOneY));
			addChild(eyeFlash("eye_effect_2", eyeTwoX * dir, eyeTwoY));
		}

		Wobble shake = new Wobble("CShake", 8f);
		shake.addChild(new Timer("life"));
		shake.addTrigger(new Trigger("t_init", new Event(null, EventType.GAME, "initialize"),
				new Event(shake.getChild("life"), EventType.GAME, "start", 0.25f), Scope.TARGET));
		shake.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "life_timer_finish"),
				new Event(shake, EventType.GAME, "kill"), Scope.LOCAL));
		shot.addEffect(shake);

		DrawableObject sparks = DrawableObject.create("hit_sparks");
		sparks.graphics.setAsset(Asset.get("gfx/effect/rotating_electricity_purple"));
		sparks.location.set(0f, 0f, 999f);
		sparks.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "animation_loop"),
				new Event(null, EventType.GAME, "kill"), Scope.LOCAL));
		shot.addEffect(new Embedder(sparks));

		shot.addTrigger(new Trigger("t_shot_reset", new Event(shot, EventType.GAME, "actor_destroyed"),
				new Event(this, EventType.GAME, "shot_die"), Scope.TARGET));
		Engine.scene.add(shot);
	}

	private DrawableObject eyeFlash(String flashName, float x, float y) {
		DrawableObject flash = DrawableObject.create(flashName);
		flash.graphics.setAsset(Asset.get("gfx/effect/eye_beam_fire"));
		flash.location.set(x, y);
		flash.addTrigger(new Trigger("t_kill", new Event(flash, EventType.GAME, "animation_stop"),
				new Event(flash, EventType.GAME, "kill"), Scope.LOCAL));
		return flash;
	}

	// ---- events

	@Override
	public void handleEvent(Event event) {
		if (!event.isConsumed() && (event.type == EventType.KEYBOARD || event.type == EventType.CONTROLLER)) {
			// Not consumed: dialogs and menus listening after the copter need the same keys.
			readInput(event);
		}
		else if (!event.isConsumed() && event.type == EventType.GAME) {
			if (event.name.equals("shot_die") && event.source == this) {
				shotCount = Math.max(0, shotCount - 1);
				event.consume();
			}
			else if (event.name.equals("on_boost") && event.source == this) {
				boostEffects();
				event.consume();
			}
			else if (event.name.equals("knockback") && event.source != null && event.source.parent == this) {
				stopVelocity();
			}
			else if (event.name.equals("collision") && event.data instanceof ContactPair) {
				ContactPair pair = (ContactPair)event.data;
				if (pair.bodyA == this && pair.contactNormal != null && pair.colliderB != null
						&& pair.colliderB.isStatic && pair.colliderA.solid && pair.colliderB.solid) {
					stopAgainst(pair.contactNormal);
				}
			}
		}
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	/** Records a control's state; true when the event is one of the copter's controls. */
	private boolean readInput(Event event) {
		String n = event.name;
		boolean down = n.endsWith("_down");
		if (event.type == EventType.CONTROLLER && n.equals("stick_l_move") && event.data instanceof ControllerState) {
			float x = ((ControllerState)event.data).stickX;
			stickX = Math.abs(x) < 0.3f ? 0f : x;
			return true;
		}
		if (!down && !n.endsWith("_up")) return false;
		String key = n.substring(0, n.lastIndexOf('_'));
		boolean keyboard = event.type == EventType.KEYBOARD;
		if (key.equals(keyboard ? "up" : "r2")) {
			upHeld = down;
		}
		else if (key.equals(keyboard ? "left" : "dpad_left")) {
			leftHeld = down;
		}
		else if (key.equals(keyboard ? "right" : "dpad_right")) {
			rightHeld = down;
		}
		else if (key.equals(keyboard ? "a" : "south")) {
			boostHeld = down;
			if (!down) {
				buttonLatched = false;
				boostSoundPlayed = false;
			}
		}
		else if (key.equals(keyboard ? "s" : "west")) {
			shootHeld = down;
			if (!down) {
				shotHeld = false;
			}
		}
		else if (key.equals(keyboard ? "space" : "east")) {
			if (down && !grabHeld && linkedActor == null && isControllable) {
				leftHand.arm();
				rightHand.arm();
				armState = DoorState.OPEN;
			}
			grabHeld = down;
			if (!down) {
				resetHands();
			}
		}
		else {
			return false;
		}
		return true;
	}

	/** Takes out the part of both velocities that goes into a surface. */
	private void stopAgainst(Vector2 normal) {
		float length = normal.getLength();
		if (length == 0f) return;
		float nx = normal.getX() / length;
		float ny = normal.getY() / length;
		float into = velocity.x * nx + velocity.y * ny;
		if (into < 0f) {
			velocity.setXY(velocity.x - into * nx, velocity.y - into * ny);
		}
		into = location.velocity.x * nx + location.velocity.y * ny;
		if (into < 0f) {
			location.velocity.setXY(location.velocity.x - into * nx, location.velocity.y - into * ny);
		}
	}

	// ---- per frame

	@Override
	public void tick(float dt) {
		head.rotation.set(tilt * MAX_TILT);
		super.tick(dt);
		if (!initialized || isDead() || destroyed) return;

		if (boostTimer > 0f) boostTimer -= dt;
		if (shotTimer > 0f) shotTimer -= dt;
		boolean flying = needsUpdate && !isFrozen && !isAutoPiloting && !isPinned;
		boolean controlled = flying && isControllable;
		if (!controlled) {
			windingUp = false;
		}
		else {
			if (!canBoostInput) {
				boostQueued = false;
			}
			else if ((boostHeld && !buttonLatched || boostQueued) && !windingUp) {
				// A copter with a cooldown boosts once per press; without one it boosts while held.
				if (boostCooldown > 0f && boostHeld) {
					buttonLatched = true;
				}
				if (boostTimer <= 0f) {
					startBoost();
				}
				else {
					boostQueued = true;
				}
			}
			if (windingUp) {
				boostRemaining -= dt;
				if (boostRemaining <= 0f) {
					boost();
				}
			}
			if (shootHeld && !shotHeld && shotTimer <= 0f && shotCount < maxShots) {
				shotHeld = true;
				shotTimer = shotCooldown;
				fireEyeBeam();
			}
		}
		if (flying) {
			if (controlled) {
				fly(dt);
			}
			location.translate(velocity.x * dt, velocity.y * dt);
			float drift = (float)Math.pow(velocityDamping, dt * 60f);
			location.velocity.setXY(location.velocity.x * drift, location.velocity.y * drift);
		}
		if (isPinned) {
			stopVelocity();
		}
		if (graphics.currentSprite != null) {
			graphics.currentSprite.playSpeed = 0.5f + throttle;
		}
		placeParts(dt);
		if (group == null) {
			updateRoom();
			if (Engine.camera.location.attachedTarget == this) {
				lookShift += (lookOffset - lookShift) * Math.min(1f, dt * 4f);
				Engine.camera.location.translate(0f, lookShift);
			}
		}
	}

	// ---- death and removal

	/** Death: drops what it carries, explodes, and takes a life or ends the game. */
	@Override
	public void onDeath() {
		super.onDeath();
		instances.remove(this);
		Event.unsubscribe(this);
		removeParts();
		if (group != null) return;
		if (cameraBounds != null) cameraBounds.removeFromParent();
		if (cameraZoom != null) cameraZoom.removeFromParent();

		DrawableObject explosion = DrawableObject.create("explosion");
		explosion.graphics.setAsset(Asset.get("gfx/effect/explosion2"));
		explosion.location.set(location.getX(), location.getY(), 2000f);
		explosion.addTrigger(new Trigger("kill", new Event(explosion, EventType.GAME, "animation_stop"),
				new Event(explosion, EventType.GAME, "kill"), Scope.LOCAL));
		Engine.scene.add(explosion);
		SoundPlayer.play(SoundPlayer.create("crash", Asset.get("snd/sfx/crash")));

		removeChild("location_tracker");
		LevelManager.getLevelData().recordDeath(new float[] { location.getX(), location.getY() });
		if (LevelManager.startingLives > 0) {
			LevelManager.startingLives--;
			Event respawn = new Event(this, EventType.GAME, "player_respawn");
			Event.send(respawn);
			// No save point has taken it before the first save: a new copter starts at
			// player_start, as the level loader places it.
			if (!respawn.isConsumed()) {
				Mocopter m = create(defaultType);
				Engine.camera.follow(m);
				Engine.scene.add(m);
				DrawableObject start = Engine.scene.findByName("player_start");
				if (start != null) m.location.setXY(start.location.getX(), start.location.getY());
				m.location.velocity.setXY(0.0f, -200.0f);
				m.refreshArms();
			}
		}
		else {
			Event.send(new Event(this, EventType.GAME, "game_over"));
		}
	}

	@Override
	public void destroy() {
		instances.remove(this);
		removeParts();
		super.destroy();
	}

	/** Drops the copter for good (a swap): its camera helpers stay for the copter that took them. */
	@Override
	public void dispose() {
		instances.remove(this);
		removeChild("location_tracker");
		removeParts();
		super.dispose();
	}
}
