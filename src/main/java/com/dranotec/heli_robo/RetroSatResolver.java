/*
 * A collision phase that snaps actors vertically onto a hull they are about to meet. When no pairs
 * are given, computePairs pairs every body of the first set with every body of the second,
 * skipping owners that need no update, owners that are both invisible and not awaiting redraw,
 * disabled bodies and same-owner pairs. Each pair is then turned so the Actor's body is first; a
 * non-stunned actor with non-negative vertical velocity whose probe point lies inside the other
 * hull is stepped in 0.1 increments, has its vertical velocity zeroed, is tagged
 * "resolved_by_pre_sat", and both owners get a "collision" event. Actors left unresolved in pairs
 * where both owners update are marked stunned. resolvePairs does nothing; the returned list goes
 * on to later phases.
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

public final class RetroSatResolver extends CollisionPhase {
   // The State ---------------------------------------------------------------
   private boolean enabled = false;

   // Construction ------------------------------------------------------------
   public RetroSatResolver(final PhaseMode mode) {
      super(mode);
   }

   // Simulation --------------------------------------------------------------

   @Override
   public final ArrayList computePairs(final ArrayList set1, final ArrayList set2, final ArrayList input) {
      // A non-null input is used as given, so the filtering loop below runs only when no pairs
      // were supplied.
      ArrayList output = input;

      if (output == null) {
         output = new ArrayList();

         for (Object o1 : set1) {
            Body body1 = (Body) o1;
            DrawableObject shape1 = (DrawableObject) body1.getOwner();

            if (!shape1.needsUpdate) {
               continue;
            }
            // An owner is dropped only when it is both not pending redraw and not visible; either
            // one keeps it.
            if (!shape1.needsRedraw && !shape1.isVisible()) {
               continue;
            }
            if (!body1.isEnabled()) {
               continue;
            }

            for (Object o2 : set2) {
               if (body1 == o2) {
                  continue;
               }

               Body body2 = (Body) o2;
               DrawableObject shape2 = (DrawableObject) body2.getOwner();

               if (!shape2.needsUpdate) {
                  continue;
               }
               if (!shape2.needsRedraw && !shape2.isVisible()) {
                  continue;
               }
               if (!body2.isEnabled()) {
                  continue;
               }

               // Distinct bodies with the same owner never form a pair.
               if (shape1 == shape2) {
                  continue;
               }

               output.add(new CollisionPair(body1, body2));
            }
         }
      }

      ArrayList resolvedActors = new ArrayList();
      for (Object o : output) {
         CollisionPair pair = (CollisionPair) o;
         DrawableObject object1 = (DrawableObject) pair.first.getOwner();
         DrawableObject object2 = (DrawableObject) pair.second.getOwner();

         Actor moving;
         DrawableObject stationary;
         // Requires one owner of each pair to be an Actor, since the second owner is cast without
         // a check.
         if (object1 instanceof Actor) {
            moving = (Actor) object1;
            stationary = object2;
         } else {
            moving = (Actor) object2;
            stationary = object1;

            // Swapping the bodies in place makes pair.first the actor's body for the rest of this
            // method, including the stun loop, and for whatever receives the returned list.
            Body temp = pair.first;
            pair.first = pair.second;
            pair.second = temp;
         }

         // An actor is resolved at most once per call, even when it appears in several pairs.
         if (resolvedActors.contains(moving)) continue;

         if (moving == stationary) continue;
         if (!moving.needsUpdate) continue;
         if (!stationary.needsUpdate) continue;

         if (moving.hasTag("no_retro")) continue;
         if (stationary.hasTag("no_retro")) continue;

         CollisionSystem.checkCount++;

         if (!moving.stunned) {
            // An actor with negative vertical velocity is passed over here, so the stun loop below
            // can mark it.
            if (moving.location.velocity.y < 0) {
               continue;
            }

            float x = pair.first.getShape().location.toArray()[0];
            float y = pair.first.getShape().getMaxY();
            ConvexHull hull = (ConvexHull) pair.second.getShape();
            // The probe is the shape's location x at its maxY plus 16, so a hit means the hull
            // begins within 16 units of that edge.
            y += 16.0f;

            if (!hull.contains(x, y)) {
               continue;
            }

            CollisionSystem.hitCount++;

            float dy = 0.0f;
            float ty = y;
            // ty keeps the probe's y as the limit, while y returns to the edge itself.
            y -= 16.0f;

            // Step up out of the hull, or down onto it.
            if (hull.contains(x, y)) {
               // If the edge starts 0.35 inside the hull, dy runs -0.1, -0.2, -0.3, -0.4 and stops
               // at the first point outside, a shift of about -0.4.
               while (hull.contains(x, y + dy)) {
                  dy -= 0.1f;
               }
            }
            else {
               // Otherwise dy grows by 0.1 until the edge touches the hull or reaches the probe,
               // so the shift never exceeds about 16.
               while (!hull.contains(x, y + dy) && y + dy < ty) {
                  dy += 0.1f;
               }
            }

            moving.location.translate(0.0f, dy);
            resolvedActors.add(moving);
            moving.addTag("resolved_by_pre_sat");

            // Only the vertical velocity is cleared; horizontal motion is kept.
            moving.location.velocity.setXY(moving.location.velocity.x, 0.0f);

            ContactPair contact1 = new ContactPair(moving, stationary, pair.first, pair.second);
            contact1.contactNormal = new Vector2(0.0f, dy);
            ContactPair contact2 = new ContactPair(stationary, moving, pair.second, pair.first);
            contact2.contactNormal = new Vector2(0.0f, -dy);
            // A positive shift flags both normals as not normalized; a shift of zero or less
            // leaves the flag untouched.
            if (dy > 0.0f) {
               contact1.contactNormal.normalized = false;
               contact2.contactNormal.normalized = false;
            }

            moving.handleEvent(new Event(stationary, EventType.GAME, "collision", contact1));
            stationary.handleEvent(new Event(moving, EventType.GAME, "collision", contact2));
         }
      }

      for (Object o : output) {
         CollisionPair pair = (CollisionPair) o;
         pair.first.getShape().location.toArray();
         pair.first.getShape().getMaxY();

         DrawableObject moving = (DrawableObject) pair.first.getOwner();
         DrawableObject stationary = (DrawableObject) pair.second.getOwner();

         // For each pair with both owners updating, the first owner, an Actor after the swap, is
         // stunned unless it was resolved above, including pairs skipped for tags, velocity or a
         // hull miss.
         if (moving.needsUpdate && stationary.needsUpdate) {
            Actor object = (Actor) pair.first.getOwner();
            if (!resolvedActors.contains(object)) {
               object.stunned = true;
            }
         }
      }

      // The returned list holds the pairs with their bodies reordered by the swap.
      return output;
   }

   /**
    * Everything this phase does happens in computePairs.
    */
   @Override
   public final void resolvePairs(final ArrayList input, final ResolutionMode flag1, final ResolutionMode flag2) {
      // Do-nothing.
   }
}
