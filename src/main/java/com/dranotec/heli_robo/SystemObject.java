package com.dranotec.heli_robo;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;

/**
 * A global object that handles system events.
 */
public final class SystemObject extends DrawableObject
{
    /** Meant to outlive scene changes. */
    private boolean persistent;

    /**
     * Constructor; the object is named "sdl".
     */
    protected SystemObject() {
        // Named "sdl" and marked persistent.
        super("sdl");

        location.setXYZ(0.0f, 0.0f, -9320.34f);
        persistent = true;
    }

    /**
     * Registers for system events; does nothing once the object is
     * initialized.
     */
    @Override
    public final void update() {
        // Registers for system events only while initialized is false.
        if (initialized) return;

        super.update();

        // Start listening for system events.
        Event.listen(this, EventType.SYSTEM);
    }

    /**
     * Event handler, only checks for SYSTEM events at the moment.
     *
     * @param event  the passed Event
     */
    @Override
    public final void handleEvent(Event event) {
        // Only the "shutdown" system event is acted on, and it is not consumed.
        if (event.type == EventType.SYSTEM) {
            if (event.name.equals("shutdown")) {
                // Perform game close-out actions here.
                LevelManager.cleanup();
            }
        }
    }
}
/* SystemObject.java */
