/*
 * An enemy actor that crawls along terrain, aims a gun child at the first Mocopter instance, and
 * fires timed volleys of electric shots. update performs a one-time setup: it picks a walking
 * direction from the placement rotation and flip, and it finds or builds the floor and wall
 * sensors. handleEvent reacts to being grabbed and released, to terrain collisions and to sensor
 * changes, and these set the grabbed, released and stun state. tick reads that state each frame to
 * aim, count down the charge and the volley, end a stun and step the walk. onDeath spawns an
 * explosion attack and effects, and deserialize, copy and copyInto rebuild or duplicate the actor.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Embedder;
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
import com.dranotec.engine.Shape;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.Direction;
import com.dranotec.actor.HitData;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
import com.dranotec.heli_robo.CrushableComponent;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.objects.Spawner;

import java.util.ArrayList;

/**
 * Wall-crawling enemy that fires bursts of electric shots.
 * @see               Actor
 */

public final class SpiderGunner extends Actor {

    // ==========================================================================
    //  VARIABLES
    // --------------------------------------------------------------------------

    /// True if character is stunned.
    private boolean stunned2        = false;

    /// Length of timer.
    private float stunTimer     = 0F;

    // other
    /** Sensor for surface walked upon. */
    private Body floorSensor;

    /** Sensor for wall facing. */
    private Body wallSensor;
    
    /**
     * Set by the "grabbed" event. While true, tick skips aiming, firing, stun countdown and
     * walking. It is cleared when the retract animation finishes playing backward.
     */
    private boolean grabbed = false;
    /**
     * Set by the "released" event. Together with grabbed, it makes the next terrain collision
     * either kill the spider or re-extend it.
     */
    private boolean released = false;
    /**
     * Engine.time at the moment of release, or -1 before any release. It is compared with the
     * 0.25-second grace period when the spider touches terrain.
     */
    private float releaseTime = -1f;
    
    /**
     * The child named "gun", looked up in update. tick moves it around a circle of radius
     * gunDistance, and fireElectricShot spawns shots from its position and rotation.
     */
    private DrawableObject gun;
    /**
     * -1 means not yet measured. update sets it once from the gun's starting offset. copyInto does
     * not set it, so a fresh copy measures it on its own first update.
     */
    private float gunDistance = -1f;
    
    /**
     * Stays true from the moment chargeTimer runs out until the last shot of the volley. During
     * that time the gun stops turning and the walk animation is pinned to frame 0.
     */
    private boolean firing; // whether the spiderkombine is animating a shot
    private boolean unusedFlagA; /**< UNUSED */
    private boolean unusedFlagB; /**< UNUSED */
    private int burstSize = 3; /**< # of bullets fired in a single volley */
    private int shotsLeft = burstSize; /**< # of bullets left in volley */
    private float shotInterval = 200f/1000f; /**< time between bullets */
    /**
     * Starts at 0, so the first volley's first shot fires on the first tick spent firing. After
     * each volley it is reset to shotInterval, so later volleys open 0.2 s after firing begins. A
     * full volley of 3 therefore spans about 0.4 s.
     */
    private float shotTimer = 0f; /**< countdown for bullet delay */
    private float chargeDuration = 5f; /**< time until first bullet */
    private float chargeTimer = chargeDuration; /**< countdown for first bullet */

    // ==========================================================================
    //  CLASS METHODS
    // --------------------------------------------------------------------------

    /**
     * Constructor
     */

    private SpiderGunner(String type) {
        // The type name is passed to Actor. copy reuses this.typeName, so copies keep the same
        // type.
        super(type);
    }
    
    /**
     * Creates the world's default instance.
     * @return        the model object
     */
    
    private static SpiderGunner fromTemplate() {
        // Loads the spider gunner data asset and returns a copy of its first item, so callers
        // receive a new object rather than the loaded instance.
        DrawableObject obj = (DrawableObject) Asset.load("dat/enemy/spidergunner").getItem(0);
        return (SpiderGunner) obj.copy();
    }
    
    
    
    /**
     * Tasks to be completed before processing.
     */

