/*
 * Runs a short-lived debris particle. It bounces off whatever it hits, blinks by toggling its
 * green channel every third frame, and removes itself once its lifetime runs out.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Camera;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.a.collision.ContactPair;

public final class Junk
        extends
        Actor {

	/**
	 * The base lifetime of 2 s. The constructor adds randomFloat times 0.5.
	 */
	private float lifetime = 2.0F;

	public Junk() {
		super("junk");
		color.green = 0.750F;
		// Joins the particle collision group.
		addCollisionGroup("particle");
		lifetime +=
		    Geometry.randomFloat() * 0.5F;
		addTag("indestructible");
	}

	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.GAME) {
			if (!event.isCancelled()) {
				if (event.name.equals("collision")) {
					ContactPair contact =
					    (ContactPair) event.data;
					Vector2 velocity =
					    new Vector2(
					        location.velocity.x,
					        location.velocity.y);
					// The new direction is velocity reflected about the contact normal. It is rescaled to 90%
					// of the incoming speed, so 100 becomes 90.
					float dot =
					    velocity.getX() * contact.contactNormal.getNormX()
					        + velocity.getY() * contact.contactNormal.getNormY();
					Vector2 bounce =
					    new Vector2(
					        velocity.getX()
					            - 2.0F * dot * contact.contactNormal
					                .getNormX(),
					        velocity.getY()
					            - 2.0F * dot * contact.contactNormal
					                .getNormY());
					bounce.normalize();
					// The bounce is scaled after normalizing, so only its direction comes from the
					// reflection.
					bounce.scale(0.900F * velocity.getLength());
					location.velocity.setXY(
					    bounce.x(), bounce.y());
					event.consume();
				}
			}
		}
	}

	@Override
	public final void tick(float f) {
		super.tick(f);
		lifetime -= f;
		// The debris is removed from its parent once its lifetime reaches 0 or below.
		if (lifetime <= 0.0F) {
			removeFromParent();
		}
	}

	@Override
	public final void draw(Camera camera) {
		// blink every third frame
		if (Engine.getFrameCount() % 3 == 0) {
			// The green value toggles between 0.75 and 0.25.
			if (color.green == 0.75F) {
				color.green = 0.25F;
			}
			else {
				color.green = 0.75F;
			}
		}
		if (color.green > 0.0F) {
			super.draw(camera);
		}
	}
}
