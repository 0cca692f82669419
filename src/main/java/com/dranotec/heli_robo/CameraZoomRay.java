/*
 * Forms one collision ray for CameraZoomController. It passes on at most one collision event per
 * tick to its controller and ignores events whose source is the controller. tick clears the hit
 * flag again.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.Event;
import com.dranotec.engine.Line;

public final class CameraZoomRay extends ConvexHull {
    public CameraZoomController cameraController;
    public Line rayShape;
    private boolean hit = false;

    public CameraZoomRay(float x, float y, float xDirection, float yDirection) {
        super("camera_zoom_ray");
        // The initial edge runs from (x, y) one direction step away; the controller overwrites
        // both endpoints every tick.
        this.rayShape = Line.create(x, y, x + xDirection, y + yDirection);
        this.addEdge(this.rayShape);
    }

    @Override
    public final void handleEvent(Event event) {
        // Events that are not forwarded to the controller are dropped here, since
        // super.handleEvent is never called.
        if(event.source != this.cameraController) {
            if(!this.hit && event.name.equals("collision")) {
                this.hit = true;
                this.cameraController.handleEvent(event);
            }
        }
    }

    @Override
    public final void tick(float deltaTime) {
        super.tick(deltaTime);
        // Clearing the flag after super.tick lets the next collision event through again.
        this.hit = false;
    }
}