    @Override
    public final void update() {
        // Once initialized is set, every call returns here. Until then, the setup below runs again
        // on each update.
        if (this.initialized) {
            return;
        }
        
        super.update();
        // Weight, flags, gun lookup and sensor registration are done on the first update call.
        this.setProperty("weight", 2.00f);
        this.addFlag("cannot_press_buttons");
        // The gun child must exist, because the next step reads its location to measure
        // gunDistance.
        this.gun = this.getChildByName("gun");
        
        // gun distance from center, then facing from rotation
        if (this.gunDistance == -1f) {
            // The gun's distance from the spider's origin. For example, a gun at local (3, 4)
            // gives 5. It is computed only while the value still holds the -1 sentinel.
            this.gunDistance = Geometry.distance(0f, 0f, this.gun.location.getX(), this.gun.location.getY());
        }
        // Maps the placement rotation and the horizontal flip to a walking direction. Rotation is
        // compared exactly against 0, 180, 90 and 270 degrees, and any other angle leaves the
        // direction unchanged. For example, rotation 180 with scaleX 1 means the spider is upside
        // down, so it walks LEFT.
        if (this.rotation.getValue() == 0f) {
            this.location.velocity.setChildXY(0f, 0f);
            if (this.scale.getX() == 1f) {
                this.setDirection(Direction.RIGHT);
            } else {
                this.setDirection(Direction.LEFT);
            }
        } else if (this.rotation.getValue() == Geometry.toRadians(180f)) {
            this.location.velocity.setChildXY(0f, -0f);
            if (this.scale.getX() == 1f) {
                this.setDirection(Direction.LEFT);
            } else {
                this.setDirection(Direction.RIGHT);
            }
        } else if (this.rotation.getValue() == Geometry.toRadians(90f)) {
            this.location.velocity.setChildXY(-0f, 0f);
            if (this.scale.getX() != 1f) {
                this.setDirection(Direction.UP);
            } else {
                this.setDirection(Direction.DOWN);
            }
        } else if (this.rotation.getValue() == Geometry.toRadians(270f)) {
            this.location.velocity.setChildXY(0f, 0f);
            if (this.scale.getX() == 1f) {
                this.setDirection(Direction.UP);
            } else {
                this.setDirection(Direction.DOWN);
            }
        }
        //////////////////////////////////////////////////
        // ADD COMPONENTS
        //////////////////////////////////////////////////
        // crushable
        if (!this.hasComponent("CCrushable")) {
            // The crushable component is added only when none is present, so repeated setup or a
            // template that already carries one does not stack a duplicate.
            this.addChild(new CrushableComponent());
        }
        
        ////////////////////////////////////////////////////////////////////////////
        // GET CHILDREN FROM ASSETS
        ////////////////////////////////////////////////////////////////////////////
        
        // get children
        this.floorSensor   = (Body)this.getChild("front_floor_sensor");
        this.wallSensor    = (Body)this.getChild("front_wall_sensor");
        this.getChild("retracted_cbb");

        // floor sensor
        if (this.floorSensor == null) {
            // The asset has no floor sensor body, so one is built from the shape child of the same
            // name. It is made a non-solid sensor that keeps its own size rather than the owner's,
            // and it is tinted cyan.
            this.floorSensor = new Body("front_floor_sensor");
            this.floorSensor.sensor = true;
            this.floorSensor.sizeToOwner = false;
            this.floorSensor.setShape((Shape)this.getChildByName("front_floor_sensor"));
            this.addChild(this.floorSensor);
            this.floorSensor.getDrawable().color.set(0f, 1f, 1f, 1f);
        }
        // The floor sensor is registered whether it was found or built. Its "sensor_off" events
        // drive the edge stun in handleEvent, and isTouching gates walking in tick.
        CollisionSystem.register("terrain_sensor", this.floorSensor);

        // wall sensor
        if (this.wallSensor == null) {
            this.wallSensor = new Body("front_wall_sensor");
            this.wallSensor.sensor = true;
            this.wallSensor.sizeToOwner = false;
            this.wallSensor.setShape((Shape)this.getChildByName("front_wall_sensor"));
            this.addChild(this.wallSensor);
            this.wallSensor.getDrawable().color.set(0f, 1f, 1f, 1f);
        }
        CollisionSystem.register("terrain_sensor", this.wallSensor);
        // The wall sensor is registered in both the terrain and actor groups. A "sensor_on" from
        // either group stuns the spider while its floor sensor is touching.
        CollisionSystem.register("actor_sensor", this.wallSensor);
        
        // The collision shape used after release starts hidden.
        this.getChildByName("cbb_shape_after_release").isInvisible = true;
        this.graphics.play("walk");
        this.quickDraw = false;
        // Acts as a multiplier on the per-frame step factor that tick picks from the walk
        // animation frame.
        this.moveSpeed = 120f;
        this.cullable = true;
        // Registers for GAME events so that handleEvent receives grabbed, released, collision and
        // sensor events.
        Event.register(this, EventType.GAME);
    }

