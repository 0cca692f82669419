package com.dranotec.engine;

public enum Scope {
  LOCAL,  //Send actions to the trigger's own target
  GLOBAL, //Broadcast actions
  TARGET  //Send actions to the objects they name, else broadcast
}
