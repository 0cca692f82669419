/*
 * Sizes the camera from how much open space surrounds a point, and can pin the view inside a
 * target shape. Eight collision rays fan out from the controller's location: tick resets each to
 * full length and sets the camera's z from the zoom value. Collision events from the rays then cut
 * each ray back to its contact point. On the system's collision_phase_end event, the average ray
 * length, or a forced distance, becomes the next zoom tween. The rays are made in update and
 * removed in destroy, so update must run before tick reads them.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Line;
import com.dranotec.engine.Range;
import com.dranotec.engine.Value;
import com.dranotec.a.collision.ContactPair;

import java.util.ArrayList;

public final class CameraZoomController extends DrawableObject {
    private boolean recentered = false;

    /**
     * Slots 0 to 3 hold the diagonal rays and 4 to 7 the axis rays, in the same direction order
     * that update and tick use.
     */
    private CameraZoomRay[] rays = new CameraZoomRay[8];
    private Value zoomAxis;
    /**
     * -1 means no forced distance is pending; any other value replaces the ray average at the next
     * collision phase end.
     */
    private float forceZoomDistance = -1f;
    public boolean zoomLocked = false;
    public boolean fastZoom = false;
    public ConvexHull followTarget;
    /**
     * Fraction from 0 to 1 of the way the camera is moved toward the follow target's framing on
     * each camera_follow_finish event.
     */
    private float followBlend = 0f;

    private float lastX, lastY, lastZoom, settleSpeed;

    private ArrayList positionHistory;
    private int historySize = 50;

    protected CameraZoomController() {
        super("camera_zoom_controller");
        this.location.set(0, 0, -0.2f);
        this.followTarget = null;
        // The zoom value starts at 1 inside a 1 to 1.5 range and is a child of this object; its
        // current value is copied into the camera's z each tick.
        this.zoomAxis = new Value("cam_z", 1.0f, Range.of(1, 1.5f));
        this.addChild(this.zoomAxis);
        this.positionHistory = new ArrayList();
        for(int i = 0; i < historySize; i++) positionHistory.add(new float[] { 0f, 0f });
    }

    @Override
    public final void update() {
        // Rays are built only while the object is neither disposed nor initialized.
        if(this.disposed || this.initialized) return;
        super.update();

        for(int i = 0; i < 8; i++) {
            float x = 0, y = 0;

            switch(i) {
                case 0: x = -1; y = -1; break;
                case 1: x =  1; y = -1; break;
                case 2: x =  1; y =  1; break;
                case 3: x = -1; y =  1; break;
                case 4: x =  0; y = -1; break;
                case 5: x =  1; y =  0; break;
                case 6: x =  0; y =  1; break;
                case 7: x = -1; y =  0; break;
                default: break;
            }

            CameraZoomRay ray = new CameraZoomRay(0, 0, x, y);
            this.rays[i] = ray;
            ray.location.set(0, 0, 99999f);
            ray.cameraController = this;
            ray.setTag("conveyor_immovable");
            Engine.scene.add(ray);
            // A non-solid body shaped like the ray is registered under player_camera_ray, which is
            // how the ray takes part in collision detection.
            Body body = new Body("ray_cbb_" + i);
            body.solid = false;
            ray.addChild(body);
            body.setShape(ray);
            CollisionSystem.put("player_camera_ray", body);
        }

        Engine.scene.flush();

        for(CameraZoomRay ray : this.rays) {
            ray.isInvisible = false;
            // The rays are not flagged invisible, but their color's fourth component is zero.
            ray.color.set(1f, 1f, 1f, 0f);
        }

        // GAME events carry the ray collisions and forced-distance requests, and SYSTEM events
        // carry the phase end and follow finish.
        Event.register(this, EventType.GAME);
        Event.register(this, EventType.SYSTEM);
    }

    @Override
    public final void destroy() {
        if(!this.disposed) {
            // Rays are detached from their parent only when the controller is not yet disposed.
            for(int i = 0; i < this.rays.length; i++) {
                this.rays[i].removeFromParent();
            }
        }

        super.destroy();
    }

    /**
     * Tweens the zoom with the given easing and detaches the camera from its target.
     * The target ratio and duration arguments are not used.
     */
    public final void setZoomEasing(float targetRatio, float duration, EaseType ease) {
        this.zoomAxis.tweenTo(0.5f, 1.5f, ease);
        this.zoomAxis.setLimit(null);
        // Clearing the camera's attached target here stops it from following anything while the
        // tween runs, as the locked branch of handleEvent also does.
        Engine.camera.location.attachedTarget = null;
        recentered = false;
    }

    @Override
    public final void handleEvent(Event event) {
        if(this.active) {
            if(event.type == EventType.GAME) {
                if(!event.isConsumed() && event.name.equals("collision")) {
                    // Only collisions of this controller's rays with a contact point are used. The
                    // contact point becomes the ray's new end, so the ray's length becomes the
                    // distance to what it hit.
                    ContactPair cp = (ContactPair) event.data;
                    if(cp.contactPoint != null
                            && cp.colliderA.getOwner() instanceof CameraZoomRay
                            && ((CameraZoomRay) cp.colliderA.getOwner()).cameraController == this) {
                        ConvexHull hull = (ConvexHull) cp.colliderA.getOwner();
                        // A ray hull has a single edge, its rayShape, so the first line is the ray
                        // itself.
                        Line r = hull.getLines().get(0);
                        float px = cp.contactPoint[0];
                        float py = cp.contactPoint[1];
                        r.end.set(px, py);
                        r.update();
                        event.consume();
                    }
                }

                // the largest requested forced zoom distance wins until it is reset
                if(event.name.equals("force_zoom_distance")) {
                    float fz = (Float) event.data;
                    // Requests of 300 and then 600 in one phase leave 600; a later request of 200
                    // is ignored until a reset or the next phase end.
                    if(fz > this.forceZoomDistance) {
                        this.forceZoomDistance = fz;
                    }
                    event.consume();
                } else if(event.name.equals("reset_force_zoom_distance")) {
                    this.forceZoomDistance = -1f;
                    event.consume();
                }
            }

            if(event.type == EventType.SYSTEM) {
                if(event.name.equals("collision_phase_end")) {
                    // fixed zoom while locked or in fast-zoom mode
                    if(this.zoomLocked || this.fastZoom) {
                        float z = 0.75f;
                        float t = 0.06f;
                        EaseType e = EaseType.EXPOIN;

                        if(this.fastZoom) {
                            // Fast zoom tweens to 1/9, about 0.111, over 3 with Hermite easing,
                            // which overrides the locked values of 0.75 over 0.06.
                            z = 1f / 9f;
                            t = 3f;
                            e = EaseType.HERMITE;
                            this.recentered = false;
                        }

                        this.zoomAxis.tweenTo(z, t, e);
                        this.zoomAxis.setLimit(null);
                        Engine.camera.location.attachedTarget = null;
                    } else {
                        // without a forced distance, zoom by the average ray length
                        if(this.forceZoomDistance == -1f) {
                            float totalDistance = 0;
                            float count = 0;
                            for(int i = 0; i < 8; i++) {
                                CameraZoomRay ray = this.rays[i];
                                Line z = ray.getLines().get(0);
                                float d = Geometry.distance(
                                        z.start.getX(),
                                        z.start.getY(),
                                        z.end.getX(),
                                        z.end.getY());
                                if(d > 800) d = 800; // cap at 800
                                totalDistance += d;
                                count++;
                            }
                            // count is always 8, so with four rays hitting at 275 and four open
                            // rays capped at 800 the average is (4*275 + 4*800) / 8 = 537.5.
                            float avgDistance = totalDistance /
                                    count;

                            // That average of 537.5 gives 537.5 / 550, about 0.977; if all eight
                            // rays are open, the zoom is 800 / 550, about 1.45.
                            float targetZoom = avgDistance / 550f;
                            this.zoomAxis.tweenTo(targetZoom, 0.1f, EaseType.EXPOIN);
                        } else {
                            // A forced distance of 600 gives 600 / 400 = 1.5.
                            float targetZoom = this.forceZoomDistance / 400f;
                            this.zoomAxis.tweenTo(targetZoom, 0.1f, EaseType.EXPOIN);
                        }

                        // The forced distance lasts one phase only, so a sender must repeat
                        // force_zoom_distance every phase to hold it.
                        this.forceZoomDistance = -1f;
                    }
                } else if(event.name.equals("camera_follow_finish") && this.followTarget != null) {
                   // Framing uses the follow target's bounding box: the camera zooms in until its
                   // view fits, then shifts so the view does not cross the box edges.
                   float minX = this.followTarget.getMinX();
                   float maxX = this.followTarget.getMaxX();
                   float minY = this.followTarget.getMinY();
                   float maxY = this.followTarget.getMaxY();
                   float cw = maxX - minX;
                   float ch = maxY - minY;
                   float camX = Engine.camera.location.getX();
                   float camY = Engine.camera.location.getY();
                   float camZ = Engine.camera.location.getZ();

                   // zoom in until the view fits inside the target's bounds
                   while(Engine.camera.getBoundsWidth() > cw || Engine.camera.getBoundsHeight() > ch) {
                       // Each step lowers z by 0.001 and moves the camera, so the camera's bounds
                       // are recomputed before the loop checks again.
                       camZ -= 0.001f;
                       Engine.camera.location.set(camX, camY, camZ);
                   }

                   // Each clamp puts the view center half a view width or height inside the edge
                   // it crossed, using the camera bounds at the reduced z.
                   if(Engine.camera.getMinX() < minX) {
                       camX = minX + (Engine.camera.getBoundsWidth() / 2f);
                   }
                   if(Engine.camera.getMaxX() > maxX) {
                       camX = maxX - (Engine.camera.getBoundsWidth() / 2f);
                   }
                   if(Engine.camera.getMinY() < minY) {
                       camY = minY + (Engine.camera.getBoundsHeight() / 2f);
                   }
                   if(Engine.camera.getMaxY() > maxY) {
                       camY = maxY - (Engine.camera.getBoundsHeight() / 2f);
                   }

                   // With followBlend at 0.5, a camera at x 100 with camX 140 moves to x 120.
                   Engine.camera.location.set(
                           Geometry.lerp(Engine.camera.location.getX(), camX, this.followBlend),
                           Geometry.lerp(Engine.camera.location.getY(), camY, this.followBlend),
                           Geometry.lerp(Engine.camera.location.getZ(), camZ, this.followBlend));

                   // followBlend grows by 1/60 per event and is clamped at 1, so the full framing
                   // is reached after about 60 events.
                   if(this.followBlend != 1f) this.followBlend += (1f / 60f);
                   if(this.followBlend > 1f) this.followBlend = 1f;

                   // The event is marked handled rather than consumed, so it still reaches
                   // super.handleEvent below.
                   event.markHandled();
                }
            }
        }
        // Consumed events stop here, whether or not the controller is active.
        if(!event.isConsumed()) {
            super.handleEvent(event);
        }
    }

    @Override
    public final void tick(float deltaTime) {
        super.tick(deltaTime);

        // Every tick restores each ray to full length from the controller's current location,
        // undoing the shortening done by the last collision phase.
        for(int i = 0; i < 8; i++) {
            float dX = 0, dY = 0;

            switch(i) {
                case 0: dX = -1; dY = -1; break;
                case 1: dX =  1; dY = -1; break;
                case 2: dX =  1; dY =  1; break;
                case 3: dX = -1; dY =  1; break;
                case 4: dX =  0; dY = -1; break;
                case 5: dX =  1; dY =  0; break;
                case 6: dX =  0; dY =  1; break;
                case 7: dX = -1; dY =  0; break;
                default: break;
            }

            // Axis rays reach 10000 units; diagonal rays reach about 14142, since both components
            // are scaled.
            dX *= 10000f;
            dY *= 10000f;

            rays[i].rayShape.start.set(this.location.getX(), this.location.getY());
            rays[i].rayShape.end.set(this.location.getX() + dX, this.location.getY() + dY);
            rays[i].updateBounds();
        }

        // Only the z of the camera location is changed here; x and y keep their current values.
        Engine.camera.location.set(Engine.camera.location.getX(),
                Engine.camera.location.getY(),
                this.zoomAxis.getValue());
    }
}
