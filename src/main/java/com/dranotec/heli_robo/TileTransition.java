/*
 * Covers the old screen with a shuffled 16 by 9 grid of tiles, switches scenes under them, then
 * shrinks them away. The constructor builds all 144 tiles and shows six, and tick reveals six more
 * every shuffleInterval with a hit sound. Once the last tile in the shuffled list finishes its
 * scale tween, startMidpoint swaps scenes, reshuffles and speeds up, and tick then shrinks four
 * tiles per step, completing when every tile's x scale is zero. With loopOnComplete set, a
 * LevelSelectMap is added instead, and a do_midpoint game event can also start the midpoint.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FrameStats;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

//one-shot transition that grenades all the frames in their place.
/**
 * Specialized transition with elaborate effects.
 */
public final class TileTransition extends Transition {
    /**
     * Both arrays hold 20 paths and the constructor wraps its index at 20 for either, so they must
     * stay the same length; each entry matches the same position in blueTilePaths with the colours
     * swapped.
     */
    private static String[] redTilePaths = {
        "gfx/transition/a_red",
        "gfx/transition/t_blue",
        "gfx/transition/m_red",
        "gfx/transition/o_blue",
        "gfx/transition/c_red",
        "gfx/transition/o_blue",
        "gfx/transition/p_red",
        "gfx/transition/t2_blue",
        "gfx/transition/e_red",
        "gfx/transition/r_blue",
        "gfx/transition/a_red",
        "gfx/transition/t_blue",
        "gfx/transition/m_red",
        "gfx/transition/o_blue",
        "gfx/transition/c_red",
        "gfx/transition/o_blue",
        "gfx/transition/p_red",
        "gfx/transition/t2_blue",
        "gfx/transition/e_red",
        "gfx/transition/r_blue"
    };
    
    private static String[] blueTilePaths = {
        "gfx/transition/a_blue",
        "gfx/transition/t_red",
        "gfx/transition/m_blue",
        "gfx/transition/o_red",
        "gfx/transition/c_blue",
        "gfx/transition/o_red",
        "gfx/transition/p_blue",
        "gfx/transition/t2_red",
        "gfx/transition/e_blue",
        "gfx/transition/r_red",
        "gfx/transition/a_blue",
        "gfx/transition/t_red",
        "gfx/transition/m_blue",
        "gfx/transition/o_red",
        "gfx/transition/c_blue",
        "gfx/transition/o_red",
        "gfx/transition/p_blue",
        "gfx/transition/t2_red",
        "gfx/transition/e_blue",
        "gfx/transition/r_red"
    };
    /**
     * Duration of each tile's scale tween: 0.75 s while growing, halved to 0.375 s for the shrink
     * pass.
     */
    private float tileScale;
    private float shuffleTimer;
    private float shuffleInterval;
    private EaseType easing;
    private ArrayList tiles;
    private boolean hitPhase;
    /**
     * Position in the shuffled list reached by the current pass; startMidpoint resets it to 0 so
     * the shrink pass walks the list again.
     */
    private int revealedCount;
    private boolean loopOnComplete;
    /**
     * The null check means only one map is ever added, even though every later tick reaches the
     * same branch.
     */
    private LevelSelectMap nextScreen = null;
    
