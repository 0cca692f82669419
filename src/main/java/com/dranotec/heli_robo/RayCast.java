/*
 * A ConvexHull whose only edge is the line from source to target. handleEvent records collision
 * events from any source but hitObject and keeps the one whose contact point lies nearest the ray
 * start. tick then resets the stored result, so hitObject must be set before any tick that finds a
 * pending event.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.Line;
import com.dranotec.engine.Geometry;
import com.dranotec.a.collision.ContactPair;

// Collects 'collision' events and forwards only the nearest one to hitObject on the next tick.
public final class RayCast extends ConvexHull {
	private boolean hit;
	public DrawableObject hitObject;
	public Line ray;
	private float closestDistance;
	private Event closestEvent;

	public RayCast(final float sourceX, final float sourceY, final float targetX, final float targetY) {
		super("raytracing_ray");
		this.hit = false;
		// Any first distance replaces this value, because a null closestEvent is accepted
		// unconditionally.
		this.closestDistance = 9.999999E06F;
		this.ray = Line.create(sourceX, sourceY, targetX, targetY);
		this.addEdge(ray);
	}

	private boolean isHit() {
		return this.hit;
	}

	@Override
	public final void handleEvent(final Event e) {
		if ((e.source != this.hitObject) && e.name.equals("collision")) {
			this.hit = true;
			ContactPair cp;
			// Distance from the ray's start to the contact point carried in the event's
			// ContactPair.
			final float dist = Geometry.distance(this.ray.start.getX(), this.ray.start.getY(), (cp = (ContactPair) e.data).contactPoint[0], cp.contactPoint[1]);
			if (this.closestEvent == null) {
				this.closestDistance = dist;
				this.closestEvent = e;
			} else if (dist < this.closestDistance) {
				this.closestDistance = dist;
				this.closestEvent = e;
			}
			// Every accepted collision event is consumed, not only the nearest.
			e.consume();
		}
	}

	@Override
	public final void tick(final float a) {
		super.tick(a);
		if (this.closestEvent != null) {
			// A new Event with the stored source, type, name and data is delivered.
			this.hitObject.handleEvent(new Event(this.closestEvent.source, this.closestEvent.type, this.closestEvent.name, this.closestEvent.data));
			this.hit = false;
			this.closestDistance = 9.999999E06F;
			this.closestEvent = null;
		}
	}
}
