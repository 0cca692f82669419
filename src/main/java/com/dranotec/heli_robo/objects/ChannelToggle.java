/*
 * Actor that shows either an "on" or an "off" child drawable and flips between them when a GAME
 * event named "channel_toggle" carries its channel number. deserialize fills it from a "<Sign>"
 * record. initialize then picks the two parts by child name, hides the one not matching the
 * current state, and subscribes to GAME events. On each matching toggle, a non-dotted instance
 * leaves the scene, changes height and rejoins it. A dotted one keeps its place and flashes in
 * draw while active.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Camera;

// combines signs and buttons
// if active, display on; otherwise display off

public final class ChannelToggle extends Actor {

    /**
     * Stays -1 until a "channel" entry is read, so before that only toggles carrying -1 match.
     */
    private int channel = -1;
    /**
     * Read from "current_state" and flipped on each matching toggle; initialize uses it to choose
     * which part starts hidden.
     */
    private boolean active;

    private DrawableObject onPart;
    private DrawableObject offPart = null;
    private boolean dotted;

    private ChannelToggle(final String tag) {
        super(tag);
        onPart = null;
        addFlag("indestructible");
    }

    @Override
    public final void initialize() {
        if (initialized) {
            return;
        }

        super.initialize();

        // Any occurrence of "dot" in the name counts, for example "sign_dot_2".
        dotted = name.indexOf("dot") != -1;

        // tricky; differentiate based on tag
        for (final DrawableObject i : getChildren()) {
            // This test runs first, so a child name holding both markers becomes the on part; if
            // several children match, the last one wins.
            if (i.name.indexOf("_on") != -1) {
                onPart = i;
            } else if (i.name.indexOf("_off") != -1) {
                offPart = i;
            }
        }

        // Relies on both parts having been found among the children.
        if (active) {
            offPart.isInvisible = true;
        } else {
            onPart.isInvisible = true;
        }

        // Subscribing after the parts are set means handleEvent always finds them assigned.
        Event.subscribe(this, EventType.GAME);
    }

    @Override
    public final void handleEvent(final Event ev) {

        if (ev.type == EventType.GAME) {
            final String s = ev.name;
            if (s.equals("channel_toggle")) {
                // For this event name the data must be an Integer channel number.
                final int c = ((Integer) ev.data).intValue();

                if (c == channel) {
                    active = !active;

                    if (active) {
                        offPart.isInvisible = true;
                        onPart.isInvisible = false;

                        if (!dotted) {
                            // take out of the world while the height changes
                            collidable = false;
                            Engine.scene.remove(this);
                            Engine.scene.flush();

                            // Active non-dotted toggles sit at height 0.2 and inactive ones at
                            // 0.3; x and y are kept.
                            location.set(
                                location.getX(),
                                location.getY(),
                                0.2f);

                            Engine.scene.add(this);
                            Engine.scene.flush();
                            collidable = true;
                        }
                    } else {
                        offPart.isInvisible = false;
                        onPart.isInvisible = true;

                        if (!dotted) {
                            // take out of the world while the height changes
                            collidable = false;
                            Engine.scene.remove(this);
                            Engine.scene.flush();

                            location.set(
                                location.getX(),
                                location.getY(),
                                0.3f);

                            Engine.scene.add(this);
                            Engine.scene.flush();
                            collidable = true;
                        }
                    }

                    // Marked handled: other listeners on this channel still get the toggle.
                    ev.markHandled();
                }
            }
        }

        // Events not consumed go on to Actor's handling, including non-GAME events and toggles for
        // other channels.
        if (!ev.isConsumed()) {
            super.handleEvent(ev);
        }
    }

    /**
     {@inheritDoc}
     */
    @Override
    public final void draw(final Camera r) {
        // flash if dotted
        if (dotted && active && (Engine.getFrameCount() % 5) == 0) {
            // Swaps which part is visible on frames whose count is a multiple of five, so at
            // frames 0, 5, 10 the display alternates on, off, on.
            if (onPart.isInvisible) {

                onPart.isInvisible = false;
                offPart.isInvisible = true;
            } else {
                onPart.isInvisible = true;
                offPart.isInvisible = false;
            }
        }

        super.draw(r);
    }

    private static ChannelToggle deserializeNew(final String s) {
        // deserialize EVERYTHING
        // including the base actor bits
        return deserialize(s, null);
    }

    public static ChannelToggle deserialize(final String s, final ChannelToggle to) {
        final DataReader r = new DataReader(s);

        // A wrong header only posts an ERROR event; parsing still goes on.
        if (!r.getHeader().equals("<Sign>")) {
            final ErrorReport ex = ErrorReport.create("data_cast_fail");
            ex.setMessage(r.getHeader() + " =/= <Sign>");
            Event.post(null, EventType.ERROR, "data_cast_fail", ex);
        }

        // A null target gives a fresh instance tagged "obj"; otherwise fields are written into the
        // given one.
        final ChannelToggle t = (to == null) ? new ChannelToggle("obj") : to;

        while (r.hasNext()) {
            // Keys are read with their values in pairs; for an unlisted key no value is read, so
            // the next token is taken as a key.
            final String s1 = r.nextString();

            if (s1.equals("channel")) {
                t.channel = r.nextInt();
            } else if (s1.equals("current_state")) {
                t.active = r.nextBoolean();
            } else if (s1.equals("base")) {
                // The value is a nested record that fills the Actor fields of the same object.
                Actor.deserialize(r.nextString(), t);
            } else if (s1.equals("deserialize_action")) {
                t.deserializeAction("<Sign>", r.nextString());
            }
        }

        return t;
    }

    @Override
    public final GameObject copy() {
        return copyInto(new ChannelToggle(name));
    }

    /**
     {@inheritDoc}
     */
    @Override
    public final GameObject copyInto(final com.dranotec.engine.Copyable target) {
        // A null target gets a new instance with the same name.
        final ChannelToggle to = (target == null)
                ? new ChannelToggle(new String(name))
                : (ChannelToggle) target;

        super.copyInto(to);

        // onPart and offPart are not copied; the copy takes its own from its children in
        // initialize.
        to.channel = channel;
        to.active = active;
        to.dotted = dotted;

        return to;
    }

    /**
     {@inheritDoc}
     */
    @Override
    public final Object clone() {
        // Returns a deep copy through copy rather than the default field-by-field clone.
        return copy();
    }
}
