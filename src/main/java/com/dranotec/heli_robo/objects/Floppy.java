package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.actor.Actor;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.Mocopter;

/**
 * A collectable floppy disk.
 */
public final class Floppy extends Actor {

    private boolean persistent;

    /**
     * Private: instances come only from deserialize, copy or copyInto. The indestructible tag is
     * added here, so every copy carries it.
     */
    private Floppy(String prototypeName, boolean persistent) {
        super(prototypeName);
        this.persistent = persistent;

        // can't destroy
        addTag("indestructible");
    }

    /**
     * Instance 0 of the floppy asset must be a Floppy, or the cast below throws. A copy is
     * returned, so the asset's own instance is not handed out.
     */
    public static Floppy fromTemplate() {
        // get the floppy.
        Asset asset = Asset.load("dat/objects/floppy");
        DrawableObject floppy = (DrawableObject) asset.get(0);
        return (Floppy) floppy.copy();
    }

    @Override
    public final void update() {
        // Destroyed floppies skip the whole update and don't get the tag or invincibility back.
        if (destroyed) return;
        super.update();
        // Set after super.update(), so this decay replaces any value the base class sets there, on
        // every update.
        location.velocity.decay = 0.99f;
        addTag("throw_level_object_save_event");
        this.invincible = true;
    }

    /**
     * The effects read this object's position, and super.onDeath() runs only after them.
     */
    @Override
    public final void onDeath() {
        // explosion
        DrawableObject explosion = DrawableObject.create("explosion");
        explosion.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
        explosion.location.setPosition(
                this.location.getX(),
                this.location.getY(),
                2000.f);
        explosion.scale.tweenTo(2.f, 2.f, 1.f, EaseType.CONSTANT);
        // Removes the explosion from the scene once its animation stops.
        explosion.addTrigger(new Trigger("kill",
                    new Event(explosion, EventType.GAME, "animation_stop"),
                    new Event(explosion, EventType.GAME, "kill"),
                    Scope.LOCAL));
        Engine.scene.addObject(explosion);

        // sparks
        for (int i=0; i<30; i++) {
            TrailSprite part =
                    new TrailSprite("part",
                        new Color2(1f, 1f, 1f, 1f),
                        new Color2(1f, 0.75f, 0.5f, 1f));
            part.location.setPosition(
                    this.location.getX(),
                    this.location.getY(),
                    1999.f);
            // If Geometry.random() gives values in [0,1), x spans 0..500 and y spans -300..200.
            part.location.velocity.setXY(
                    Geometry.random() * 500,
                    Geometry.random() * 500 - 300);
            part.shrinkChildren = false;
            Engine.scene.addObject(part);
        }

        // announce that this object died.
        Event.send(new Event(this, EventType.GAME, "object_die"));
        SoundPlayer.play(SoundPlayer.create("explosion",
                    Asset.load("snd/sfx/explosion1")));

        super.onDeath();
    }

    @Override
    public final void handleEvent(Event e) {
        // handle events local to me.
        if (e.type == EventType.GAME) {
            // copter has grabbed the floppy.
            if (e.name.equals("grabbed")) {
                // A grabbed event's source must be a Mocopter, or this cast throws.
                Mocopter m = (Mocopter) e.source;
                m.lookOffset = 0.0f;
                Event.send(new Event(this, EventType.GAME, "grabbed_floppy"));
                // Hidden and disabled rather than destroyed, since the floppy is tagged
                // indestructible.
                this.isInvisible = true;
                this.enabled = false;
                e.consume();
            }
            // hit the floor.
            else if (e.source != null && ! e.isHandled() &&
                    e.name.equals("collision") &&
                    needsUpdate) {
                ContactPair c = (ContactPair) e.data;
                // e.data must be a ContactPair. Each terrain contact keeps 95% of the horizontal
                // speed and leaves vertical speed alone: x velocity 100 becomes 95.
                if (c.colliderB.name.equals("terrain_cbb")) {
                    this.location.velocity.setXY(this.location.velocity.x * 0.95f,
                            this.location.velocity.y);
                    e.consume();
                }
            }
        }

        // Events consumed above never reach the base class.
        if (!e.isConsumed()) super.handleEvent(e);
    }

    @Override
    public final void tick(float dt) {
        // An invisible floppy skips ticking unless it has a CInvincibility component.
        if (! isVisible() && ! hasComponent("CInvincibility")) return;

        super.tick(dt);
    }

    /**
     * Deserialize a new instance of this object.
     */
    private static Floppy deserializeNew(String str) {
        return deserialize(str, null);
    }

    /**
     * Update the fields in base to contain the appropriate values from str.
     *
     * @param str A serialized version of this object.
     * @return the updated object being populated.  This may create
     *          a new object or it may be the passed in one.
     */
    public static Floppy deserialize(String str, Floppy base) {
        DataReader d = new DataReader(str);

        // check the tag!
        if (! d.readType().equals("<Floppy>")) {
            ErrorReport e = ErrorReport.get("data_cast_fail");
            e.setMessage(d.readType() + " =/= <Floppy>");
            Event.send(null, EventType.ERROR, "data_cast_fail", e);
        }

        // deserialize the object.
        Floppy r;
        // New objects are named "obj" and are not persistent. The "base" entry then fills in the
        // Actor fields.
        if (base == null) r = new Floppy("obj", false);
        else r = base;

        while (d.hasMore()) {
            String key = d.readString();

            // read in base class.
            if (key.equals("base")) {
                Actor.deserialize(d.readString(), r);
            }
            // deserialize stuff to do.
            else if (key.equals("deserialize_action")) {
                r.addDeserializeAction("<Floppy>", d.readString());
            }
        }

        return r;
    }

    /** Return a copy into a new object. */
    @Override
    public final Copyable copy() {
        return copyInto(new Floppy(name, persistent));
    }

    /**
     * Copy the object info into the passed object.  If passed
     * object is null then create a new one.
     */
    @Override
    public final Copyable copyInto(Copyable dest) {
        // create new instance.
        if (dest == null) dest = new Floppy(new String(name), persistent);
        Floppy f = (Floppy) dest;

        // A dest passed in by the caller keeps its own persistent flag. Only a newly built dest
        // takes this one.
        super.copyInto(dest);

        return dest;
    }

    @Override
    public final Object clone() {
        // Returns a deep copy via copy() rather than Object.clone().
        return copy();
    }
}
