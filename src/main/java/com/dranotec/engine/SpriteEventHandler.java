/*
 * Answers getter and setter events for one Sprite2 target, matching on the event's name. A getter
 * copies the matching field into the event's data and marks it answered; a setter casts the data
 * to the field's type, stores it and marks it applied. Each branch returns as soon as it matches,
 * so only one field changes per event. Events of any other type, or with a name not listed, return
 * without being marked.
 */
package com.dranotec.engine;

public final class SpriteEventHandler extends GameObject
{
    private Sprite2 target;

    public SpriteEventHandler(Sprite2 target)
    {
        super("event_adapter");
        this.target = target;
        typeName = "Sprite";
    }

    @Override
    public final void handleEvent(Event e)
    {
        if (e.type == EventType.GETTER)
        {
            if (e.name.equals("get_name"))
            {
                e.data = target.name;
                e.markAnswered();
                return;
            }

            if (e.name.equals("get_asset"))
            {
                // Reports the asset's name rather than the Asset object itself.
                e.data = target.asset.getName();
                e.markAnswered();
                return;
            }

            if (e.name.equals("get_is_playing"))
            {
                e.data = target.playing;
                e.markAnswered();
                return;
            }

            if (e.name.equals("get_current_frame"))
            {
                e.data = target.frame;
                e.markAnswered();
                return;
            }

            if (e.name.equals("get_is_looping"))
            {
                e.data = target.looping;
                e.markAnswered();
                return;
            }

            if (e.name.equals("get_play_speed"))
            {
                e.data = target.playSpeed;
                e.markAnswered();
                return;
            }

            if (e.name.equals("get_advance_on_draw"))
            {
                e.data = target.advanceOnDraw;
                e.markAnswered();
                return;
            }

            if (e.name.equals("get_throw_global_events"))
            {
                e.data = target.notifyOwner;
                e.markAnswered();
                return;
            }
        }
        else if (e.type == EventType.SETTER)
        {
            if (e.name.equals("set_name"))
            {
                // A payload that is not a String makes this cast throw ClassCastException.
                target.name = (String)e.data;
                e.markApplied();
                return;
            }

            if (e.name.equals("set_asset"))
            {
                // The owner is saved before the copy and restored after it, so the target keeps
                // its owner whatever copyInto writes.
                DrawableObject owner = target.owner;
                // Builds a new Sprite2 from the loaded asset under the target's current name, then
                // copies it onto the existing target so outside references stay valid.
                Sprite2 new_sprite = Sprite2.create(target.name, Asset.load((String)e.data));
                new_sprite.copyInto(target);
                target.owner = owner;
                // Flags the owner's vertex cache as invalid because the sprite's asset has just
                // changed.
                owner.vertexCacheValid = false;
                e.markApplied();
                return;
            }

            if (e.name.equals("set_is_playing"))
            {
                // An unboxing cast: a null payload throws NullPointerException and a payload of
                // another type throws ClassCastException.
                target.playing = (Boolean)e.data;
                e.markApplied();
                return;
            }

            if (e.name.equals("set_current_frame"))
            {
                // The frame must arrive boxed as a Float; an Integer payload throws
                // ClassCastException.
                target.frame = (Float)e.data;
                e.markApplied();
                return;
            }

            if (e.name.equals("set_is_looping"))
            {
                target.looping = (Boolean)e.data;
                e.markApplied();
                return;
            }

            if (e.name.equals("set_play_speed"))
            {
                target.playSpeed = (Float)e.data;
                e.markApplied();
                return;
            }

            if (e.name.equals("set_advance_on_draw"))
            {
                target.advanceOnDraw = (Boolean)e.data;
                e.markApplied();
                return;
            }

            if (e.name.equals("set_throw_global_events"))
            {
                target.notifyOwner = (Boolean)e.data;
                e.markApplied();
                return;
            }
        }
    }
}
