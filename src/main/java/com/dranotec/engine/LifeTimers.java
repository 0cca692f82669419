/*
 * Gives an object a limited lifetime by adding a child timer that is sent "start" with the
 * duration on "initialize", and a trigger that kills the object on the "kt_life_timer_finish"
 * event.
 */
package com.dranotec.engine;

public final class LifeTimers {

  public static GameObject addLifeTimer(GameObject object, float duration) {

    Timer timer = new Timer("kt_life");
    // Under TARGET scope, setTarget replaces the null condition source with the global source and
    // switches source matching to ANY.
    timer.addTrigger(new Trigger("t_init", new Event(null, EventType.GAME, "initialize"), new Event(timer, EventType.GAME, "start", duration), Scope.TARGET));
    object.addChild(timer);

    object.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "kt_life_timer_finish"), new Event(object, EventType.GAME, "kill"), Scope.LOCAL));

    return object;
  }

}
