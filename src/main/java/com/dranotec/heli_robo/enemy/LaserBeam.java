/*
 * Draws and drives a straight laser attack. It casts a collision hull 5000 units from an aim point
 * toward a target point, keeps the nearest contact each frame, and sizes the visible beam, stop
 * flash, spark generators and sounds to that hit. Owners call setAim and setTarget, then the
 * engine calls handleEvent for collision events and tick once a frame. handleEvent keeps the
 * closest contact in hitDistance, hitX, hitY and pendingEvent. tick culls the beam by camera
 * distance, spawns hit sparks, forwards the kept event to the base Attack once, and resets the
 * per-frame hit state. When fromBot is true, the beam uses a green pixel, skips sounds and
 * generators, and ignores contacts whose bodyB is a Mocopter.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.actor.Attack;
import com.dranotec.actor.Actor;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.Color2;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Line;
import com.dranotec.engine.PlaybackState;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Value;
import com.dranotec.engine.Vector2;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;

import java.util.ArrayList;

public final class LaserBeam extends Attack  {

    /**
     * Beam sprite; its x scale is the drawn length and its y scale the thickness.
     */
    private DrawableObject laserFx;
    
    /**
     * Nearest contact distance found this frame; any closer contact replaces it, and tick resets
     * it after forwarding the hit.
     */
    private float hitDistance = 999999;
    /**
     * Set when handleEvent accepts a contact in the current frame; it drives the stop flash, the
     * hit sparks and which visibility checks tick uses.
     */
    private boolean hasHit;
    private ParticleSystem particles;
    private Generator sparkGen, sparkGenAlt;
    private DrawableObject particleParent;
    
    /**
     * Pulsing flash that updateBeam places at hitX, hitY.
     */
    private DrawableObject stopFx;
    /**
     * Edge of the collision hull, running from the aim point to 5000 units along the aim
     * direction.
     */
    private Line beamBody;
    private float aimX, aimY, hitX, hitY;
    /**
     * Emission amount for both generators; updateBeam derives it from the beam length and tick
     * applies it while the beam is visible.
     */
    private float sparkRate;
    
    /**
     * Start is the aim point and end the target point; the beam uses only the direction from start
     * to end.
     */
    private Line aimLine;
    /**
     * Collision event for the nearest contact so far; tick forwards it to the base class once.
     */
    private Event pendingEvent;
    
    private boolean fromBot;
    
    /**
     * When true, tick spawns no hit sparks.
     */
    public boolean muted;
    
    /**
     * Created in update only when fromBot is false, so hitTarget, destroy and tick need update to
     * have run first.
     */
    private SoundPlayer laserSound, hitSound2;
    
    /**
     * Animated thickness, read through getWrappedValue whenever the beam's y scale is set.
     */
    private Value laserScale;
    
    public LaserBeam(Actor owner, boolean fromBot) {
        super("laser", owner, new String[]{ "laser" });
        
        this.fromBot = fromBot;
        if (fromBot) {
            needsRedraw = true;
        }
        
        muted = false;
        
        // A large lifeLeft and destroyWhenDead false keep the beam alive through hits; its owner
        // removes it.
        lifeLeft = 9999999;
        destroyWhenDead = false;
        if (!fromBot) {
            hitData.hitDelay = 0.1f;
        } else {
            hitData.hitDelay = 0.0f;
        }
        ignoreRepeatHits = false;
        invincibilityTime = 0.0f;
   
        aimY = aimX = hitY = hitX = 0.0f;
        hasHit = false;
        
        location.setPosition(0.0f, 0.0f, 9888.0f);
        addTag("conveyor_immovable");
        
        // laser fx
        laserFx = DrawableObject.create("laser_gfx");
        
        if (!fromBot) {
            laserFx.graphics.setAsset(Asset.load("gfx/fx/laser_beam"));
        } else {
            laserFx.graphics.setAsset(Asset.load("gfx/pixel"));
        }
        laserFx.location.setPosition(0.0f, 0.0f, 999.0f);
        // Scale x works as beam length from the aim point. handleEvent sets it to the hit distance
        // and updateBeam puts the beam middle at width / 2.
        laserFx.origin.set(-0.5f, 0.0f);
        // Until a contact shortens it, the beam is drawn 9999 long and 4 thick (12 for bot beams,
        // set just below).
        laserFx.scale.set(9999.0f, 4.0f);
        
        
        
        addChild(laserFx);
        
        float targetHeight = 4.0f;
        
        if (fromBot) {
            laserFx.color.setColor(0.5f, 1.0f, 0.5f, 1.0f);
            laserFx.scale.set(9999.0f, 12.0f);
            targetHeight = 8.0f;
        }
        
        // Thickness starts at 1 and tweens to targetHeight in 0.06 s with the REVERSE finish
        // policy; updateBeam and handleEvent read its current value rather than a fixed height.
        laserScale = new Value("laser_scale_y", 1, null);
        laserScale.tweenTo(targetHeight, 0.06f, EaseType.CONSTANT);
        laserScale.tweener.finishPolicy = FinishPolicy2.REVERSE;
        addChild(laserScale);
        
        
        // aimLine is never added as a child; it only holds the aim geometry.
        aimLine = Line.create(0, 0, 0, 0);
        
        enabled = false;
        
        stopFx = DrawableObject.create("stop_fx");
        stopFx.location.setPosition(0, 0, 1000.0f);
        stopFx.scale.set(0.8f, 0.8f);
        // The flash pulses from 0.8 to 1.2 scale every 0.15 s and restarts each time because of
        // REPEAT.
        stopFx.scale.tweenTo(1.2f, 1.2f, 0.15f, EaseType.CONSTANT);
        stopFx.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
        
        addChild(stopFx);
        
        DrawableObject glowBall = DrawableObject.create("glowball");
        glowBall.graphics.setAsset(Asset.load("gfx/fx/glowball"));
        glowBall.location.setPosition(0, 0, -100);
        glowBall.scale.set(1.3f, 1.3f);
        glowBall.color.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        
        stopFx.addChild(glowBall);
        
        if (!fromBot) {
            // Eleven stop-effect sprites, each on its own frame and rotated by i times 2π/11, fan
            // evenly around the hit point; for example, i = 1 sits about 0.571 radians from i = 0.
            for (int i = 0; i < 11; ++i) {
                DrawableObject stopEffect = DrawableObject.create("fx");
                stopEffect.graphics.setAsset(Asset.load("gfx/fx/laser_stop_fx"));
                stopEffect.graphics.currentSprite.setFrame(i);
                stopEffect.rotation.setRotation(i * 2.0f * 3.1415927f / 11.0f);
                stopEffect.graphics.currentSprite.playSpeed = 60.0f;

                stopFx.addChild(stopEffect);
            }
        } else {
            // Bot beams keep a smaller, hidden glow ball and get no stop-effect fan.
            glowBall.scale.set(0.5f, 0.5f);
            glowBall.isInvisible = true;
        }
        // convex hull beam body
        beamBody = Line.create(0.0f, 0.0f, 0.0f, 0.0f);
        // The hull follows beamBody; updateBeam moves its endpoints each frame.
        ConvexHull myHull = ConvexHull.create("laser_cbb_shape");
        myHull.addEdge(beamBody);
        
        Body laserBody = new Body("laser_cbb");
        laserBody.sizeToOwner = false;
        laserBody.setShape(myHull);
        addChild(laserBody);
        
        if (!fromBot) {
            // part parent
            particleParent = DrawableObject.create("particle_parent");
            addChild(particleParent);
            // Read right after the constructor set location to 0,0, so both generators start at
            // the origin in x and y.
            float[] playerPosition = this.location.toArray();

            // particles
            particles = new ParticleSystem("laser_psys");

            addChild(particles);


            // laser spark particles
            DrawableObject laserPart = DrawableObject.create("laser_part");
            laserPart.graphics.setAsset(Asset.load("gfx/fx/laser_particle3"));
            laserPart.scale.set(1.0f, 1.0f);
            laserPart.scale.tweenTo(3.0f, 3.0f,    0.15f,  EaseType.CONSTANT);
            laserPart.scale.tween.finishPolicy = FinishPolicy2.REPEAT;


            DrawableObject sparkle = DrawableObject.create("sparkle_part");

            sparkle.addChild(laserPart);

            sparkle.scale.set(1.0f, 1.0f);
            sparkle.scale.tweenTo(0.0f, 0.0f, 1.0f, EaseType.EXPOIN);

            sparkle.color.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            sparkle.color.tweenTo(0.9f, 0.25f, 0.25f, 1.0f, 1.0f, EaseType.EXPOIN);
            sparkle.layoutFrozen = true;

            sparkle.rotation.velocity.setX(3.0f);        

            // sparkle2 is a copy of sparkle whose inner laser_part shows laser_particle4 instead.
            DrawableObject sparkle2  = (DrawableObject) sparkle.copy();  
            sparkle2.getChildByName("laser_part").graphics.reset();
            sparkle2.getChildByName("laser_part").graphics.setAsset(Asset.load("gfx/fx/laser_particle4"));

            ArrayList<DrawableObject> templates = new ArrayList<DrawableObject>();

            templates.add(sparkle);
            templates.add(sparkle2);

            // Two mirrored generators, one emitting at +50 y and one at -50 y, so sparks leave
            // both sides of the beam. updateBeam later narrows their spread to the beam length.
            sparkGen = new Generator("gen", sparkle2);
            sparkGen.life.setValue(1.0f);
            sparkGen.life.setDelta(0.0f);
            sparkGen.amount = 150;
            sparkGen.randomizeLocation = true;
            // This 400 width is the first oldWidth that updateBeam sees, so its first call
            // rescales particles by the beam length divided by 400.
            sparkGen.setSize(400.0f, 400.0f);        
            sparkGen.setWidth(400.0f);
            sparkGen.setHeight(400.0f);
            sparkGen.isInstant = false;
            sparkGen.particleLife = 1.0f;
            sparkGen.initialVelocity.set(0.0f, 50.0f);
            sparkGen.initialVelocity.decay = 0.89f;
            sparkGen.useEvenSpread = true;
            sparkGen.randomizeDirection = 0.0f;
            sparkGen.randomizeInitialVelocity = 0.725f;
            sparkGen.randomizeLocationMax = 1.0f;
            sparkGen.randomizeLocationMin = 1.0f;


            sparkGen.location.setPosition(
                playerPosition[0], 
                playerPosition[1], 
                200.0f
            );
            sparkGen.target = particleParent;
            particles.addObject(sparkGen);


            sparkGenAlt = new Generator("gen2", sparkle2);
            sparkGenAlt.life.setValue(1.0f);
            sparkGenAlt.life.setDelta(0.0f);
            sparkGenAlt.amount = 150;
            sparkGenAlt.randomizeLocation = true;
            sparkGenAlt.setSize(400.0f, 400.0f);        
            sparkGenAlt.setWidth(400.0f);
            sparkGenAlt.setHeight(400.0f);
            sparkGenAlt.isInstant = false;
            sparkGenAlt.particleLife = 1.0f;
            sparkGenAlt.initialVelocity.set(0.0f, -50.0f);
            sparkGenAlt.initialVelocity.decay = 0.89f;
            sparkGenAlt.useEvenSpread = true;
            sparkGenAlt.randomizeDirection = 0.0f;
            sparkGenAlt.randomizeInitialVelocity = 0.725f;
            sparkGenAlt.randomizeLocationMax = 1.0f;
            sparkGenAlt.randomizeLocationMin = 1.0f;


            sparkGenAlt.location.setPosition(
                playerPosition[0], 
                playerPosition[1], 
                200.0f
            );
            sparkGenAlt.target = particleParent;
            particles.addObject(sparkGenAlt);
        }
    }
    
    @Override
    public final void update() {
        // Returns once initialized is set, so the hull registration, sound creation and event
        // registration below happen only while it is false.
        if (initialized) return;
        
        super.update();
        
        
        // Registers the beam's hull body with CollisionSystem under laser; handleEvent expects
        // collision events whose data is a ContactPair.
        CollisionSystem.register("laser", (Body) findChild("laser_cbb") );
        
        updateBeam();
        
        if (!fromBot) {
            // Both loops start at volume 0; tick and hitTarget raise them when the beam is seen or
            // hits something.
            laserSound = SoundPlayer.create("laser", Asset.load("snd/sfx/laser1"));
            laserSound.looping = true;
            laserSound.setVolume2(0);

            hitSound2 = SoundPlayer.create("laser_hit", Asset.load("snd/sfx/laser_hit"));
            hitSound2.looping = true;
            hitSound2.setVolume2(0);
        }

        Event.register(this, EventType.SYSTEM);
    }

    @Override
    public final void destroy() {
        // Turns off looping on both sounds before the base destroy; the sounds exist only if
        // update has run.
        if (!fromBot) {
            laserSound.looping = false;
            hitSound2.looping = false;
        }
        super.destroy();
    }

    @Override
    public final void hitTarget(Actor target) {
        // Restarts the hit loop only when it is not already playing and sets it to full volume;
        // tick fades it toward 0 over 0.5 s each frame, so it dies out once hits stop.
        super.hitTarget(target);
        
        if (!fromBot) {
            if (hitSound2.getState() != PlaybackState.PLAYING) {
                SoundPlayer.play2(hitSound2);
            }
            hitSound2.setVolume2(1.0f);
        }
    }
    
    /**
     * aimX/aimY are kept because updateBeam writes the start again from them.
     */
    public final void setAim(float x, float y) {
        aimX = x;
        aimY = y;
        aimLine.start.set(x, y);
    }
    /**
     * Sets only the direction point; the beam still runs from the aim point to the hit distance or
     * to 9999.
     */
    public final void setTarget(float x, float y) {
        aimLine.end.set(x, y);
    }
        
    private void updateBeam() {
        // Skipped while hidden; tick calls it before recomputing isInvisible, so it uses the
        // previous frame's visibility.
        if (isInvisible) {
            return;
        }
        
        aimLine.start.set(aimX, aimY);
        aimLine.update();
        
        laserFx.location.set(
            aimLine.start.getX(),
            aimLine.start.getY()
        );
        
        laserFx.rotation.setRotation(
            Geometry.angleBetween(
                aimLine.start.getX(),
                aimLine.start.getY(),
                aimLine.end.getX(),
                aimLine.end.getY()
            )
        );
        
        // The unit aim direction times 5000 gives the hull's far end; for example, start 100,0 and
        // end 101,0 put the end at 5100,0.
        Vector2 laserAngle = new Vector2(
            aimLine.end.getX() - aimLine.start.getX(),
            aimLine.end.getY() - aimLine.start.getY()
        );
        
        laserAngle.normalize();
        laserAngle.scale(5000.0f);
        
        beamBody.start.set(
            aimLine.start.getX(),
            aimLine.start.getY()
        );
        
        beamBody.end.set(
            aimLine.start.getX() + laserAngle.getX(),
            aimLine.start.getY() + laserAngle.getY()
        );
        
        // Marks the edge's bounds stale and refreshes them, then refreshes the hull's, so the next
        // collision pass tests the moved edge.
        beamBody.boundsValid = false;
        beamBody.updateBounds();
        ConvexHull hull = (ConvexHull) ((Body) getChild("laser_cbb")).getShape();
        hull.updateBounds();
        
        if (!fromBot) {
            // oldWidth is the generator width set on the previous call, or 400 from the
            // constructor the first time.
            float oldWidth = sparkGen.getWidth();
            float width = laserFx.scale.getX();
            float angle = laserFx.rotation.getRotation();

            // The spark rate is a tenth of the beam length: 30 units give 3, while any width above
            // 40 gives more than 4 and becomes 10.
            sparkRate = width / 10;

            if (sparkRate > 4) {
                sparkRate = 10;
            }


            // Refreshes the thickness from laserScale and keeps the current length.
            laserFx.scale.set(width, laserScale.getWrappedValue());
            // The generators span the beam length with zero height, so sparks start along the beam
            // line.
            sparkGen.setSize(width, 0);
            sparkGenAlt.setSize(width, 0);

            particleParent.quickDraw = false;


            // keep the particle parent at the middle of the beam
            particleParent.location.set(
                laserFx.location.getX() + width / 2.0f * (float) Math.cos(angle),
                laserFx.location.getY() + width / 2.0f * (float) Math.sin(angle)
            );

            // update particles
            particleParent.rotation.setRotation(laserFx.rotation.getRotation());

            // Existing particles are stretched in x by width over oldWidth so they stay spread
            // along a beam that grew or shrank; 200 to 100 gives 0.5 and moves a particle at x 80
            // to 40. The oldWidth check avoids dividing by zero, and the zero-length tween applies
            // the move at once.
            if (oldWidth != 0 && width != oldWidth) {

                float ratio = (width / oldWidth);

                for (DrawableObject o : (ArrayList<DrawableObject>) particles.getParticles()) {
                    o.location.tweenTo(o.location.getX() * ratio, o.location.getY(), o.location.getZ(), 0.0f, EaseType.CONSTANT);
                }
            }
        }
        
        // The stop flash sits at the last accepted contact and stays there when no new hit
        // arrives.
        stopFx.location.set(
            hitX, hitY
        );
    }
    
    @Override
    public final void handleEvent(Event event) {
        
        // filter
        if (event.type == EventType.GAME && !event.isHandled()) {
            if (event.name.equals("collision")) {
                ContactPair contact = (ContactPair) event.data;
                
                boolean validHit = true;
                
                // Bot beams pass through Mocopter bodies, but the event is still consumed.
                if (fromBot && contact.bodyB instanceof Mocopter) {
                    validHit = false;
                }
                
                float d;
                
                // A contact is kept only when it has a point and lies closer to the aim start than
                // any earlier one this frame; contacts at 300 then 120 keep 120, and a later 200
                // is ignored.
                if (validHit && contact.contactPoint != null && (d = Geometry.distance(
                        aimLine.start.getX(), 
                        aimLine.start.getY(), 
                        contact.contactPoint[0], 
                        contact.contactPoint[1]
                    )) < hitDistance
                ) {
                    hitDistance = d;
                    hitX = contact.contactPoint[0];
                    hitY = contact.contactPoint[1];
                    hasHit = true;
                    
                    // Shortens the drawn beam to the contact distance, then updateBeam recentres
                    // the generators for the new length.
                    laserFx.scale.set(d, laserScale.getWrappedValue());

                    updateBeam();
                    
                    // Only the nearest contact's event is kept; the base class sees it in tick,
                    // not here.
                    pendingEvent = event;
                }    

                event.consume(); 
            }
        }
        // Events consumed above skip the base handler; all others pass through.
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    
    @Override
    public final void tick(float dt) {
        // Fades the hit loop out over 0.5 s every frame; hitTarget sets it back to full volume on
        // each hit.
        if (!fromBot)
            hitSound2.fadeTo(0, 0.5f, EaseType.CONSTANT);
        
        updateBeam();
        
        // With a hit, the beam stays shown if the aim start or the hit point is within 1100 times
        // camera z of the camera, or the beam middle is within 1500 times z. At z 1, a beam whose
        // ends are 1200 away but whose middle is 900 away stays visible.
        if (hasHit) {
            float d2;
            isInvisible = !(Geometry.distance(
                        aimLine.start.getX(), 
                        aimLine.start.getY(), 
                        Engine.camera.location.getX(),
                        Engine.camera.location.getY()
                    ) < 1100.0f * Engine.camera.location.getZ() );
            
            if (isInvisible) {
                d2 = Geometry.distance(
                            hitX, 
                            hitY, 
                            Engine.camera.location.getX(),
                            Engine.camera.location.getY()
                );

                isInvisible = !(d2 < 1100.0f * Engine.camera.location.getZ() );
            }
            
            if (isInvisible) {
                d2 = Geometry.distance(
                        (aimLine.start.getX() + hitX) / 2, 
                        (aimLine.start.getY() + hitY) / 2, 
                        Engine.camera.location.getX(),
                        Engine.camera.location.getY()
                );

                isInvisible = !(d2 < 1500.0f * Engine.camera.location.getZ() );
            }
            
            stopFx.isInvisible = isInvisible;
            
        } else {
            // Without a hit, only the aim start is checked, and a shown beam is drawn at the full
            // 9999 length with no stop flash.
            isInvisible = !(Geometry.distance(
                        aimLine.start.getX(), 
                        aimLine.start.getY(), 
                        Engine.camera.location.getX(),
                        Engine.camera.location.getY()
                    ) < 1100.0f * Engine.camera.location.getZ() );
            
            if (!isInvisible) {
                laserFx.scale.set(9999.0f, laserScale.getWrappedValue());
                stopFx.isInvisible = true;
            }
        }
        
        // turn off/on laser sound based on visibility
        if (!fromBot) {
            if (isInvisible) {
                laserSound.setVolume2(0);
            } else {
                if (laserSound.getState() != PlaybackState.PLAYING) {
                    SoundPlayer.play2(laserSound);
                }
                laserSound.setVolume2(1);
            }
        }
        // emit sparks
        boolean aiVisible = isVisible();
        
        
        if (!fromBot) {
            particles.isInvisible = !aiVisible;
            particleParent.isInvisible = !aiVisible;

            // Generators stop emitting while not visible and resume at the rate updateBeam last
            // set.
            if (!aiVisible) {
                sparkGen.amount = 0;
                sparkGenAlt.amount = 0;
            } else {
                sparkGenAlt.amount = sparkRate;
                sparkGen.amount = sparkRate;
            }
        }
        
        // Returning here skips the base tick, the sparks, the event forwarding and the reset at
        // the end, so hasHit, hitDistance and pendingEvent carry over while hidden.
        if (!aiVisible) {
            return;
        }
        
        super.tick(dt);
        
        // Hit sparks spawn every third frame, or every sixth for bot beams.
        int particleMod = 3;
        
        if (fromBot) {
            particleMod = 6;
        }
        
        if (!muted && aiVisible && hasHit) {         
            if (Engine.getFrameCount() % particleMod == 0) {
                // The loop body runs once per qualifying frame and adds one TrailSprite.
                for (int i = 0; i <= 0; ++i) {                    
                    float r1 = 1, g1 = 0.7f;
                    float r2 = 1, g2 = 0.4f;
                    // Bot sparks are green-tinted and use a spread of 50 instead of 200.
                    float spread = 200.0f;
                    
                    if (fromBot) {
                        r1 = 0.7f; g1 = 1.0f;
                        r2 = 0.4f; g2 = 1.0f;
                        
                        spread = 50.0f;
                    }
                    
                    TrailSprite part = new TrailSprite(
                        "part",
                        new Color2(r1, g1, 0.7f, 1.0f), 
                        new Color2(r2, g2, 0.4f, 1.0f)
                    );
                    
                    part.location.setPosition(
                        hitX, 
                        hitY,
                        9136.0f
                    );
                    part.shrinkChildren = false;
                    // On each axis, the velocity is a random value times spread.
                    part.location.velocity.set(
                        Geometry.random() * spread,
                        Geometry.random() * spread
                    );
                    
                    Engine.scene.add(part);
                }
            }
        }
        
        // The frame's nearest contact reaches the base handler as a new Event with the same
        // source, type, name and data; the consumed original is not reused.
        if (pendingEvent != null) {
            super.handleEvent(
                new Event (
                    pendingEvent.source,
                    pendingEvent.type,
                    pendingEvent.name,
                    pendingEvent.data
                ) 
            );
            pendingEvent = null;
        }
        
        // Clears the frame's hit so the next frame's collisions start fresh; with no contact next
        // frame, the beam returns to full length in the no-hit branch.
        hasHit = false;
        hitDistance = 9999999;
    }
    
}
