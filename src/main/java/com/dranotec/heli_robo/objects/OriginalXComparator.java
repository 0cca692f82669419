/*
 * Orders chain-link actors by their original_x attribute, as ElecRopeHorizontal does after its
 * first update. compare reads each actor's attribute as a Float and returns -1, 1 or 0 for
 * smaller, larger or equal values, so every actor compared must already carry original_x.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;

import java.util.Comparator;

final class OriginalXComparator
  implements Comparator {
  private ElecRopeHorizontal owner;

  OriginalXComparator(ElecRopeHorizontal outer) {
  }

  private static int compareOriginalX(Actor first, Actor second) {
    int result;
    float firstX  = (Float)first.getAttribute("original_x");
    float secondX = (Float)second.getAttribute("original_x");

    if (firstX < secondX) {
      result = -1;
    }
    else if (firstX > secondX) {
      result = 1;
    }
    else {
      result = 0;
    }
    return result;
  }

  @Override
  public final int compare(Object object1, Object object2) {
    Actor firstActor  = (Actor)object1;
    Actor secondActor = (Actor)object2;
    Actor actor1      = firstActor;
    // Each value is unboxed from a Float, so an actor without original_x would fail here.
    float firstX  = (Float)firstActor.getAttribute("original_x");
    float secondX = (Float)secondActor.getAttribute("original_x");

    if (firstX < secondX) {
      return -1;
    }
    else if (firstX > secondX) {
      return 1;
    }
    else {
      return 0;
    }
  }
}
