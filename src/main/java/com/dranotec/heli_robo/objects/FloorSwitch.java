/*
 * A pressure switch driven by game events. A collision between its switch_cbb collider and another
 * body's actor_cbb presses it, unless that body is tagged cannot_press_buttons, and a sensor_off
 * event releases it. press and release are paired by the pressed flag. They shift the switch shape
 * by +64 and back on y, change animation, dispatch gate or switch events chosen by gateNumber and
 * the multilock tag, play a sound, and show or hide a decal layer. A body touching through
 * dome_cbb holds the switch inactive until that body reports actor_destroyed.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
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
import com.dranotec.engine.Shape;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.a.collision.ContactPair;

public final class FloorSwitch extends Actor {
    /**
     * -1 means no linked gate; parseInto sets it from gate_number.
     */
    private int gateNumber;
    /**
     * The body that collided through dome_cbb. While it is set, needsUpdate is false and
     * collisions are ignored.
     */
    private Actor domeObject;
    /**
     * Set once the dome body is destroyed, so a later dome_cbb contact never holds the switch
     * again.
     */
    private boolean domeReleased;
    private boolean pressed;
    private Body sensor;
    /**
     * Set by update when the type_path property names the medium switch prototype.
     */
    private boolean medium;
    /**
     * The last body that pressed the switch. It is cleared when that body dispatches object_die.
     */
    private Actor pressingObject;

    private FloorSwitch(String name) {
        super(name);
        this.cullable = true;
        this.needsRedraw = true;
        this.gateNumber = -1;
        this.domeObject = null;
        this.domeReleased = false;
        this.pressed = false;
        this.sensor = null;
        this.medium = false;
        this.pressingObject = null;
        this.addTag("pushable");
    }

    /**
     * Returns at once if already pressed, so repeated collisions while something rests on the
     * switch send the events and play the sound only once.
     */
    private void press() {
        if (this.pressed) return;
        this.pressed = true;
        this.graphics.playAnimation("on");
        this.graphics.currentSprite.setFrame(0);
        // The release call reverses this with -64. The pressed flag keeps the two calls paired,
        // so the offset never builds up.
        this.getChildByName("switch_cbb_shape").location.translate(0, 64);
        System.err.println("ACTIVATE!! " + this.gateNumber);
        // With a gate number, a plain switch sends channel_toggle here and again on release, while
        // a multilock switch sends gate_unlock here and gate_lock on release. Without a gate
        // number, only switch_press is sent.
        if (this.gateNumber != -1) {
            // Open a linked gate, if necessary.
            if (!this.hasTag("multilock")) {
                Event.dispatch(new Event(this, EventType.GAME,
                    "channel_toggle", this.gateNumber));
            }
            else {
                Event.dispatch(new Event(this, EventType.GAME,
                    "gate_unlock", this.gateNumber));
            }
        }
        else {
            Event.dispatch(new Event(this, EventType.GAME, "switch_press"));
        }

        // Play a sound.
        final SoundPlayer sound = SoundPlayer.create("button_press",
            Asset.load("snd/sfx/button_press"));
        sound.setVolume2(2.0f);
        SoundPlayer.play2(sound);

        // Show the linked object.
        final DrawableObject decal = Engine.scene.findLayer(
            (-1000.0f + 100.0f - this.gateNumber) / 1000.0f
        );
        if (decal != null) {
            decal.isInvisible = false;
        }
    }

    private void release() {
        // Mirrors press: it returns unless pressed, and it undoes the shape offset, the gate event
        // and the decal.
        if (!this.pressed) return;

        this.pressed = false;
        this.graphics.playAnimation("going_off");
        this.graphics.currentSprite.setFrame(0);
        this.getChildByName("switch_cbb_shape").location.translate(0, -64);
        // A switch without a gate number dispatches nothing on release, since switch_press has no
        // counterpart.
        if (this.gateNumber != -1 && !this.hasTag("multilock")) {
            Event.dispatch(new Event(this, EventType.GAME,
                "channel_toggle", this.gateNumber));
        }
        else if (this.gateNumber != -1) {
            Event.dispatch(new Event(this, EventType.GAME,
                "gate_lock", this.gateNumber));
        }

        // Play a sound.
        final SoundPlayer sound = SoundPlayer.create("button_release",
            Asset.load("snd/sfx/button_release"));
        sound.setVolume2(2.0f);
        SoundPlayer.play2(sound);

        // Hide the linked object.
        final DrawableObject decal = Engine.scene.findLayer(
            (-1000.0f + 100.0f - this.gateNumber) / 1000.0f
        );
        if (decal != null) {
            decal.isInvisible = true;
        }
    }

    @Override
    public void handleEvent(final Event event) {
        // Events without a source skip all cases here. Blocked events skip the collision,
        // sensor_off and animation_stop cases but still reach the dome and object_die checks
        // below.
        if (event.type == EventType.GAME && event.source != null) {
            if (!event.isBlocked()) {
                // needsUpdate is false while a dome holds the switch, so collisions are ignored
                // then.
                if (event.name.equals("collision") && this.needsUpdate) {
                    ContactPair contact = (ContactPair)event.data;
                    if (contact.colliderA.name.equals("switch_cbb")) {
                        if (contact.colliderB.name.equals("actor_cbb")) {
                            // A body tagged cannot_press_buttons still has its contact consumed,
                            // so it neither presses the switch nor reaches Actor's handling.
                            if (!contact.bodyB.hasTag("cannot_press_buttons")) {
                                System.err.println("Pressed by " + contact.bodyB.name);
                                this.press();
                                this.pressingObject = (Actor)contact.bodyB;
                            }
                            event.consume();
                        }
                        else if (
                            contact.colliderB.name.equals("dome_cbb") &&
                            !this.domeReleased
                        ) {
                            // Turning off needsUpdate freezes the switch until actor_destroyed
                            // arrives from this same body.
                            this.needsUpdate = false;
                            this.domeObject = (Actor)contact.bodyB;
                            event.consume();
                        }
                    }
                }
                // Release happens only while the switch itself is visible; the event is consumed
                // either way.
                if (event.name.equals("sensor_off") && this.isVisible()) {
                    if (
                        this.pressed &&
                        // Release only when nothing presses it or the pressing object is still visible.
                        (this.pressingObject == null || (this.pressingObject != null && this.pressingObject.isVisible()))
                    ) {
                        this.release();
                    }
                    event.consume();
                }
                if (event.name.equals("animation_stop")) {
                    // press starts the on animation and release starts going_off. When either one
                    // ends, the switch settles into on_static or off.
                    if (this.graphics.currentSprite.name.equals("on")) {
                        this.graphics.playAnimation("on_static");
                    }
                    else {
                        this.graphics.playAnimation("off");
                    }
                    event.consume();
                }
            }
            // This sits outside the blocked test, so the dome is released even by a blocked event.
            if (this.domeObject != null && event.source == this.domeObject && event.name.equals("actor_destroyed")) {
                this.needsUpdate = true;
                this.domeReleased = true;
                this.domeObject = null;
                event.consume();
            }
            // Once the presser dies it is forgotten, so a later sensor_off takes the
            // pressingObject == null path.
            if (event.name.equals("object_die") && event.source == this.pressingObject) {
                this.pressingObject = null;
                event.stop();
            }
        }
        if (!event.isConsumed()) super.handleEvent(event);
    }

    @Override
    public void update() {
        if (this.skipUpdate) return;
        super.update();

        // medium is set from the type_path property on each update and is never cleared here.
        if ("dat/objects/switch_med".equals(this.getProperty("type_path"))) {
            this.medium = true;
        }
        if (this.medium) {
            // An existing sensor component is reused, so the taller sensor is built only when none
            // is found.
            this.sensor = (Body)this.getComponent("sensor");
            if (this.sensor == null) {
                // Build a sensor from a copy of the switch shape, twice as tall, so that what rests
                // on the switch stays inside it.
                final Shape shape = (Shape)this.getChildByName(
                    "switch_cbb_shape"
                ).copy();
                shape.scale.set(1, 2);
                this.sensor = new Body("sensor");
                this.sensor.sensor = true;
                this.sensor.setShape(shape);
                this.sensor.sizeToOwner = false;
                this.addChild(this.sensor);
                this.sensor.getShape().color.set(0, 1, 1, 1);
            }
            // The sensor is stored in the actor_sensor group on every update, not only when first
            // built.
            CollisionSystem.store("actor_sensor", this.sensor);
        }
        // GAME event registration happens here, in update, on each call.
        Event.register(this, EventType.GAME);
    }

    @Override
    public void tick(final float dt) {
        // Invisible switches skip Actor's tick entirely.
        if (!this.isVisible()) return;
        super.tick(dt);
    }

    private static FloorSwitch deserializeNew(final String path) {
        return parseInto(path, null);
    }

    /**
     * A header other than <Switch> dispatches data_cast_fail, but parsing goes on. A null data
     * yields a new switch named obj.
     */
    public static FloorSwitch parseInto(final String path, FloorSwitch data) {
        final DataReader in = new DataReader(path);
        final String header = in.readHeader();
        if (!header.equals("<Switch>")) {
            final ErrorReport report = ErrorReport.create("data_cast_fail");
            report.setMessage(
                in.readHeader() + " =/= <Switch>"
            );
            Event.dispatch(
                null, EventType.ERROR, "data_cast_fail", report
            );
        }
        if (data == null) {
            data = new FloorSwitch("obj");
        }
        while (in.hasNext()) {
            final String token = in.nextString();
            if (token.equals("gate_number")) {
                // If gate_number appears more than once, the last value wins.
                data.gateNumber = in.nextInt();
            }
            else if (token.equals("base")) {
                Actor.deserialize(in.nextString(), data);
            }
            else if (token.equals("deserialize_action")) {
                data.applyAction("<Switch>", in.nextString());
            }
            else if (token.equals("type_path")) {
                // The prototype the switch was made from; a medium switch is told by it.
                data.setProperty("type_path", in.nextString());
            }
        }
        return data;
    }

    @Override
    public Copyable copy() {
        return this.copyInto(new FloorSwitch(this.name));
    }

    @Override
    public Copyable copyInto(Copyable data) {
        if (data == null) {
            data = new FloorSwitch(new String(this.name));
        }
        final FloorSwitch other = (FloorSwitch)data;
        super.copyInto(data);
        // Only gateNumber and pressed are copied beyond Actor's state. The dome, presser and
        // medium fields keep their constructor values, and update looks up or builds the sensor
        // and re-derives medium.
        other.gateNumber = this.gateNumber;
        other.pressed = this.pressed;
        return data;
    }

    @Override
    public Object clone() { return this.copy(); }
}
