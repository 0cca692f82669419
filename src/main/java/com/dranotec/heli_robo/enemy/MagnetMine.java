/*
 * Runs a floating mine actor: update builds a cyan sensor body around it and registers for GAME
 * events, handleEvent reacts to the collision and sensor events it receives, and tick moves it. A
 * sensor_on from a body that is not another mine stores that body in magnetTarget, and tick then
 * pulls the mine toward it with a growing step; sensor_off clears the target and restores the
 * sensor. A hazard-hull hit damages the other actor and marks the mine dead, and onDeath spawns an
 * explosion, sparks and a sound.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.a.collision.ContactPair;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Color2;
import com.dranotec.engine.ConvexHull;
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
import com.dranotec.heli_robo.TrailSprite;

/**
 * Magnet Mine
 * 
 * Damages the actor that touches its hazard hull and explodes when destroyed.
 * An actor entering the actor_sensor turns the mine red and pulls the mine towards it,
 * while the sensor grows to three times its size.
 * Another MagnetMine entering the sensor disables the sensor instead.
 */
public final class MagnetMine extends Actor {
    /**
     * Child body named hazard_cbb; only collisions where it is colliderA deal damage.
     */
    private Body hazardBody;
    private Body actorSensor;
    private Actor magnetTarget; //store magnet target here
    /**
     * X scale of the sensor shape at setup, put back by sensor_off after sensor_on stretched the
     * shape to 3.
     */
    private float sensorBaseScale;

    private MagnetMine(final String sName) { super(sName); }

    private static MagnetMine fromTemplate() {
        // Copies the first object of the loaded asset, so callers get their own instance rather
        // than the loaded one.
        return (MagnetMine) ((DrawableObject) Asset.load("dat/enemy/magnetmine").get(0)).copy();
    }

    @Override
    public final Object clone() { return copy(); }

    @Override
    public final void update() {
        // Setup runs once; later calls return before a second sensor body could be created.
        if (initialized) return;
        // Starting step for the pull; tick replaces it with .015 on any tick without a target and
        // raises it while one is held.
        moveSpeed = 0.025f;
        super.update();
        hazardBody = (Body) getChild("hazard_cbb");
        actorSensor = new Body("actor_sensor");
        actorSensor.sensor = true;
        actorSensor.setShape((ConvexHull) getChildByName("actor_sensor_shape"));
        // Read during setup, before any sensor_on can rescale the shape, so it keeps the authored
        // size.
        sensorBaseScale = actorSensor.getShape().scale.getX();
        actorSensor.sizeToOwner = false;
        addChild(actorSensor);
        actorSensor.getShape().color.set(0f, 1f, 1f, 1f);
        CollisionSystem.put("actor_sensor", actorSensor);
        quickDraw = false;
        cullable = true;
        Event.register(this, EventType.GAME);
    }// end update();

    @Override
    public final void takeDamage(HitData hitData) {
        super.takeDamage(hitData);
    }// end takeDamage();

