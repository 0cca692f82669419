/*
 * Finds where a body's leading edge crosses another body's hull and reports the nearest crossing.
 * computePairs either builds pairs from the two sets or resets the given ones, then intersects the
 * first line of each first body's hull with every line of the second hull in world space, keeping
 * the crossing closest to that line's start. The contacts table, keyed by first body, holds one
 * winning pair per body across all of its pairs. resolvePairs sends a "collision" event to both
 * owners of each winning pair that has a contact point, then clears the table, so computePairs
 * must run before resolvePairs every step.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Body;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Line;
import com.dranotec.a.collision.CollisionPair;
import com.dranotec.a.collision.CollisionPhase;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.a.collision.PhaseMode;
import com.dranotec.a.collision.ResolutionMode;

import java.util.ArrayList;
import java.util.Hashtable;

public final class SegmentCollisionSolver extends CollisionPhase {
   /**
    * Maps each first body to its pair with the nearest crossing so far. It is recreated on each
    * computePairs and emptied by resolvePairs; it stays null until the first computePairs, which
    * resolvePairs checks.
    */
   private Hashtable contacts = null;

   // Construction ------------------------------------------------------------
   public SegmentCollisionSolver(final PhaseMode mode) {
      super(mode);
   }

   // Simulation --------------------------------------------------------------

   @Override
   public final ArrayList computePairs(final ArrayList set1, final ArrayList set2, final ArrayList input) {
      contacts = new Hashtable();
      ArrayList output = input;

      if (output == null) {
         output = new ArrayList();

         // Phase One:
         // Generate collision pairs for all active objects in each set.
         for (Object o1 : set1) {
            Body body1 = (Body) o1;
            DrawableObject shape1 = (DrawableObject) body1.getOwner();

            if (!shape1.needsUpdate ||
                 (!shape1.needsRedraw && !shape1.isVisible()) ||
                 !body1.isEnabled()) {
               continue;
            }

            ((ConvexHull) body1.getShape()).getLines().get(0);

            for (Object o2 : set2) {
               if (body1 == o2) continue;
               Body body2 = (Body) o2;
               DrawableObject shape2 = (DrawableObject) body2.getOwner();

               // Check for exclusions.
               if (body1.exclusions != null && body1.exclusions.contains(shape2)) continue;

               if (!shape2.needsUpdate ||
                    (!ignored && !shape2.needsRedraw && !shape2.isVisible()) ||
                    !body2.isEnabled()) {
                  continue;
               }

               // Distinct bodies with the same owner never form a pair.
               if (shape1 == shape2) {
                  continue;
               }

               CollisionPair pair = new CollisionPair(body1, body2);
               // 1.0e8 stands for "no crossing yet", so any real crossing nearer than it replaces
               // it.
               pair.userData = 1.0e8f;
               output.add(pair);
               // Later pairs with the same first body overwrite this entry, and phase two reads
               // distance from whichever entry is current, so all pairs of one body share a
               // running minimum.
               contacts.put(body1, pair);
            }
         }
      } else {
         // Phase One: reset and register the given pairs.
         for (Object aPairs : output) {
            CollisionPair pair = (CollisionPair) aPairs;

            pair.userData = 1.0e8f;
            pair.contactPoint = null;
            // Given pairs get the same reset and registration, and any old contact point is
            // dropped.
            contacts.put(pair.first, pair);
         }
      }

      // Phase Two:
      // Test all predetermined pairs for collision along segments.
      for (Object aPairs : output) {
         CollisionPair pair = (CollisionPair) aPairs;

         // The starting distance is the current best for this first body, not this pair's own
         // value, so a pair wins only with a crossing nearer than every earlier pair of that body.
         float distance = (Float) ((CollisionPair) contacts.get(pair.first)).userData;
         boolean debug = false;

         // Retrieve the initial segment.
         ConvexHull h1 = (ConvexHull) pair.first.getShape();
         // Only the first line of the first hull is tested; its other lines take no part.
         Line s1 = h1.getLines().get(0);
         // Retrieve all segments of the second body.
         ConvexHull h2 = (ConvexHull) pair.second.getShape();
         ArrayList s2 = h2.getLines();

         for (Object S2 : s2) {
            CollisionSystem.checkCount++;

            Line segment2 = (Line) S2;
            float[] result;

            // Now, test for a line intersection.
            float[] p1 = h1.toWorld(s1.start.toArray());
            float[] p2 = h1.toWorld(s1.end.toArray());
            float[] p3 = h2.toWorld(segment2.start.toArray());
            float[] p4 = h2.toWorld(segment2.end.toArray());
            float x1 = p1[0], y1 = p1[1];
            float x2 = p2[0], y2 = p2[1];
            float x3 = p3[0], y3 = p3[1];
            float x4 = p4[0], y4 = p4[1];

            float dx12 = (x2 - x1);
            float dy12 = (y2 - y1);
            float dx34 = (x4 - x3);
            float dy34 = (y4 - y3);
            // For parallel lines the denominator is zero, t1 and t2 become infinite or NaN, and
            // the range test below rejects them.
            float denominator = (-dx34 * dy12 + dx12 * dy34);
            float t1 = ((-dy12 * (x1 - x3) + dx12 * (y1 - y3)) / denominator);
            float t2 = ((dx34 * (y1 - y3) - dy34 * (x1 - x3)) / denominator);
            // t2 is the position along the first line and t1 along the second; both must lie in
            // [0, 1] for the segments to cross.
            if (!(t1 >= 0.0f && t1 <= 1.0f && t2 >= 0.0f && t2 <= 1.0f)) {
               result = null;
            }
            else {
               // Example: first line (0,0)-(10,0), second (5,-5)-(5,5): denominator 100, t1 = 0.5,
               // t2 = 0.5, so the crossing is (5, 0), 5 units from the start.
               float cx = (x1 + t2 * dx12);
               float cy = (y1 + t2 * dy12);
               // A point on both segments already lies inside this combined box, so this test only
               // rejects points pushed out by rounding.
               if (!(cx >= Math.min(Math.min(x1, x2), Math.min(x3, x4))
                    && cx <= Math.max(Math.max(x1, x2), Math.max(x3, x4))
                    && cy >= Math.min(Math.min(y1, y2), Math.min(y3, y4))
                    && cy <= Math.max(Math.max(y1, y2), Math.max(y3, y4)))) {
                  result = null;
               }
               else {
                  result = new float[]{cx, cy};
               }
            }

            if (result != null) {
               // Distance is measured from the start of the first line in world space.
               float dist = Geometry.distance(x1, y1,
                                            result[0], result[1]);
               if (dist < distance) {
                  distance = dist;
                  debug = true;

                  pair.userData = distance;
                  pair.contactPoint = result;
               }
            }
         }

         // debug marks that this pair lowered the minimum; only then does it replace the table
         // entry.
         if (debug) {
            contacts.put(pair.first, pair);
         }
      }

      return output;
   }

   @Override
   public final void resolvePairs(final ArrayList input, final ResolutionMode flag1, final ResolutionMode flag2) {
      // Returns early if computePairs has not yet created the table.
      if (contacts == null) return;

      // Works from the table filled by computePairs rather than the input list, so each first body
      // yields at most one event pair.
      for (Object o : contacts.values()) {
         CollisionPair pair = (CollisionPair) o;

         if (pair.contactPoint != null) {
            CollisionSystem.hitCount++;

            DrawableObject object1 = (DrawableObject) pair.first.getOwner();
            DrawableObject object2 = (DrawableObject) pair.second.getOwner();

            ContactPair contact1 = new ContactPair(object1, object2, pair.first, pair.second);
            contact1.contactPoint = pair.contactPoint;
            ContactPair contact2 = new ContactPair(object2, object1, pair.second, pair.first);
            // Both contacts share the same point array.
            contact2.contactPoint = pair.contactPoint;

            object1.handleEvent(new Event(object2, EventType.GAME, "collision", contact1));
            object2.handleEvent(new Event(object1, EventType.GAME, "collision", contact2));
         }
      }

      // After clearing, a second resolvePairs without a new computePairs sends nothing.
      contacts.clear();
   }
}
