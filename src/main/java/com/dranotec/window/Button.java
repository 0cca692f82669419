package com.dranotec.window;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Menu;
import com.dranotec.engine.Text;

/**
 * A text label that can be clicked. Its Menu sends the GUI events ("press", "rollover", ...)
 * with the button as source to the button itself and globally, so the Window around it hears them.
 */
public final class Button extends Text {

  public Button(String name, Asset font, String label) {
    super(name, font, label);
    Menu menu = Menu.create();
    menu.throwGlobalEvents = true;
    addChild(menu);
  }
}
