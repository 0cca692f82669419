/*
 * Plays a warp effect made of two counter-rotating black squares, a particle image, a lightning
 * timer that spawns short-lived bolts, and a crash sequence. The warp sound plays on the first
 * update. When this object's own scale tween finishes, the crash timer starts; the first two
 * crashes recolour target and the third hides it and plays a long crash sound.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;

/**
 * Warp effect with lightning bolts and crash sounds.
 */
public final class WarpEffect extends DrawableObject {
    private Timer lightning;
    private Timer crash;
    private boolean warpSoundPlayed = false;
    /**
     * Number of crash_timer_finish events handled so far, kept as a float and compared with 0, 1
     * and 2.
     */
    private float crashCount = 0.0f;
    /**
     * Object recoloured on each crash and hidden after the last one.
     */
    public DrawableObject target;
    /**
     * Constructs a WarpEffect.
     */
    protected WarpEffect() {
        super("warp_effect");
        
        DrawableObject blackSide = DrawableObject.create("black");
        blackSide.graphics.setImage(Asset.get("gfx/pixel"));
        blackSide.color.setRgba(0.0f, 0.0f, 0.0f, 1.0f);
        blackSide.scale.set(400.0f, 400.0f);
        blackSide.rotation.velocity.setX(8.0f);
        this.addChild(blackSide);
        
        //second side spins the other way
        blackSide = (DrawableObject) blackSide.copy();
        blackSide.rotation.velocity.setX(-blackSide.rotation.velocity.x);
        this.addChild(blackSide);
        
        DrawableObject particleSystem = DrawableObject.create("psys");
        particleSystem.graphics.setImage(Asset.get("gfx/effect/warp"));
        particleSystem.color.setRgba(1.0f, 1.0f, 1.0f, 0.5f);
        this.addChild(particleSystem);
        
        lightning = new Timer("lightning");
        // Started with a 0.05 s period and a repeat count of -1; each lightning_timer_finish adds
        // one bolt.
        lightning.repeatCount = -1;
        lightning.start(0.05f);
        this.addChild(lightning);
        
        crash = new Timer("crash");
        // Not started here; handleEvent starts it 0.25 s after this object's scale tween ends.
        crash.repeatCount = 2;
        this.addChild(crash);
    }
    @Override
    public final void update() {
        if (destroyed) {
            return;
        }
        super.update();
        // The flag makes the warp sound play once, on the first update that is not skipped.
        if (!warpSoundPlayed) {
            warpSoundPlayed = true;
            SoundPlayer warpSound = SoundPlayer.create("warp", Asset.get("snd/sfx/warp"));
            SoundPlayer.play2(warpSound);
        }
    }
    @Override
    public final void handleEvent(Event e) {
        if (e.name.equals("reached_target_scale")) {
            // Bolts also raise reached_target_scale, so the source check keeps them from
            // restarting the crash timer.
            if (e.source == this) {
                crash.start(0.25f);
            }
        }
        if (e.name.equals("lightning_timer_finish")) {
            DrawableObject bolt = DrawableObject.create("lightning");
            bolt.graphics.setImage(Asset.get("gfx/effect/lightning/lightning" + Geometry.randomInt(1, 5)));
            bolt.origin.set(0.0f, bolt.graphics.getHeight()/2);
            bolt.scale.set(0.0f, 0.0f);
            float scale = 0.5f + Geometry.randomFloat()*0.25f;
            bolt.scale.tweenTo(scale, scale, 0.10f + Geometry.randomSigned()*0.02f, EaseType.ELASTICOUT);
            bolt.rotation.setRotation(Geometry.randomFloat()*(float)Math.PI*2);
            bolt.rotation.velocity.setX(Geometry.randomSigned()*4.0f);
            bolt.location.set(0.0f, 0.0f, 100.0f);
            this.addChild(bolt);
            // Each bolt gets a local trigger that turns its own reached_target_scale into a kill
            // event, so a bolt lasts only as long as its grow tween of about 0.1 s.
            bolt.addTrigger(new Trigger("kill", new Event(
                bolt, EventType.GAME, "reached_target_scale"), new Event(
                bolt, EventType.GAME, "kill"), Scope.LOCAL));
            e.consume();
        } else
        if (e.name.equals("crash_timer_finish")) {
            // Crash 0 turns target green and crash 1 magenta, each restarting the timer for 1 s;
            // from crash 2 on, target is hidden and the long crash plays.
            if (crashCount < 2.0f) {
                if (target != null) {
                    if (crashCount == 0.0f) {
                        target.color.setRgba(0.0f, 1.0f, 0.0f, 1.0f);
                    }
                    if (crashCount == 1.0f) {
                        target.color.setRgba(1.0f, 0.0f, 1.0f, 1.0f);
                    }
                }
                crash.start(1.0f);
                SoundPlayer crashSound = SoundPlayer.create("crash", Asset.get("snd/sfx/crash"));
                SoundPlayer.play2(crashSound);
            } else {
                if (target != null) {
                    target.isInvisible = true;
                }
                //final crash; the level end sound.
                SoundPlayer levelEndSound = SoundPlayer.create("level_end_sound", Asset.get("snd/sfx/crash_long"));
                levelEndSound.notifyOnStop = true;
                SoundPlayer.play2(levelEndSound);
            }
            crashCount += 1.0f;
            e.consume();
        }
        if (!e.isConsumed()) {
            super.handleEvent(e);
        }
    }
}
