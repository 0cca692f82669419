/*
 * Implements an enemy that walks along terrain and turns back at ledges and at walls, but walks on
 * into bodies tagged "pushable". On its first run, update builds a floor sensor, a wall sensor and
 * a terrain collision box, and registers the bot for game events. tick moves it along its
 * direction while the floor sensor touches. handleEvent turns it around on sensor_on and
 * sensor_off events whose source is one of its sensors, and cancels those events so the Actor base
 * handler skips them. onDeath spawns an explosion sprite, thirty trail particles and a sound
 * before the base death logic runs.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Direction;
import com.dranotec.actor.HitData;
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
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.objects.Spawner;

public final class PushBot extends Actor {

	private boolean active;
	/**
	 * While this box touches terrain the bot walks; when it stops touching, the bot turns around
	 * unless it is tagged "grabbed".
	 */
	private Body floorSensor;
	private Body wallSensor;
	
	/**
	 * Takes the first object in the pushbot data asset and hands out a copy of it rather than the
	 * loaded object; that entry must be a PushBot or the cast throws.
	 */
	public static PushBot fromTemplate() {
		DrawableObject data = (DrawableObject)Asset.load("dat/enemy/pushbot").get(0);
		return (PushBot)data.copy();
	}
	
	/**
	 * Private: instances come only from fromTemplate, deserialize or copy.
	 */
	private PushBot(String n) {
		super(n);
		addTag("pusher");
	}
	
	@Override
	public void update() {
		// The setup below runs only while initialized is false; each pass with the flag still
		// false would add another set of child bodies and collision registrations.
		if(initialized) return;
		
		super.update();
		
		location.velocity.setChildXY(0, 3500);
		
		this.floorSensor = new Body("front_floor_sensor");
		floorSensor.sensor = true;
		floorSensor.setShape(Shape.create(ShapeType.BOX, 20));
		floorSensor.sizeToOwner = false;
		addChild(floorSensor);
		floorSensor.getShape().location.setXY(60, 100);
		floorSensor.getShape().color.setColor(0, 1, 1, 1);
		CollisionSystem.register("terrain_sensor", floorSensor);
		
		this.wallSensor = new Body("front_wall_sensor");
		wallSensor.sensor = true;
		wallSensor.setShape(Shape.create(ShapeType.BOX, 20));
		wallSensor.sizeToOwner = false;
		addChild(wallSensor);
		wallSensor.getShape().location.setXY(22, 0);
		wallSensor.getShape().color.setColor(0, 1, 1, 1);
		CollisionSystem.register("terrain_sensor", wallSensor);
		// The wall sensor is registered in two groups, so it reports contacts with actors as well
		// as with terrain; the sensor_on handler then checks whether the touched body is tagged
		// "pushable".
		CollisionSystem.register("actor_sensor", wallSensor);
		
		Body terrainCbb = new Body("terrain_cbb");
		terrainCbb.setShape(Shape.create(ShapeType.BOX, .5f));
		terrainCbb.getShape().scale.setXY(80, 80);
		terrainCbb.sizeToOwner = false;
		addChild(terrainCbb);
		terrainCbb.getShape().color.setColor(0, 1, 1, 1);
		CollisionSystem.register("terrain", terrainCbb);
		
		quickDraw = false;
		
		moveSpeed = 55;

		cullable = true;
		
		// This registration is how kill_enemies and the other game events reach handleEvent.
		Event.register(this, EventType.GAME);
	}
	
	@Override
	public void takeDamage(HitData hit) {
		super.takeDamage(hit);
	}

	@Override
	public void onDeath() {
		DrawableObject data = DrawableObject.create("explosion");
		data.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
		data.location.setPosition(location.getX(), location.getY(), 2000);
		data.scale.setEased(2, 2, 1, EaseType.CONSTANT);
		// Converts the explosion's own animation_stop into a kill event, so the sprite removes
		// itself once its animation ends.
		data.addTrigger(new Trigger("kill", new Event(data, EventType.GAME, "animation_stop"), new Event(data, EventType.GAME, "kill"), Scope.LOCAL));
		Engine.scene.add(data);
		
		for(int i = 0; i < 30; i++) {
			TrailSprite part = new TrailSprite("part", new Color2(1, 1, 1, 1), new Color2(1, .75f, .5f, 1));
			part.location.setPosition(location.getX(), location.getY(), 1999);
			// Each particle gets its own random spread; for example, random values of 0.2 and 0.4
			// give a velocity of (100, -100).
			part.location.velocity.setXY(500*Geometry.random(), 500*Geometry.random()-300);
			part.shrinkChildren = false;
			Engine.scene.add(part);
		}
		
		Event.dispatch(new Event(this, EventType.GAME, "object_die"));

		SoundPlayer.play2(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));

		// The base death logic runs last, after every spawn above has read the bot's location.
		super.onDeath();
	}

	@Override
	public void handleEvent(Event event) {
		if(event.type == EventType.GAME) {
			// Fades alpha to 0 over .25, and a trigger turns the reached color into a kill.
			// Consuming the event skips the collision and sensor branches below, and an off-screen
			// bot is removed at once instead.
			if(event.name.equals("kill_enemies")) {
				color.tweenTo(1, 1, 1, 0, .25f, EaseType.CONSTANT);
				this.addTrigger(new Trigger("force_kill", new Event(this, EventType.GAME, "reached_target_color"), new Event(this, EventType.GAME, "kill"), Scope.LOCAL));
				event.consume();
				
				if(!isVisible()) {
					removeFromParent();
				}
			} else if(event.name.equals("grabbed")) {
				// The source of a "grabbed" event is cast to Mocopter, so that event must come
				// from one.
				Mocopter user = (Mocopter)event.source;
				user.lookOffset = 50;
			}
			

			if(!event.isConsumed()) {
				if(event.name.equals("collision")) {
					ContactPair data = (ContactPair)event.data;
					if(data.colliderB.name.equals("terrain_cbb")) {
						// On a Spawner the floor sensor is disabled; on any other terrain both
						// sensors are enabled again at every contact.
						if(data.bodyB instanceof Spawner) {
							floorSensor.disable();
							wallSensor.enable();
						} else {
							floorSensor.enable();
							wallSensor.enable();
						}
						// Each terrain contact keeps 95% of the horizontal velocity, e.g. 200
						// becomes 190.
						location.velocity.setXY(location.velocity.x*.95f, location.velocity.y);
						
					}
				} else if(event.name.equals("enemy_cbb_collision")) {
					
				} else {
					if(!hasTag("grabbed")) {
						if(event.name.equals("sensor_off")) {
							if(event.source == floorSensor) {
								turnAround();
								event.cancel();
							}
						}
					}
					
					if(event.name.equals("sensor_on")) {
						ContactPair data = (ContactPair)event.data;
						if(event.source == wallSensor) {
							
							if(floorSensor.isTouching()) {
								// A wall contact turns the bot only while the floor sensor touches
								// and the other body lacks "pushable", so the bot keeps walking
								// into pushable bodies.
								if(!data.bodyB.hasTag("pushable")) {
									turnAround();
									event.cancel();
								}
							}
						}
					}
				}
			}
		}
		
		
		// Canceled events, the turn-around cases, never reach Actor.handleEvent.
		if(!event.isCancelled()) {
			super.handleEvent(event);
		}
	}
	
	@Override
	public void tick(float delta) {
		if(!enabled) return;
		// Off-screen bots stop updating unless they carry an invincibility component.
		if(!isVisible() && !hasComponent("CInvincibility")) return;
		
		float dx = 1;
		
		if(getDirection() == Direction.LEFT) {
			dx = -1;
			
			scale.setXY(-1, 1);
		} else {
			scale.setXY(1, 1);
		}
		
		if(floorSensor.isTouching()) {
			// Moves moveSpeed units per second, only while floorSensor.isTouching() holds. For
			// example, 55 * .016 = .88 per tick.
			location.addXY(dx*moveSpeed*delta, 0);
			// Reports the same offset it just applied to location, through this object's own
			// handler.
			handleEvent(new Event(this, EventType.GAME, "velocity_addition", new Vector2(dx*moveSpeed*delta, 0)));
		}

		super.tick(delta);
	}
	
	private static PushBot deserializeNew(String filename) {
		return deserialize(filename, null);
	}
	
	public static PushBot deserialize(String filename, PushBot data) {
		DataReader reader = new DataReader(filename);
		
		// A header mismatch dispatches an error but does not stop parsing; the data is still read
		// into the object.
		if(!reader.getHeader().equals("<PushBot>")) {
			ErrorReport error = ErrorReport.create("data_cast_fail");
			error.addMessage(reader.getHeader() + " =/= " + "<PushBot>");
			Event.dispatch(null, EventType.ERROR, "data_cast_fail", error);
		}
		
		PushBot me;
		
		if(data == null) {
			me = new PushBot("obj");
		} else {
			me = data;
		}

		
		String line;
		while(reader.hasNext()) {
			line = reader.next();
			
			// Each key line is followed by a value line: "base" names a file whose Actor data
			// loads into the same object, "deserialize_action" passes its value on, and other
			// lines are skipped.
			if(line.equals("base")) {
				Actor.deserialize(reader.next(), me);
			} else if(line.equals("deserialize_action")) {
				me.deserializeAction("<PushBot>", reader.next());
			}
		}
		
		return me;
	}

	@Override
	public Copyable copy() {
		return copyInto(new PushBot(name));
	}
	
	@Override
	public Copyable copyInto(Copyable data) {
		if(data == null) {
			data = new PushBot(new String(name)); 
		}
		
		PushBot copy = (PushBot)data;
		super.copyInto(copy);

		return copy;
	}
	
	@Override
	public Object clone() {
		return copy();
	}

}
