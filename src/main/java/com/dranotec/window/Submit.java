package com.dranotec.window;

import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;

import java.util.HashMap;

/**
 * A trigger action that sends a dialog's form to the window: the window's "inputs" map (input
 * name to text) as data, each entry first taken from the window's TextInput of that name.
 */
public final class Submit extends Event {

  private final Window window;

  public Submit(Window window, EventType type, String name) {
    super(window, type, name);
    this.window = window;
  }

  @Override
  public void prepareData() {
    HashMap inputs = (HashMap) window.getProperty("inputs");
    if (inputs != null) {
      for (Object key : inputs.keySet()) {
        GameObject input = window.getDescendant((String) key);
        if (input instanceof TextInput) {
          inputs.put(key, ((TextInput) input).getText());
        }
      }
    }
    data = inputs;
  }
}
