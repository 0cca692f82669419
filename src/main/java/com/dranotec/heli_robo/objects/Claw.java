/*
 * An indestructible claw actor that holds the first actor of its own colour group to collide with
 * it, and lets go when a "channel_toggle" event carries its channel number. While the claw holds
 * an actor, tick turns off that actor's active and needsUpdate flags on every tick. Opening
 * happens only once: armed becomes false, the two claw halves slide 20 units apart, the held actor
 * goes back into the scene at depth 100, and tick then keeps the claw inactive. update must run
 * first to find the halves and to register the claw for GAME and SYSTEM events. serialize writes
 * the channel and the base state, and deserialize reads them back.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.actor.Actor;
import com.dranotec.a.collision.ContactPair;

public final class Claw extends Actor {

    /**
     * Starts at -1 until deserialize reads a channel; a toggle opens the claw only when its
     * Integer data equals this value.
     */
    private int channel;

    private boolean armed; // true until the claw has been opened

    /**
     * Claw halves found by name in update; opening the claw moves them without a null check.
     */
    private DrawableObject clawLeft;
    private DrawableObject clawRight;
    /**
     * The actor currently held, or null; copyInto never carries it over.
     */
    private Actor grabbed;

    private Claw(final String INN_name) {
        super(INN_name);
        cullable = true;
        needsRedraw = true;
        channel = -1;
        armed = true;
        // The "indestructible" tag is added to every claw at construction.
        addTag("indestructible");
    }

    @Override
    public final void update() {
        if(skipUpdate) return;

        super.update();

        // get child refs
        clawLeft = getChildByName("claw_left");
        clawRight = getChildByName("claw_right");

        // register for events
        Event.register(this, EventType.GAME);
        Event.register(this, EventType.SYSTEM);
    }

    /**
     * Opens the claw at most once, because armed stays false afterwards; unlike the forced drop in
     * handleEvent, it leaves needsUpdate unchanged.
     */
    private void drop() {
        if(armed){
            armed = false;
            // open the claw and release the held object
            clawLeft.location.moveBy(-20f, 0f, 0f, 2f, EaseType.ELASTICOUT);
            clawRight.location.moveBy(20f, 0f, 0f, 2f, EaseType.ELASTICOUT);

            if(grabbed != null){
                // The held actor is added back to the scene at depth 100 and turned on again
                // before the reference is cleared.
                Engine.scene.addObject(grabbed, 100f);
                grabbed.active = true;
                grabbed.needsUpdate = true;
                grabbed = null;
            }
        }
    }

    @Override
    public final void handleEvent(final Event EVN) {
        if(EVN.type == EventType.GAME){
            if(EVN.source != null && !EVN.isBlocked()){
                // Grabbing needs the claw's needsUpdate to be true, and tick clears it once the
                // claw is open. The collision is consumed whether or not anything was grabbed.
                if(EVN.name.equals("collision") == true && needsUpdate){
                    ContactPair CON_contact = (ContactPair)EVN.data;
                    if(EVN.source instanceof Actor && grabbed == null){
                        Actor NN_tar = (Actor)EVN.source;
                        // Only an actor in the claw's own colour group is held, and only while
                        // nothing else is held.
                        if(NN_tar.color.group == color.group){
                            grabbed = (Actor)EVN.source;
                            grabbed.active = false;
                            grabbed.needsUpdate = false;

                            // direct grabbed object to the back of rendering queue
                            float[] points = ((ConvexHull)CON_contact.colliderA.getShape()).getVertices();

                            // The held actor moves at once (duration 0) to the first vertex pair,
                            // one depth unit behind the claw.
                            grabbed.location.tweenTo(points[0], points[1], location.getZ() - 1f, 0f, EaseType.CONSTANT);

                            Engine.scene.addObject(grabbed, location.getZ());
                        }
                    }
                    EVN.consume();
                }
            }
            // channel_toggle is checked outside the source and blocked guard, so it is handled
            // even when the source is null or the event is blocked; its data must be an Integer.
            if(EVN.name.equals("channel_toggle") == true){
                int CHN_in = (Integer)EVN.data;
                if(CHN_in == channel){
                    // A toggle on a claw that is already open only sets active, and tick clears it
                    // again.
                    active = true;

                    Claw CLW_temp = this;
                    if(CLW_temp.armed){ // forced drop
                        CLW_temp.armed = false;
                        // open the claw and release the held object
                        CLW_temp.clawLeft.location.moveBy(-20f, 0f, 0f, 2f, EaseType.ELASTICOUT);
                        CLW_temp.clawRight.location.moveBy(20f, 0f, 0f, 2f, EaseType.ELASTICOUT);
                        CLW_temp.needsUpdate = false; // grabs no more, as tick sets for an opened claw

                        if(CLW_temp.grabbed != null){
                            Engine.scene.addObject(CLW_temp.grabbed, 100f);
                            CLW_temp.grabbed.active = true;
                            CLW_temp.grabbed.needsUpdate = true;
                            CLW_temp.grabbed = null;
                        }
                    }
                    EVN.markHandled();
                }
            }
        }
        if(!EVN.isConsumed()) super.handleEvent(EVN);
    }

    @Override
    public final void tick(final float FLT_delta) {
        // This runs before the visibility check, so the held actor stays off even while the claw
        // is invisible.
        if(grabbed != null){
            grabbed.active = false;
            grabbed.needsUpdate = false;
        }
        if(!isVisible()) return;
        super.tick(FLT_delta);

        // Once opened, the claw keeps switching itself off on every visible tick.
        if(!armed){
            needsUpdate = false;
            active = false;
        }
    }

    @Override
    public final void serialize(final DataWriter DAT_data) {
        // Only the channel and the base state are written; armed is not saved, and a restored claw
        // starts armed.
        DAT_data.begin("Claw");
        DAT_data.write("channel", channel);

        // serialize base class
        DAT_data.writeKey("base");
        super.serialize(DAT_data);
        DAT_data.end();
    }

    private static Claw deserializeNew(final String INN_data) {
        return deserialize(INN_data, null);
    }

    public static Claw deserialize(final String INN_data, Claw NN_obj /*NULL*/) {
        DataReader RDR_data = new DataReader(INN_data);
        // A type mismatch sends a data_cast_fail ERROR event, but parsing still continues.
        if(!RDR_data.readType().equals("<Claw>")){
            ErrorReport ERR_error = ErrorReport.create("data_cast_fail");
            ERR_error.addDetail(RDR_data.readType() + " =/= <Claw>");
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", ERR_error);
        }

        // With no target given, a new Claw named "obj" is filled.
        if(NN_obj == null) NN_obj = new Claw("obj");
        while(RDR_data.hasNext()){
            String STR_key = RDR_data.readKey();

            if(STR_key.equals("channel")){
                NN_obj.channel = RDR_data.readInt();
            } else if(STR_key.equals("base")){
                // The "base" value is handed to Actor.deserialize, which fills the inherited state
                // of this same claw.
                Actor.deserialize(RDR_data.readKey(), NN_obj);
            } else if(STR_key.equals("deserialize_action")){
                NN_obj.setProperty("<Claw>", RDR_data.readKey());
            }
        }

        return NN_obj;
    }

    @Override
    public final Copyable copy() {
        Copyable CL_target = new Claw(name);
        return copyInto(CL_target);
    }

    @Override
    public final Copyable copyInto(Copyable CL_target /*NULL*/) {
        if(CL_target == null) CL_target = new Claw(new String(name));
        Claw NW_obj = (Claw)CL_target;
        // The base state is copied first, then channel and armed. grabbed is set to null so that
        // two claws never share a held actor.
        super.copyInto(CL_target);

        NW_obj.channel = channel;
        NW_obj.armed = armed;
        NW_obj.grabbed = null;
        return NW_obj;
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
