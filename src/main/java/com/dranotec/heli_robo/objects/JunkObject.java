/*
 * Runs a one-health junk actor that breaks on impact. Any actor contact that passes the alliance
 * filter destroys it, and so does terrain contact while grounded. When it breaks while not
 * grounded, it also knocks its carrier away. onDeath spawns an explosion, junk pieces, an
 * object_die event and a sound, the same as the hornet.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;

public final class JunkObject
        extends
        Actor {

	/**
	 * When true, terrain contact also destroys the object and the carrier is not pushed.
	 */
	public boolean grounded = false;

	public Mocopter carrier;

	/**
	 * Static, so it is shared by all instances. It allows at most one carrier push per Engine.time
	 * value.
	 */
	private static float lastPush = -1.0F;

	public JunkObject() {
		super("junk_object");
		health.setValue(1.0F);
		health.setLimit(Range.of(0.0F, 1.0F));
	}

	@Override
	public final void takeDamage(HitData hit) {
		super.takeDamage(hit);
	}

	@Override
	public final void onDeath() {
		DrawableObject explosion =
		    DrawableObject.create("explosion");
		explosion.graphics.setSprite(Asset
		    .load("gfx/effect/explosion2_small"));
		explosion.graphics.currentSprite.playSpeed = 120.0F;
		explosion.location.setPosition(location.getX(), location.getY(), 2000.0F);
		explosion.addTrigger(new Trigger("kill", new Event(explosion,
		    EventType.GAME, "animation_stop"), new Event(
		    explosion, EventType.GAME, "kill"), Scope.LOCAL));
		Engine.scene.add(explosion);
		LevelManager.spawnJunkPieces(location.getX(),
		    location.getY(), 5.0F);
		Event.post(new Event(this, EventType.GAME,
		    "object_die"));
		SoundPlayer sound =
		    SoundPlayer.create("explosion_small", Asset
		        .load("snd/sfx/explosion_small"));
		sound.setVolume2(0.750F);
		SoundPlayer.play2(sound);
		super.onDeath();
	}

	@Override
	public final void handleEvent(Event event) {
		if (!event.isCancelled()) {
			if (event.name.equals("collision")) {
				ContactPair contact =
				    (ContactPair) event.data;
				boolean goSmash = false;
				if (contact.bodyB instanceof Actor) {
					goSmash = true;
					Actor other =
					    (Actor) contact.bodyB;
					// && binds tighter than ||, so contacts are ignored for the same alliance, or
					// for an indestructible actor that does zero contact damage.
					if (other.alliance == alliance
					    || other
					        .hasTag("indestructible") && other
					        .contactDamage == 0.0F) {
						event.consume();
						return;
					}
					System.err
					    .println(new StringBuilder(
					        "ACTOR ALLIANCE ")
					        .append(
					            other.alliance)
					        .append(
					            " vs ")
					        .append(
					            alliance)
					        .toString());
				}
				if (grounded) {
					if (contact.colliderB.name
					    .indexOf("terrain") != -1) {
						goSmash = true;
					}
				}
				if (goSmash) {
					System.err
					    .println("DESTROYED HERE");
					takeDamage(new HitData(999.0F));
					if (!grounded
					    && lastPush != Engine.time) {
						// The push is the unit vector from carrier to object times 500, applied to
						// the carrier reversed. For example, an object at +10 in x gives the
						// carrier -500 in x.
						int dpower = 500;
						Vector2 push =
						    new Vector2(
						        location.getX()
						            - carrier.location
						                .getX(),
						        location.getY()
						            - carrier.location
						                .getY());
						push.normalize();
						push.scale(dpower);
						carrier.location.velocity
						    .add(-push.x(),
						        -push.y());
						carrier.stopVelocity();
						lastPush = Engine.time;
					}
				}
				// After this call the event is consumed, so the check at the end does not pass it
				// to super a second time.
				super.handleEvent(event);
				event.consume();
			}
		}
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}
}