    /**
     * Changes direction while keeping the current scale.
     */
    @Override
    public final void setDirection(Direction direction) {
        // The scale is saved before super.setDirection and restored after it. This keeps the flip
        // that tick and fireElectricShot read unchanged by a direction change; tick sets the scale
        // itself while walking.
        float scaleX = this.scale.getX();
        float scaleY = this.scale.getY();
        super.setDirection(direction);
        this.scale.setSize(scaleX, scaleY);
    }
    
    @Override
    public final void takeDamage(HitData hitData) {
        // Knockback is cleared before Actor processes the hit, so no hit ever pushes the spider.
        hitData.knockback = null;
        super.takeDamage(hitData);
        // Once the spider is dead, the hit's target is stored the first time only, because of the
        // hasProperty check. onDeath later puts that object in the explosion's attachments.
        if (this.dead && hitData.target != null && !this.hasProperty("explosion_ignore")) {
            this.setProperty("explosion_ignore", (Object)hitData.target);
        }
    }

    /**
     * Spawns the death explosion and removes this enemy.
     */
    @Override
    public final void onDeath() {
        // The death explosion is a real Attack centred on the spider, with power 4 and a relative
        // knockback of 850.
        Attack death = new Attack("explosion", this, null);
        if (this.hasProperty("explosion_ignore")) {
            // The stored object from takeDamage becomes the only entry in the explosion's
            // attachments list.
            death.attachments = new ArrayList<DrawableObject>();
            death.attachments.add((DrawableObject)this.getProperty("explosion_ignore"));
        }
        death.alliance = -324;
        death.hitData.power = 4f;
        death.useKnockback = true;
        death.knockbackMode = KnockbackMode.RELATIVE;
        death.knockbackForce[0] = 850f;
        death.graphics.setAsset(Asset.load("gfx/effect/explosion"));
        // The explosion is placed one depth unit above the parent's depth, which requires the
        // parent to be a DrawableObject.
        death.location.addXYZ(this.location.getX(), this.location.getY(), ((DrawableObject)this.parent).location.getDepth() + 1f);
        // The explosion grows to 4x scale over 0.15 s.
        death.scale.tweenTo(4f, 4f, 0.15f, EaseType.CONSTANT);
        // The explosion kills itself when its animation stops, so it lasts one animation run.
        death.addTrigger(new Trigger(
            "kill",
            new Event(death, EventType.GAME, "animation_stop"),
            new Event(death, EventType.GAME, "kill"),
            Scope.LOCAL
        ));
        Engine.scene.add(death);
        Engine.scene.flush();

        // The sparks, junk pieces, 30 debris trails and sound are produced only when the spider is
        // in the camera's view. The damaging explosion above is spawned either way.
        if (this.isInView(Engine.camera)) {
            DrawableObject sparks = DrawableObject.create("explosion");
            sparks.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
            // Depth 2000 places the sparks above the debris at 1999.
            sparks.location.addXYZ(this.location.getX(), this.location.getY(), 2000f);
            sparks.addTrigger(new Trigger(
                "kill",
                new Event(sparks, EventType.GAME, "animation_stop"),
                new Event(sparks, EventType.GAME, "kill"),
                Scope.LOCAL
            ));
            Engine.scene.add(sparks);

            LevelManager.spawnJunkPieces(this.location.getX(), this.location.getY(), 20f);

            // explosion particles
            for (int i = 0; i < 30; ++i) {
                TrailSprite debris = new TrailSprite("part", new Color2(1f, 1f, 1f, 1f), new Color2(1f, 0.75f, 0.5f ,1f));
                debris.location.addXYZ(this.location.getX(), this.location.getY(), 1999f);

                // Each trail draws its own random values for x and y, scaled to 500 and shifted by
                // -300 in y. For example, if both draws are 0.5, the velocity is (250, -50).
                debris.location.velocity.setXY(Geometry.random() * 500f, Geometry.random() * 500f - 300f);
                debris.shrinkChildren = false;
                Engine.scene.add(debris);
            }

            // explosion sound
            SoundPlayer.play(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));
        }

