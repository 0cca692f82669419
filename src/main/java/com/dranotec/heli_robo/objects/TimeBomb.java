/*
 * A pushable bomb that counts down once grabbed and explodes when its life runs out. The
 * constructor gives it a paused sprite, a bomb_life value of 20 within 0..20 with zero delta, and
 * a meter child. The first update adds three collision bodies, a crushable component and GAME
 * event registration. A grabbed event starts ticking: each tick then sets a bomb_life delta of -1,
 * shrinks the meter and speeds up the fuse. A bomb_life_minimum_value_reached event from the bomb
 * kills it, and onDeath adds an explosion attack, particles and a sound, and dispatches
 * object_die.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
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
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Value;
import com.dranotec.engine.Vector2;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.CrushableComponent;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;

public final class TimeBomb extends Actor {
    /**
     * The countdown value. The constructor starts it full at 20 with zero delta, so it holds until
     * ticking begins.
     */
    private Value bombLife;
    /**
     * Set by a grabbed event and copied by copyInto. While it is true, tick drives the countdown,
     * the meter and the fuse speed.
     */
    private boolean ticking;
    private DrawableObject bombMeter;

    /**
     * Builds a bomb with the path as its name; no data file is read here.
     */
    public static TimeBomb deserializeNew(final String path) {
        return new TimeBomb(path);
    }

    private TimeBomb(String path) {
        super(path);
        this.graphics.setAsset(Asset.load("gfx/objects/time_bomb"));
        // The sprite starts paused. startTicking or a grabbed event plays it, and tick later sets
        // its speed.
        this.graphics.currentSprite.playSpeed = 0;
        this.ticking = false;
        this.bombLife = new Value("bomb_life", 20.0f, Range.of(0.0f, 20.0f));
        this.bombLife.setDelta(0.0f);
        this.addValue(this.bombLife);

        this.bombMeter = DrawableObject.create("meter");
        this.bombMeter.graphics.setAsset(
            Asset.load("gfx/objects/time_bomb_meter_green")
        );
        this.bombMeter.graphics.addAnimation("started",
            Asset.load("gfx/objects/time_bomb_meter")
        );
        this.bombMeter.origin.set(-28, 0);
        this.bombMeter.location.setPosition(-28, 0, 100);
        this.addChild(this.bombMeter);

        this.cullable = true;
        this.needsRedraw = true;
    }

    @Override
    public void update() {
        // The bodies below are added as new children on every pass that gets past this check.
        if (this.initialized) return;
        super.update();

        this.addTag("pushable");
        this.setProperty("weight", 10.0f);
        this.location.velocity.decay = 0.99f;

        // All three bodies use a BOX shape created with 0.5 and sized to the bomb. They are stored
        // in the actor, pushable and terrain groups.
        final Body body = new Body("actor_cbb");
        body.setShape(Shape.create(ShapeType.BOX, 0.5f));
        body.sizeToOwner = true;
        this.addChild(body);

        final Body pushable = new Body("pushable_cbb");
        pushable.setShape(Shape.create(ShapeType.BOX, 0.5f));
        pushable.sizeToOwner = true;
        this.addChild(pushable);

        final Body terrain = new Body("terrain_cbb");
        terrain.setShape(Shape.create(ShapeType.BOX, 0.5f));
        terrain.sizeToOwner = true;
        this.addChild(terrain);

        CollisionSystem.store("actor", body);
        CollisionSystem.store("pushable", pushable);
        CollisionSystem.store("terrain", terrain);

        if (!this.hasComponent("CCrushable")) {
            this.addChild(new CrushableComponent());
        }

        Event.register(this, EventType.GAME);
    }

    @Override
    public void onDeath() {
        // The position is read once and used to place the attack where the bomb is.
        final float[] myPos = this.location.getPosition();
        final Attack attack = new Attack("explosion", this, null);
        attack.alliance = -324;
        attack.hitData.power = 6;
        attack.useKnockback = true;
        attack.knockbackMode = KnockbackMode.RELATIVE;
        attack.knockbackForce[0] = 1500.0f;
        attack.graphics.setAsset(Asset.load("gfx/effect/explosion"));
        // The z is one above the parent's, so the parent must be a DrawableObject for this cast.
        attack.location.setPosition(
            myPos[0], myPos[1],
            ((DrawableObject)this.parent).location.getZ() + 1.0f
        );
        attack.scale.tweenTo(4.0f, 4.0f, 0.15f, EaseType.CONSTANT);
        attack.addTrigger(new Trigger("kill",
            new Event(attack, EventType.GAME, "animation_stop"),
            new Event(attack, EventType.GAME, "kill"),
            Scope.LOCAL
        ));
        Engine.scene.add(attack);
        Engine.scene.flush();

        // Spawn some particles.
        for (int i = 0; i < 30; ++i) {
            float mX = 1.0f;
            float mY = 1.0f;
            final TrailSprite particle = new TrailSprite(
                "part", new Color2(1.0f, 1.0f, 1.0f, 1.0f),
                new Color2(1.0f, 0.75f, 0.5f, 1.0f)
            );
            // Every fifth particle (i = 0, 5, ..., 25, six of thirty) is drawn at double scale.
            // Its mX becomes 3 plus random times 0.5, and its mY becomes 2.
            if (i % 5 == 0) {
                mX = 3.0f + Geometry.random() * 0.5f;
                mY = 2.0f;
                particle.scale.setXY(
                    particle.scale.getX() * 2.0f,
                    particle.scale.getY() * 2.0f
                );
            }
            particle.location.setPosition(
                this.location.getX(), this.location.getY(), 2000.0f
            );
            // For example, values 0.5 and 0.2 give (250, -200) for a normal particle. For a large
            // one with mX = 3.25 they give (812.5, 0.2 × 500 × 3.25 - 600 = -275).
            particle.location.velocity.setXY(
                Geometry.random() * 500.0f * mX,
                Geometry.random() * 500.0f * mX - 300.0f * mY
            );
            particle.shrinkChildren = false;
            Engine.scene.add(particle);
        }

        // Play a sound.
        final SoundPlayer sound = SoundPlayer.create("explosion",
            Asset.load("snd/sfx/explosion1")
        );
        SoundPlayer.play2(sound);
        // Sent before super.onDeath. A FloorSwitch pressed by this bomb clears its
        // pressingObject on this event.
        Event.dispatch(new Event(this, EventType.GAME, "object_die"));

        super.onDeath();
    }

    private void startTicking() {
        this.ticking = true;
        this.graphics.currentSprite.play();
        this.bombMeter.graphics.playAnimation("started");
    }

    @Override
    public void handleEvent(final Event event) {
        if (event.type == EventType.GAME) {
            // The countdown end is acted on only when this bomb is the source, so other bombs'
            // events pass on to Actor.
            if (
                event.source == this &&
                event.name.equals("bomb_life_minimum_value_reached")
            ) {
                this.kill();
                event.consume();
            }
            // Does the same work as startTicking. It also casts the source to Mocopter to set its
            // lookOffset to 100, so the grabber must be a Mocopter.
            if (event.name.equals("grabbed")) {
                this.ticking = true;
                this.graphics.currentSprite.play();
                this.bombMeter.graphics.playAnimation("started");
                ((Mocopter)event.source).lookOffset = 100.0f;
                event.consume();
            }
            if (
                event.source != null && !event.isBlocked() &&
                event.name.equals("collision") && this.needsUpdate
            ) {
                final ContactPair contact = (ContactPair)event.data;
                // Each collision with a terrain_cbb keeps 95% of the horizontal speed, e.g. 200
                // becomes 190.
                if (contact.colliderB.name.equals("terrain_cbb")) {
                    this.location.velocity.setXY(
                        this.location.velocity.x * 0.95f,
                        this.location.velocity.y
                    );
                }
                // A pusher touching actor_cbb moves the bomb along x by the x part of the
                // normalized contact normal, so by at most one unit per collision event.
                if (
                    event.source.hasTag("pusher") &&
                    contact.colliderB.name.equals("actor_cbb")
                ) {
                    final Vector2 normal = contact.contactNormal;
                    normal.normalize();
                    this.location.translate(normal.getX(), 0.0f);
                    event.consume();
                }
            }
        }
        if (!event.isConsumed()) super.handleEvent(event);
    }

    @Override
    public void tick(final float dt) {
        super.tick(dt);

        // Accelerate downward every frame.
        this.location.velocity.addXY(0.0f, 500.0f * dt);
        if (this.ticking) {
            // Animate the level and the fuse.
            this.bombLife.setDelta(-1.0f);
            bombMeter.scale.setXY(
                this.bombLife.getWrappedValue() /
                    this.bombLife.getMaximum(),
                1.0f
            );
            // The fuse speed runs from 12 at full life to 30 at zero. For example, 20 of 20 gives
            // 12, and 10 of 20 gives 12 + 0.5 × 18 = 21.
            this.graphics.currentSprite.playSpeed = 12.0f +
                (1.0f - this.bombLife.getWrappedValue() /
                    this.bombLife.getMaximum()) * 18.0f;
        }
    }

    /**
     * Builds a new TimeBomb named obj from a <TimeBomb> data file. A wrong header dispatches
     * data_cast_fail but parsing goes on, and tokens other than base and deserialize_action are
     * skipped.
     */
    private static TimeBomb parse(final String path) {
        TimeBomb data = null;
        final DataReader in = new DataReader(path);
        final String header = in.readHeader();
        if (!header.equals("<TimeBomb>")) {
            final ErrorReport report = ErrorReport.create("data_cast_fail");
            report.setMessage(
                in.readHeader() + " =/= <TimeBomb>"
            );
            Event.dispatch(
                null, EventType.ERROR, "data_cast_fail", report
            );
        }
        data = new TimeBomb("obj");
        while (in.hasNext()) {
            final String token = in.nextString();
            if (token.equals("base")) {
                Actor.deserialize(in.nextString(), data);
            }
            else if (token.equals("deserialize_action")) {
                data.applyAction("<TimeBomb>", in.nextString());
            }
        }
        return data;
    }

    /**
     * Reads the same format as parse and likewise builds a new bomb, replacing the passed-in data
     * before filling it.
     */
    private static TimeBomb parseInto(final String path, TimeBomb data) {
        final DataReader in = new DataReader(path);
        final String header = in.readHeader();
        if (!header.equals("<TimeBomb>")) {
            final ErrorReport report = ErrorReport.create("data_cast_fail");
            report.setMessage(
                in.readHeader() + " =/= <TimeBomb>"
            );
            Event.dispatch(
                null, EventType.ERROR, "data_cast_fail", report
            );
        }
        data = new TimeBomb("obj");
        while (in.hasNext()) {
            final String token = in.nextString();
            if (token.equals("base")) {
                Actor.deserialize(in.nextString(), data);
            }
            else if (token.equals("deserialize_action")) {
                data.applyAction("<TimeBomb>", in.nextString());
            }
        }
        return data;
    }

    @Override
    public Copyable copy() {
        return this.copyInto(new TimeBomb(this.name));
    }

    @Override
    public Copyable copyInto(Copyable data) {
        if (data == null) {
            data = new TimeBomb(new String(this.name));
        }
        final TimeBomb other = (TimeBomb)data;
        // Removed before Actor.copyInto. Afterwards both fields are looked up again by name, so
        // they point at the target's current children.
        other.removeChild("bomb_life");
        other.removeChildNamed("meter");
        super.copyInto(data);
        other.bombLife = (Value)other.getComponent("bomb_life");
        // ticking is copied, so a copy of a counting bomb keeps counting.
        other.ticking = this.ticking;
        other.bombMeter = other.getChildByName("meter");
        return data;
    }

    @Override
    public Object clone() { return this.copy(); }
}
