/*
 * A grabber that sends a claw on a chain toward the player's linked actor, pulls it back, and lets
 * go when the player boosts. The constructor builds 20 chain links and a claw with two mirrored
 * halves. On its first update, the grabber places these at its own position, adds them to the
 * scene and attaches a 16-sided sensor. tick switches on seeking and grabbing: while the sensor is
 * touched, it tweens the claw toward the target and starts grabbing once the two are close enough.
 * While grabbing, it pulls the claw home, sends the target a matching velocity and keeps them a
 * fixed distance apart. A "player_boost" from the held target's Mocopter retracts the claw through
 * triggers that end in a "reset" event. Every tick also spreads the links along the line from
 * grabber to claw.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Point;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.a.collision.ConstraintMode;
import com.dranotec.a.collision.ConstraintSide;
import com.dranotec.a.collision.ConstraintTarget;
import com.dranotec.heli_robo.Mocopter;

import java.util.ArrayList;

public final class ClawGrabber extends Actor {

    /**
     * Sensor body created in update; tick reads isTouching on it, so update must run before tick.
     */
    private Body playerSensor;
    /**
     * Raw list of the 20 chain links; update and tick cast its entries to DrawableObject.
     */
    private ArrayList links = new ArrayList<>();
    /**
     * The claw is added to the scene as its own object, not as a child of the grabber; its two
     * halves are its children, placed one depth unit below it.
     */
    private DrawableObject claw;
    private DrawableObject clawLeft;
    private DrawableObject clawRight;

    /**
     * With seeking true and grabbing false, the grabber searches for the player. With both true,
     * it pulls the target in. With seeking false, it is retracting after a boost and waits for
     * "reset".
     */
    private boolean seeking;
    private boolean grabbing;
    /**
     * Set when a grab starts and cleared only by "reset"; a grab that ends because the target lost
     * its "grabbed" tag leaves this set.
     */
    private Actor target;

    public ClawGrabber() {
        super("ClawGrabber");

        for(int i = 0 ; i < 20 ; i++){
            DrawableObject link = DrawableObject.create("link");
            link.graphics.setAsset(Asset.load("gfx/actor/clawgrabber/link"));
            links.add(link);
        }

        claw = DrawableObject.create("claw");
        claw.graphics.setAsset(Asset.load("gfx/actor/clawgrabber/joint"));

        clawLeft = DrawableObject.create("claw_left");
        clawLeft.graphics.setAsset(Asset.load("gfx/actor/clawgrabber/claw"));
        clawLeft.location.setPosition(0f, 0f, -1f);
        // An x scale of -1 mirrors the left half so that the two halves face each other.
        clawLeft.scale.setScale(-1f, 1f);
        claw.addChild(clawLeft);

        clawRight = DrawableObject.create("claw_right");
        clawRight.graphics.setAsset(Asset.load("gfx/actor/clawgrabber/claw"));
        clawRight.location.setPosition(0f, 0f, -1f);
        claw.addChild(clawRight);

        seeking = true;
        grabbing = false;
        target = null;

        cullable = true;
    }

    @Override
    public final void update() {
        // Once initialized is set, update returns at once, so the links, the claw and the sensor
        // are added to the scene only one time.
        if(initialized) return;

        super.update();

        for (DrawableObject dso : (ArrayList<DrawableObject>) links) {
            dso.location.setPosition(location.getX(), location.getY(), location.getZ());
            Engine.scene.addObject(dso);
        }

        // The claw starts at the grabber's position, 0.1 above it in depth.
        claw.location.setPosition(location.getX(), location.getY(), location.getZ() + 0.1f);
        Engine.scene.addObject(claw);

        // A static sensor shape built by makeNGon(16, 700). It is also stored in CollisionSystem under
        // "player_sensor".
        playerSensor = new Body("player_sensor");
        playerSensor.sensor = true;
        playerSensor.setShape(Shape.makeNGon(16, 700f));
        playerSensor.isStatic = true;
        addChild(playerSensor);
        // The sensor's drawable is coloured cyan.
        playerSensor.getDrawable().color.set(0f, 1f, 1f, 1f);
        CollisionSystem.store("player_sensor",playerSensor);
    }

    @Override
    public final void handleEvent(Event event) {
        if(event.type == EventType.GAME){

            // Only handled while a target is held. The event source is cast to Mocopter, so a
            // player_boost from any other source would fail the cast.
            if((target != null) && (event.name.equals("player_boost") == true)){
                // The grabber lets go only when the boosting player's linked actor is the held
                // target.
                if(target == ((Mocopter)event.source).linkedActor){
                    grabbing = false;
                    seeking = false;
                    // The claw stops and tweens home over 2 time units. Resetting the rotation
                    // tweens clears any half-finished closing tween.
                    claw.location.velocity.set(0f,0f);
                    claw.location.tweenTo(location.getX(),location.getY(),claw.location.getZ(),2f,EaseType.EASEOUT);
                    clawLeft.rotation.tween.reset();
                    clawRight.rotation.tween.reset();
                    // When the claw reaches home, both halves tween their rotation back to 0 over
                    // 1 time unit.
                    claw.addTrigger(
                        new Trigger(
                            "rotate",
                            new Event(claw,EventType.GAME,"reached_target_location"),
                            new Event[]{
                                new Event(clawLeft, EventType.GAME, "rotation.tweenTo", new Object[]{
                                    0f,
                                    1f,
                                    EaseType.CONSTANT
                                }),
                                new Event(clawRight, EventType.GAME, "rotation.tweenTo", new Object[]{
                                    0f,
                                    1f,
                                    EaseType.CONSTANT
                                })
                            },
                            Scope.TARGET
                        )
                    );
                    // When the right half finishes rotating, a "reset" event is sent to this
                    // grabber, which makes it seek again.
                    claw.addTrigger(
                        new Trigger(
                            "finish",
                            new Event(clawRight,EventType.GAME,"reached_target_rotation"),
                            new Event(this,EventType.GAME,"reset"),
                            Scope.TARGET
                        )
                    );
                    event.stop();
                }
            }

            // Reset turns the claw's body back on, resumes seeking and forgets the target;
            // grabbing is already false from the boost.
            if(event.name.equals("reset") == true){
                claw.getBody().enable();
                seeking = true;
                target = null;
                event.consume();
            }
        }
        if(!event.isConsumed()) super.handleEvent(event);
    }

    @Override
    public final void tick(float delta) {

        if(!isVisible()) return;
        super.tick(delta);
        if(seeking){
            if(!grabbing){
                if(playerSensor.isTouching()){
                    // Takes the first entry of Mocopter.instances as the player, and acts only if
                    // that player has a linked actor.
                    Mocopter player = Mocopter.instances.get(0);
                    if(player != null && player.linkedActor != null){
                        // The halves face along the angle from the target to the claw, turned back
                        // by a quarter turn (pi/2 radians).
                        float angle = Geometry.angleBetween(
                            player.linkedActor.location.getX(),
                            player.linkedActor.location.getY(),
                            claw.location.getX(),
                            claw.location.getY()
                        ) - 1.57079633f;
                        clawLeft.rotation.setRotation(angle);
                        clawRight.rotation.setRotation(angle);

                        // The tween is issued again on every tick with a duration of 0.4, so the
                        // claw keeps chasing the moving actor.
                        claw.location.tweenTo(
                            player.linkedActor.location.getX(),
                            player.linkedActor.location.getY(),
                            claw.location.getZ(),
                            0.4f,
                            EaseType.CONSTANT
                        );


                        float distance = Geometry.distance(
                            claw.location.getX(),
                            claw.location.getY(),
                            player.linkedActor.location.getX(),
                            player.linkedActor.location.getY()
                        );
                        // The grab starts when the centres are closer than the sum of the half
                        // widths; a claw 40 wide and an actor 60 wide grab under a distance of 50.
                        // The claw's body is disabled while it holds the target.
                        if(distance < (claw.graphics.getWidth()/2) + (player.linkedActor.graphics.getWidth()/2)){
                            grabbing = true;
                            target = player.linkedActor;
                            claw.getBody().disable();
                        }
                    }
                }
            } else {

                float angle = Geometry.angleBetween(
                    target.location.getX(),
                    target.location.getY(),
                    claw.location.getX(),
                    claw.location.getY()
                ) - 1.57079633f;
                // The halves tween 0.25 radians to either side of the facing angle over 0.1,
                // closing into a V around the target.
                clawLeft.rotation.tweenToRotation(angle + 0.25f,0.1f,EaseType.CONSTANT);
                clawRight.rotation.tweenToRotation(angle - 0.25f,0.1f,EaseType.CONSTANT);



                // The pull runs from the claw back toward the grabber and is scaled to a length of
                // 100; a claw 300 to the right of the grabber gets a pull of (-100, 0).
                float vX = location.getX() - claw.location.getX();
                float vY = location.getY() - claw.location.getY();

                Vector2 pull = new Vector2(vX, vY);
                pull.normalize();
                pull.scale(100f);
                claw.location.velocity.set(pull.getX(), pull.getY());
                // The target is given the pull plus its offset to the claw. With the claw at (300,
                // 0), the target at (340, 0) and a pull of (-100, 0), it gets (-140, 0).
                target.handleEvent(new Event(this, EventType.GAME, "velocity_resolution", new Vector2(
                    pull.getX() + claw.location.getX() - target.location.getX(),
                    pull.getY() + claw.location.getY() - target.location.getY()
                )));

                // If the target has lost its "grabbed" tag, the grab ends: the claw stops and its
                // body is enabled again. seeking stays true, so it can search again next tick, and
                // the constraint below still runs this tick.
                if(!target.hasTag("grabbed")){
                    grabbing = false;
                    claw.location.velocity.set(0f,0f);
                    claw.getBody().enable();
                }

                // keep the target at a fixed distance from the claw
                ConstraintTarget constraintTarget = ConstraintTarget.OBJECT;
                DrawableObject first = target;
                DrawableObject second = claw;
                Point point = null;
                ConstraintMode mode = ConstraintMode.EXACT;
                ConstraintSide moveSide = ConstraintSide.SECOND;
                ConstraintSide velocitySide = ConstraintSide.SECOND;
                // The kept distance is the sum of the half widths, the same value as the grab
                // threshold.
                float length = claw.graphics.getWidth()/2 + target.graphics.getWidth()/2;
                if(first != null && (constraintTarget != ConstraintTarget.OBJECT || second != null)){
                    float current;
                    if(constraintTarget == ConstraintTarget.OBJECT){
                        current = Geometry.distance(first.location.getX(), first.location.getY(), second.location.getX(), second.location.getY());
                    } else {
                        current = Geometry.distance(first.location.getX(), first.location.getY(), point.getX(), point.getY());
                    }
                    // A distance of zero is replaced by 1 so that the ratio below never divides by
                    // zero.
                    if(current == 0f){
                        current = 1f;
                    }
                    boolean apply = false;
                    float strength = 0f;
                    if(mode == ConstraintMode.PUSH){
                        apply = current < length;
                        strength = 1f;
                    } else if(mode == ConstraintMode.PULL){
                        apply = current > length;
                        strength = 1f;
                    } else if(mode == ConstraintMode.EXACT){
                        apply = true;
                        strength = 1f;
                    }
                    if(apply){
                        float diffX;
                        float diffY;
                        if(constraintTarget == ConstraintTarget.OBJECT){
                            diffX = first.location.getX() - second.location.getX();
                            diffY = first.location.getY() - second.location.getY();
                        } else {
                            diffX = first.location.getX() - point.getX();
                            diffY = first.location.getY() - point.getY();
                        }
                        // Example: the target is 80 to the right of the claw and the length is 50.
                        // The ratio is (80-50)/80 = 0.375, giving an offset of 30, so the claw
                        // moves 30 toward the target and ends 50 away.
                        float ratio = (current - length) / current;
                        float offsetX = diffX * ratio * strength;
                        float offsetY = diffY * ratio * strength;
                        if(velocitySide != ConstraintSide.FIRST && velocitySide != ConstraintSide.BOTH){
                            // correct positions directly
                            if(Math.abs(Math.round(offsetX)) != 0){
                                if(moveSide == ConstraintSide.BOTH){
                                    first.location.translate(-offsetX / 2f, 0f, 0f);
                                    second.location.translate(offsetX / 2f, 0f, 0f);
                                } else if(moveSide == ConstraintSide.FIRST){
                                    first.location.translate(-offsetX, 0f, 0f);
                                } else if(moveSide == ConstraintSide.SECOND){
                                    second.location.translate(offsetX, 0f, 0f);
                                }
                            }
                            if(Math.abs(Math.round(offsetY)) != 0){
                                if(moveSide == ConstraintSide.BOTH){
                                    first.location.translate(0f, -offsetY / 2f, 0f);
                                    second.location.translate(0f, offsetY / 2f, 0f);
                                } else if(moveSide == ConstraintSide.FIRST){
                                    first.location.translate(0f, -offsetY, 0f);
                                } else if(moveSide == ConstraintSide.SECOND){
                                    second.location.translate(0f, offsetY, 0f);
                                }
                            }
                        } else {
                            // correct through velocity
                            if(Math.abs(Math.round(offsetX)) != 0){
                                first.location.velocity.add(-0.1f * offsetX, 0f);
                                if(velocitySide == ConstraintSide.BOTH){
                                    second.location.velocity.add(0.1f * offsetX, 0f);
                                } else {
                                    first.location.velocity.add(-0.1f * offsetX, 0f);
                                }
                            }
                            if(Math.abs(Math.round(offsetY)) != 0){
                                first.location.velocity.add(0f, -0.1f * offsetY);
                                if(velocitySide == ConstraintSide.BOTH){
                                    second.location.velocity.add(0f, 0.1f * offsetY);
                                } else {
                                    first.location.velocity.add(0f, -0.1f * offsetY);
                                }
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < links.size(); i++) {
            // Link i sits at i/20 of the way from the grabber to the claw. Link 0 sits on the
            // grabber, link 10 halfway along, and the last link at 19/20, just short of the claw.
            float midway = (float) i / (float) links.size();
            ((DrawableObject)links.get(i)).location.setPosition(
                location.getX() + ((claw.location.getX() - location.getX()) * midway),
                location.getY() + ((claw.location.getY() - location.getY()) * midway));

        }

    }

}
