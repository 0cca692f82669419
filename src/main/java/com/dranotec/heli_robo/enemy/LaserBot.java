/*
 * Runs a turret enemy that opens, aims a pupil at the first Mocopter, locks on and fires a
 * LaserBeam, then closes and cools down before the next cycle. update builds a ray from the bot to
 * the target, a lagging target dummy and a targeting line. tick drives the cycle through idle,
 * aimActive, lockedOn, cooldown, sweepLeft and laserTimer. handleEvent moves between stages on
 * animation_stop, the pupil's reached_target_location and the ray's collisions. A ray contact with
 * terrain_cbb reverses the sweep so the bot gives up aiming, and a target beyond 1500 units aborts
 * aiming at once.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.engine.Copyable;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Line;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Vector2;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.RayCast;

import java.util.ArrayList;

public final class LaserBot extends Actor {
    
    private static boolean created = false;
    /**
     * aimActive is set when the opening animation ends, and lockedOn once sweepLeft reaches zero,
     * which makes tick create and steer the laser.
     */
    private boolean lockedOn, aimActive;
    /**
     * True while closed; tick counts down cooldown only while it is true and nothing is locked on.
     */
    private boolean idle;
    private LaserBeam laser = null;
    private Line targetLine;
    
    private DrawableObject pupil;
    
    /**
     * True between close and the pupil's reached_target_location event.
     */
    private boolean moving = false;
    
    /**
     * Seconds of firing left; it starts at 0 and is reset to maxLaserTime when a cycle opens, and
     * its level also sets how fast the target dummy follows.
     */
    private float laserTimer;
    private float cooldown;
    
    private float maxLaserTime = 5.0f;
    private float cooldownTime = 3.0f;
    
    /**
     * sweepDir -1 shrinks sweepLeft toward lock-on; +1, set by a terrain contact on the ray, grows
     * it toward the reset at 1.5 times sweepTime.
     */
    private float sweepDir = -1.0f;
    private float sweepTime = 3.0f;
    private float sweepLeft = sweepTime;
    
    /**
     * Laser direction in radians, kept from the last frame that had a target.
     */
    private float aimAngle2 = 0;
    
    /**
     * Forward play speed of the sprite, captured in update; its negative plays the animation
     * backward to close.
     */
    private float savedScale;
    
    
    /**
     * Point that trails the Mocopter; the pupil and the line aim at it rather than at the target
     * itself.
     */
    private DrawableObject targetDummy;
    /**
     * Ray from the bot to the target; its collisions tell handleEvent whether terrain is in the
     * way.
     */
    private RayCast rayBody;
    
    private LaserBot(String name) {
        super(name);
    }
    
    @Override
    public final void update() {
        // The setup below runs only while initialized is false, and it needs the pupil child and
        // the sprite to be present.
        if (initialized) return;
        
        super.update();
        
        savedScale = graphics.currentSprite.playSpeed;
        
        pupil = getChildByName("pupil");
        // Looping is turned off so the animation plays once per open or close.
        graphics.currentSprite.looping = false;
        
        
        aimActive = false;
        idle = true;
        // The first cycle starts after a full cooldown.
        cooldown = cooldownTime;
        
        targetLine = Line.create(0, 0, 0, 0);
        targetLine.name = "target_line";
        targetLine.color.setColor(1.0f, 0.7f, 0.7f, 1.0f);
        targetLine.isInvisible = true;
        // The line stays hidden until aiming and is drawn just above the bot's depth.
        targetLine.location.setPosition(0, 0, location.getZ() + 0.1f);
        
        Engine.scene.add(targetLine);
        
        targetDummy = DrawableObject.create("target_dummy");
        targetDummy.location.setPosition(location.getX(), location.getY(), location.getZ());
        
        Engine.scene.add(targetDummy);
        
        rayBody = new RayCast(0,0,0,0);
        rayBody.location.setPosition(0, 0, 4189.0f);
        rayBody.hitObject = this;
        rayBody.addTag("conveyor_immovable");
        
        Engine.scene.add(rayBody);
        
        Body ray = new Body("ray_cbb");
        ray.sizeToOwner = false;
        
        rayBody.addChild(ray);
        // The body's shape is the ray itself, so moving ray.start and ray.end in tick moves what
        // the collision system tests.
        ray.setShape(rayBody);
        
       
        
        // Excludes this bot from the ray's contacts.
        ray.exclusions = new ArrayList<Actor>();
        ray.exclusions.add(this);
        
        // Registered in the same laser group as beams; handleEvent picks out the ray's contacts by
        // bodyA == rayBody.
        CollisionSystem.register("laser", ray);
        Engine.scene.flush();
        
        rayBody.isInvisible = false;
        // Kept visible but fully transparent.
        rayBody.color.alpha = 0;

        Event.register(this, EventType.GAME);
    }
    
    @Override
    public final void destroy() {
        // Removes the helpers that update added to the scene, so destroy expects update to have
        // run.
        targetDummy.removeFromParent();
        rayBody.removeFromParent();
        Engine.scene.remove(targetLine);
        
        if (laser != null) {
            laser.removeFromParent();
        }
        
        super.destroy();
    }
    
    /**
     * Plays the opening animation forward from the start and the open sound at 0.75 volume; tick's
     * idle branch does the same steps inline.
     */
    private void open() {
       graphics.currentSprite.playSpeed = savedScale;
       graphics.currentSprite.restart();
       
        SoundPlayer sound = SoundPlayer.create(
            "laserbot_open",
            Asset.load("snd/sfx/laserbot_open")
        );

        sound.setVolume2(0.75f);
       SoundPlayer.play2(sound);
    }
    
    private void close() {
    
        moving = true;
        
        // move pupil back to the center
        pupil.location.tweenTo(0.0f, 0.0f, pupil.location.getZ(),  1.5f, EaseType.HERMITE);
        
        // While the 1.5 s centring tween is still running, the arrival event is raised at once, so
        // closing does not wait for the pupil to reach the centre.
        if (!pupil.location.tween.isDone()) {
            handleEvent(
                new Event(
                    pupil,
                    EventType.GAME,
                    "reached_target_location"
                )
            );
        }
        

        // The beam is removed from the scene and flushed now, so the next lock-on creates a fresh
        // one.
        if (laser != null) {
            Engine.scene.remove(laser);
            Engine.scene.flush();
            laser = null;
        }
    }
    
    private void createLaser() {
        // false is passed as fromBot, so the bot's beam gets the full effect set, the sounds and
        // the 0.1 s hit delay.
        laser = new LaserBeam(this, false);
        Body laserBody = (Body) laser.findChild("laser_cbb");
        
        // The bot is excluded from its own beam's contacts.
        laserBody.exclusions = new ArrayList<Actor>();
        laserBody.exclusions.add(this);
        
        Engine.scene.add(laser);
    }
    
    @Override
    public final void handleEvent(Event e) {
        if (e.type == EventType.GAME) {
            // A positive play speed means the opening animation finished, so aiming starts; a
            // negative one means closing finished and the bot waits in idle.
            if (e.source == this && e.name.equals("animation_stop")) {
                if (graphics.currentSprite.playSpeed > 0.0f) {
                    aimActive = true;
                } else {
                    idle = true; // wait for next laser shot
                }
                e.consume();
            }
            
            if (e.source == pupil && e.name.equals("reached_target_location")) {
                // moving is set only by close, so this reaction runs once per close.
                if (moving) {
                    moving = false;
                    graphics.currentSprite.playSpeed = -savedScale;
                    graphics.currentSprite.restart();
                    
                    SoundPlayer sound = SoundPlayer.create(
                        "laserbot_close",
                        Asset.load("snd/sfx/laserbot_close")
                    );
                    
                    sound.setVolume2(0.75f);
                    SoundPlayer.play2(sound);
                    e.consume();
                }
            }
            
            if (e.name.equals("collision")) {
                ContactPair cp = (ContactPair) e.data;
                
                // Each ray contact sets the direction: terrain_cbb turns the sweep back (+1) and
                // anything else keeps it advancing (-1); without contacts, sweepDir keeps its last
                // value.
                if (cp.bodyA == rayBody) {
                    if (cp.colliderB.name.equals("terrain_cbb")) {
                        sweepDir = 1.0f;
                    } else {
                        sweepDir = -1.0f;
                    }
                    e.consume();
                }
                
            }
        }
        if(!e.isConsumed()) {
            super.handleEvent(e);
        }
    } 
    
    @Override
    public final void tick(float dt) {
        
        // Off-screen bots pause unless their location tween exists and is done; the line is hidden
        // only when no beam is up.
        if (!isVisible() && (location.tween == null || !location.tween.isDone())) {
            if (laser == null) {
                targetLine.isInvisible = true;
            }
            return;
        }
        
        super.tick(dt);
        
        // detect terrain
        rayBody.ray.start.set(location.getX(), location.getY());
        
        // find target
        Mocopter target = null;
        // Only the first Mocopter instance is ever targeted.
        if (Mocopter.instances.size() > 0) {
            target = Mocopter.instances.get(0);
        }
        
        // activate force zoom if necessary
        if (target != null) {
            
            float d = Geometry.distance(
                location.getX(),
                location.getY(),
                target.location.getX(),
                target.location.getY()
            );
            
            // Within 1500 units, a force_zoom_distance event carries the distance; farther away,
            // active aiming is abandoned and the bot closes with a fresh sweep and cooldown.
            if (d < 1500.0f) {
                Event.post(
                
                    new Event(
                        this,
                        EventType.GAME,
                        "force_zoom_distance",
                        Float.valueOf(d)
                    )
                
                );
            } else if (aimActive) {
                aimActive = lockedOn = false;
                sweepLeft = sweepTime;
                cooldown = cooldownTime;

                close();
            }
        }
        
        // move dummy target
        if (targetDummy != null && target != null) {
            
            
            
            // The dummy closes a fraction f of its gap each frame: 0.02 plus 0.2 times the spent
            // share of laserTimer. With laserTimer at 5 of 5, f is 0.02; at 0 it is 0.22, so a gap
            // of 100 shrinks by 22.
            float f = (0.02f) + (1.0f - (laserTimer / maxLaserTime)) * 0.2f;
            
            if (f > 1.0f) f = 1.0f;
            
            targetDummy.location.moveBy(
                (target.location.getX() - targetDummy.location.getX()) * f,
                (target.location.getY() - targetDummy.location.getY()) * f,
                0,
                0,
                EaseType.CONSTANT
            );
            
            // The ray runs from the bot to the real target position for the terrain test.
            rayBody.ray.end.set(target.location.getX(), target.location.getY());
        }
        
        if (aimActive) {
            
            if (!lockedOn) {
                // While not locked on, sweepLeft moves by sweepDir per second; from 3 it reaches 0
                // after 3 s when sweepDir is -1.
                sweepLeft += sweepDir * dt;
            }
            
            
            if (target != null) {

                Vector2 v;
                
                if (targetDummy == null) {
                    v = new Vector2(
                        target.location.getX() - location.getX(),
                        target.location.getY() - location.getY()
                    );
                } else {
                    v = new Vector2(
                        targetDummy.location.getX() - location.getX(),
                        targetDummy.location.getY() - location.getY()
                    );
                }
                v.normalize();
                
                // The pupil offset grows as the sweep progresses: sweepLeft 3 gives 0, 1.5 gives
                // 16 and 0 gives 32, clamped to 0..32 so a reversed sweep leaves the pupil
                // centred.
                float strength = Geometry.lerp(0, 32, 1.0f - (sweepLeft / sweepTime));
                
                if (strength < 0) strength = 0;
                if (strength > 32) strength = 32;
                
                v.scale(strength);

                // A zero-length tween moves the pupil to the offset at once.
                pupil.location.tweenTo(
                    v.getX(), v.getY(),
                    pupil.location.getZ(),
                    0.0f,
                    EaseType.CONSTANT
                );
                
                targetLine.isInvisible = false;

                float[] targetPos = pupil.location.toArray();
                float[] targetPos2 = targetDummy.location.toArray();

                targetLine.start.set(targetPos[0], targetPos[1]);
                Vector2 targetAngle = new Vector2(
                    targetPos2[0] - targetPos[0],
                    targetPos2[1] - targetPos[1]
                );
                targetAngle.normalize();
                targetAngle.scale(9999.0f);
                // The line ends at the target position held by the ray's end.
                targetLine.end.set(
                    rayBody.ray.end.getX(),
                    rayBody.ray.end.getY()
                );

                // Uses the same progress as the pupil, clamped to 0..1; at 0.25 the line is 2
                // thick with alpha 0.75, and from 0.5 on alpha stays at 1.
                float linePower = 1.0f - (sweepLeft / sweepTime);
                
                if (linePower < 0) linePower = 0;
                if (linePower > 1.0f) linePower = 1.0f;

                targetLine.drawThickness = 1.0f + (linePower * 4.0f);

                float powerAlpha = linePower + 0.5f;
                
                if (powerAlpha > 1.0f)
                    powerAlpha = 1.0f;
                
                targetLine.color.alpha =  powerAlpha;
        
            }
            
            // Lock-on happens once the sweep runs out, and it stops sweepLeft from changing.
            if (sweepLeft <= 0.0f) {
                lockedOn = true;
            }
            
            // Gives up when terrain has pushed sweepLeft past 1.5 times sweepTime (4.5 with the
            // defaults) while sweeping back.
            if (!lockedOn && sweepLeft > sweepTime * 1.5f && sweepDir > 0.0f) {
                
                // reset
               targetLine.isInvisible = true;
               
                sweepLeft = sweepTime;
                aimActive = false;
                cooldown = cooldownTime;


                close();
            }
            
        }
                
        if (lockedOn && aimActive) {
            
            // The beam is made only once per lock-on; close clears it.
            if (laser == null) {
                createLaser();
            }
            
            targetLine.isInvisible = true;
            
            if (laser != null) {
                
                if (target != null) {
                    // aim along the pupil's offset from the center
                    aimAngle2 = Geometry.angleBetween(
                        0.0f, 0.0f,
                        pupil.location.getX(),
                        pupil.location.getY()
                    );
                }
                
                float[] playerPosition = getChildByName("pupil").location.toArray();
                // The beam starts at the pupil's location and points one unit along aimAngle2;
                // LaserBeam uses only that direction.
                laser.setAim(
                
                    playerPosition[0],
                    playerPosition[1]
                );

                
                
                laser.setTarget(
                    playerPosition[0] + (float) Math.cos(aimAngle2),
                    playerPosition[1] + (float) Math.sin(aimAngle2)
                );


            }

            
            // Firing lasts maxLaserTime seconds; then the bot closes and restarts its cooldown.
            laserTimer -= dt;

            if (laserTimer <= 0.0f && cooldownTime != 0) {                
                laserTimer = maxLaserTime;
                cooldown = cooldownTime;
                
                lockedOn = false;
                aimActive = false;
                close();
            }
        }
        
        // The cooldown runs only while idle and not locked on; a new cycle opens only when
        // sweepDir is negative, so a bot whose ray last touched terrain keeps waiting.
        if (!lockedOn && idle) {
            cooldown -= dt;

            if (cooldown <= 0.0f && maxLaserTime != 0 && sweepDir < 0) {
                laserTimer = maxLaserTime;
                cooldown = cooldownTime;
                
                // Resets the sweep, snaps the dummy to the bot so it trails out toward the target,
                // and plays the open animation forward with its sound.
                sweepDir = -1.0f;
                sweepLeft = sweepTime;

                targetDummy.location.tweenTo(
                    location.getX(),
                    location.getY(),
                    location.getZ(),
                    0.0f,
                    EaseType.CONSTANT
                );
                

                idle = false;
                moving = false;
                graphics.currentSprite.playSpeed = savedScale;
                graphics.currentSprite.restart();

               
                SoundPlayer sound = SoundPlayer.create(
                    "laserbot_open",
                    Asset.load("snd/sfx/laserbot_open")
                );
               
               
                sound.setVolume2(0.75f);
                SoundPlayer.play2(sound);
            }
        }
    }
    
    private static LaserBot deserializeNew(String data) {
        return LaserBot.deserialize(data, null);
    }
    
    public static LaserBot deserialize(String data, LaserBot object) {
        DataReader in = new DataReader(data);
        
        
        // A type mismatch posts a data_cast_fail error, but parsing still goes on.
        if(!in.readType().equals("<LaserBot>")) {
            ErrorReport error = ErrorReport.create("data_cast_fail");
            error.setMessage(in.readType() + " =/= <LaserBot>");
            
            Event.post(null, EventType.ERROR, "data_cast_fail", error);
        }
        
        if(object == null) {
            object = new LaserBot("obj");
        }
        
        // Sections are name and payload pairs: base feeds Actor.deserialize, deserialize_action
        // feeds applyAction, and other names are read without their payload.
        while(in.hasNext()) {
            String section = in.next();
           
            if(section.equals("base")) {
                Actor.deserialize(in.next(), object);
                
            } else if (section.equals("deserialize_action")) {
                object.applyAction("<LaserBot>", in.next());
            }
        }

        return object;
    }
    
    @Override
    public final Copyable copy() {
        // Only the Actor state reaches the copy through copyInto; the bot's own fields keep their
        // initial values until update runs.
        LaserBot copy = new LaserBot(name);
        copyInto(copy);
        return copy;
    }
    
    @Override
    public final Copyable copyInto(Copyable copy) {
        // A null target gets a new bot with the same name.
        if(copy == null) copy = (Copyable) new LaserBot(new String(name));
        LaserBot temp = (LaserBot) copy;
 
        super.copyInto(temp);
        
        return temp;
    }
    
    @Override
    public final Object clone() {
        // clone gives the same result as copy.
        return copy();
    }
    
}