    @Override
    public final void onDeath() {
        DrawableObject explosion = DrawableObject.create("explosion");
        explosion.graphics.setAsset(Asset.load("gfx/effect/explosion"));
        explosion.location.setPosition(location.getX(), location.getY(), 2000f);
        explosion.scale.tweenTo(2f, 2f, 1f, EaseType.CONSTANT); 
        explosion.addTrigger(new Trigger("kill", new Event(explosion, EventType.GAME, "animation_stop"),
                                                 new Event(explosion, EventType.GAME, "kill"), Scope.LOCAL));
        Engine.scene.add(explosion);
        // Thirty spark sprites at z 1999, next to the explosion's 2000, each with a random
        // velocity from Geometry.random whose y part is shifted by -300.
        for (int i = 0; i < 30; i++) {
            TrailSprite part = new TrailSprite("part", new Color2(1f, 1f, 1f, 1f),
                                                       new Color2(1f, .75f, .5f, 1f));
            part.location.setPosition(location.getX(), location.getY(), 1999f);
            part.location.velocity.setXY(Geometry.random() * 500f, Geometry.random() * 500f - 300f);
            part.shrinkChildren = false;
            Engine.scene.add(part);
        }
        // Sent before super.onDeath() so listeners get it while the mine is still set up.
        Event.dispatch(new Event(this, EventType.GAME, "object_die"));
        SoundPlayer.play(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));
        super.onDeath();
    }//end onDeath();

    @Override
    public final void handleEvent(Event event) {
        if (event.type == EventType.GAME && !event.isConsumed()) {
            if (event.name.equals("collision")) {
                ContactPair pair = (ContactPair) event.data;
                //intercept collisions with hull box.
                if (pair.colliderA == hazardBody) {
                    // The touched actor takes contactDamage tagged explosive and gets the mine's
                    // current velocity added to its own as a shove.
                    if (pair.bodyB instanceof Actor) {
                        ((Actor) pair.bodyB)
                            .takeDamage(new HitData(this, contactDamage, new String[] { "explosive" }));
                        pair.bodyB.location.velocity.addXY(location.velocity.x, location.velocity.y);
                        dead = true;
                        // Its hazard box goes off now, so the frame's second collision pass does
                        // not hit again before tick runs the death sequence.
                        hazardBody.disable();
                    }
                    event.consume();
                }
            } else if (event.name.equals("sensor_off")) {
                // Keeps the frame index across the animation switch so green continues at the same
                // frame instead of restarting.
                int frame = graphics.currentSprite.getFrameIndex();
                graphics.setAnimation("green");
                graphics.currentSprite.setFrame(frame);
                magnetTarget = null; 
                // Restores decay to .9 after sensor_on set it to 1 while chasing.
                location.velocity.decay = .9f;
                actorSensor.getShape().scale.setXY(sensorBaseScale, sensorBaseScale);
                event.consume();
            } else if (event.name.equals("sensor_on")) {
                ContactPair pair = (ContactPair) event.data;
                // A second mine in the sensor switches the sensor off altogether, so nearby mines
                // do not start pulling on each other; the event is still consumed.
                if (pair.bodyB instanceof MagnetMine) {
                    actorSensor.disable();
                } else {
                    int frame = graphics.currentSprite.getFrameIndex();
                    graphics.setAnimation("red");
                    graphics.currentSprite.setFrame(frame);
                    magnetTarget = (Actor) pair.bodyB;
                    location.velocity.decay = 1f;
                    // Scale 3 is absolute, not a multiple of sensorBaseScale, and widens the
                    // sensor while a target is held.
                    actorSensor.getShape().scale.setXY(3f, 3f);
                }
                event.consume();
            }
        }
        if (!event.isBlocked()) { super.handleEvent(event); }
    }//end handleEvent(events);

    @Override
    public final void tick(float time) {
        // Inactive or invisible mines neither move nor chase.
        if (!active) return;
        if (!isVisible()) return;
        super.tick(time);
        if (magnetTarget != null) {
            // Each tick moves the mine by moveSpeed times the gap and adds the same amount to its
            // velocity: a 100 px gap at moveSpeed .025 gives 2.5 px now plus 2.5 velocity; the
            // step grows .001 per tick, not per unit of time, and reaches the .3 cap after 275
            // ticks from .025.
            location.addXY((magnetTarget.location.getX() - location.getX()) * moveSpeed,
                           (magnetTarget.location.getY() - location.getY()) * moveSpeed);
            location.velocity.addXY((magnetTarget.location.getX() - location.getX()) * moveSpeed,
                                    (magnetTarget.location.getY() - location.getY()) * moveSpeed);
            moveSpeed += .001f;
            if (moveSpeed > .3f) { moveSpeed = .3f; }
        } else { moveSpeed = .015f; }
        // Vertical bob from sin(Engine.time), scaled by the frame time and added on top of any
        // pull.
        location.addXY(0f, (float) Math.sin(Engine.time) * 10f * time);
    }//end tick()

    private static MagnetMine deserializeNew(final String data) { return deserialize(data, null); }

    /**
     * Fills newMethod in place when given, else a new mine named obj; a wrong opening tag
     * dispatches a data_cast_fail error but parsing still goes on.
     */
    public static MagnetMine deserialize(final String data, final MagnetMine newMethod) {
        MagnetMine deserialized = null;
        final DataReader reader = new DataReader(data);
        String key = reader.readTag();
        if (!key.equals("<MagnetMine>")) {
            final ErrorReport report = ErrorReport.get("data_cast_fail");
            report.setMessage(reader.readTag() + " =/= <MagnetMine>");
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", report);
        }
        if (newMethod == null) { deserialized = new MagnetMine("obj"); } 
        else { deserialized = newMethod; }
        // Only the base and deserialize_action keys are acted on: base goes to Actor.deserialize
        // and the action is stored as a property under <MagnetMine>.
        while (reader.hasNext()) {
            key = reader.next();
            if (key.equals("base")) {
                Actor.deserialize(reader.next(), deserialized);
            } else if (key.equals("deserialize_action")) {
                deserialized.setProperty("<MagnetMine>", reader.next());
            }
        }
        return deserialized;
    }//end deserialize()

    @Override
    public final Copyable copy() { return copyInto(new MagnetMine(name)); }

    @Override
    public final Copyable copyInto(Copyable other) {
        // A null target gets a fresh mine; super.copyInto does the copying, and none of this
        // class's own fields are copied here.
        if (other == null) { other = new MagnetMine(new String(name)); }
        final MagnetMine c = (MagnetMine) other;
        super.copyInto(other);
        return c;
    }//end copyInto()
}//end class MagnetMine
