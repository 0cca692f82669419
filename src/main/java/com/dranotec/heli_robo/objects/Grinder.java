/*
 * Runs an indestructible grinding hazard. Contact with another body's actor_cbb collider throws
 * that actor away from the grinder, and a hit also sprays particles, deals damage and grants brief
 * invincibility. update applies the speed field to the sprite once. serialize and deserialize
 * round-trip the id, the speed and the nested Actor data. While the time scale is not 1, a
 * Mocopter gets a gentler hit: less push, fewer particles and 1 damage.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.actor.Invincibility;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;

public final class Grinder
        extends
        Actor {

	/**
	 * Round-tripped under the id key, with -1 until one is read.
	 */
	private int objectId;

	/**
	 * Multiplies the sprite's play speed once, on the first update. A speed of 2 with playSpeed 30
	 * gives 60.
	 */
	private float speed;

	private Grinder(String s) {
		super(s);
		alliance = -5699;
		objectId = -1;
		speed = 1.0F;
		cullable = true;
		needsRedraw = true;
		addTag("indestructible");
	}

	@Override
	public final void update() {
		// The initialized check lets the speed scaling run only once, because repeated updates
		// would multiply playSpeed again.
		if (initialized) {
			return;
		}
		super.update();
		quickDraw = true;
		graphics.currentSprite.playSpeed *= speed;
	}

	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.GAME) {
			if (event.source != null) {
				if (!event.isCancelled()) {
					if (event.name.equals("collision")) {
						ContactPair contact =
						    (ContactPair) event.data;
						Actor other =
						    (Actor) contact.bodyB;
						boolean gib = true;
						// A gib hit is the normal case. Only a Mocopter, and only while the time
						// scale is not 1, gets the soft hit.
						if (Engine.timeScale
						    .getWrappedValue() != 1.0F) {
							if (other instanceof Mocopter) {
								gib = false;
							}
						}
						// Only actor_cbb colliders react here. Other contacts go on to
						// Actor.handleEvent.
						if (contact.colliderB.name
						    .equals("actor_cbb")) {
							// The push points against the contact normal at unit length, then
							// scales to 1500 for a gib hit or 300 for a soft one.
							Vector2 push =
							    contact.contactNormal.copy();
							push.negate();
							push.normalize();
							if (gib) {
								push.scale(1500.0F);
							}
							else {
								push.scale(300.0F);
							}
							// Damage and particles are skipped while the other actor has a
							// CInvincibility child. A new Invincibility of 0.1 is added after each
							// hit.
							if (!other
							    .hasChild("CInvincibility")) {
								int ntimes =
								    30;
								if (!gib) {
									ntimes =
									    10;
								}
								for (int i =
								    0; i < ntimes; i++) {
									TrailSprite part =
									    new TrailSprite(
									        "part");
									// Particles start at the other actor's edge along the normal.
									// For example, a width of 40 and a normal x of 1 place them 20
									// right of its center, at z 2000.
									part.location.setPosition(
									    other.location
									        .getX()
									        + contact.contactNormal
									            .getX()
									        * other
									            .getWidth()
									        / 2.0F,
									    other.location
									        .getY()
									        + contact.contactNormal
									            .getY()
									        * other
									            .getHeight()
									        / 2.0F,
									    2000.0F);
									// speedFactor is 0.25 plus 0.2 times randomUnit. With push x 1500 and
									// speedFactor 0.3, the particle gets 450.
									float speedFactor =
									    0.25F + Geometry
									        .randomUnit() * 0.2F;
									// Each particle flies along the push scaled by speedFactor,
									// with 150 subtracted from y.
									part.location.velocity
									    .setXY(push.x()
									        * speedFactor,
									        push.y()
									            * speedFactor
									            - 150.0F);
									part.shrinkChildren =
									    false;
									Engine.scene
									    .add(part);
								}
								float dmg =
								    contactDamage;
								if (!gib) {
									dmg =
									    1.0F;
								}
								other.takeDamage(new HitData(
								    this,
								    dmg,
								    new String[] { "grinder" }));
								other.addChild(new Invincibility(
								    0.1F));
							}
							// The push velocity is applied whether or not the hit was blocked, and
							// it is also sent to the actor as velocity_resolution.
							other.location.velocity
							    .setXY(push.x(),
							        push.y());
							other.handleEvent(new Event(
							    this,
							    EventType.GAME,
							    "velocity_resolution",
							    push));
							if (other instanceof Mocopter) {
								SoundPlayer.play2(SoundPlayer
								    .create(
								        "grinder",
								        Asset
								            .load("snd/sfx/grinder")));
							}
							event.consume();
						}
					}
				}
			}
		}
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	@Override
	public final void serialize(DataWriter writer) {
		// The keys are written in the order id, speed, base, which are the keys deserialize reads
		// back.
		writer.begin("Grinder");
		writer.write("id", objectId);
		writer.write("speed", speed);
		writer.writeKey("base");
		super.serialize(writer);
		writer.end();
	}

	private static Grinder deserializeNew(String s) {
		return deserialize(s, (Grinder) null);
	}

	/**
	 * A header other than <Grinder> raises a data_cast_fail ERROR event, but the fields are still
	 * read into the result.
	 */
	public static Grinder deserialize(String s, Grinder grinder) {
		Grinder result;
		DataReader reader =
		    new DataReader(s);
		if (!reader.header().equals("<Grinder>")) {
			ErrorReport error =
			    ErrorReport
			        .create("data_cast_fail");
			error.setMessage(new StringBuilder(String
			    .valueOf(reader.header()))
			    .append(" =/= <Grinder>")
			    .toString());
			Event.send(null,
			    EventType.ERROR,
			    "data_cast_fail",
			    error);
		}
		if (grinder == null) {
			result = new Grinder("obj");
		}
		else {
			result = grinder;
		}
		while (reader.hasNext()) {
			String s1 = reader.readString();
			if (s1.equals("id")) {
				result.objectId = reader.readInt();
			}
			else if (s1.equals("speed")) {
				result.speed = reader.readFloat();
			}
			if (s1.equals("base")) {
				Actor.deserialize(reader.readString(),
				    result);
			}
			else if (s1.equals("deserialize_action")) {
				result.deserializeAction("<Grinder>", reader.readString());
			}
		}
		return result;
	}

	@Override
	public final Copyable copy() {
		Grinder grinder = new Grinder(name);
		return copyInto(grinder);
	}

	/**
	 * A null target becomes a new Grinder. The Actor state is copied first, then id and speed.
	 */
	@Override
	public final Copyable copyInto(Copyable target) {
		if (target == null) {
			target = new Grinder(new String(name));
		}
		Grinder grinder = (Grinder) target;
		super.copyInto(target);
		grinder.objectId = objectId;
		grinder.speed = speed;
		return grinder;
	}

	@Override
	public final Object clone() {
		return copy();
	}
}
