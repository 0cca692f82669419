/*
 * An actor that a PropGrabber plugs into to drive a numbered channel. Each update ensures a sensor
 * Body built from the child shape "actor_sensor_shape", registers it with CollisionSystem and
 * subscribes to GAME and SYSTEM events. A collision reported through the sensor locks the grabber.
 * A collision through any other collider activates the switch once: it posts a channel or gate
 * event, plays a sound and reveals the channel's layer, then pins the grabber to the switch. An
 * "object_die" from the plugged grabber drops the reference.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Range;
import com.dranotec.engine.Shape;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.heli_robo.enemy.PropGrabber;

final public class PlugSwitch extends Actor {
    // Something a PropGrabber can plug into to activate a channel
    private PlugSwitch(final String name) {
        super(name);
        
        cullable = true;
        needsRedraw = true;

        // -1 means "no channel": activation then plays its sound but posts no channel event.
        // deserialize sets the real value.
        channel = -1;
        activated = false;

        sensor = null;
        pluggedActor = null;

        addTag("indestructible");
    }

    private int channel;
    private boolean activated;
    private float elapsed;
    private Body sensor;
    private PropGrabber pluggedActor;

    @Override
    public final void update() {
        if(skipUpdate) {
            return;
        }
        super.update();

        // The sensor is looked up on every update and built only when missing. sizeToOwner is
        // false, so the child shape, not the switch's size, defines the sensing area.
        sensor = (Body)getComponent("actor_sensor");
        if(sensor == null) {
            sensor = new Body("actor_sensor");
            sensor.sizeToOwner = false;
            sensor.setShape(
                    (Shape)getChildByName("actor_sensor_shape"));
            addChild(sensor);
        }
        CollisionSystem.put("actor_sensor", sensor);

        Event.listen(this, EventType.GAME);
        Event.listen(this, EventType.SYSTEM);
    }

    /**
     * press and release mirror each other. Without "multilock" both post "channel_toggle", so a
     * press-release pair toggles the channel twice. With "multilock" they post "gate_unlock" and
     * "gate_lock" instead.
     */
    private void press() {
        activated = true;
        System.err.println("ACTIVATE!! " + channel);
        if(channel != -1) {
            if(!hasTag("multilock")) {
                Event.post(new Event(this, EventType.GAME,
                                    "channel_toggle", Integer.valueOf(channel)));
            }
            else {
                Event.post(new Event(this, EventType.GAME,
                                    "gate_unlock", Integer.valueOf(channel)));
            }
        }
        SoundPlayer snd = SoundPlayer.create("button_press",
                Asset.load("snd/sfx/button_press"));
        snd.setVolume2(2.0f);
        SoundPlayer.play2(snd);

        // Each channel maps to a layer depth of (-900 - channel) / 1000; channel 3 gives -0.903
        // and channel -1 gives -0.899. The layer is shown on press and hidden on release.
        DrawableObject child = Engine.scene.findLayer((-900.0f - channel) / 1000.0f);
        if(child != null) {
            child.isInvisible = false;
        }
    }

    private void release() {
        activated = false;
        if(channel != -1) {
            if(!hasTag("multilock")) {
                Event.post(new Event(this, EventType.GAME,
                                    "channel_toggle", Integer.valueOf(channel)));
            }
            else {
                Event.post(new Event(this, EventType.GAME,
                                    "gate_lock", Integer.valueOf(channel)));
            }
        }
        SoundPlayer snd = SoundPlayer.create("button_release",
                Asset.load("snd/sfx/button_release"));
        snd.setVolume2(2.0f);
        SoundPlayer.play2(snd);

        DrawableObject child = Engine.scene.findLayer((-900.0f - channel) / 1000.0f);
        if(child != null) {
            child.isInvisible = true;
        }
    }

    @Override
    public final void handleEvent(Event e) {
        if(e.type == EventType.GAME && e.sender != null) {
            // needsUpdate gates all collision handling. Events with a null sender skip this block
            // and the "object_die" check.
            if(!e.isHandled() && e.name.equals("collision") && needsUpdate) {
                ContactPair contact = (ContactPair)e.data;

                // Sensor contacts only set the grabber's locked flag; activation and pinning are
                // left to the branch below.
                if(contact.colliderA == sensor)
                {
                    if(contact.bodyB instanceof PropGrabber) {
                        ((PropGrabber)contact.bodyB).locked = true;
                        e.consume();
                    }
                }

                if(contact.colliderA != sensor)
                {
                    if(contact.bodyB instanceof PropGrabber) {
                        // activated latches, so a grabber that keeps touching the switch posts the
                        // channel event and plays the sound only once. The pinning below still
                        // runs on every such contact.
                        if(activated == false) {
                            activated = true;
                            System.err.println(
                                    "ACTIVATE!! " + channel);
                            if(channel != -1) {
                                if(!hasTag("multilock")) {
                                    Event.post(new Event(this, EventType.GAME, "channel_toggle", Integer.valueOf(channel)));
                                }
                                else {
                                    Event.post(new Event(this, EventType.GAME, "gate_unlock", Integer.valueOf(channel)));
                                }
                            }
                            SoundPlayer snd = SoundPlayer.create("button_press",
                                    Asset.load("snd/sfx/button_press"));
                            snd.setVolume2(2.0f);
                            SoundPlayer.play2(snd);

                            DrawableObject child = Engine.scene.findLayer((-900.0f - channel) / 1000.0f);
                            if(child != null) {
                                child.isInvisible = false;
                            }
                        }


                        pluggedActor = (PropGrabber)contact.bodyB;
                        pluggedActor.graphics.play("plugged_in");
                        pluggedActor.hideProbes();
                        // Ranges that start and end at the switch's own X and Y hold the grabber
                        // on that single point.
                        pluggedActor.location.rangeX = Range.of(location.getX(),
                                                  location.getX());
                        pluggedActor.location.rangeY = Range.of(location.getY(),
                                                  location.getY());
                        float r = Engine.timeScale.getWrappedValue();

                        e.consume();
                    }
                }
            }

            // The reference is cleared so the switch no longer holds the dying grabber, and the
            // event is cancelled.
            if(e.name.equals("object_die")) {
                if(e.sender == pluggedActor) {
                    pluggedActor = null;
                    e.cancel();
                }
            }
        }

        if(e.isConsumed() == false) {
            super.handleEvent(e);
        }
    }
    
    @Override
    public final void tick(final float delta) {
        // Invisible switches skip Actor's tick entirely.
        if(!isVisible()) {
            return;
        }
        
        super.tick(delta);
    }

    private static PlugSwitch deserializeNew(String in) {
        return deserialize(in, null);
    }

    /**
     * Reads "<PlugSwitch>" data into obj, or into a new switch named "obj" when obj is null.
     * "channel" is read as an int, and "base" goes through Actor.deserialize into the same object.
     */
    public static PlugSwitch deserialize(String in, PlugSwitch obj) {
        DataReader ir = new DataReader(in);
        if(!ir.header().equals("<PlugSwitch>")) {
            ErrorReport error = ErrorReport.create("data_cast_fail");
            error.setMessage(ir.header() + " =/= <PlugSwitch>");
            Event.raise(null, EventType.ERROR, "data_cast_fail", error);
        }
        if(obj == null) {
            obj = new PlugSwitch("obj");
        }
        while(ir.hasNext()) {
            String nm = ir.next();
            if(nm.equals("channel")) {
                obj.channel = ir.nextInt();
            }
            else if(nm.equals("base")) {
                // create base copy in obj
                Actor.deserialize(ir.next(), obj);
            }
            else if(nm.equals("deserialize_action")) {
                obj.deserializeAction("<LaserSwitch>", ir.next());
            }
        }
        
        return obj;
    }

    @Override
    public final Copyable copy() {
        return copyInto(new PlugSwitch(name));
    }
    
    /**
     * Copies Actor state plus channel and activated. sensor and pluggedActor keep their null
     * defaults from the constructor, and update() then finds or builds the copy's own sensor.
     */
    @Override
    public final Copyable copyInto(Copyable o) {
        if(o == null) {
            o = new PlugSwitch(new String(name));
        }
        PlugSwitch new_o = (PlugSwitch)o;

        super.copyInto(o);

        new_o.channel = channel;
        new_o.activated = activated;
        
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