    /**
     * Constructs a transition that covers the first screen with tiles and
     * then clears them away to reveal the last screen.
     * 
     * @param aScreen the first screen
     * @param bScreen the last screen
     * @param loopOnComplete true to show the level select map instead of clearing the tiles
     */
    public TileTransition(Sprite aScreen, Sprite bScreen, boolean loopOnComplete) {
        super(aScreen, bScreen);
        this.loopOnComplete = loopOnComplete;
        tileScale = 0.75f;
        shuffleInterval = 0.1f;
        shuffleTimer = shuffleInterval;
        easing = EaseType.ELASTICOUT;
        hitPhase = true;
        revealedCount = 0;
        tiles = new ArrayList();
        
        // Even rows draw from redTilePaths and odd rows from blueTilePaths, since the set is
        // swapped after each row. The index is not reset per row, so row 1 starts at entry 16 and
        // row 2 at entry 12 (32 wrapped past 20).
        String[] tileSet = redTilePaths;
        int index = 0;
        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 16; ++x) {
                DrawableObject sq = DrawableObject.create("obj");
                sq.graphics.setImage(Asset.get(tileSet[index]));
                // Columns step 120 px from x -900 to 900 and rows from y -480 to 480, centring the
                // grid on the origin.
                sq.location.set((x*120)+(-900.0f), (y*120)+(-480.0f));
                sq.scale.set(0.0f, 0.0f);
                sq.scale.tweenTo(1.0f, 1.0f, tileScale, easing);
                sq.isInvisible = true;
                addChild(sq);
                tiles.add(sq);
                
                index++;
                if (index >= redTilePaths.length) {
                    index = 0;
                }
            }
            if (y % 2 == 0) {
                tileSet = blueTilePaths;
            } else {
                tileSet = redTilePaths;
            }
        }
        
        // The shuffle fixes the random order in which tick reveals tiles; the first six in that
        // order are shown at once.
        Collections.shuffle(tiles);
        for (index = 0; index < 6; ++index) {
            DrawableObject sq = (DrawableObject) tiles.get(index);
            sq.isInvisible = false;
        }
    }
    /**
     * Updates the transition.
     */
    @Override
    public final void update() {
        if (destroyed) {
            return;
        }
        super.update();
        
        // Each update sets every object on the old screen inactive except FrameStats instances and
        // this transition itself.
        Iterator children = from.objects.getAll().iterator();
        while (children.hasNext()) {
            DrawableObject qu = (DrawableObject) children.next();
            if (qu instanceof FrameStats) {
                //ignore this one.
            } else if (qu == this) {
                //ignore ourselves.
            } else {
                qu.active = false;
            }
        }
        
        Engine.scene.getLayer(location.getZ()).layerIndex = 1;
        Event.register(this, EventType.GAME);
    }
    @Override
    public final void handleEvent(Event e) {
        if (e.type == EventType.GAME) {
            if (e.name.equals("do_midpoint")) {
                this.startMidpoint();
                e.consume();
            }
        }
        if (!e.isConsumed()) {
            super.handleEvent(e);
        }
    }
    private void startMidpoint() {
        // The new screen is unfrozen for one 0.00001 s tick and frozen again, so it takes a
        // near-zero step before the tiles clear.
        super.switchScene();
        to.frozen = false;
        to.tick(0.00001f);
        to.frozen = true;
        Engine.scene.getLayer(location.getZ()).layerIndex = 1;
        hitPhase = false;
        revealedCount = 0;
        // Halving gives shrink batches every 0.05 s with 0.375 s tweens.
        shuffleInterval *= 0.5f;
        tileScale *= 0.5f;
        shuffleTimer = shuffleInterval;
        Collections.shuffle(tiles);
        SoundPlayer s = SoundPlayer.create(
            "transition_unhit", Asset.get("snd/sfx/transition_unhit"));
        s.setVolume2(0.35f);
        SoundPlayer.play2(s);
        
        // Starts shrinking tiles 0 to 3 of the new order at once; tick's batches begin at index 1,
        // since revealedCount is incremented before use.
        for (int index = 0; index < 4; ++index) {
            DrawableObject sq = (DrawableObject) tiles.get(index);
            sq.scale.tweenTo(0.0f, 0.0f, tileScale, EaseType.EXPOIN);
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
        
        if (!hitPhase) {
            // With 144 tiles and four per 0.05 s batch, revealedCount reaches 144 after 36
            // batches, about 1.8 s.
            if (revealedCount < tiles.size()) {
                shuffleTimer -= time;
                if (shuffleTimer <= 0.0f) {
                    shuffleTimer = shuffleInterval;
                    int revealBatch = 4;
                    SoundPlayer s = SoundPlayer.create(
                        "transition_unhit", Asset.get("snd/sfx/transition_unhit"));
                    s.setVolume2(0.6f);
                    SoundPlayer.play2(s);
                    for (int index = 0; index < revealBatch; ++index) {
                        revealedCount++;
                        if (revealedCount < tiles.size()) {
                            ((DrawableObject)tiles.get(revealedCount)).isInvisible = false;
                            ((DrawableObject)tiles.get(revealedCount)).scale.tweenTo(0.0f, 0.0f, tileScale, EaseType.EXPOIN);
                        }
                    }
                }
            }
            
            // Completion waits for every tile's x scale to reach zero, so the last shrink tweens
            // finish before complete() runs.
            boolean completed = true;
            Iterator i = tiles.iterator();
            while (i.hasNext()) {
                DrawableObject sq = (DrawableObject) i.next();
                if (sq.scale.getX() > 0.0f) {
                    completed = false;
                }
            }
            
            if (completed) {
                this.complete();
            }
        } else {
            // Six tiles per 0.1 s batch become visible; 144 tiles take 24 batches, about 2.4 s.
            if (revealedCount < tiles.size()) {
                shuffleTimer -= time;
                if (shuffleTimer <= 0.0f) {
                    shuffleTimer = shuffleInterval;
                    int revealBatch = 6;
                    SoundPlayer s = SoundPlayer.create(
                        "transition_hit", Asset.get("snd/sfx/transition_hit"));
                    s.setVolume2(0.35f);
                    SoundPlayer.play2(s);
                    for (int index = 0; index < revealBatch; ++index) {
                        revealedCount++;
                        if (revealedCount < tiles.size()) {
                            ((DrawableObject)tiles.get(revealedCount)).isInvisible = false;
                        }
                    }
                }
            }
            
            // The last tile in shuffled order stands for the whole grid here, and the finished
            // flag keeps this branch from running after complete().
            if (((DrawableObject)tiles.get(tiles.size()-1)).scale.isTweenFinished() && !finished) {
                if (!loopOnComplete) {
                    this.startMidpoint();
                } else {
                    if (nextScreen == null) {
                        nextScreen = new LevelSelectMap();
                        this.addChild(nextScreen);
                    }
                }
            }
        }
    }
}
