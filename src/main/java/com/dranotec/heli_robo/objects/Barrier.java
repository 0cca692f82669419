/*
 * An actor that stays in place and can be destroyed. Each update pins its allowed X and Y ranges
 * to its current position and resets its weight. Electric hits are ignored. Other damage goes
 * through Actor and adds a smoke emitter once health falls to two thirds or less. On death it
 * always dispatches object_die, and only when the camera sees it does it add an explosion, junk
 * pieces, thirty trail particles and a sound.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.SmokeEmitter;
import com.dranotec.heli_robo.TrailSprite;

public final class Barrier extends Actor {
    /**
     * Private: only parseInto and the copy methods build barriers directly.
     */
    private Barrier(final String path) {
        super(path);
        this.cullable = true;
        this.needsRedraw = true;
    }

    // Creates a barrier as a copy of the first object in the barrier data.
    private static Barrier fromTemplate() {
        return (Barrier)((DrawableObject)Asset.load("dat/objects/barrier").get(0)).copy();
    }

    @Override
    public void update() {
        // With skipUpdate set, Actor's update and the range pinning below are both skipped.
        if (this.skipUpdate) return;
        super.update();

        // Weight is reset to 30 on every update, so a change made elsewhere lasts only until the
        // next update.
        this.setProperty("weight", 30.0f);
        // Each range runs from the current coordinate to itself. For example, a barrier at x = 120
        // gets rangeX 120..120, which leaves no width along that axis.
        this.location.rangeX = Range.of(
            this.location.getX(), this.location.getX()
        );
        this.location.rangeY = Range.of(
            this.location.getY(), this.location.getY()
        );
    }

    @Override
    public void takeDamage(final HitData hitData) {
        // Electric hits return before Actor.takeDamage, so they neither lower health nor add
        // smoke.
        if (hitData.hasTag("electric")) return;

        super.takeDamage(hitData);
        // The fraction of health left after the hit. For example, 30 of a maximum 90 gives 0.333,
        // which meets the one-third test, while 50 of 90 gives 0.556 and falls to the two-thirds
        // branch. Above two thirds nothing is added.
        final float ratio = this.health.getWrappedValue() /
            this.health.getMaximum();

        // Once damaged enough, emit smoke from this object.
        if (ratio <= 1.0f / 3.0f) {
            // Every later hit comes back here, so the CSmoke check decides whether another emitter
            // is added. The emitter is sized to 80% of the barrier's graphic.
            if (!this.hasComponent("CSmoke")) {
                this.addChild(new SmokeEmitter(
                    this.graphics.getWidth() * 0.8f, this.graphics.getHeight() * 0.8f
                ));
            }
        }
        else if (ratio <= 2.0f / 3.0f) {
            if (!this.hasComponent("CSmoke")) {
                this.addChild(new SmokeEmitter(
                    this.graphics.getWidth() * 0.8f, this.graphics.getHeight() * 0.8f
                ));
            }
        }
    }

    @Override
    public void onDeath() {
        // Only show the explosion when in view.
        if (this.isInView(Engine.camera)) {
            // Blow up here.
            final DrawableObject explosion =
                DrawableObject.create("explosion");
            explosion.graphics.setAsset(
                Asset.load("gfx/effect/explosion2")
            );
            explosion.location.setPosition(
                this.location.getX(), this.location.getY(), 2000.0f
            );
            // When the explosion's own animation stops, this local trigger sends it a kill event,
            // so the effect removes itself.
            explosion.addTrigger(new Trigger("kill",
                new Event(explosion, EventType.GAME, "animation_stop"),
                new Event(explosion, EventType.GAME, "kill"),
                Scope.LOCAL
            ));
            Engine.scene.add(explosion);
            // Spawn some junk pieces.
            LevelManager.spawnJunkPieces(
                this.location.getX(), this.location.getY(), 20.0f
            );

            // Spawn some particles.
            for (int i = 0; i < 30; ++i) {
                final TrailSprite particle = new TrailSprite(
                    "part", new Color2(1.0f, 1.0f, 1.0f, 1.0f),
                    new Color2(1.0f, 0.75f, 0.5f, 1.0f)
                );
                particle.location.setPosition(
                    this.location.getX(), this.location.getY(), 1999.0f
                );
                // The horizontal speed is random times 500 and the vertical speed is random times
                // 500 minus 300. For example, values of 0.5 and 0.2 give (250, -200).
                particle.location.velocity.setXY(
                    Geometry.random() * 500.0f,
                    Geometry.random() * 500.0f - 300.0f
                );
                particle.shrinkChildren = false;
                Engine.scene.add(particle);
            }
            final SoundPlayer sound = SoundPlayer.create("explosion",
                Asset.load("snd/sfx/explosion1")
            );
            SoundPlayer.play2(sound);
        }

        // Sent before super.onDeath, so listeners see it even when the barrier is out of view.
        Event.dispatch(new Event(this, EventType.GAME, "object_die"));

        super.onDeath();
    }

    private static Barrier deserializeNew(final String path) {
        return parseInto(path, null);
    }

    /**
     * A header other than <Barrier> dispatches a data_cast_fail error event, but parsing goes on.
     * A null data yields a new Barrier named obj; otherwise the given one is filled and returned.
     */
    public static Barrier parseInto(final String path, Barrier data) {
        final DataReader in = new DataReader(path);
        final String header = in.readHeader();
        if (!header.equals("<Barrier>")) {
            final ErrorReport report = ErrorReport.create("data_cast_fail");
            report.setMessage(
                in.readHeader() + " =/= <Barrier>"
            );
            Event.dispatch(
                null, EventType.ERROR, "data_cast_fail", report
            );
        }
        if (data == null) {
            data = new Barrier("obj");
        }
        // A base token names a file that Actor.deserialize applies to data. A deserialize_action
        // token names an action applied under <Barrier>. Any other token is read and skipped, and
        // no value is consumed for it.
        while (in.hasNext()) {
            final String token = in.nextString();
            if (token.equals("base")) {
                Actor.deserialize(in.nextString(), data);
            }
            else if (token.equals("deserialize_action")) {
                data.applyAction("<Barrier>", in.nextString());
            }
        }
        return data;
    }

    @Override
    public Copyable copy() {
        return this.copyInto(new Barrier(this.name));
    }

    @Override
    public Copyable copyInto(Copyable data) {
        if (data == null) {
            data = new Barrier(new String(this.name));
        }
        final Barrier other = (Barrier)data;
        // Barrier has no fields of its own, so Actor.copyInto does all the copying.
        super.copyInto(data);
        return data;
    }

    @Override
    public Object clone() { return this.copy(); }
}
