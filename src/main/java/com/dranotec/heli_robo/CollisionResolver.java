/*
 * Moves actors vertically out of hulls they press into, and stuns the rest. computePairs can build
 * body pairs from two lists and turns each pair so the Actor's body comes first. For an unstunned
 * actor whose vertical velocity is not negative, it probes a point 16 units past the top of the
 * actor's shape. A hit shifts the actor in 0.1 steps, zeroes its vertical velocity, tags it and
 * sends a collision event to each side; actors left unshifted are stunned.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Body;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.a.collision.CollisionPair;
import com.dranotec.a.collision.CollisionPhase;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.a.collision.PhaseMode;
import com.dranotec.a.collision.ResolutionMode;

import java.util.ArrayList;

public final class CollisionResolver extends CollisionPhase {
	private boolean active = false;

	public CollisionResolver(PhaseMode mT) {
		super(mT);
	}

	@Override
	public final ArrayList computePairs(ArrayList collidingIn1, ArrayList collidingIn2, ArrayList pairs_) {
		// A null list means candidates are built here: each enabled body from the first list whose
		// owner needs updating and is visible or awaiting redraw is paired with each such body
		// from the second list that has a different owner. A body in both lists can appear twice,
		// once in each order.
		if (pairs_ == null) {
			pairs_ = new ArrayList();
			for (final Body body1 : (ArrayList<Body>) collidingIn1) {
				Body colL;
				DrawableObject src;
				if (((src = (DrawableObject) (colL = body1).getOwner()).needsUpdate) && (src.needsRedraw || src.isVisible()) && (colL.isEnabled())) {
					for (final Body body2 : (ArrayList<Body>) collidingIn2) {
						if (colL != body2) {
							Body colR;
							DrawableObject dst;
							if ((dst = (DrawableObject) (colR = body2).getOwner()).needsUpdate && (dst.needsRedraw || dst.isVisible()) && (colR.isEnabled())) {
								if (src != dst) {
									pairs_.add(new CollisionPair(colL, colR));
								}
							}
						}
					}
				}
			}
		}

		final ArrayList checkedActors = new ArrayList();
		for (final CollisionPair pair : (ArrayList<CollisionPair>) pairs_) {
			CollisionPair pair_;
			final DrawableObject o1 = (DrawableObject) (pair_ = pair).first.getOwner();
			final DrawableObject o2 = (DrawableObject) pair_.second.getOwner();
			Actor first;
			DrawableObject getActor;
			// When o1 is not an Actor, o2 is cast to Actor and the two bodies are swapped in the
			// stored pair, so first holds the Actor's body.
			if (o1 instanceof Actor) {
				first = (Actor) o1;
				getActor = o2;
			}
			else {
				first = (Actor) o2;
				getActor = o1;
				final Body oX = pair_.first;
				pair_.first = pair_.second;
				pair_.second = oX;
			}

			// The checkedActors test means each actor is moved at most once per call. Same-owner
			// pairs, pairs with a non-updating owner and pairs with a no_retro tag are skipped.
			if (checkedActors.contains(first) || (first == getActor) ||
					            !(first.needsUpdate && getActor.needsUpdate) ||
					            (first.hasTag("no_retro") || getActor.hasTag("no_retro"))) {
				continue;
			}

			++CollisionSystem.checkCount;
			Actor act;
			if ((act = first).stunned || !(act.location.velocity.y >= 0.0F)) {
				continue;
			}
			final float probeX = pair_.first.getShape().location.getPosition()[0];
			// maxY lies 16 units beyond the shape's top, so maxY - 16 is the top itself.
			final float maxY = pair_.first.getShape().getMaxY() + 16.0F;

			ConvexHull hull2 = (ConvexHull) pair_.second.getShape();
			if (!hull2.contains(probeX, maxY)) {
				continue;
			}

			++CollisionSystem.hitCount;
			// Step from the top of the actor's shape until it leaves (or reaches) the other hull
			float yMove = 0.0F;
			// Example with the top at 100: if 100 is inside the hull, yMove goes -0.1, -0.2 and so
			// on until 100 + yMove is outside. Otherwise the probe at 116 was inside, so yMove
			// grows until 100 + yMove is inside or reaches 116.
			if (hull2.contains(probeX, maxY-16.0F)) {
				while (hull2.contains(probeX, maxY-16.0F + yMove)) {
					yMove -= 0.1F;
				}
			} else {
				while (!(hull2.contains(probeX, maxY-16.0F + yMove)) && ((maxY-16.0F + yMove) < maxY)) {
					yMove += 0.1F;
				}
			}

			act.location.translate(0.0F, yMove);
			checkedActors.add(act);
			act.addTag("resolved_by_pre_sat");
			act.location.velocity.setXY((act.location.velocity).x, 0.0F);

			ContactPair p12;
			(p12 = new ContactPair(act, getActor, pair_.first, pair_.second)).contactNormal = new Vector2(0.0F, yMove);
			ContactPair p21;
			(p21 = new ContactPair(getActor, act, pair_.second, pair_.first)).contactNormal = new Vector2(0.0F, -yMove);

			if (yMove > 0.0F) {
				p12.contactNormal.normalized = (p21.contactNormal.normalized = false);
			}

			act.handleEvent(new Event(getActor, EventType.GAME, "collision", p12));
			getActor.handleEvent(new Event(act, EventType.GAME, "collision", p21));
		}
		
		// An actor not moved above is marked stunned when both owners need updating, even if its
		// probe missed. While the flag stays set, the velocity test skips that actor.
		for (final CollisionPair pair : (ArrayList<CollisionPair>) pairs_) {
			pair.first.getShape().location.getPosition();
			pair.first.getShape().getMaxY();

			if (((DrawableObject) pair.first.getOwner()).needsUpdate && ((DrawableObject) pair.second.getOwner()).needsUpdate) {
				Actor actor;
				if (!(checkedActors.contains(actor = (Actor) pair.first.getOwner()))) {
					actor.stunned = true;
				}
			}
		}

		return pairs_;
	}

	@Override
	public final void resolvePairs(ArrayList pairs, final ResolutionMode mT, final ResolutionMode mS) {
	}
}
