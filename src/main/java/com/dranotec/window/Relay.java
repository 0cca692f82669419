package com.dranotec.window;

import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;

/**
 * A trigger action that passes the triggering event on to target under the given type and name.
 * With the trigger's dataPassthrough set, the triggering event's data goes along.
 */
public final class Relay extends Event {

  public Relay(GameObject target, EventType type, String name) {
    super(target, type, name);
  }
}
