/*
 * Drives a stationary turret that tick turns toward the first Mocopter and moves through a firing
 * cycle kept in flag fields. Each time cooldownTimer runs out, tick has fire() launch an electric
 * ball from the mouth, then raises both launchers, waits for handleEvent to report the front
 * launcher's tween done, and has fire() throw junk from the front and then the back launcher.
 * After the back throw a timer event makes handleEvent lower the launchers, and the cleared flags
 * start the next cycle. onDeath adds its effects only when the camera sees the sentry.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.HitData;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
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
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;

/**
 * <code>MegaSentry</code> is a stationary enemy that turns to face the player.
 * It fires an electric ball from its mouth, then raises its two missile launchers
 * and throws a piece of junk from each of them in turn before starting over.
 */
public final class MegaSentry extends Actor {
    /**
     * Wait between cycle stages in tick time; cooldownTimer starts equal to it, so the first shot
     * comes after 2.5 of visible ticks.
     */
    private float shotInterval = 2.5f;
    private float cooldownTimer = shotInterval;
    /**
     * Set once the mouth shot of this cycle is out; cleared after the back launcher throws.
     */
    private boolean hasFired = false;
    /**
     * True from the launcher raise until the back launcher throws; handleEvent only accepts the
     * front launcher's reached_target_rotation while it is set.
     */
    private boolean armed = false;
    /**
     * Set by handleEvent when the raise tween ends; tick then throws junk whenever cooldownTimer
     * is at or below zero.
     */
    private boolean readyToReset = false;
    /**
     * Which launcher fire() uses next; tick flips it after every junk throw.
     */
    private boolean usingBackLauncher = false;
    /**
     * Signed horizontal gap to the player from the last tick; fire() uses its size as the junk's
     * horizontal speed.
     */
    private float aimSpeed = 1000f;
    private DrawableObject mouth;
    private DrawableObject missileLauncherFg;
    private DrawableObject missileLauncherBg;

    private MegaSentry(final String sName) { super(sName); }

    /**
     * Returns a copy of the first object in the loaded asset.
     */
    private static MegaSentry fromTemplate() {
        return (MegaSentry) ((DrawableObject) Asset.load("dat/enemy/megasentry").get(0)).copy();
    }

    @Override
    public final Object clone() { return copy(); }

    @Override
    public final void update() {
        if (skipUpdate) return;
        super.update();
        quickDraw = false;
        cullable = true; 
        mouth = getChildByName("mouth");
        missileLauncherFg = getChildByName("missile_launcher_fg");
        missileLauncherBg = getChildByName("missile_launcher_bg");
        // handleEvent hears the front launcher's reached_target_rotation as a global GAME event.
        missileLauncherFg.rotation.throwGlobalEvents = true;
        setProperty("weight", Float.valueOf(15f)); 
        Event.register(this, EventType.GAME);
    }//end update();

    @Override
    public final void takeDamage(final HitData hitData) {
        //disable sticky
        hitData.sticky = false;
        super.takeDamage(hitData);
    }//end takeDamage()

