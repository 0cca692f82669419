/*
 * Resolves pairs that carry contact normals from an earlier phase, letting actors settle onto
 * sloped hulls. computePairs returns null, and resolvePairs takes each pair with an Actor as its
 * first owner. Pairs tagged "no_retro" on either owner are handed to gate after the loop. A pair
 * with a negative normal y and non-negative actor vertical velocity tries three probe points on
 * the actor's bottom edge, turned by the normal's angle around the bottom centre; the first probe
 * inside the hull steps the actor out, clears stunned and vertical velocity, and sends collision
 * events. Every other pair pushes the actor by the full normal and sends events. The
 * "resolved_by_pre_sat" tag from RetroSatResolver skips the probe work and is removed once its
 * pair is handled.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Point;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.a.collision.CollisionPair;
import com.dranotec.a.collision.CollisionGate;
import com.dranotec.a.collision.CollisionPhase;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.a.collision.PhaseMode;
import com.dranotec.a.collision.ResolutionMode;

import java.util.ArrayList;

public final class SlopeCollisionResolver extends CollisionPhase {
   /**
    * Reused for every pair and probe; each use sets its coordinates first.
    */
   private Point sensor;
   private Point origin;
   private boolean enabled = false;
   // The narrow phase before this one; "no_retro" pairs are handed back to it.
   public CollisionGate gate;

   // Construction ------------------------------------------------------------
   public SlopeCollisionResolver(final PhaseMode mode) {
      super(mode);

      sensor = Point.of(0.0f, 0.0f);
      origin = Point.of(0.0f, 0.0f);
   }

   // Simulation --------------------------------------------------------------

   @Override
   public final ArrayList computePairs(final ArrayList set1, final ArrayList set2, final ArrayList input) {
      // Returning null means this phase contributes no pairs of its own.
      return null;
   }

   @Override
   public final void resolvePairs(final ArrayList input, final ResolutionMode flag1, final ResolutionMode flag2) {
      // Pairs marked "no_retro" are handed on to the next phase.
      ArrayList unresolved = new ArrayList();

      for (Object anInput : input) {
         CollisionPair pair = (CollisionPair) anInput;

         // Requires the first owner to be an Actor, since the cast is unchecked.
         Actor o1 = (Actor) pair.first.getOwner();
         DrawableObject o2 = (DrawableObject) pair.second.getOwner();

         if (o1 == o2) continue;
         if (!o1.needsUpdate) continue;
         if (!o2.needsUpdate) continue;

         // A tag on either owner diverts the pair, unhandled here, to gate after the loop.
         if (o1.hasTag("no_retro") || o2.hasTag("no_retro")) {
            unresolved.add(pair);
            continue;
         }

         // An actor already placed by RetroSatResolver gets no probe pass in the slope branch; its
         // tag is cleared at the end of this iteration.
         boolean forceSolve = o1.hasTag("resolved_by_pre_sat");

         float nx = pair.contactNormal.getNormX();
         float ny = pair.contactNormal.getNormY();
         float root2 = (float) Math.sqrt(2.0);

         // Counts every pair that passes the filters above, whether or not anything moves.
         CollisionSystem.hitCount++;

         // The slope branch needs a negative normal y and a non-negative actor vertical velocity;
         // every other pair takes the push branch.
         if (nx > -root2 && nx < root2 && ny < 0.0f && o1.location.velocity.y >= 0.0f) {
            if (!forceSolve) {
               float halfWidth = pair.first.getShape().getWidth() / 2.0f;
               pair.first.getShape().getMaxY();
               float x = pair.first.getShape().location.toArray()[0];
               float y = pair.first.getShape().getMaxY();
               ConvexHull hull = (ConvexHull) pair.second.getShape();

               boolean found = false;
               origin.setXY(x, y);
               // Turn the sensors to follow the contact normal.
               float rotation = (float) Math.atan2(-ny, nx) - 1.5707964f;

               // Cast from the bottom centre, then from both bottom corners.
               for (int k = 0; k < 3; k++) {
                  boolean hit = false;
                  float offsetX = 0.0f;
                  float offsetY = 0.0f;
                  // The centre probe is offset 0.5 on y before rotation, while the two corner
                  // probes use half the shape's width on x.
                  if (k == 0) {
                     offsetY = 0.5f;
                  }
                  else if (k == 1) {
                     offsetX = -halfWidth;
                  }
                  else if (k == 2) {
                     offsetX = halfWidth;
                  }

                  sensor.setXY(x + offsetX, y + offsetY);
                  sensor.rotateAround(origin, rotation);
                  float sx = sensor.getX();
                  float sy = sensor.getY();
                  float startY = sy;
                  // Walks the probe in 0.1 steps while it is inside the hull, and endY is the last
                  // point that was inside. For example, starting at 100 it tests 99.9 and 99.8
                  // inside and 99.7 outside, giving endY 99.8 and a shift of -0.2, applied to the
                  // actor on y only.
                  while (hull.contains(sx, sy)) {
                     sy -= 0.1f;
                     found = true;
                     hit = true;
                  }
                  float endY = sy + 0.1f;
                  // The first probe that hits moves the actor and ends the loop; if none hits,
                  // found stays false and no events are sent.
                  if (hit) {
                     o1.location.translate(0.0f, endY - startY);
                     break;
                  }
               }

               if (found) {
                  // Clone the contact normal by negating it.
                  Vector2 invertedNormal = pair.contactNormal.copy();
                  invertedNormal.negate();

                  // Clears a stun that RetroSatResolver may have set for this actor.
                  o1.stunned = false;
                  o1.location.velocity.setXY(o1.location.velocity.x, 0.0f);

                  ContactPair contact1 = new ContactPair(o1, o2, pair.first, pair.second);
                  // contact1 shares the pair's own normal object, while contact2 gets a negated
                  // copy.
                  contact1.contactNormal = pair.contactNormal;
                  ContactPair contact2 = new ContactPair(o2, o1, pair.second, pair.first);
                  contact2.contactNormal = invertedNormal;

                  o1.handleEvent(new Event(o2, EventType.GAME, "collision", contact1));
                  o2.handleEvent(new Event(o1, EventType.GAME, "collision", contact2));
               }
            }
         }
         else {
            // The push branch moves the actor by the whole normal, e.g. (3, 0) shifts it 3 on x,
            // and leaves velocity and stunned unchanged.
            o1.location.translate(pair.contactNormal.getX(), pair.contactNormal.getY());

            // Clone the contact normal by negating it.
            Vector2 invertedNormal = pair.contactNormal.copy();
            invertedNormal.negate();

            ContactPair contact1 = new ContactPair(o1, o2, pair.first, pair.second);
            contact1.contactNormal = pair.contactNormal;
            ContactPair contact2 = new ContactPair(o2, o1, pair.second, pair.first);
            contact2.contactNormal = invertedNormal;

            o1.handleEvent(new Event(o2, EventType.GAME, "collision", contact1));
            o2.handleEvent(new Event(o1, EventType.GAME, "collision", contact2));
         }

         // The tag is removed whichever branch ran.
         if (forceSolve) {
            o1.removeTag("resolved_by_pre_sat");
         }
      }

      // gate must be assigned before any such pair arrives; the collected pairs are passed with
      // ResolutionMode.RESOLVE and NONE.
      if (unresolved.size() > 0) {
         // Only no_retro pairs go back to the gate.
         gate.resolvePairs(unresolved, ResolutionMode.RESOLVE, ResolutionMode.NONE);
      }
   }
}