        // The death is announced to listeners before Actor runs its own death handling.
        Event.broadcast(new Event(this, EventType.GAME, "object_die"));
        super.onDeath();
    }
    
    /**
     * Stuns the spider for two seconds.
     */
    private void stun() {
        // A new stun overwrites any time left on a running one. tick counts the 2 s down and then
        // turns the spider around.
        this.stunned2        = true;
        this.stunTimer     = 2f;
    }
    
    private void fireElectricShot() {
        // make local variables
        float[] pos = this.gun.location.getPosition();
        float scaleX = this.scale.getX();
        float scaleY = this.scale.getY();
        float angle = this.gun.rotation.computeRotation();
        // Each mirror axis negates the gun angle, so flipping both axes cancels out. This mirrors
        // the sign changes tick applies when it sets the gun rotation.
        if (scaleX == -1f) {
            angle = -angle;
        }
        if (scaleY == -1f) {
            angle = -angle;
        }
        
        // electric shot
        Attack shot = new Attack("shot", this, new String[]{"electric"});
        shot.graphics.setAsset(Asset.load("gfx/effect/elecball_small"));
        // Alliance and power are fixed values applied to every shot.
        shot.alliance = -1;
        shot.hitData.power = 1.0f;
        // Each shot hits once, is removed when it dies and is culled off screen.
        shot.oneShot = true;
        shot.destroyWhenDead = true;
        shot.cullable = true;
        
        shot.useKnockback = true;
        shot.knockbackMode = KnockbackMode.RELATIVE;
        // Relative knockback of 375 on both axes is applied to whatever the shot hits.
        shot.knockbackForce = new float[]{ 375f, 375f };
        
        shot.location.addXYZ(pos[0], pos[1], this.location.getZ());
        // tick sets the gun rotation to the aim angle plus π/2, so subtracting π/2 here recovers
        // the aim direction. For example, a gun rotation of 0 gives cos(-π/2) = 0 and sin(-π/2) =
        // -1, so the velocity is (0, -650).
        shot.location.velocity.setXY(
            650f * (float)Math.cos(angle - Math.PI / 2.0),
            650f * (float)Math.sin(angle - Math.PI / 2.0)
        );
        shot.hitGraphic = Asset.load("gfx/effect/purple_explosion_small");
        shot.hitSound = "snd/sfx/zap";
        shot.blockSound = "snd/sfx/elec_terrain_hit";
        // The spider is attached to its own shot.
        shot.addAttachment((DrawableObject) this);
        
        // smol shake
        Wobble cwobble = new Wobble("CShake", 4f);
        // A shake of strength 4 starts a 0.25 s life timer when it initializes and kills itself
        // when that timer finishes.
        cwobble.addChild(new Timer("life"));
        cwobble.addTrigger(new Trigger(
            "t_init",
            new Event(null, EventType.GAME, "initialize"),
            new Event(cwobble.getComponent("life"), EventType.GAME, "start", 0.250f),
            Scope.TARGET
        ));
        cwobble.addTrigger(new Trigger(
            "t_kill",
            new Event(null, EventType.GAME, "life_timer_finish"),
            new Event(cwobble, EventType.GAME, "kill"),
            Scope.LOCAL
        ));
        shot.addEffect(cwobble);
        
        // make spark effect
        DrawableObject sparks = DrawableObject.create("hit_sparks");
        sparks.graphics.setAsset(Asset.load("gfx/effect/rotating_electricity_purple"));
        // The spark effect is embedded in the shot at relative depth 999.
        sparks.location.addXYZ(0, 0, 999);
        // The sparks kill themselves at the first animation loop, so they play only once.
        sparks.addTrigger(new Trigger(
            "t_kill",
            new Event(null, EventType.GAME, "animation_loop"),
            new Event(null, EventType.GAME, "kill"),
            Scope.LOCAL
        ));
        shot.addEffect(new Embedder(sparks));
        
        // spawn shot
        Engine.scene.add(shot);
        // The firing sound plays only when it is not already playing and the spider lies within
        // half the camera's raw height plus 200 of the camera centre. For example, a raw height of
        // 720 gives a range of 560.
        if (!SoundPlayer.isAssetPlaying("snd/sfx/cannon_fire_small")) {
            if (Geometry.distance(this.location.getX(), this.location.getY(), Engine.camera.location.getX(), Engine.camera.location.getY()) <= Engine.camera.getRawHeight() / 2f + 200f) {
                SoundPlayer.play(SoundPlayer.create("cannon_fire_small", Asset.load("snd/sfx/cannon_fire_small")));
            }
        }
    }
    
    /**
     * Event handler.
     * @param         event      the Event
     */

    @Override
    public final void handleEvent(Event event) {
        // override handler event
        if (event.type == EventType.GAME) {
            // The sender is cast to Mocopter, so a "grabbed" event must come from one.
            if (event.name.equals("grabbed")) {
                ((Mocopter)event.sender).lookOffset = 50f;
                // Sets a child velocity of (0, 1500) while the spider is carried.
                this.location.velocity.setChildXY(0f, 1500f);
                this.grabbed = true;
                // The spider rotates upright over 0.5 s and plays the retract animation forward
                // from its start.
                this.rotation.tweenTo(0f, 0.5f, EaseType.HERMITE);
                this.graphics.play("retract");
                this.graphics.currentSprite.playSpeed = Math.abs(this.graphics.currentSprite.playSpeed);
                this.graphics.currentSprite.restart();
                
                // A volley in progress is abandoned and all timers reset, so after release the
                // spider needs a full 5 s charge before its next volley.
                if (this.firing) {
                    // reset gun
                    this.chargeTimer = this.chargeDuration;
                    this.shotsLeft = this.burstSize;
                    this.shotTimer = this.shotInterval;
                    this.firing = false;
                    this.graphics.currentSprite.restart();
                }
                
                ((Body)this.getChild("actor_cbb")).getDrawable().scale.tweenTo(0.3f, 0.3f, 0f, EaseType.CONSTANT);
                ((Body)this.getChild("terrain_cbb")).getDrawable().scale.tweenTo(0.3f, 0.3f, 0f, EaseType.CONSTANT);
                
            } else if (event.name.equals("released")) {
                // Only the time is noted here. What happens next is decided by the first terrain
                // collision after release.
                this.released = true;
                this.releaseTime = Engine.time;
            }
            // non-overriding events
            if (!event.isConsumed()) {
                // Retract finishing while it plays backward means the spider has re-extended after
                // a soft landing. That ends the grab and resumes walking.
                if (event.name.equals("animation_stop") && this.graphics.currentSprite.name.equals("retract") && this.graphics.currentSprite.playSpeed < 0f) {
                    this.grabbed = false;
                    this.released = false;
                    this.graphics.play("walk");
                }
                if (event.name.equals("collision")) {
                    ContactPair cp = (ContactPair)event.data;
                    // Only contacts with a collider named "terrain_cbb" are handled. A Spawner
                    // re-enables only the floor sensor, while other terrain re-enables both
                    // sensors.
                    if (cp.colliderB.name.equals("terrain_cbb")) {
                        // A Spawner keeps the floor sensor on. Any other terrain turns both
                        // sensors on.
                        if (cp.bodyB instanceof Spawner) {
                            this.floorSensor.enable();
                            this.wallSensor.disable();
                        } else {
                            this.floorSensor.enable();
                            this.wallSensor.enable();
                        }
                        // Horizontal velocity loses 5% on every terrain contact event.
                        this.location.velocity.setXY(this.location.velocity.x * 0.95f, this.location.velocity.y);
                        
                        // The landing check applies after release while retract is not the current
                        // animation or is still playing.
                        if (this.grabbed && this.released && (!this.graphics.currentSprite.name.equals("retract") || this.graphics.currentSprite.isPlaying())) {
                            // More than 0.25 s after release, the landing deals 999 damage. Within
                            // that window, the spider stops, plays retract backward, and snaps
                            // both collision boxes to 0.3x before growing them back to 1x over
                            // 0.25 s. For example, released at 10.0, a landing at 10.3 kills it
                            // and a landing at 10.1 re-extends it.
                            if (Engine.time - this.releaseTime > 0.25f) {
                                this.takeDamage(new HitData(999f));
                            } else {
                                this.location.velocity.setXY(0f, 0f);
                                this.graphics.currentSprite.playSpeed = -Math.abs(this.graphics.currentSprite.playSpeed);
                                this.graphics.currentSprite.restart();
                                ((Body)this.getChild("actor_cbb")).getDrawable().changed = true;
                                ((Body)this.getChild("actor_cbb")).getDrawable().scale.tweenTo(0.3f, 0.3f, 0f, EaseType.CONSTANT);
                                ((Body)this.getChild("actor_cbb")).getDrawable().scale.tweenTo(1f, 1f, 0.25f, EaseType.CONSTANT);
                                ((Body)this.getChild("terrain_cbb")).getDrawable().changed = true;
                                ((Body)this.getChild("terrain_cbb")).getDrawable().scale.tweenTo(0.3f, 0.3f, 0f, EaseType.CONSTANT);
                                ((Body)this.getChild("terrain_cbb")).getDrawable().scale.tweenTo(1f, 1f, 0.25f, EaseType.CONSTANT);
                            }
                        }
                    }
                } else if (!this.hasFlag("grabbed") && event.name.equals("sensor_off") && (event.sender == this.floorSensor)) {                        
                    // Losing floor contact stuns the spider unless it carries the "grabbed" flag,
                    // so it pauses at a ledge and then turns back. The event is consumed so Actor
                    // does not also handle it.
                    this.stun();
                    event.consume();
                }
                // A wall contact while standing on floor stuns the spider, so 2 s later it walks
                // the other way.
                if ((event.name.equals("sensor_on")) && (event.sender == this.wallSensor) && (this.floorSensor.isTouching())) {
                    this.stun();
                    event.consume();
                }
            }
        }
        // Any event not marked handled is forwarded to Actor.
        if (!event.isHandled()) {
            super.handleEvent(event);
        }
    }
        
    /**
     * Process a frame.
     * @param              elapsedTime the time since the last frame
     */

    @Override
    public final void tick(float elapsedTime) {

        // Inactive spiders skip the whole frame, including Actor's tick.
        if (!this.active) {
            return;
        }

        // Off-screen spiders also skip the whole frame, unless they have a CInvincibility
        // component.
        if (!this.isVisible() && !this.hasComponent("CInvincibility")) {
                return;
        }
        
        // While grabbed, all behavior is skipped, but Actor's tick still runs at the end.
        if (!this.grabbed) {
            // aim weapon towards the player
            if (Mocopter.instances.size() > 0 && !this.stunned2) {
                // Only the first Mocopter instance is targeted. A stunned spider neither aims nor
                // charges.
                Mocopter p = Mocopter.instances.get(0);
                if (!this.firing) {
                    // The aim angle is the spider's rotation plus the angle to the player, and the
                    // gun is placed on the gunDistance circle at that angle. For example, with
                    // radius 10 and angle 0, the gun sits at (10, 0) with rotation π/2.
                    float targetAngle = this.rotation.getValue() + Geometry.angleBetween(this.location.getX(), this.location.getY(), p.location.getX(), p.location.getY());
                    this.gun.location.setXY(this.gunDistance * (float)Math.cos(targetAngle), this.gunDistance * (float)Math.sin(targetAngle));
                    this.gun.rotation.setRotation(targetAngle + (float) Math.PI / 2f);
                    // Each mirror axis reflects the gun's position on that axis and negates its
                    // rotation, keeping the gun aimed correctly when the sprite is flipped.
                    if (this.scale.getX() == -1f) {
                        this.gun.location.setXY(-this.gun.location.getX(), this.gun.location.getY());
                        this.gun.rotation.setRotation(-this.gun.rotation.getValue());
                    }
                    if (this.scale.getY() == -1f) {
                        this.gun.location.setXY(this.gun.location.getX(), -this.gun.location.getY());
                        this.gun.rotation.setRotation(-this.gun.rotation.getValue());
                    }
                }
                // fire weapon
                if (this.firing) {
                    // freeze walk animation if shooting
                    if (this.graphics.currentSprite.name.equals("walk")) {
                        // Freezing the walk on frame 0 matters because tick steps only while not
                        // firing, and frame 0 is one of the moving frames.
                        this.graphics.currentSprite.setFrame(0);
                    }
                    
                    // fire next shot in the burst
                    this.shotTimer -= elapsedTime;
                    if (this.shotTimer <= 0f) {
                        this.fireElectricShot();
                        
                        this.shotTimer = this.shotInterval;
                        --this.shotsLeft;
                        // After the last shot, the counters reset and the spider stuns itself.
                        // Every volley is therefore followed by a 2 s pause and a turn.
                        if (this.shotsLeft <= 0) {
                            this.chargeTimer = this.chargeDuration;
                            this.shotsLeft = this.burstSize;
                            this.shotTimer = this.shotInterval;
                            this.firing = false;
                            this.stun();
                        }
                    }
                } 
                // charge weapon
                if (!this.firing) {
                    // This block runs after the firing block, so the tick that sets firing does
                    // not shoot. The volley starts on the next tick.
                    this.chargeTimer -= elapsedTime;
                    if (this.chargeTimer <= 0f) {
                        this.firing = true;
                    }
                }
            }
        
            // The stun counts down even when no player exists. When it ends, the spider restarts
            // walking and reverses direction.
            if (this.stunned2) {
                this.stunTimer -= elapsedTime;
                if (this.stunTimer <= 0f) {
                    this.stunned2 = false;
                    this.graphics.play("walk");
                    this.graphics.currentSprite.restart();
                    this.turnAround();
                }
            } else if (this.graphics.currentSprite.name.equals("walk") && !this.firing) {
                // make pseudo velocity because static
                float pseudx = 1f;
                // The direction sets a unit step vector and a flip. The scale is chosen from both
                // direction and rotation, so the sprite faces the way it moves on each surface.
                float pseudy = 0f;
                if (this.getDirection() == Direction.LEFT) {
                    pseudx = -1f;
                    pseudy = 0f;
                    if (this.rotation.getValue() != 0f) {
                        this.scale.setSize(1f, 1f);
                    } else {
                        this.scale.setSize(-1f, 1f);
                    }
                } else if (this.getDirection() == Direction.RIGHT) {
                    pseudx = 1f;
                    pseudy = 0f;
                    if (this.rotation.getValue() == 0f) {
                        this.scale.setSize(1f, 1f);
                    } else {
                        this.scale.setSize(-1f, 1f);
                    }
                } else if (this.getDirection() == Direction.UP) {
                    pseudx = 0f;
                    pseudy = -1f;
                    if (this.rotation.getValue() == Geometry.toRadians(270f)) {
                        this.scale.setSize(1f, 1f);
                    } else {
                        this.scale.setSize(-1f, 1f);
                    }
                } else if (this.getDirection() == Direction.DOWN) {
                    pseudx = 0f;
                    pseudy = 1f;
                    if (this.rotation.getValue() == Geometry.toRadians(90f)) {
                        this.scale.setSize(1f, 1f);
                    } else {
                        this.scale.setSize(-1f, 1f);
                    }
                }
                float moveSpeed = 0f;
                // The walk animation's frame index decides the step factor, so the spider moves in
                // pulses that match its legs.
                float f = this.graphics.currentSprite.getFrameIndex();
                // Frames 0 and 4 step at 3, frames 2 and 6 at
                // 0.2, and all other frames don't move. At frame 0 with moveSpeed 120 and 1/60
                // second per tick, that is 3 × 120 / 60 = 6 units per tick.
                if ((f == 0f) || (f == 4f)) {
                    moveSpeed = 3f;
                }
                if ((f == 2f) || (f == 6f)) {
                    moveSpeed = 0.2f;
                }
                float x = pseudx * moveSpeed;
                float y = pseudy * moveSpeed;
                // The spider moves only while its floor sensor is touching. The same displacement
                // is sent to itself as a "velocity_addition" event, which reaches Actor's handler
                // if nothing here handles it.
                if (this.floorSensor.isTouching()) {
                    this.location.addXY(x * this.moveSpeed * elapsedTime, y * this.moveSpeed * elapsedTime);
                    this.handleEvent(new Event(this, EventType.GAME, "velocity_addition", new Vector2(x * this.moveSpeed * elapsedTime, y * this.moveSpeed * elapsedTime)));
                }
            }
        }

        // Actor's tick runs on every frame that passes the visibility checks, grabbed or not.
        super.tick(elapsedTime);
    }
    
    // ==========================================================================
    //  (DE)SERIALIZATION
    // --------------------------------------------------------------------------
    
    private static SpiderGunner deserializeNew(String filename) {
        // Passing null makes deserialize build a new instance.
        return SpiderGunner.deserialize(filename, (SpiderGunner)null);
    }
    
    /**
     * Loads a SpiderGunner from file.
     * @param         filename the SpiderGunner file
     * @return        the loaded SpiderGunner
     */
    
    public static SpiderGunner deserialize(String filename, SpiderGunner object) {
        // The reader returns the header first and then tokens in order.
        DataReader f = new DataReader(filename);
        
        // open file
        
        String data = f.readHeader();
        
        // make sure data type is correct
        if (!data.equals("<SpiderGunner>")) {
            // data was not read in
            ErrorReport report = ErrorReport.create("data_cast_fail");
            // A wrong header broadcasts a "data_cast_fail" error report, and reading continues
            // into the product anyway.
            report.addDetail(f.readHeader() + " =/= <SpiderGunner>");
            Event.broadcast(null, EventType.ERROR, "data_cast_fail", report);
        }
        
        SpiderGunner product;
        if (object == null) {
            // With no object supplied, a new spider of type "obj" is filled in.
            product = new SpiderGunner("obj");
        } else {
            product = object;
        }
        
        // get all tags
        while (f.hasNext()) {
            // The "base" tag loads Actor state from the named file into the same product. The
            // "deserialize_action" tag stores its value as a property named "<SpiderGunner>".
            // Other tokens are skipped.
            data = f.read();
            
            // super asset tag
            if (data.equals("base")) {
                Actor.deserialize(f.read(), product);
                continue;
                
            // deserialize on init action
            } else if (data.equals("deserialize_action")) { 
                product.setProperty("<SpiderGunner>", f.read());
                continue;
            }
        }
        
        // return
        return product;
    }
    
    
    
    // ==========================================================================
    //  CLONING
    // --------------------------------------------------------------------------

    /**
     * Produces a SpiderGunner copy.
     * @return        a SpiderGunner
     */

    @Override
    public final Copyable copy() {
        // Copies into a new spider with the same type name.
        return this.copyInto((Copyable) new SpiderGunner(this.typeName));
    }

    /**
     * Copy this object into an existing object.
     * @param         object the existing object to overwrite.
     * @return        the deep copy
     */

    @Override
    public final Copyable copyInto(Copyable object) {
        if (object == null) {
            // A null target gets a new spider, so copyInto always returns a SpiderGunner.
            object = new SpiderGunner(new String(this.typeName));
        }
        
        SpiderGunner product = (SpiderGunner)object;
        // Actor state is copied first, and then the stun and grab fields. Firing state, burst
        // counters, gun and gunDistance are left as they are on the target.
        super.copyInto(object);
        product.stunned2               = this.stunned2;
        product.stunTimer              = this.stunTimer;
        product.grabbed                = this.grabbed;
        product.released               = this.released;
        product.releaseTime            = this.releaseTime;
        
        // The sensors are looked up again on the target's own children, so its fields point at its
        // own bodies rather than the source's.
        product.floorSensor            = (Body)product.getChild("front_floor_sensor");
        product.wallSensor             = (Body)product.getChild("front_wall_sensor");
        

        return product;
    }
    
    /**
     * Make a deep copy.
     * @return        the new copy
     */

    @Override
    public final Object clone() {
        // Cloning is the same as copy.
        return this.copy();
    }



}