    @Override
    public final void onDeath() {
        // Explosion, junk pieces, sparks and sound only when the camera can see the sentry;
        // object_die and super.onDeath run either way.
        if (isInView(Engine.camera)) {
            DrawableObject explosion = DrawableObject.create("explosion");
            explosion.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
            explosion.location.setPosition(location.getX(), location.getY(), 2000f);
            explosion.addTrigger(new Trigger("kill", new Event(explosion, EventType.GAME, "animation_stop"),
                                                     new Event(explosion, EventType.GAME, "kill"), Scope.LOCAL));
            Engine.scene.add(explosion);
            LevelManager.spawnJunkPieces(location.getX(), location.getY(), 20f);
            for (int i = 0; i < 30; i++) {
                TrailSprite part = new TrailSprite("part", new Color2(1f, 1f, 1f, 1f),
                                                           new Color2(1f, .75f, .5f, 1f));
                part.location.setPosition(location.getX(), location.getY(), 1999f);
                part.location.velocity.setXY(Geometry.random() * 500f, Geometry.random() * 500f - 300f);
                part.shrinkChildren = false;
                Engine.scene.add(part);
            }
            SoundPlayer.play(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));
        }
        Event.dispatch(new Event(this, EventType.GAME, "object_die"));
        super.onDeath();
    }

    /**
     * Fires the electric ball from the mouth, or once that has been fired,
     * a piece of junk from the current missile launcher.
     */
    private void fire() {
        // The first call of a cycle fires the mouth's electric ball; later calls in the same cycle
        // take the junk branch until tick clears hasFired.
        if (!hasFired) {
            //mouth recoil
            mouth.location.tweenTo(-12f, 0f, 0f, 0f, EaseType.CONSTANT);
            mouth.location.tweenTo(0f, 0f, 0f, 1f, EaseType.ELASTICOUT); 
            SoundPlayer.play(SoundPlayer.create("cannon_fire", Asset.load("snd/sfx/cannon_fire")));
            // tick keeps scale X at the sign of the player offset, so dir mirrors the spawn offset
            // and the shot speed.
            float dir = scale.getX();
            float[] parentPos = mouth.location.toArray();
            Attack shot = new Attack("shot", this, null);
            shot.graphics.setAsset(Asset.load("gfx/effect/elecball"));
            shot.alliance = alliance;
            shot.collidable = false;
            shot.hitData.power = 2f;
            shot.oneShot = true;
            shot.destroyWhenDead = true;
            shot.cullable = true;
            shot.useKnockback = true;
            shot.knockbackMode =  KnockbackMode.RELATIVE;
            shot.knockbackForce = new float[] { 375f, 375f };
            // Starts half the mouth width ahead of the mouth in the facing direction, offset 24 in
            // y.
            shot.location.setPosition(parentPos[0] + mouth.graphics.getWidth() / 2 * dir,
                                      parentPos[1] + 24f, location.getZ());
            shot.location.velocity.setXY(650f * dir, 0f);
            shot.hitGraphic = Asset.load("gfx/effect/purple_explosion_small");
            shot.hitSound = "snd/sfx/zap";
            shot.blockSound = "snd/sfx/elec_terrain_hit";
            shot.invincibilityTime = 0f;
            shot.addAttachment(this);
            Wobble shake = new Wobble("CShake", 8f);
            shake.addChild(new Timer("life"));
            // The shake's life timer starts for .25 when the effect initializes, and its finish
            // kills the shake, so the wobble lasts about a quarter of a time unit.
            shake.addTrigger(new Trigger("t_init", new Event(null, EventType.GAME, "initialize"),
                                                   new Event(shake.getComponent("life"), EventType.GAME, "start", .25f),
                                                   Scope.TARGET));
            shake.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "life_timer_finish"),
                         new Event(shake, EventType.GAME, "kill"),
                         Scope.LOCAL));
            shot.addEffect(shake);
            DrawableObject hitSparks = DrawableObject.create("hit_sparks");
            hitSparks.graphics.setAsset(Asset.load("gfx/effect/rotating_electricity_purple"));
            hitSparks.location.setPosition(0f, 0f, 999f);
            // The spark overlay kills itself after its first animation loop.
            hitSparks.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "animation_loop"),
                                                           new Event(null, EventType.GAME, "kill"),
                                                           Scope.LOCAL));
            shot.addEffect(new Embedder(hitSparks));
            // When the shot is destroyed it sends shot_die to this sentry.
            shot.addTrigger(new Trigger("t_shot_reset", new Event(shot, EventType.GAME, "actor_destroyed"),
                                                        new Event(this, EventType.GAME, "shot_die"),
                                                        Scope.TARGET));
            Engine.scene.add(shot);
            hasFired = true;
        } else {
            // Facing comes from the sign of scale X, so a zero scale counts as -1.
            float dir = -1;
            if (scale.getX() > 0f) { dir = 1; }
            float[] parentPos = null;
            // The throw starts at the launcher tick chose; the tip offset below uses the front
            // launcher's height and angle for both, and tick and handleEvent always tween both
            // launchers to the same angle.
            if (usingBackLauncher) { parentPos = missileLauncherBg.location.toArray(); }
            else { parentPos = missileLauncherFg.location.toArray(); }
            // The tip offset is half the launcher height along its angle: height 64 at .785 rad
            // gives x about 22.6 and y about -22.6.
            float x = missileLauncherFg.graphics.getHeight() / 2f * (float) Math.cos(
                                                       missileLauncherFg.rotation.getAngle());
            float y = -missileLauncherFg.graphics.getHeight() / 2f * (float) Math.sin(
                                                       missileLauncherFg.rotation.getAngle());
            Attack shot = new Attack("shot", this, null);
            // Picks one of the numbered junk sprites at random.
            int index = Geometry.randomInt(0, 3);
            shot.graphics.setAsset(Asset.load("gfx/objects/junk/junk_" + index));
            shot.alliance = alliance;
            shot.collidable = false;
            shot.hitData.power = 4f;
            shot.oneShot = true;
            shot.destroyWhenDead = true;
            shot.cullable = true;
            shot.useKnockback = true;
            shot.knockbackMode = KnockbackMode.RELATIVE;
            shot.knockbackForce = new float[] { 1000f, 1000f };
            shot.location.setPosition(parentPos[0] + x, parentPos[1] + y, location.getZ());
            shot.location.velocity.decay = .995f;
            // Horizontal speed equals the player's distance from the last tick, so a player 300
            // away gets a throw at 300 toward them and farther players get faster throws; -450 is
            // the starting vertical speed.
            shot.location.velocity.setXY(Math.abs(aimSpeed) * dir, -450f);
            // The 800 child rates on the velocity and on its own velocity keep changing the
            // vertical speed, bending the throw into an arc.
            shot.location.velocity.setChildXY(0f, 800f);
            shot.location.velocity.velocity.setChildXY(0f, 800f);
            shot.rotation.setRotation(dir);
            shot.hitGraphic = Asset.load("gfx/effect/purple_explosion_small");
            shot.hitSound = "snd/sfx/zap";
            shot.blockSound = "snd/sfx/elec_terrain_hit";
            shot.invincibilityTime = 0f;
            shot.addAttachment(this);
            Wobble shake = new Wobble("CShake", 8f);
            shake.addChild(new Timer("life"));
            shake.addTrigger(new Trigger("t_init", new Event(null, EventType.GAME, "initialize"),
                                                   new Event(shake.getComponent("life"), EventType.GAME, "start", .25f),
                                                   Scope.TARGET));
            shake.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "life_timer_finish"),
                         new Event(shake, EventType.GAME, "kill"),
                         Scope.LOCAL));
            shot.addEffect(shake);
            DrawableObject hitSparks = DrawableObject.create("hit_sparks");
            hitSparks.graphics.setAsset(Asset.load("gfx/effect/rotating_electricity_purple"));
            hitSparks.location.setPosition(0f, 0f, 999f);
            hitSparks.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "animation_loop"),
                                                           new Event(null, EventType.GAME, "kill"),
                                                           Scope.LOCAL));
            shot.addEffect(new Embedder(hitSparks));
            shot.addTrigger(new Trigger("t_shot_reset", new Event(shot, EventType.GAME, "actor_destroyed"),
                                                        new Event(this, EventType.GAME, "shot_die"),
                                                        Scope.TARGET));
            Engine.scene.add(shot);
            // A smoke puff at the launcher tip removes itself when its animation stops.
            DrawableObject smoke = DrawableObject.create("smoke_explosion");
            smoke.graphics.setAsset(Asset.load("gfx/effect/smoke_explosion"));
            smoke.location.setPosition(parentPos[0] + x, parentPos[1] + y, 2000f);
            smoke.addTrigger(new Trigger("kill", new Event(smoke, EventType.GAME, "animation_stop"),
                                                 new Event(smoke, EventType.GAME, "kill"), Scope.LOCAL));
            Engine.scene.add(smoke);
        }
    }//end fire()

    @Override
    public final void handleEvent(Event event) {
        if (event.type == EventType.GAME && !event.isConsumed()) {
            if (event.name.equals("collision")) {
                
            } else if (event.name.equals("missile_launcher_reset_timer_finish")) {
                graphics.setAnimation("missile_launcher_reset");
                missileLauncherFg.rotation.tweenToRotation(0f, .75f, EaseType.CONSTANT);
                missileLauncherBg.rotation.tweenToRotation(0f, .75f, EaseType.CONSTANT);
                event.consume();
            } else if (event.source == missileLauncherFg && event.name.equals("reached_target_rotation")) {
                if (armed) { 
                    readyToReset = true; 
                    event.consume();
                }
            }
        }
        if (!event.isBlocked()) { super.handleEvent(event); }
    }//end handleEvent(events);
    
    @Override
    public final void tick(float time) {
        if (!active) return;
        if (!isVisible()) return;
        super.tick(time);
        Mocopter m;
        // The player is the first Mocopter instance; with none, the cycle pauses but the bob below
        // still runs.
        if (Mocopter.instances.size() > 0) {
            m = Mocopter.instances.get(0);
            if (m != null) {
                Vector2 v = new Vector2(m.location.getX() - location.getX(), 0f);
                // Read before normalize, so it keeps the raw gap, e.g. -300 for a player 300 to
                // the left.
                aimSpeed = v.getX();
                v.normalize();
                // Facing follows the sign of the gap; fire() reads it back as its direction.
                scale.setXY(Geometry.sign(v.getX()), 1f);           
                // The countdown only advances while a player exists and the sentry is active and
                // visible.
                cooldownTimer -= time;
                // Stages per cycle: mouth shot and a 2.5 wait; launcher raise without resetting
                // the timer, so later ticks keep landing here; once readyToReset, a front throw
                // with a .5 wait; then a back throw that clears armed and readyToReset, starts the
                // .5 reset timer, restores the 2.5 wait and, after the flip, clears hasFired.
                if (cooldownTimer <= 0f) {
                    if (!hasFired) {
                        cooldownTimer = shotInterval;
                        fire();
                    } else if (!armed) {
                        armed = true;
                        // Raises both launchers to .7853982 rad over .75; cooldownTimer stays at
                        // or below zero, so each later tick checks readyToReset.
                        missileLauncherFg.rotation.tweenToRotation(0.7853982f, .75f, EaseType.CONSTANT);
                        missileLauncherBg.rotation.tweenToRotation(0.7853982f, .75f, EaseType.CONSTANT);
                    } else if (readyToReset) {
                        if (usingBackLauncher) {
                            readyToReset = false;
                            armed = false;
                            // After .5 this timer makes handleEvent lower the launchers.
                            addChild(new Timer("missile_launcher_reset").start(.5f));
                            cooldownTimer = shotInterval;
                        } else {
                            cooldownTimer = .5f;
                        }
                        // fire() runs before the flip, so it uses the launcher chosen above.
                        fire();
                        usingBackLauncher = !usingBackLauncher;
                        if (!usingBackLauncher) { hasFired = false; }
                    }
                }
            }
        }
        // Sets the origin rather than adding to it, so the hover is a 24 swing in y with a period
        // of about 2.09 of Engine.time.
        origin.setXY(0f, 24f * (float) Math.sin(Engine.time * 3f));
    }//end tick()
    
    private static MegaSentry deserializeNew(final String data) { return deserialize(data, null); }

    /**
     * Same pattern as MagnetMine: fills newMethod or a new sentry named obj, reports a wrong
     * opening tag as data_cast_fail but keeps reading, and acts only on the base and
     * deserialize_action keys.
     */
    public static MegaSentry deserialize(final String data, final MegaSentry newMethod) {
        MegaSentry deserialized = null;
        final DataReader reader = new DataReader(data);
        String key = reader.readTag();
        if (!key.equals("<MegaSentry>")) {
            final ErrorReport report = ErrorReport.get("data_cast_fail");
            report.setMessage(reader.readTag() + " =/= <MegaSentry>");
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", report);
        }
        if (newMethod == null) { deserialized = new MegaSentry("obj"); }
        else { deserialized = newMethod; }
        while (reader.hasNext()) {
            key = reader.next();
            if (key.equals("base")) {
                Actor.deserialize(reader.next(), deserialized);
            } else if (key.equals("deserialize_action")) {
                deserialized.setProperty("<MegaSentry>", reader.next());
            }
        }
        return deserialized;
    }//end deserialize()

    @Override
    public final Copyable copy() { return copyInto(new MegaSentry(name)); }

    @Override
    public final Copyable copyInto(Copyable other) {
        // Only super.copyInto state is copied; the cycle flags and child references keep their
        // defaults in the new instance.
        if (other == null) { other = new MegaSentry(new String(name)); }
        final MegaSentry c = (MegaSentry) other;
        super.copyInto(other);
        return c;
    }//end copyInto()
}//end class MegaSentry
