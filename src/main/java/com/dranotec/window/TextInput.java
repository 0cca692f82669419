package com.dranotec.window;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Menu;
import com.dranotec.engine.Text;

/**
 * A one-line text field. Clicking it gives it the keyboard: letters, digits, space, '.' and '-'
 * are added, backspace ("del") removes the last character and enter gives the keyboard up. Each
 * edit raises the GUI event "change", and enter raises "finalize", with the text as data, to the
 * field itself and globally (the Window around it lays out again).
 */
public final class TextInput extends Text {

  /** The field the keyboard types into, or null. */
  private static TextInput focused;

  /** Any character may be typed; false for a number field (digits, '.' and '-' only). */
  public boolean anyCharacter = true;

  public TextInput(String name, Asset font) {
    super(name, font);
    addChild(Menu.create());
  }

  @Override
  public void update() {
    super.update();
    Event.register(this, EventType.KEYBOARD);
  }

  @Override
  public void handleEvent(Event e) {
    if (e.type == EventType.GUI && e.name.equals("press") && e.source == this) {
      focused = this;
    }
    else if (e.type == EventType.KEYBOARD && focused == this && e.name.endsWith("_down")) {
      String key = e.name.substring(0, e.name.length() - "_down".length());
      String text = getText();
      if (key.equals("enter")) {
        focused = null;
        raise("finalize", text);
      }
      else if (key.equals("del")) {
        if (text.length() > 0) {
          setText(text.substring(0, text.length() - 1));
          raise("change", getText());
        }
      }
      else if (typed(key) != null) {
        setText(text + typed(key));
        raise("change", getText());
      }
      e.consume();
    }
    if (!e.isConsumed()) {
      super.handleEvent(e);
    }
  }

  /** The character a key name types in this field, or null. */
  private String typed(String key) {
    char last = key.charAt(key.length() - 1);
    if ((key.startsWith("num_") || key.startsWith("numpad_")) && Character.isDigit(last)) {
      return String.valueOf(last);
    }
    if (key.equals("period")) {
      return ".";
    }
    if (key.equals("minus")) {
      return "-";
    }
    if (!anyCharacter) {
      return null;
    }
    if (key.length() == 1 && Character.isLetter(last)) {
      return key;
    }
    return key.equals("space") ? " " : null;
  }

  private void raise(String name, String text) {
    handleEvent(new Event(this, EventType.GUI, name, text));
    Event.send(new Event(this, EventType.GUI, name, text));
  }
}
