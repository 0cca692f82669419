/*
 * A collectible actor that bobs in place with a pulsing yellow outline until a body touches it. On
 * that collision it records itself with LevelManager, stops and rises while shrinking, shows a
 * running "collected / total" label on the touching body, plays a sound and starts a trailing
 * sparkle emitter. A local trigger then posts "finish_collect" back to the nut, which marks it
 * dead and fires a final sparkle burst. update() does lazy setup, tick() animates (bobbing before
 * collection, spinning after), and deserialize/copyInto carry the state that must survive loading
 * and copying.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.OutlineDrawer;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.HandlePolicy;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Text;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Velocity;
import com.dranotec.particle.Generator;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.ParticleSystem;

final public class Nut extends Actor {
    /**
     * Set once, by the first accepted collision; it switches tick() from bobbing to spinning and
     * is not carried by copyInto, so copies start uncollected.
     */
    private boolean collected;
    /**
     * Guards the one-time capture of originY; copyInto carries it, so a copy made after the first
     * update keeps the source's originY instead of re-reading its own Y.
     */
    private boolean initialized = false;

    /**
     * Takes the first object in the loaded "dat/objects/nut" asset and returns copy() of it, which
     * builds a new Nut through copyInto rather than handing back the loaded instance.
     */
    private static Nut loadTemplate() {
        return (Nut) ((Nut)Asset.load("dat/objects/nut").get(0)).copy();
    }

    /**
     * Private: instances come from deserialize, copy or loadTemplate. The "indestructible" tag is
     * set on every nut.
     */
    private Nut() {
        super("nut");
        collected = false;
        addTag("indestructible");
    }

    /**
     * Y of the location at the first update, exposed by getBaseY(). Bobbing moves origin, not
     * location, so this value stays the resting height.
     */
    private float originY;
    /** Random start of the bobbing wave, picked at the first update. */
    private float phase;
    /**
     * Ghost nuts still collect, but they get no count label and no all-collected sound.
     */
    private boolean ghost = false;

    @Override
    final public void update() {
        // Skipping here also skips the lazy setup below.
        if(skipUpdate) {
            return;
        }

        super.update();

        cullable = true;
        if(!initialized) {
            initialized = true;
            originY = location.getY();
        }

        // Zero means "not yet picked", so a zero draw is simply drawn again on a later update. The
        // 0..64 offset keeps neighbouring nuts out of step in tick().
        if(phase == 0) phase = 64.0f * Geometry.random();

        // The name check keeps repeated updates from stacking outlines. Alpha tweens from 0.75 to
        // 1.0 over one second, with the REVERSE finish policy applied at the end.
        if(this.hasChild("outline") == false) {
            OutlineDrawer outline = new OutlineDrawer("outline");
            outline.color.set(1.0f, 0.9f, 0.2f, 0.75f);
            outline.color.tweenTo(1.0f, 0.9f, 0.2f, 1.0f, 1.0f,
                        EaseType.HERMITE);
            outline.color.tween.finishPolicy = FinishPolicy2.REVERSE;
            this.addChild(outline);
        }
    }

    public final float getBaseY() {
        return originY;
    }

    /**
     * Replaces the graphics asset and greys the tint; the flag is also copied by copyInto.
     */
    public final void makeGhost() {
        ghost = true;
        graphics.reset();
        graphics.setAsset(Asset.load("gfx/objects/nut_ghost"));
        color.set(0.5f, 0.5f, 0.5f, 1.0f);
    }

    public final boolean isGhost() {
        return ghost;
    }

    @Override
    final public void handleEvent(Event e) {
        if(e.type == EventType.GAME) {
            if(!e.isHandled()) {
                if(e.name.equals("collision")) {
                    ContactPair contact = (ContactPair)e.data;
                    // needsUpdate works as a one-shot latch: the first collision from a collider
                    // without "no_collect" clears it. Every later collision still reaches the
                    // consume at the end but does nothing.
                    if(needsUpdate && !contact.colliderB.hasTag("no_collect")) {
                        needsUpdate = false;
                        collected = true;
                        // A zero velocity limit stops physics motion, so only the tween moves the
                        // nut: it rises 100 units (negative Y) over 0.25 s while shrinking to a
                        // quarter size.
                        location.velocity.setLimit(0, 0);
                        location.tweenTo(location.getX(),
                                location.getY() - 100,
                                location.getZ(),
                                0.25f,
                                EaseType.EASEOUT);
                        scale.tweenTo(0.25f, 0.25f, 0.33f, EaseType.EASEOUT);
                        // When the rise tween ends and "reached_target_location" fires, this
                        // trigger posts "finish_collect" to the nut, which is handled in the
                        // branch below.
                        addTrigger(new Trigger("kill", new Event(this, EventType.GAME, "reached_target_location"),
                                        new Event(this, EventType.GAME, "finish_collect"),
                                        Scope.LOCAL));

                        // Recording happens before the counts are read, so getNutCount() already
                        // includes this nut.
                        LevelManager.recordNut(this);

                        DrawableObject obj = ((ContactPair)e.data).bodyB;
                        DrawableObject text = null;

                        boolean play_special = false;
                        Nut nut = this;
                        // With a ghost nut or skipIntro, neither the label nor the special sound
                        // is made, so play_special stays false and the ordinary sound plays.
                        if(!nut.ghost && !LevelManager.skipIntro) {
                            int collected = LevelManager.getNutCount();
                            int total = LevelManager.getNutTotal();

                            if(collected != 0 && total != 0) {
                                float a = 0;
                                // A label left on the same body by an earlier pickup is removed,
                                // and its alpha becomes the new label's start. Quick pickups
                                // therefore continue the fade instead of flashing, and a first
                                // pickup fades in from 0.
                                if((text = obj.getChildByName("nut_text")) != null) {
                                    a = text.color.alpha;
                                    obj.removeChild(obj.getChildByName("nut_text"));
                                }
                                // Keeps the start of the alpha tween different from its 1.0
                                // target.
                                if(a == 1.0f) {
                                    a = 0.99f;
                                }

                                text = new Text("nut_text", Asset.load("fnt/pixfont32"));
                                text.color.set(1.0f, 0.9f, 0.2f, a);
                                text.color.tweenTo(1.0f, 0.9f, 0.2f, 1.0f, 2.0f,
                                            EaseType.EXPOOUT);
                                ((Text)text).setText(collected + " / " + total);
                                // The label is a child of the touching body, so this places it 64
                                // units above that body.
                                text.location.set(0, -64, location.getZ());
                                text.scale.set(0.75f, 0.75f);

                                obj.addChild(text);
                                text.location.owner.point = null;

                                // Two-stage removal: the first "reached_target_color" (fade-in
                                // done) starts a one-second fade to 0 and enables "kill". The next
                                // one (fade-out done) then kills the label.
                                text.addTrigger(new Trigger("fade_out",
                                                new Event(text, EventType.GAME, "reached_target_color"),
                                                new Event[] {
                                                new Event(text, EventType.GAME,
                                                        "color.tweenTo",
                                                        new Object[] {1.0f, 0.9f, 0.2f, 0.0f, 1.0f, EaseType.EXPOIN}),
                                                new Event(text, EventType.GAME,
                                                            "enable_trigger",
                                                            "kill")
                                                },
                                                Scope.LOCAL));
                                text.getTrigger("fade_out").handlePolicy = HandlePolicy.CATCH;

                                text.addTrigger(new Trigger("kill",
                                                new Event(text, EventType.GAME, "reached_target_color"),
                                                new Event(text, EventType.GAME, "kill"),
                                                Scope.LOCAL));
                                // Disabled at first, so the end of the fade-in does not remove the
                                // label.
                                text.getTrigger("kill").enabled = false;

                                // For example, 12 of 12 plays "all_collect" at 0.8 volume and
                                // suppresses the ordinary "nut_collect" sound.
                                if(collected == total) {
                                    play_special = true;
                                    SoundPlayer sp = SoundPlayer.create("all_collect",
                                                                    Asset.load("snd/sfx/all_collect"));
                                    sp.setVolume2(0.8f);
                                    SoundPlayer.play2(sp);
                                }
                            }
                        }

                        if(!play_special) {
                            SoundPlayer sp = SoundPlayer.create("nut_collect",
                                                            Asset.load("snd/sfx/nut_collect"));
                            sp.setVolume2(0.75f);
                            SoundPlayer.play2(sp);
                        }

                        location.toArray();
                        // Trail effect: the generator is a child of the nut, so it follows the
                        // rising nut. It emits for one second into the layer one step behind the
                        // nut (Z - 1).
                        ParticleSystem psys = new ParticleSystem("sparkle_psys");
                        psys.location.set(0.0f, 0.0f, location.getZ());
                        Engine.scene.add(psys);

                        DrawableObject ptemp = DrawableObject.create("sparkle_part");
                        ptemp.color.set(1.0f, 0.9f, 0.2f, 1.0f);
                        ptemp.graphics.setAsset(Asset.load("gfx/pixel"));
                        ptemp.scale.set(16.0f, 16.0f);
                        ptemp.scale.tweenTo(1.5f, 0.8f, 0.1f, EaseType.CONSTANT);
                        ptemp.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
                        ptemp.origin.set(-0.5f, 0, 0);
                        ptemp.origin.tweenTo(0.5f, 0, 0, 0.1f, EaseType.CONSTANT);
                        ptemp.origin.tween.finishPolicy = FinishPolicy2.REVERSE;

                        DrawableObject pgroup = DrawableObject.create("sparkle_part");
                        pgroup.addChild(ptemp);

                        pgroup.scale.set(1.0f, 1.0f);
                        pgroup.scale.tweenTo(0.0f, 0.0f, 0.33f, EaseType.CONSTANT);
                        pgroup.layoutFrozen = true;
                        pgroup.location.fixed = true;

                        Generator gen = new Generator("gen", pgroup);
                        gen.handleEvent(new Event(gen, EventType.SETTER, "set_emission_time", 1.0f));
                        gen.restart();
                        // For example, 12 particles become 6 when the "particle_amount" setting is
                        // "low".
                        gen.amount = 12.0f;

                        if(Engine.settings.hasKey("particle_amount") == true) {
                            String amount = Engine.settings.getString("particle_amount");
                            if(amount.equals("low")) {
                                gen.amount *= 0.5f;
                            }
                        }

                        gen.setSize(35.0f, 35.0f);
                        gen.randomizeLocation = true;
                        gen.isInstant = false;
                        gen.particleLife = 0.5f;
                        gen.initialVelocity.set(0, 0);
                        gen.initialVelocity.decay = 0.89f;
                        gen.useEvenSpread = true;
                        gen.randomizeDirection = 1.0f;
                        gen.randomizeInitialVelocity = 0.25f;
                        gen.location.set(0.0f, 0.0f, location.getZ() - 1);

                        addChild(gen);
                        gen.target = Engine.scene.getLayer(location.getZ() - 1);
                        psys.addObject(gen);

                        Gravity gravity = new Gravity("gravity", Velocity.obtain(0.0f, 50.0f));
                        gravity.acceleration.setLimit(0.0f, 750.0f);
                        psys.addObject(gravity);
                    }

                    e.consume();
                }
                else if(e.name.equals("finish_collect")) {
                    // Marking the actor dead ends it; the burst below is a separate scene object,
                    // so it outlives the nut.
                    dead = true;

                    // The position is captured before the nut goes, so the burst starts where the
                    // nut finished its rise.
                    float[] pos = location.toArray();
                    ParticleSystem psys = new ParticleSystem("sparkle_psys");
                    psys.location.set(0.0f, 0.0f, location.getZ());
                    Engine.scene.add(psys);

                    DrawableObject ptemp = DrawableObject.create("sparkle_part");
                    ptemp.graphics.setAsset(Asset.load("gfx/effect/sparkle"));
                    ptemp.scale.set(0.5f, 0.5f);
                    ptemp.scale.tweenTo(1.5f, 1.5f, 0.1f, EaseType.CONSTANT);
                    ptemp.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
                    ptemp.color.set(1.0f, 0.9f, 0.2f, 1.0f);

                    DrawableObject pgroup = DrawableObject.create("sparkle_part");
                    pgroup.addChild(ptemp);

                    pgroup.scale.set(1.0f, 1.0f);
                    pgroup.scale.tweenTo(0.0f, 0.0f, 0.75f, EaseType.CONSTANT);
                    pgroup.removeIfOffscreen = true;

                    Generator gen = new Generator("gen", pgroup);
                    gen.handleEvent(new Event(gen, EventType.SETTER, "set_emission_time", 0.0f));
                    gen.restart();
                    gen.amount = 8.0f;

                    if(Engine.settings.hasKey("particle_amount") == true) {
                        String amount = Engine.settings.getString("particle_amount");
                        if(amount.equals("low")) {
                            gen.amount *= 0.5f;
                        }
                    }

                    // An instant burst of 8 (4 on "low") sparkles launched at speed 950, decaying
                    // by 0.89 and pulled down by the capped gravity, living one second.
                    gen.isInstant = true;
                    gen.particleLife = 1.0f;
                    gen.initialVelocity.set(950, 0);
                    gen.initialVelocity.decay = 0.89f;
                    gen.useEvenSpread = true;
                    gen.randomizeDirection = 1.0f;
                    gen.randomizeInitialVelocity = 0.25f;
                    gen.location.set(pos[0], pos[1], location.getZ());

                    psys.addObject(gen);

                    Gravity gravity = new Gravity("gravity", Velocity.obtain(0.0f, 50.0f));
                    gravity.acceleration.setLimit(0.0f, 750.0f);
                    psys.addObject(gravity);

                    e.consume();
                }
            }
        }

        // Events not consumed here, including collisions rejected by type, fall through to Actor's
        // handling.
        if(e.isConsumed() == false) {
            super.handleEvent(e);
        }
    }

    @Override
    final public void tick(float delta) {
        // The rotation step scales with delta, 60 units per unit of delta.
        if(collected) {
            rotation.rotateBy(delta * 60.0f);
        }
        else {
            // Origin Y = 8·sin((phase + time)·3), so the nut swings ±8 units with a period of 2π/3
            // ≈ 2.09 time units.
            origin.set(0.0f, 8.0f * (float)Math.sin((phase + Engine.time) * 3.0f));
        }

        super.tick(delta);
    }

    private static Nut deserializeNew(String in) {
        return deserialize(in, null);
    }

    /**
     * Reads "<Nut>" data into obj, or into a new Nut when obj is null. A "base" block goes through
     * Actor.deserialize into the same object before or after any "deserialize_action".
     */
    public static Nut deserialize(String in, Nut obj) {
        DataReader ir = new DataReader(in);

        if(!ir.header().equals("<Nut>")) {
            ErrorReport error = ErrorReport.create("data_cast_fail");
            error.setMessage(ir.header() + " =/= <Nut>");
            Event.raise(null, EventType.ERROR, "data_cast_fail", error);
        }
        if(obj == null) {
            obj = new Nut();
        }
        while(ir.hasNext()) {
            String nm = ir.next();
            if(nm.equals("base")) {
                // create base copy in obj
                Actor.deserialize(ir.next(), obj);
            }
            else if(nm.equals("deserialize_action")) {
                obj.deserializeAction("<Nut>", ir.next());
            }
        }
        return obj;
    }
    
    @Override
    public final Copyable copy() {
        return copyInto(new Nut());
    }
    
    /**
     * Copies Actor state plus originY, initialized and ghost. collected and phase are not copied,
     * so the copy bobs with its own freshly picked phase.
     */
    @Override
    public final Copyable copyInto(Copyable o) {
        if(o == null) {
            o = new Nut();
        }
        Nut new_o = (Nut)o;

        super.copyInto(o);

        new_o.originY = originY;
        new_o.initialized = initialized;

        new_o.ghost = ghost;
        
        return new_o;
    }

    /**
     * Same result as copy().
     */
    @Override
    public final Object clone() {
        return copy();
    }
}
