/*
 * Abstract GameObject base; every instance is named "player_form" and it adds no members.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.GameObject;

public abstract class PlayerForm extends GameObject {
  public PlayerForm() {
    super("player_form");
  }
}
