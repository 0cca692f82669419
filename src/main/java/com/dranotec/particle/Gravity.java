/*
 * Adds a per-second acceleration to the velocity of each particle it is applied to. Particle
 * system objects marked as not movable are left alone. Each tick also lets the acceleration
 * Velocity update itself. The acceleration is reached through the get_acceleration and
 * set_acceleration events, written under an acceleration key next to the nested base block, and
 * copied by value into clones.
 */
package com.dranotec.particle;

import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Velocity;

/**
 * A particle effect which adds its acceleration to the velocity of the
 * particles it is applied to.
 */
public final class Gravity
    extends ParticleSystemObject
{
    /**
     * Acceleration amount to add to each particle per second.
     */
    public Velocity acceleration;

    /**
     * The given Velocity is kept by reference. Marking the effect not movable means that, when it
     * is itself passed to a Gravity's applyEffect, it receives no acceleration.
     */
    public Gravity(String name, Velocity acceleration)
    {
        super(name);
        this.acceleration = acceleration;
        this.isMovable = false;
        life.setDelta(0);
    }

    @Override
    public final void applyEffect(DrawableObject particle, final float dt)
    {
        // Ordinary drawable objects are always accelerated; only particle system objects get the
        // isMovable check.
        if (particle instanceof ParticleSystemObject)
        {
            // particle system objects that are not movable are left alone.
            if (!((ParticleSystemObject)particle).isMovable)
            {
                return;
            }
        }

        // The change scales with the frame time. An acceleration of (0, 9.8) with dt 0.5 adds (0,
        // 4.9) to the velocity.
        particle.location.velocity.addXY(
            acceleration.x * dt,
            acceleration.y * dt);
    }

    /** update velocity. */
    @Override
    public final void tick(final float dt)
    {
        super.tick(dt);

        // The acceleration Velocity is advanced after the base tick, so any change it makes
        // applies to effects in later frames.
        acceleration.update(dt);
    }

    /**
     * accepts:
     *   - "get_acceleration"
     *   - "set_acceleration"
     */
    @Override
    public final void handleEvent(Event event)
    {
        if (event.type == EventType.GETTER)
        {
            if (event.name.equals("get_acceleration"))
            {
                event.data = acceleration;
                event.markHandled();
            }
        }
        else
        if (event.type == EventType.SETTER)
        {
            if (event.name.equals("set_acceleration"))
            {
                // Stores the passed Velocity by reference; a wrong type in event.data throws
                // ClassCastException.
                acceleration =
                    (Velocity)event.data;
                event.markHandled();
            }
        }

        if (!event.isHandled())
        {
            super.handleEvent(event);
        }
    }

    /**
     * Writes this gravity effect into the writer.
     *
     * @param writer The writer to write data into.
     */
    @Override
    public final void serialize(DataWriter writer)
    {
        writer.beginObject("Gravity");

        /* write out exclusive information. */
        writer.writeKey("acceleration");
        acceleration.write(writer);

        /* write out the base object. */
        writer.writeKey("base");
        // The base block follows the acceleration, matching the base key that deserialize expects.
        super.serialize(writer);

        writer.endObject();
    }

    private static Gravity loadFromString(String data)
    {
        return deserialize(data, null);
    }

    public static Gravity deserialize(String data, Gravity object)
    {
        DataReader reader = new DataReader(data);
        /* read out root wrapper <Gravity> */
        if (!reader.readHeader().equals("<Gravity>"))
        {
            ErrorReport report =
                ErrorReport.create("data_cast_fail");
            // A header mismatch only posts an error event; parsing continues with whatever the
            // data holds.
            report.addDetail(reader.readHeader() + " =/= <Gravity>");
            Event.post(
                null,
                EventType.ERROR,
                "data_cast_fail",
                report);
        }

        Gravity result;
        if (object == null)
        {
            // A new effect starts with zero acceleration until an acceleration block replaces it.
            result =
                new Gravity(
                    "gravity", Velocity.obtain(0, 0));
        }
        else
        {
            result = object;
        }

        while (reader.hasNext())
        {
            String name = reader.next();

            if (name.equals("acceleration"))
            {
                // Replaces the Velocity object rather than writing into the existing one.
                result.acceleration =
                    Velocity.parse(reader.next());
                continue;
            }

            if (name.equals("base"))
            {
                ParticleSystemObject.deserializeOnto(reader.next(), result);
                continue;
            }

            if (name.equals("deserialize_action"))
            {
                result.deserializeAction(
                    "<ParticleSystem>", reader.next());
            }
        }

        return result;
    }

    @Override
    public final Copyable copy()
    {
        return copyInto(null);
    }

    @Override
    public final Copyable copyInto(Copyable parentObject)
    {
        if (parentObject == null)
        {
            parentObject =
                new Gravity(
                    "gravity", Velocity.obtain(0, 0));
        }
        Gravity copy = (Gravity)parentObject;

        // Base fields are copied first. The acceleration is then written into the copy's own
        // Velocity, so the two effects do not share it.
        super.copyInto(parentObject);

        acceleration.copyInto(copy.acceleration);

        return copy;
    }

    @Override
    public final Object clone()
    {
        return copyInto(null);
    }
}
