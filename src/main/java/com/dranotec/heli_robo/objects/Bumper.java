/*
 * A bumper actor that stays in place and throws back any actor whose contact collider is named
 * "actor_cbb" and that lacks the "bumper_immune" tag. update fixes the bumper's weight and
 * position range, then looks up four corner child drawables by name. handleEvent and tick use
 * those corners, so update must run before them. On each bounce handleEvent spreads the corners
 * with a springy tween and sets flashTimer; tick counts the timer down and then snaps the corners
 * back, and it also tints the bumper red at low health. takeDamage adds smoke as health drops, and
 * onDeath spawns explosion effects only while the bumper is in view.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.SmokeEmitter;
import com.dranotec.heli_robo.TrailSprite;

public final class Bumper extends Actor {

    /**
     * Corner children found by name in update; they must exist as "up_left", "up_right",
     * "down_left" and "down_right", because handleEvent and tick use them without a null check.
     */
    private DrawableObject upLeft;
    private DrawableObject upRight;
    private DrawableObject downLeft;
    private DrawableObject downRight;
    /**
     * Seconds left of the bounce spread; each bounce sets it to 0.5 and tick counts it down.
     */
    private float flashTimer = 0f;

    /**
     * Multiplier on the base bounce speed of 800, read from the "force" key and carried over by
     * copyInto; for example, a force of 1.5 throws actors back at 1200.
     */
    private float force = 1f;

    /**
     * Private, so instances come only from deserialize and copy.
     */
    private Bumper(final String INN_name) {
        super(INN_name);
        cullable = true;
    }

    @Override
    public final void update() {
        if (skipUpdate) return;

        super.update();

        quickDraw = false;

        // The weight is set again on every update. Each range has equal ends, so it has zero width
        // at the coordinate the bumper holds when update runs.
        setProperty("weight", 29f);
        location.rangeX = Range.create(location.getX(), location.getX());
        location.rangeY = Range.create(location.getY(), location.getY());

        // get child refs
        upLeft = getChildByName("up_left");
        upRight = getChildByName("up_right");
        downLeft = getChildByName("down_left");
        downRight = getChildByName("down_right");

        cullable = true;
    }

    @Override
    public final void takeDamage(final HitData DAT_hit) {
        super.takeDamage(DAT_hit);

        // Fraction of health left. For example, 30 of 90 gives 0.333, which falls in the first
        // branch. A smoke emitter at 80% of the bumper's size is added unless a CSmoke child is
        // already there.
        float remaining = health.getCurrent() / health.getMax();

        // The two thresholds are 1/3 and 2/3 as floats. Above two-thirds health no smoke is added,
        // and the CSmoke check stops repeated hits from stacking emitters.
        if(remaining <= 0.33333334f){
            if(!hasComponent("CSmoke")){
                addChild(new SmokeEmitter(getWidth() * 0.8f, getHeight() * 0.8f));
            }
        } else if(remaining <= 0.6666667f){
            if(!hasComponent("CSmoke")){
                addChild(new SmokeEmitter(getWidth() * 0.8f, getHeight() * 0.8f));
            }
        }
    }

    @Override
    public final void onDeath() {
        // The visual and sound effects run only while the camera sees the bumper; the object_die
        // event and super.onDeath run either way.
        if(isInView(Engine.camera)){
            DrawableObject CON_explosion = DrawableObject.create("explosion");
            CON_explosion.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
            CON_explosion.location.setPosition(location.getX(), location.getY(), 2000.0f);
            // This trigger fires "kill" on the explosion once its animation stops, so the effect
            // removes itself.
            CON_explosion.addTrigger(new Trigger("kill", new Event(CON_explosion, EventType.GAME, "animation_stop"), new Event(CON_explosion, EventType.GAME, "kill"), Scope.LOCAL));
            Engine.scene.addObject(CON_explosion);
            LevelManager.spawnJunkPieces(location.getX(), location.getY(), 20f);
            for(int i = 0 ; i < 30 ; i++){
                TrailSprite SPT = new TrailSprite("part", new Color2(1f, 1f, 1f, 1f), new Color2(1f, 0.75f, 0.5f, 1f));
                SPT.location.setPosition(location.getX(), location.getY(), 1999f);
                // x is random() times 500 and y is random() times 500 minus 300; a random value of
                // 0.5 gives a velocity of (250, -50).
                SPT.location.velocity.set((Geometry.random() * 500f), (Geometry.random() * 500f) - 300f);
                SPT.shrinkChildren = false;
                Engine.scene.addObject(SPT);
            }
            SoundPlayer S_bang = SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1"));
            SoundPlayer.play2(S_bang);
        }

        // The death event is sent before the base class finishes its own death handling.
        Event.dispatch(new Event(this, EventType.GAME, "object_die"));
        super.onDeath();
    }

    @Override
    public final void handleEvent(final Event EVN) {
        if(EVN.type == EventType.GAME){
            if(EVN.source != null && !EVN.isBlocked()){
                if(EVN.name.equals("collision") == true){
                    ContactPair CON_contact = (ContactPair)EVN.data;
                    // Only contacts whose second collider is named "actor_cbb" are handled, and
                    // bodyB is cast to Actor. The event is consumed even for immune actors, so the
                    // base class never sees these collisions.
                    if(CON_contact.colliderB.name.equals("actor_cbb")){
                        Actor ACT = (Actor)CON_contact.bodyB;
                        if(!ACT.hasTag("bumper_immune")){
                            // The return velocity is the negated contact normal, normalized and
                            // scaled by 800 times force; a normal of (0, 1) with force 1 gives (0,
                            // -800).
                            Vector2 VEC_return = CON_contact.contactNormal.copy();
                            VEC_return.negate();
                            VEC_return.normalize();
                            VEC_return.scale(800f * force);

                            SoundPlayer dspo_bounce = SoundPlayer.create("bounce", Asset.load("snd/sfx/bounce"));
                            SoundPlayer.play2(dspo_bounce);

                            // The actor's velocity is overwritten rather than added to. The actor
                            // is then told about the new velocity through two events.
                            ACT.location.velocity.set(VEC_return.getX(),VEC_return.getY());
                            ACT.handleEvent(new Event(this, EventType.GAME, "velocity_resolution", VEC_return));
                            ACT.handleEvent(new Event(this, EventType.GAME, "hit_velocity_affecting_object"));

                            if(ACT instanceof Mocopter){
                                Mocopter MCO = (Mocopter)ACT;
                                MCO.stopVelocity();
                            }

                            // handle animation (if any)
                            upLeft.location.setPosition(0f, 0f);
                            upLeft.location.tweenTo(-8f, -8f, 0f, 0.5f, EaseType.ELASTICOUT);
                            upRight.location.setPosition(0f, 0f);
                            upRight.location.tweenTo(8f, -8f, 0f, 0.5f, EaseType.ELASTICOUT);
                            downLeft.location.setPosition(0f, 0f);
                            downLeft.location.tweenTo(-8f, 8f, 0f, 0.5f, EaseType.ELASTICOUT);
                            downRight.location.setPosition(0f, 0f);
                            downRight.location.tweenTo(8f, 8f, 0f, 0.5f, EaseType.ELASTICOUT);

                            flashTimer = 0.5f;
                        }
                        EVN.consume();
                    }

                }
            }
        }
        // Events not consumed above, including non-bumping collisions, fall through to the base
        // class.
        if(!EVN.isConsumed()) super.handleEvent(EVN);
    }

    @Override
    public final void tick(final float FLT_delta) {
        // tick is skipped only when the bumper is invisible and also has no enabled body.
        if(!isVisible() && (getBody() == null || !getBody().isEnabled())) return;
        super.tick(FLT_delta);

        if(flashTimer > 0f) flashTimer -= FLT_delta;
        // After the timer runs out, the corners are pinned at the origin on every tick; the timer
        // can sit slightly below zero until the next bounce.
        if(flashTimer <= 0f){
            upLeft.location.setPosition(0f, 0f);
            upRight.location.setPosition(0f, 0f);
            downLeft.location.setPosition(0f, 0f);
            downRight.location.setPosition(0f, 0f);
        }

        // compute color
        float FLT_health = health.getCurrent() / health.getMax();
        float FLT_time = Engine.getTime();
        color.set(1f, 1f, 1f, 1f);
        // The tint is white unless the engine time is an exact multiple of 4 (at 20% health or
        // less) or of 16 (at 50% or less). For example, 40 of 100 health gives 0.4, so only the
        // multiple-of-16 test applies.
        if(FLT_health <= 0.2f && FLT_time % 4f == 0f) color.set(1f, 0f, 0f, 1f);
        else if(FLT_health <= 0.5f && FLT_time % 16f == 0f) color.set(1f, 0f, 0f, 1f);
    }

    /**
     * Builds a fresh Bumper from data by delegating with a null target.
     */
    private static Bumper deserializeNew(final String INN_data) {
        return deserialize(INN_data, null);
    }

    public static Bumper deserialize(final String INN_data, Bumper NN_obj /*NULL*/) {
        DataReader RDR_data = new DataReader(INN_data);
        // A type mismatch sends a data_cast_fail ERROR event, but parsing still continues.
        if(!RDR_data.readType().equals("<Bumper>")){
            ErrorReport ERR_error = ErrorReport.create("data_cast_fail");
            ERR_error.addDetail(RDR_data.readType() + " =/= <Bumper>");
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", ERR_error);
        }

        // With no target given, a new Bumper named "obj" is filled.
        if(NN_obj == null) NN_obj = new Bumper("obj");
        while(RDR_data.hasNext()){
            String STR_key = RDR_data.readKey();

            // Only the keys "force", "base" and "deserialize_action" affect the object.
            if(STR_key.equals("force")){
                NN_obj.force = RDR_data.readFloat();
            } else if(STR_key.equals("base")){
                // The "base" value is handed to Actor.deserialize, which fills the inherited state
                // of this same object.
                Actor.deserialize(RDR_data.readKey(), NN_obj);
            } else if(STR_key.equals("deserialize_action")){
                // The deserialize_action value is kept as a property under the key "<Bumper>".
                NN_obj.setProperty("<Bumper>", RDR_data.readKey());
            }
        }

        return NN_obj;
    }

    @Override
    public final Copyable copy() {
        Copyable CL_target = new Bumper(name);
        return copyInto(CL_target);
    }

    @Override
    public final Copyable copyInto(Copyable CL_target /*NULL*/) {
        // A null target gets a new Bumper. Only the base actor state and force are copied, so the
        // copy has no corner references and a flashTimer of 0 until its own update runs.
        if(CL_target == null) CL_target = new Bumper(new String(name));
        Bumper NW_obj = (Bumper)CL_target;
        super.copyInto(NW_obj);

        NW_obj.force = force;
        return NW_obj;
    }

    @Override
    public final Object clone() {
        // clone returns a deep copy made through copy and copyInto.
        return copy();
    }
}
