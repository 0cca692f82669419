package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.Transition;

import java.util.ArrayList;

/**
 * Transition that simply fades to black and back. Tunable.
 */
public final class FadeTransition extends Transition {
    private float holdDuration;
    private EaseType easing;
    private ArrayList boxes;
    private boolean fadingIn;
    private int counter;
    /** Set by LevelManager.startZoomTransition; the fade itself does not zoom. */
    public boolean zoom;
    /**
     * Constructs a transition that fades the first screen to black and
     * then fades back in on the last screen.
     * 
     * @param aScreen the first screen
     * @param bScreen the last screen
     * @param holdDuration unused; the fade back always takes 1.5 seconds
     * @param e the easing to use
     */
    public FadeTransition(Sprite aScreen, Sprite bScreen, float holdDuration, EaseType e) {
        super(aScreen, bScreen);
        this.holdDuration = 1.5f;
        easing = e;
        fadingIn = true;
        boxes = new ArrayList();
        
        //excessively elegant (read :I) extensible program to overlap black boxes.
        DrawableObject box1 = DrawableObject.create("box");
        box1.graphics.setImage(Asset.get("gfx/pixel"));
        // One black box covering 1920 by 1080 fades in over 1.5 s. Tick reads the last box in the
        // list and restarts the first, which are the same box here.
        box1.scale.set(1920.0f, 1080.0f);
        box1.color.setRgba(0.0f, 0.0f, 0.0f, 0.0f);
        box1.color.tweenTo(0.0f, 0.0f, 0.0f, 1.0f, 1.5f, easing);
        this.addChild(box1);
        boxes.add(box1);
        
        ((DrawableObject)boxes.get(0)).isInvisible = false;
    }
    /**
     * Updates the object.
     */
    @Override
    public final void update() {
        if (destroyed) {
            return;
        }
        super.update();
        
        Engine.scene.getLayer(location.getZ()).layerIndex = 1;
        Event.register(this, EventType.GUI);
    }
    @Override
    public final void switchScene() {
        super.switchScene();
        // Lets the incoming screen run one near-zero tick and freezes it again, so it moves on by
        // one update while staying frozen.
        to.frozen = false;
        to.tick(0.00001f);
        to.frozen = true;
        Engine.scene.getLayer(location.getZ()).layerIndex = 1;
    }
    @Override
    public final void handleEvent(Event e) {
        if (!e.isConsumed()) {
            super.handleEvent(e);
        }
    }
    /**
     * Advances the transition by the given period of time.
     * 
     * @param time the time to advance the transition
     */
    @Override
    public final void tick(float time) {
        super.tick(time);
        
        if (fadingIn) {
            // The fade-back starts only once alpha equals 1.0 exactly, the fade-in tween's end
            // value. The finished check keeps it from starting after completion.
            if (((DrawableObject)boxes.get(boxes.size()-1)).color.alpha == 1.0f && !finished) {
                this.switchScene();
                Engine.scene.getLayer(location.getZ()).layerIndex = 1;
                // Clearing fadingIn makes this a one-time switch. The other branch then waits for
                // alpha to reach 0.
                fadingIn = false;
                ((DrawableObject)boxes.get(0)).color.tweenTo(0.0f, 0.0f, 0.0f, 0.0f, holdDuration, easing);
            }
        } else {
            if (((DrawableObject)boxes.get(boxes.size()-1)).color.alpha <= 0.0f) {
                this.complete();
            }
        }
    }
}
