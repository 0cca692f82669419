/*
 * An enemy actor that walks along terrain, turns back at ledges and walls, and launches a Missile
 * when its tall overhead sensor detects a body. update() builds the bobbing missile sprite, three
 * sensors and a terrain box once, then registers for GAME events. handleEvent drives everything
 * else: terrain collisions switch the front sensors on, sensor events cause turns and launches,
 * and the missile_ready event ends a reload. The canLaunch and canMove flags are shared by
 * handleEvent and tick, which applies the walking velocity each frame.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Direction;
import com.dranotec.actor.HitData;
import com.dranotec.actor.Invincibility;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.objects.Spawner;

public final class MissileBot extends Actor {
	private boolean pending;
	private Body frontFloorSensor;
	private Body frontWallSensor;
	private Body abovePlayerSensor;
	/**
	 * Child sprite for the loaded missile; it bobs between y -24 and -28 while ready and is jumped
	 * up, then slid back during a reload.
	 */
	private DrawableObject missile;
	/**
	 * Cleared on launch so tick stops writing walking velocity; set again by missile_ready.
	 */
	private boolean canMove = true;
	/**
	 * False from a launch until missile_ready arrives; it gates launches and wall turns through
	 * isReadyToLaunch.
	 */
	private boolean canLaunch = true;
	
	private MissileBot(final String n) {
		super(n);
		addTag("pusher");
	}
	
	// Loads the prototype from data and returns a copy of it.
	public final static MissileBot fromTemplate() {
		MissileBot d;
		// The asset's first entry must be a MissileBot, or the cast fails.
		d = (MissileBot) ((DrawableObject) Asset.load("dat/enemy/missilebot").get(0)).copy();
		return d;
	}

	@Override
	public final void update() {
		// Once initialized is set, the whole method returns at once, the super call included.
		if (initialized) return;
		super.update();

		location.velocity.decay = 0.99f;
		sortEmbedded = true;

		missile = DrawableObject.create("missile");
		missile.graphics.setAsset(Asset.load("gfx/actor/missile"));
		missile.location.setXYZ(0, -24, -1);
		// A 0.05 tween with the REVERSE finish policy keeps the missile bobbing between -24 and
		// -28.
		missile.location.tweenTo(0, -28, -1, 0.05f, EaseType.CONSTANT);
		missile.location.tween.finishPolicy = FinishPolicy2.REVERSE;
		addChild(missile);
		
		location.velocity.setChildXY(0, 3500);

		frontFloorSensor = new Body("front_floor_sensor");
		frontFloorSensor.sensor = true;
		frontFloorSensor.setShape(Shape.create(ShapeType.BOX, 20));
		frontFloorSensor.sizeToOwner = false;
		addChild(frontFloorSensor);
		frontFloorSensor.getRoot().location.setXY(60, 100);
		frontFloorSensor.getRoot().color.set(0, 1, 1, 1);
		// Starts disabled; the first terrain collision in handleEvent enables it, so ledge checks
		// begin only after the bot touches ground.
		frontFloorSensor.enabled = false;
		CollisionSystem.put("terrain_sensor", frontFloorSensor);

		frontWallSensor = new Body("front_wall_sensor");
		frontWallSensor.sensor = true;
		frontWallSensor.setShape(Shape.create(ShapeType.BOX, 20));
		frontWallSensor.sizeToOwner = false;
		addChild(frontWallSensor);
		frontWallSensor.getRoot().location.setXY(22, -60);
		frontWallSensor.getRoot().color.set(0, 1, 1, 1);
		frontWallSensor.enabled = false;
		CollisionSystem.put("terrain_sensor", frontWallSensor);
		CollisionSystem.put("actor_sensor", frontWallSensor);

		abovePlayerSensor = new Body("above_player_sensor");
		abovePlayerSensor.sensor = true;
		abovePlayerSensor.setShape(Shape.create(ShapeType.BOX, 0.5f));
		abovePlayerSensor.sizeToOwner = false;
		addChild(abovePlayerSensor);
		abovePlayerSensor.getRoot().origin.setXY(0, 0.5f);
		// A 0.5 box scaled 30 by 700 gives a narrow, tall detection column.
		abovePlayerSensor.getRoot().scale.setXY(30, 700);
		abovePlayerSensor.getRoot().color.set(0, 1, 1, 1);
		CollisionSystem.put("player_sensor", abovePlayerSensor);

		Body cbb;
		cbb = new Body("terrain_cbb");
		cbb.setShape(Shape.create(ShapeType.BOX, 0.5f));
		// 80 by 80 box; its name terrain_cbb is what handleEvent matches in collision events.
		cbb.getRoot().scale.setXY(80, 80);
		cbb.sizeToOwner = false;
		addChild(cbb);
		cbb.getRoot().color.set(0, 1, 1, 1);
		CollisionSystem.put("terrain", cbb);
		
		quickDraw = false;
		moveSpeed = 3000.0f;
		cullable = true;

		// Needed for handleEvent to receive GAME events such as kill_enemies and missile_ready.
		Event.register(this, EventType.GAME);
	}

	@Override
	public final void takeDamage(HitData h) {
		super.takeDamage(h);
		// Only a surviving bot that isn't already invincible gets a fresh 0.5 invincibility, with
		// any leftover effect of that name removed first.
		if (health.getValue() > 0) {
			if (!isInvincible()) {
				removeChild("CInvincibility");
				addChild(new Invincibility(0.5f));
			}
		}
	}

	@Override
	public final void onDeath() {
		DrawableObject e = DrawableObject.create("explosion");
		e.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
		e.location.setXYZ(location.getX(), location.getY(), 2000.0f);
		e.scale.tweenTo(2.0f, 2.0f, 1.0f, EaseType.CONSTANT);
		// The explosion kills itself once its animation stops.
		e.addTrigger(new Trigger("kill", 
				new Event(e, EventType.GAME, "animation_stop"),
				new Event(e, EventType.GAME, "kill"),
				Scope.LOCAL));
		Engine.scene.add(e);
		for (int i = 0; i < 30; i++) {
			TrailSprite p;
			p = new TrailSprite("part", new Color2(1, 1, 1, 1), new Color2(1, 0.75f, 0.5f, 1));
			p.location.setXYZ(location.getX(), location.getY(), 1999.0f);
			// Each of the 30 particles gets x = random * 500 and y = random * 500 - 300, so a
			// random value of 0.5 gives (250, -50).
			p.location.velocity.setXY(Geometry.random() * 500.0f,
					Geometry.random() * 500.0f - 300.0f);
			p.shrinkChildren = false;
			Engine.scene.add(p);
		}
		Event.dispatch(new Event(this, EventType.GAME, "object_die"));
		SoundPlayer.play2(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));
		super.onDeath();
	}

	// A launch needs a loaded missile, no grab and ground ahead.
	private final boolean isReadyToLaunch() {
		if (!canLaunch) return false;
		if (hasTag("grabbed")) return false;
		if (!frontFloorSensor.isTouching()) return false;
		return true;
	}
	
	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.GAME) {
			// Fades alpha to 0 over 0.25 and then kills the bot; consuming the event skips
			// super.handleEvent at the end, and a bot that isn't visible is removed at once.
			if (event.name.equals("kill_enemies")) {
				color.tweenTo(1, 1, 1, 0, 0.25f, EaseType.CONSTANT);
				addTrigger(new Trigger("force_kill", 
						new Event(this, EventType.GAME, "reached_target_color"),
						new Event(this, EventType.GAME, "kill"),
						Scope.LOCAL));
				event.consume();
				if (!isVisible()) removeFromParent();
			} else if (event.name.equals("grabbed")) {
				((Mocopter) event.source).lookOffset = 50;
			}

			// Handled events skip all the behaviour below.
			if (!event.isHandled()) {
				if (event.name.equals("missile_ready")) {
					// Reload finished: restore launching and movement, restart the bob tween and
					// the sprite animation.
					canLaunch = true;
					missile.graphics.playAnimation("missile_ready");
					missile.location.setXYZ(0, -24, -1);
					missile.location.tweenTo(0, -28, -1, 0.05f, EaseType.CONSTANT);
					missile.location.tween.finishPolicy = FinishPolicy2.REVERSE;
					canMove = true;
					graphics.currentSprite.play();
				} if (event.name.equals("collision")) {
					ContactPair d;
					d = (ContactPair) event.data;
					// Terrain contact turns the front sensors on; on a Spawner only the wall
					// sensor is used, so no ledge turns happen there.
					if (d.colliderB.name.equals("terrain_cbb")) {
						if (d.bodyB instanceof Spawner) {
							frontFloorSensor.disable();
							frontWallSensor.enable();
						} else {
							frontFloorSensor.enable();
							frontWallSensor.enable();
						}
						// Each terrain contact keeps 95% of horizontal speed, so 100 becomes 95.
						location.velocity.setXY(
								location.velocity.x * 0.95f, 
								location.velocity.y);
						event.stopPropagation();
					}
				} else if (!hasTag("grabbed")) {
					// Ledge and wall reactions are skipped while grabbed.
					if (event.name.equals("sensor_off")) {
						// The floor sensor losing contact means there is no ground ahead, so the
						// bot turns at the ledge.
						if (event.source == frontFloorSensor) {
							turnAround();
							event.stopPropagation();
						}
					} else if (event.name.equals("sensor_on")) {
						ContactPair d = (ContactPair) event.data;
						if (event.source == frontWallSensor) {
							// A wall turn also needs isReadyToLaunch, so during a reload or with
							// no floor ahead the bot does not turn, and a pushable body never
							// turns it.
							if (isReadyToLaunch() && (!d.bodyB.hasTag("pushable"))) {
								turnAround();
								event.stopPropagation();
							}
						} else if (event.source == abovePlayerSensor) {
							// Launch: stop moving sideways, reset the sprite to frame 0 and block
							// further launches until the reload ends.
							if (isReadyToLaunch()) {
								if (canMove) {
									canMove = false;
									location.velocity.setXY(
											0,
											location.velocity.y);
								}
								graphics.currentSprite.jumpToFrame(0);
								canLaunch = false;
								// Reload animation: jump the missile up, then slide it back into place.
								missile.location.tween.finishPolicy = FinishPolicy2.NONE;
								missile.location.tweenTo(0, 30, missile.location.getZ(), 0, EaseType.CONSTANT);
								missile.location.tweenTo(0, -24, missile.location.getZ(), 12, EaseType.CONSTANT);
								// Fires missile_ready on this bot when the slide back reaches its
								// target.
								missile.addTrigger(new Trigger("missile_ready",
										new Event(missile, EventType.GAME, "reached_target_location"),
										new Event(this, EventType.GAME, "missile_ready"),
										Scope.TARGET));
										
								Missile h;
								// The missile gets the detected body and this bot, starts at the
								// bot's position 0.01 lower in z, and eases 200 units toward
								// negative y over 1.
								h = new Missile(d.bodyB, this);
								h.location.setXYZ(location.getX(), location.getY(), location.getZ()-0.01f);
								h.location.tweenTo(location.getX(), location.getY()-200.0f, h.location.getZ(), 1, EaseType.EASEOUT);
								Engine.scene.add(h);
								
								event.stopPropagation();
							}
						}
					}
				}
			}
		}
		// Consumed events are not passed on to Actor.
		if (!event.isConsumed()) super.handleEvent(event);
	}
	
	@Override
	public final void tick(final float delta) {
		if (!active) return;
		// A bot that isn't visible and isn't invincible neither moves nor runs Actor's tick.
		if ((isVisible()) || hasEffect("CInvincibility")) {
			float direction;
			direction = 1.0f;
			if (getDirection() == Direction.LEFT) {
				direction = -1.0f;
				scale.setXY(-1, 1);
			} else {
				scale.setXY(1, 1);
			}
			// Speed is scaled by delta, so 3000 * 0.016 gives 48, or -48 when facing left.
			if (canMove) location.velocity.setXY(direction * moveSpeed * delta, location.velocity.y);
			super.tick(delta);
		}
	}
	
	private final static MissileBot deserializeNew(final String data) {
		return deserialize(data, null);
	}
	
	public final static MissileBot deserialize(final String data,
											   MissileBot obj) {
		DataReader d;
		d = new DataReader(data);
		// A type mismatch is only reported; parsing still goes on into obj.
		if (!d.readType().equals("<MissileBot>")) {
			ErrorReport e;
			e = ErrorReport.create("data_cast_fail");
			e.addDetail(d.readType() + " =/= <MissileBot>");
			Event.dispatch(null, EventType.ERROR, "data_cast_fail", e);
		}
		if (obj == null) obj = new MissileBot("obj");
		while (d.hasNext()) {
			String s;
			s = d.read();
			// base restores Actor state; deserialize_action is stored as the <MissileBot>
			// property.
			if (s.equals("base")) {
				Actor.deserialize(d.read(), obj);
			} else if (s.equals("deserialize_action")) {
				obj.setProperty("<MissileBot>", d.read());
			}
		}
		return obj;
	}

	@Override
	public final Copyable copy() {
		return copyInto(new MissileBot(name));
	}
	
	@Override
	public final Copyable copyInto(Copyable obj) {
		if (obj == null) obj = new MissileBot(new String(name));
		MissileBot o;
		o = (MissileBot) obj;
		// Only Actor state is copied; the sensors and missile are built by update() on the copy.
		super.copyInto(obj);
		return obj;
	}
	
	@Override
	public final Object clone() {
		return copy();
	}
}
