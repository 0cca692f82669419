/*
 * Crusher is an actor that moves back and forth along one axis chosen by its rotation of 0, 90,
 * 180 or 270 degrees. It moves outward until a terrain collision stops it, then retracts to its
 * saved start point and pauses before the next stroke. Two flags drive it: neither set means the
 * outward stroke, striking means retracting, and waiting means pausing. handleEvent turns a
 * collision into the retract state, with dust and sound; when two crushers hit each other, both
 * are snapped to meet at the midpoint of their start positions. tick sets the velocity for the
 * current state, while parse, serialize and copyInto carry the settings and start point.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Scope;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.TrailSprite;

public final class Crusher extends Actor {
	private int          channel;         // Channel.
	private boolean      running = true;  // Whether the Crusher is running.
	/**
	 * Scaled by 15 in tick, so the default 10 gives an outward velocity of 150.
	 */
	private float        outSpeed = 10.0f;  // Speed of the outward stroke.
	/**
	 * Also scaled by 15 and negated in tick, so the default 5 gives a return velocity of -75.
	 */
	private float        inSpeed = 5.0f;    // Speed of the return stroke.
	/**
	 * Counts down by delta only while waiting; it is reset to waitDuration on every strike and on
	 * every return to the start.
	 */
	private float        waitTimer;       // Timer for waiting between strikes.
	/**
	 * parse, serialize and copyInto never touch this field, so each instance keeps 1.0 unless this
	 * class changes it.
	 */
	private float        waitDuration = 1.0f; // Duration of wait between strikes.
	private boolean      waiting = false; // Whether Crusher is waiting between strikes.
	private float        timeOffset = 0.0f;  // Time offset.
	
	/**
	 * The start point is captured at the end of parse from the location. tick snaps back to it,
	 * and handleEvent ignores collisions while the crusher sits exactly on it.
	 */
	private float        startX;
	private float        startY;
	/**
	 * While true, tick negates the speed so the crusher retracts. It is cleared only when the
	 * return check in tick reaches the start point.
	 */
	private boolean      striking = false;
	
	/**
	 * Static, so it is shared by every Crusher. Several crushers hitting in the same Engine.time
	 * produce a single hit sound, because only the first one finds a different stored time.
	 */
	private static float lastHitTime = -1.0f; // Used to play the hit sound once per time step, not multiple.
	
	// Creates a copy of the crusher template asset.
	private static Crusher fromTemplate() {
		// Loads the first element of the template asset, copies it, and casts the copy to Crusher.
		// The cast throws if that element is not a Crusher.
		return (Crusher) ((DrawableObject) Asset.load("dat/enemy/crusher").get(0)).copy();
	}
	
	/**
	 * The wait timer starts full, so the first pause, if one is entered, lasts a whole
	 * waitDuration.
	 */
	private Crusher(String n) {
		super(n);
		
		waitTimer = waitDuration;
	}
	
	// Update override.
	@Override
	public final void update() {
		
		// Dead crushers skip all setup, including the event registration below.
		if (dead) return;
		
		// The base update runs first, so the drawing flags set next override whatever it leaves.
		super.update();
		
		this.quickDraw = false;
		this.cullable = true;
		this.needsRedraw = true;
		
		// Determine Crusher orientation and lock the position across the crush axis.
		float rot = rotation.getAngle();
		// Exact float equality. At 0 or 180 degrees the X range is pinned to the current X, so
		// only Y can change. Any other angle pins Y instead, not only 90 and 270.
		if (rot == 0.0f || rot == Geometry.toRadians(180.0f))
			location.rangeX = Range.of(
					location.getX(),
					location.getX());
		else
			location.rangeY = Range.of(
					location.getY(),
					location.getY());
		
		// These tags are added on every update call, not once at construction.
		addTag("ungrabbable");
		addTag("conveyor_immovable");
		
		// Registration for GAME events is what lets handleEvent receive the collision events
		// below.
		Event.register(this, EventType.GAME);
	}
	
	// Damage override.
	@Override
	public final void takeDamage(HitData hit) {
		// Adds no Crusher-specific damage handling; all damage goes through Actor.
		super.takeDamage(hit);
	}
	
	// Death routine.
	@Override
	public final void onDeath() {
		
		// Make an explosion.
		DrawableObject o = DrawableObject.create("explosion");
		// The explosion sits at depth 2000, in front of the sparks at 1999.
		o.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
		o.location.set(location.getX(), location.getY(), 2000.0f);
		// The trigger turns the explosion's animation_stop event into a kill, so the effect
		// removes itself when its animation ends.
		o.addTrigger(new Trigger(
				"kill",
				new Event(o, EventType.GAME, "animation_stop"),
				new Event(o, EventType.GAME, "kill"),
				Scope.LOCAL));
		Engine.scene.add(o);
		
		// Particle sparks.
		for (int i = 0; i < 30; i++) {
			// Each of the 30 sparks gets a random velocity scaled by 500, with a -300 bias on Y.
			TrailSprite t = new TrailSprite("part", new Color2(1.0f, 1.0f, 1.0f, 1.0f), new Color2(1.0f, 0.75f, 0.5f, 1.0f));
			t.location.set(location.getX(), location.getY(), 1999.0f);
			t.location.velocity.set(Geometry.randomOffset() * 500.0f, Geometry.randomOffset() * 500.0f - 300.0f);
			t.shrinkChildren = false;
			Engine.scene.add(t);
		}
		
		// Send death event.
		Event.send(new Event(this, EventType.GAME, "object_die"));
		
		// Play death sound.
		SoundPlayer.play2(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));
		
		// Actor's death handling runs only after the effects, the death event and the sound are
		// issued.
		super.onDeath();
	}
	
	// Stops, spawns dust clouds and enters the striking state.
	private void strike() {
		
		// Stops the crusher, places 30 dust puffs along its leading face, and flips to the retract
		// state without waiting.
		location.velocity.set(0.0f, 0.0f);
		
		DrawableObject p;
		for (int i = 0; i < 30; i++) {
			p = DrawableObject.create("part");
			p.graphics.setAsset(Asset.load("gfx/effect/dust"));
			p.addTrigger(new Trigger(
					"kill",
					new Event(p, EventType.GAME, "animation_stop"),
					new Event(p, EventType.GAME, "kill"),
					Scope.LOCAL));
			// Dust goes on the face the crusher moves toward. At 0 degrees that face is y +
			// height/2, with puffs spread across half the width on each side. Their X speed points
			// away from the centre through sign, and their Y speed runs against the stroke. Any
			// other angle leaves the puff where create put it.
			if (rotation.getAngle() == 0.0f) {
				p.location.set(location.getX() + Geometry.randomOffset() * graphics.getWidth() / 2.0f, location.getY() + graphics.getHeight() / 2, 2000.0f);
				p.location.velocity.set(
						Geometry.sign(p.location.getX() - location.getX()) * (0.25f + Geometry.randomUnit()) * 150.0f,
						-50.0f - Geometry.randomUnit() * 50.0f);
			}
			else if (rotation.getAngle() == Geometry.toRadians(180.0f)) {
				p.location.set(location.getX() + Geometry.randomOffset() * graphics.getWidth() / 2.0f, location.getY() - graphics.getHeight() / 2, 2000.0f);
				p.location.velocity.set(
						Geometry.sign(p.location.getX() - location.getX()) * (0.25f + Geometry.randomUnit()) * 150.0f,
						50.0f + Geometry.randomUnit() * 50.0f);
			}
			else if (rotation.getAngle() == Geometry.toRadians(90.0f)) {
				// At 90 degrees the stroke runs toward -X, so the face is x - height/2 and the
				// dust is pushed back toward +X.
				p.location.set(location.getX() - graphics.getHeight() / 2, location.getY() + Geometry.randomOffset() * graphics.getWidth() / 2.0f, 2000.0f);
				p.location.velocity.set(
						50.0f + Geometry.randomUnit() * 50.0f,
						Geometry.sign(p.location.getY() - location.getY()) * (0.25f + Geometry.randomUnit()) * 150.0f);
			}
			else if (rotation.getAngle() == Geometry.toRadians(270.0f)) {
				p.location.set(location.getX() + graphics.getHeight() / 2, location.getY() + Geometry.randomOffset() * graphics.getWidth() / 2.0f, 2000.0f);
				p.location.velocity.set(
						-50.0f - Geometry.randomUnit() * 50.0f,
						Geometry.sign(p.location.getY() - location.getY()) * (0.25f + Geometry.randomUnit()) * 150.0f);
			}
			Engine.scene.add(p);
		}
		
		// Enter striking state.
		striking = true;
		// A fresh wait timer is set here, but waiting stays false; it becomes true only when tick
		// detects the return.
		waitTimer = waitDuration;
		waiting = false;
	}
	
	// Collision handler.
	@Override
	public final void handleEvent(Event e) {
		
		// Check for a collision event.
		if (e.type == EventType.GAME && !e.isConsumed() && e.name.equals("collision"))   {
		
			// Collisions count only during the outward stroke. During a retract or a pause they
			// are passed on unchanged.
			if (!striking && !waiting) {
				ContactPair data = (ContactPair) e.data;
				// The crusher must not be resting exactly on its start point, because the pinned
				// axis would otherwise re-trigger the moment it snaps home. Both named colliders
				// must also match.
				if (data.bodyB != this &&
						!(location.getX() == startX && location.getY() == startY) &&
						data.colliderA.name.equals("actor_cbb") &&
						data.colliderB.name.equals("terrain_cbb")) {
					
					// A CCrushable body does not stop the stroke. The crusher steps back along the
					// negated contact normal and keeps moving outward, and the event is left
					// unconsumed.
					if (data.bodyB.hasTag("CCrushable"))
						location.translate(-data.contactNormal.x(), -data.contactNormal.y());
					
					else {
						
						if (!striking) {
							
							// Kill remaining velocity.
							location.velocity.set(0.0f, 0.0f);
							
							// Spawn particles.
							if (this.isVisible()) {
								DrawableObject p;
								for (int i = 0; i < 30; i++) {
									p = DrawableObject.create("part");
									p.graphics.setAsset(Asset.load("gfx/effect/dust"));
									p.addTrigger(new Trigger(
											"kill",
											new Event(p, EventType.GAME, "animation_stop"),
											new Event(p, EventType.GAME, "kill"),
											Scope.LOCAL));
									if (rotation.getAngle() == 0.0f) {
										p.location.set(location.getX() + Geometry.randomOffset() * graphics.getWidth() / 2.0f, location.getY() + graphics.getHeight() / 2, 2000.0f);
										p.location.velocity.set(
												Geometry.sign(p.location.getX() - location.getX()) * (0.25f + Geometry.randomUnit()) * 150.0f,
												-50.0f - Geometry.randomUnit() * 50.0f);
									}
									else if (rotation.getAngle() == Geometry.toRadians(180.0f)) {
										p.location.set(location.getX() + Geometry.randomOffset() * graphics.getWidth() / 2.0f, location.getY() - graphics.getHeight() / 2, 2000.0f);
										p.location.velocity.set(
												Geometry.sign(p.location.getX() - location.getX()) * (0.25f + Geometry.randomUnit()) * 150.0f,
												50.0f + Geometry.randomUnit() * 50.0f);
									}
									else if (rotation.getAngle() == Geometry.toRadians(90.0f)) {
										p.location.set(location.getX() - graphics.getHeight() / 2, location.getY() + Geometry.randomOffset() * graphics.getWidth() / 2.0f, 2000.0f);
										p.location.velocity.set(
												50.0f + Geometry.randomUnit() * 50.0f,
												Geometry.sign(p.location.getY() - location.getY()) * (0.25f + Geometry.randomUnit()) * 150.0f);
									}
									else if (rotation.getAngle() == Geometry.toRadians(270.0f)) {
										p.location.set(location.getX() + graphics.getHeight() / 2, location.getY() + Geometry.randomOffset() * graphics.getWidth() / 2.0f, 2000.0f);
										p.location.velocity.set(
												-50.0f - Geometry.randomUnit() * 50.0f,
												Geometry.sign(p.location.getY() - location.getY()) * (0.25f + Geometry.randomUnit()) * 150.0f);
									}
									Engine.scene.add(p);
								}
							}
							
							// Play sound.
							if (lastHitTime != Engine.time && this.isVisible()) {
								SoundPlayer.play2(SoundPlayer.create("crusher_hit", Asset.load("snd/sfx/crusher_hit")));
								lastHitTime = Engine.time;
							}
							
							// Enter striking state.
							striking = true;
							// The same transition as in strike(): retract next tick, with the
							// timer refilled for the later pause.
							waitTimer = waitDuration;
							waiting = false;
							
							// Check for another Crusher.
							if (data.bodyB instanceof Crusher) {
								// The other crusher gets the same stop, dust and retract state
								// directly from here, because its own handler may not see this
								// event.
								Crusher slave = (Crusher) data.bodyB;
								
								// Kill remaining velocity.
								slave.location.velocity.set(0.0f, 0.0f);
								
								// Spawn particles.
								DrawableObject p;
								for (int i = 0; i < 30; i++) {
									p = DrawableObject.create("part");
									p.graphics.setAsset(Asset.load("gfx/effect/dust"));
									p.addTrigger(new Trigger(
											"kill",
											new Event(p, EventType.GAME, "animation_stop"),
											new Event(p, EventType.GAME, "kill"),
											Scope.LOCAL));
									if (slave.rotation.getAngle() == 0.0f) {
										p.location.set(slave.location.getX() + Geometry.randomOffset() * slave.graphics.getWidth() / 2.0f, slave.location.getY() + slave.graphics.getHeight() / 2, 2000.0f);
										p.location.velocity.set(
												Geometry.sign(p.location.getX() - slave.location.getX()) * (0.25f + Geometry.randomUnit()) * 150.0f,
												-50.0f - Geometry.randomUnit() * 50.0f);
									}
									else if (slave.rotation.getAngle() == Geometry.toRadians(180.0f)) {
										p.location.set(slave.location.getX() + Geometry.randomOffset() * slave.graphics.getWidth() / 2.0f, slave.location.getY() - slave.graphics.getHeight() / 2, 2000.0f);
										p.location.velocity.set(
												Geometry.sign(p.location.getX() - slave.location.getX()) * (0.25f + Geometry.randomUnit()) * 150.0f,
												50.0f + Geometry.randomUnit() * 50.0f);
									}
									else if (slave.rotation.getAngle() == Geometry.toRadians(90.0f)) {
										p.location.set(slave.location.getX() - slave.graphics.getHeight() / 2, slave.location.getY() + Geometry.randomOffset() * slave.graphics.getWidth() / 2.0f, 2000.0f);
										p.location.velocity.set(
												50.0f + Geometry.randomUnit() * 50.0f,
												Geometry.sign(p.location.getY() - slave.location.getY()) * (0.25f + Geometry.randomUnit()) * 150.0f);
									}
									else if (slave.rotation.getAngle() == Geometry.toRadians(270.0f)) {
										p.location.set(slave.location.getX() + slave.graphics.getHeight() / 2, slave.location.getY() + Geometry.randomOffset() * slave.graphics.getWidth() / 2.0f, 2000.0f);
										p.location.velocity.set(
												-50.0f - Geometry.randomUnit() * 50.0f,
												Geometry.sign(p.location.getY() - slave.location.getY()) * (0.25f + Geometry.randomUnit()) * 150.0f);
									}
									Engine.scene.add(p);
								}
								
								// Enter striking state.
								slave.striking = true;
								slave.waitTimer = slave.waitDuration;
								slave.waiting = false;
								
								// Meet halfway between both start positions.
								if (rotation.getAngle() == 0.0f) {
									location.set(location.getX(), (startY + slave.startY) / 2 - graphics.getHeight() / 2);
								}
								else if (rotation.getAngle() == Geometry.toRadians(180.0f)) {
									location.set(location.getX(), (startY + slave.startY) / 2 + graphics.getHeight() / 2);
								}
								else if (rotation.getAngle() == Geometry.toRadians(90.0f)) {
									// The horizontal cases keep the crusher's own start Y and move
									// only X, again offset by half the height so the face meets
									// the midpoint.
									location.set((startX + slave.startX) / 2 + graphics.getHeight() / 2, startY);
								}
								else if (rotation.getAngle() == Geometry.toRadians(270.0f)) {
									location.set((startX + slave.startX) / 2 - graphics.getHeight() / 2, startY);
								}
								if (slave.rotation.getAngle() == 0.0f) {
									slave.location.set(slave.location.getX(), (startY + slave.startY) / 2 - slave.graphics.getHeight() / 2);
								}
								else if (slave.rotation.getAngle() == Geometry.toRadians(180.0f)) {
									slave.location.set(slave.location.getX(), (startY + slave.startY) / 2 + slave.graphics.getHeight() / 2);
								}
								else if (slave.rotation.getAngle() == Geometry.toRadians(90.0f)) {
									slave.location.set((startX + slave.startX) / 2 + slave.graphics.getHeight() / 2, slave.startY);
								}
								else if (slave.rotation.getAngle() == Geometry.toRadians(270.0f)) {
									slave.location.set((startX + slave.startX) / 2 - slave.graphics.getHeight() / 2, slave.startY);
								}
								
							}
							
							// Consume the collision.
							e.consume();
						}
					}
				}
			}
		}
		
		// Base operation.
		if (!e.isConsumed())
			super.handleEvent(e);
	}
	
	// Update method.
	@Override
	public final void tick(float delta) {
		
		// Check activation.
		if (!active)
			return;
		
		// When the timer crosses zero the pause ends on that tick. Overshoot is not carried into
		// the next wait.
		if (waiting) {
			waitTimer -= delta;
			if (waitTimer <= 0.0f)
				waiting = false;
		}
		
		// While stopped or waiting the velocity is not written here, so it keeps its last value,
		// which is zero after a return.
		if ( running && !waiting ) {
			
			// Determine effective speed.
			float speed = outSpeed;
			if (striking)
				speed = -inSpeed;
			
			// For example, striking with inSpeed 5 gives -5 × 15 = -75.
			speed *= 15.0f;
			
			// Determine Crusher orientation and move accordingly.
			float rot = rotation.getAngle();
			// At 0 degrees the outward stroke is +Y. The return ends once the rounded Y falls to
			// or below the rounded start Y. For example, a start of 100.4 and a position of 99.6
			// both round to 100, so the crusher snaps home.
			if (rot == 0.0f) {
				location.velocity.set(0.0f, speed);
				
				// Back at the start, so kill velocity and restart cycle.
				if (striking && Math.round(location.getY()) <=
						Math.round(startY)) {
					location.velocity.set(0.0f, 0.0f);
					location.set(startX, startY);
					striking = false;
					waitTimer = waitDuration;
					waiting = true;
					
					if (this.name.equals("crushera"))
						System.err.println("CRUSHERA RESET: " + Engine.time);
					if (this.name.equals("crusherb"))
						System.err.println("CRUSHERB RESET: " + Engine.time);
					
				}
			}
			else if (rot == Geometry.toRadians(90.0f)) {
				// At 90 degrees the velocity is negated on X: outward runs toward -X, and the
				// return ends at or beyond the start in +X.
				location.velocity.set(-speed, 0.0f);
				
				// Back at the start, so kill velocity and restart cycle.
				if (striking && Math.round(location.getX()) >=
						Math.round(startX)) {
					location.velocity.set(0.0f, 0.0f);
					location.set(startX, startY);
					striking = false;
					waitTimer = waitDuration;
					waiting = true;
				}
			}
			else if (rot == Geometry.toRadians(180.0f)) {
				// At 180 degrees outward is -Y, so the return check flips to >= on Y.
				location.velocity.set(0.0f, -speed);
				
				// Back at the start, so kill velocity and restart cycle.
				if (striking && Math.round(location.getY()) >=
						Math.round(startY)) {
					location.velocity.set(0.0f, 0.0f);
					location.set(startX, startY);
					striking = false;
					waitTimer = waitDuration;
					waiting = true;
					
					if (this.name.equals("crushera"))
						System.err.println("CRUSHERA RESET: " + Engine.time);
					if (this.name.equals("crusherb"))
						System.err.println("CRUSHERB RESET: " + Engine.time);
				}
			}
			else if (rot == Geometry.toRadians(270.0f)) {
				// At 270 degrees outward is +X, and the return ends at or below the start X.
				location.velocity.set(speed, 0.0f);
				
				// Back at the start, so kill velocity and restart cycle.
				if (striking && Math.round(location.getX()) <=
						Math.round(startX)) {
					location.velocity.set(0.0f, 0.0f);
					location.set(startX, startY);
					striking = false;
					waitTimer = waitDuration;
					waiting = true;
				}
			}
		}
		
		// Actor's tick runs on every active tick, including while stopped or waiting.
		super.tick(delta);
	}
	
	// Serializer.
	@Override
	public final void serialize(DataWriter writer) {
		// Begin object.
		writer.beginObject(Crusher.class.getSimpleName());
		
		writer.write("channel", channel);
		writer.write("is_running", running);
		writer.write("out_speed", outSpeed);
		writer.write("in_speed", inSpeed);
		writer.write("time_offset", timeOffset);
		
		// Base.
		writer.writeKey("base");
		super.serialize(writer);
		
		// End object.
		writer.endObject();
	}
	
	// Deserialized new.
	private static Crusher deserializeNew(String data) {
		// A null target makes parse build a fresh Crusher.
		return parse(data, null);
	}
	
	// Parser.
	public static Crusher parse(String data, Crusher obj) {
		
		DataReader reader = new DataReader(data);
		
		// Check the data cast.
		if (!reader.readType().equals("<" + Crusher.class.getSimpleName() + ">")) {
			ErrorReport e = ErrorReport.create("data_cast_fail");
			e.addMessage(
					reader.readType() + " =/= " +
					"<" + Crusher.class.getSimpleName() + ">");
			Event.send(null, EventType.ERROR, "data_cast_fail", e);
		}
		
		// If no target specified, deserialize into a new object.
		if (obj == null)
			obj = new Crusher("obj");
		
		String key = "";
		// A key that matches no branch reads no value here.
		while (reader.hasNext()) {
			key = reader.nextKey();
			
			// Channel.
			if      (key.equals("channel"))
				obj.channel = reader.readInt();
			// Is running.
			else if (key.equals("is_running"))
				obj.running = reader.readBoolean();
			// Out speed.
			else if (key.equals("out_speed"))
				obj.outSpeed = reader.readFloat();
			// In speed.
			else if (key.equals("in_speed"))
				obj.inSpeed = reader.readFloat();
			// Time offset.
			else if (key.equals("time_offset"))
				obj.timeOffset = reader.readFloat();
			// Base.
			else if (key.equals("base"))
				Actor.deserialize(reader.nextKey(), obj);
			// Callback.
			else if (key.equals("deserialize_action"))
				obj.deserializeAction(
						"<" + Crusher.class.getSimpleName() + ">",
						reader.nextKey());
		}
		
		// Saved start coords.
		obj.startX = obj.location.getX();
		obj.startY = obj.location.getY();
		
		return obj;
	}
	
	// Copy duplicate.
	@Override
	public final Copyable copy() {
		// The name is passed to the constructor, then copyInto overwrites the state.
		return copyInto(new Crusher(this.name));
	}
	
	// Copy assignment.
	@Override
	public final Copyable copyInto(Copyable dest) {
		// A null destination gets a new Crusher with a new String copy of the name.
		if (dest == null)
			dest = new Crusher(new String(name));
		Crusher o = (Crusher) dest;
		
		// Base state is copied first, then the Crusher fields, so those fields win over anything
		// the base copy wrote.
		super.copyInto(o);
		
		o.channel = channel;
		o.running = running;
		o.outSpeed = outSpeed;
		o.inSpeed = inSpeed;
		// Runtime state, including the timer, flags and start point, is copied, so a copy taken
		// mid-stroke resumes that stroke.
		o.waitTimer = waitTimer;
		o.waiting = waiting;
		o.striking = striking;
		o.timeOffset = timeOffset;
		o.startX = startX;
		o.startY = startY;
		
		return dest;
	}
	
	// Clone.
	@Override
	public final Object clone() {
		// Delegates to copy(), so clone yields a Crusher built by copyInto.
		return copy();
	}
}
