/*
 * Runs a hornet actor with 5 health that steers toward targets and latches onto enemies. While
 * homing, each tick pulls it toward the nearest actor that is not an ally and can be hurt, and
 * terrain contact destroys it. When not homing, a contact with a non-enemy knocks the target
 * Mocopter back. On contact with an enemy, it stops, follows the victim and poisons it with a
 * repeating damage timer. It dies when that timer reaches 0 or the victim is destroyed.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Timer;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Follow;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.HitData;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;

import java.util.ArrayList;
import java.util.Iterator;

public final class HomingHornet
        extends
        Actor {

	/**
	 * When false, tick does not steer, terrain does not destroy the hornet, and non-enemy
	 * collisions push target instead.
	 */
	public boolean homing = false;

	public Mocopter target;

	/**
	 * Set once the hornet latches on, after which tick stops steering.
	 */
	private boolean locked;

	private Actor victim;

	/**
	 * Points from the hornet into the victim, as the negated contact normal. applyPoison uses it
	 * to aim the jab.
	 */
	private Vector2 direction;

	/**
	 * Static, so all hornets share it. It holds the Engine.time of the last knockback, allowing at
	 * most one push per time value.
	 */
	private static float lastHit2 = -1.0F;

	public HomingHornet() {
		super("homing_hornet");
		health.setLimit(Range.of(0.0F, 5.0F));
		health.setValue(5.0F);
		locked = false;
		victim = null;
		direction = null;
	}

	@Override
	public final void update() {
		if (skipUpdate) {
			return;
		}
		super.update();
		Event.subscribe(this, EventType.GAME);
	}

	@Override
	public final void takeDamage(HitData hit) {
		super.takeDamage(hit);
		System.err.println(new StringBuilder(
		    "HORNET TOOK DAMAGE ").append(hit.power).toString());
	}

	/**
	 * The explosion kills itself through a local trigger when its animation stops. Junk pieces, an
	 * object_die event and a sound at volume 0.75 follow.
	 */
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

	/**
	 * Deals contactDamage tagged poison. With flag set and the victim alive, origin snaps 20 units
	 * back along direction, then eases elastically over 0.5 s to width times direction. For
	 * example, direction (1,0) and width 16 go from -20 to 16.
	 */
	private void applyPoison(boolean flag) {
		victim.takeDamage(new HitData(this, contactDamage,
		    new String[] { "poison" }));
		if (!victim.isDead() && flag) {
			origin
			    .moveTo(-direction
			        .x()
			        * 20.0F, -direction.y()
			        * 20.0F, 0.0F, 0.0F, EaseType.CONSTANT);
			origin
			    .moveTo(graphics.getWidth()
			        * direction.x(), graphics.getWidth()
			        * direction.y(), location.getZ(), 0.5F,
			        EaseType.ELASTICOUT);
		}
	}

	@Override
	public final void handleEvent(Event event) {
		if (!event.isCancelled()) {
			if (event.name.equals("collision")) {
				ContactPair contact =
				    (ContactPair) event.data;
				boolean isEnemy = false;
				boolean goSmash = false;
				Actor other = null;
				if (contact.bodyB instanceof Actor) {
					other =
					    (Actor) contact.bodyB;
					// An enemy has a different alliance, is not indestructible, does no contact
					// damage and is not an Attack.
					if (other.alliance != alliance
					    && !other
					        .hasTag("indestructible")
					    && other
					        .doesDamageOnContact == false
					    && !(other instanceof Attack)) {
						isEnemy = true;
					}
				}
				if (homing) {
					if (contact.colliderB.name
					    .indexOf("terrain") != -1) {
						goSmash = true;
					}
				}
				// Terrain contact while homing, with no enemy involved, destroys the hornet with
				// 999 damage.
				if (goSmash && !isEnemy) {
					takeDamage(new HitData(999.0F));
				}
				if (!homing && lastHit2 != Engine.time
				    && !isEnemy) {
					int dpower = 250;
					// The push is the unit vector from target to hornet times 250, applied to
					// target in reverse.
					Vector2 push =
					    new Vector2(
					        location.getX()
					            - target.location
					                .getX(),
					        location.getY()
					            - target.location
					                .getY());
					push.normalize();
					push.scale(dpower);
					target.location.velocity
					    .add(-push.x(), -push.y());
					target.stopVelocity();
					lastHit2 = Engine.time;
				}
				if (isEnemy) {
					locked = true;
					victim = other;
					// Latching turns off the hornet's own update and velocity. The Follow child
					// keeps the current offset from the victim, and the hornet is re-added 0.1
					// above the victim's z.
					needsUpdate = false;
					location.velocity.setXY(0.0F, 0.0F);
					direction =
					    new Vector2(-contact.contactNormal
					        .getX(),
					        -contact.contactNormal
					            .getY());
					addChild(new Follow(
					    "CFollow",
					    victim,
					    location.getX()
					        - victim.location.getX(),
					    location.getY()
					        - victim.location
					            .getY()));
					Engine.scene.addObject(this,
					    victim.location.getZ()
					        + 0.1F);
					origin.moveTo(graphics.getWidth()
					    * -contact.contactNormal.getX(),
					    graphics.getWidth()
					        * -contact.contactNormal
					            .getY(), location
					        .getZ(), 0.250F,
					    EaseType.EXPOOUT);
					// The timer repeats 4 times every 0.75 s. The first poison hit lands at once,
					// without the jab.
					Timer timer =
					    new Timer("damage");
					timer.repeatCount = 4;
					timer.start(0.75F);
					addChild(timer);
					applyPoison(false);
				}
				event.consume();
			}
			else if (event.name.equals("damage_timer_finish")) {
				applyPoison(true);
				// The event data is read as an Integer, and 0 ends the hornet.
				int t =
				    (Integer) event.data;
				if (t == 0) {
					takeDamage(new HitData(999.0F));
				}
				event.consume();
			}
		}
		// The victim's actor_destroyed event also ends the hornet.
		if (event.type == EventType.GAME
		    && victim != null) {
			if (event.name.equals("actor_destroyed")) {
				if (event.source == victim) {
					takeDamage(new HitData(999.0F));
					event.markHandled();
				}
			}
		}
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	@Override
	public final void tick(float f) {
		super.tick(f);
		if (homing == false) {
			return;
		}
		if (locked) {
			return;
		}
		// Only actors closer than 99999 are considered. Each candidate must not be this hornet or
		// an ally, and must be visible, updating, harmless on contact and not indestructible.
		float closestDist = 99999.0F;
		Actor closest = null;
		ArrayList actors =
		    Engine.scene.getObjectsOfType("DrawableObject:Actor", false);
		Iterator i = actors.iterator();
		while (i.hasNext()) {
			DrawableObject drawable =
			    (DrawableObject) i.next();
			Actor candidate =
			    (Actor) drawable;
			if (candidate == this) {
				continue;
			}
			if (candidate.alliance == alliance) {
				continue;
			}
			if (candidate.isInvisible) {
				continue;
			}
			if (!candidate.needsUpdate) {
				continue;
			}
			if (candidate.doesDamageOnContact) {
				continue;
			}
			if (candidate.hasTag("indestructible")) {
				continue;
			}
			float dist =
			    Geometry.distance(location.getX(), location.getY(),
			        candidate.location.getX(), candidate.location.getY());
			if (dist < closestDist) {
				closestDist = dist;
				closest = candidate;
			}
		}
		if (closest != null) {
			// The pull adds 20 per tick toward the nearest candidate, and decay 0.95 damps it. A
			// candidate at (30,40) gives distance 50 and a pull of (12,16).
			Vector2 pull =
			    new Vector2(
			        closest.location.getX()
			            - location.getX(),
			        closest.location.getY()
			            - location.getY());
			pull.normalize();
			pull.scale(20.0F);
			location.velocity.add(pull.x(),
			    pull.y());
			location.velocity.decay = 0.95F;
		}
	}
}
