package com.dranotec.heli_robo;

import com.dranotec.engine.Body;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.actor.Actor;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.a.collision.ConstraintMode;
import com.dranotec.a.collision.ConstraintSide;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.a.collision.DistanceConstraint;

import java.util.ArrayList;

/**
 * One hand of a Mocopter. A grab needs both this hand and its partner to touch the same actor, and
 * partner and shadow must be set before tick or collisions.
 */
public final class Grabber extends DrawableObject {
	private Mocopter owner;
	public DrawableObject shadow;
	private Side side;
	public boolean grabbing;
	public Grabber partner;
	private DistanceConstraint grabConstraint;
	private DrawableObject grabbed;
	private boolean pending;
	private boolean armed;
	private float grabDistance;
	
	public Grabber(final String name, final Side side, final Mocopter o) {
		super(name);
		this.side = side;
		this.owner = o;
		grabbing = false;
		partner = null;
		// Links the owner's grabDummy to this hand. It stays disabled until both hands touch an
		// actor.
		grabConstraint = new DistanceConstraint("grab_constraint",
												ConstraintMode.EXACT,
												ConstraintSide.SECOND,
												ConstraintSide.SECOND,
												o.grabDummy,
												this
											   );
		grabConstraint.enabled = false;
		grabConstraint.threshold = 0;
		grabbed = null;
		armed = false;
		pending = false;
		grabbing = false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void update() {
		if (initialized)
			return;
		super.update();
		// The first update adds a non-solid box named "grabber_cbb" the size of the sprite. handleEvent
		// matches collisions by that name.
		final Body v = new Body("grabber_cbb");
		final ConvexHull h = (ConvexHull            ) Shape.create(ShapeType.BOX, 0.5f);
		h.scale.set(graphics.getWidth(), graphics.getHeight());
		v.setShape(h);
		v.solid = false;
		addChild(v);
		CollisionSystem.store("grabber", v);
	}
	
	private DrawableObject getGrabbed() {
		return grabbed;
	}
	
	/**
	 * Returns the hold distance while grabbing, otherwise 0.
	 */
	public float getHoldDistance() {
		if (grabbing)
			return grabConstraint.threshold;
		else
			return 0.0f;
	}
	
	private boolean isArmed() {
		return armed;
	}
	
	public boolean isPending() {
		return pending;
	}
	
	/**
	 * Clears grabbing and pending only. armed and grabbed are kept.
	 */
	public void clearGrab() {
		grabbing = false;
		pending      = false;
	}
	
	public void arm() {
		armed = true;
		pending = false;
	}
	
	public void solveGrab() {
		grabConstraint.solve(1.0f);
	}
	
	/**
	 * Releases the held object and resets the owner's grab state. Only this hand's constraint is
	 * disabled here, not the partner's.
	 */
	public void release() {
		owner.grabOffsetY            = 0;
		owner.allowsTerrainHits      = false;
		armed               = false;
		pending                 = false;
		grabbing                = false;
		grabConstraint.enabled  = false;
		owner.grabConstraint.enabled = false;
		owner.linkedActor       = null;
		if (owner.grabConstraint.second != null) {
			final DrawableObject h = owner.grabConstraint.second;
			if (h.hasComponent("CCrushable")) {
				CrushableComponent o = (CrushableComponent) h.getComponent("CCrushable");
				o.anySource = true;
			}
			
			h.needsUpdate = true;
			final float[] m = owner.getVelocity();
			h.location.velocity.setXY(m[0], m[1]);
			// Nudges a carried object (no_retro, set by tryGrab) in 0.1 steps until its minimum y
			// reaches the owner's maximum y. For example, a gap of 5 takes 50 steps.
			while (h.hasTag("no_retro") && h.getMinY() < owner.getMaxY())
				h.location.translate(0, 0.1f);
			owner.lookOffset = 0;
			h.removeTag("grabbed");
			h.handleEvent(new Event(owner, EventType.GAME, "released"));
			owner.grabConstraint.second = null;
			owner.removeTag("no_retro");
			owner.removeChild("grab_collision_box");
			h.removeChild("CGrabbed");
			((Body) owner.getComponent("actor_cbb")).exclusions = new ArrayList();
			h.removeTag("no_retro");
		}
		grabbed                 = null;
	}
	
	private void tryGrab(final Actor actor) {
		// Do nothing if the hands aren't in an armed state
		if (!armed)
			return;
		
		// Do nothing if the actor can't be grabbed
		if (actor.hasTag("ungrabbable"))
			return;
		
		// If there isn't an actor_cbb, use the grabbable_cbb
		float rad;
		// Any exception here, such as a missing actor_cbb, falls back to grabbable_cbb. If that
		// one also fails, the exception propagates.
		try {
			rad = ((Body) actor.getComponent("actor_cbb")).getShape().getAverageSize() / 2;
		}
		catch (Exception     o) {
			rad = ((Body) actor.getComponent("grabbable_cbb")).getShape().getAverageSize() / 2;
		}
		// Do nothing if the hands are closer together than the actor's
		// radius
		float d = Geometry.distance(location.getX(),
									   location.getY(),
									   partner.location.getX(),
									   partner.location.getY()
									  );
		// Hands closer together than the radius cannot close around the actor.
		if (d < rad)
			return;
		
		// Do nothing if the actor doesn't overlap the player horizontally
		if (owner.location.getX() + owner.headWidth / 2 < actor.getMinX()
			|| owner.location.getX() - owner.headWidth / 2 > actor.getMaxX())
			return;
		
							
		grabbing = true;
		grabbed  = actor;
		
		// Register that a hand has touched the actor
		if (!partner.grabbing) {
			pending = true;
			return;
		}
		/* Otherwise, the other hand has touched the actor as well, so grab
		 * the actor.
		 */
		
		// Disable the actor's CCrushable
		if (actor.hasComponent("CCrushable")) {
			CrushableComponent o = (CrushableComponent) actor.getComponent("CCrushable");
			o.anySource = false;
		}
		// Hold the actor at a distance of its radius plus half the palm width
		grabConstraint.enabled   = true;
		// For example, a radius of 40 and a palm 32 wide give 56. Both hands share the same
		// distance.
		grabConstraint.threshold = rad + graphics.getWidth() / 2;
		partner.grabConstraint.enabled   = true;
		partner.grabConstraint.threshold = grabConstraint.threshold;
		// Do the same for the mocopter
		owner.grabConstraint.enabled   = true;
		owner.grabConstraint.second    = actor;
		owner.linkedActor = actor;
		actor.handleEvent(new Event(owner, EventType.GAME, "grabbed"));
		Event.send(new Event(actor, EventType.GAME, "player_grabbed_object"));
		actor.addTag("grabbed");
		actor.setProperty("grabber", (Object) owner);
		owner.armState = DoorState.CLOSED;
		
		// The owner's actor_cbb list is replaced, so it excludes only the held actor.
		if (!owner.allowsTerrainHits) {
			((Body) owner.getComponent("actor_cbb")).exclusions = new ArrayList();
			((Body) owner.getComponent("actor_cbb")).exclusions.add(actor);
			actor.addChild(new GrabbedBehavior(owner));
			actor.addTag("no_retro");
		}
	}

	@Override
	public void handleEvent(Event event) {
		// Queued events and events arriving while grabbing are passed on untouched.
		if (!event.isConsumed() && event.type == EventType.GAME) {
			if (!grabbing && event.name.equals("collision")) {
				ContactPair h = (ContactPair) event.data;
				
				if (h.colliderA.name.equals("grabber_cbb")) {
					// The source is cast to Actor, so any non-owner source that is not an Actor
					// throws.
					if (event.source != owner) {
						Actor actor = (Actor) event.source;
						tryGrab(actor);
					}
				}
				// Any collision stops this hand and its shadow, even when it is not a grabber_cbb
				// hit, and the event is consumed.
				location.velocity.setXY(0, 0);
				shadow.location.velocity.setXY(0, 0);
				event.consume();
			}
		}
		if (!event.isConsumed())
			super.handleEvent(event);
	}
	
	@Override
	public void tick(final float u) {
		super.tick(u);
		// The velocity is added on every tick, so the hand speeds up for as long as the partner
		// stays pending.
		if (partner.pending && grabbed == null) {
			if (side == Side.LEFT) {
				location.velocity.addXY(175, 0);
				shadow.location.velocity.addXY(175, 0);
				location.update(u);
				shadow.location.update(u);
			}
			else {
				location.velocity.addXY(-175, 0);
				shadow.location.velocity.addXY(-175, 0);
				location.update(u);
				shadow.location.update(u);
			}
		}
		// Holds the grabbed object still once the grab is complete.
		if (grabbed != null && !pending)
			grabbed.location.velocity.setXY(0, 0);
	}
}
