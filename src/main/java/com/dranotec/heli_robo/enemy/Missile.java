/*
 * A homing projectile: once a reached_target_location event sets reachedTarget, it turns toward
 * target for homingTime, then launches 1200 units along the last direction over speed time units.
 * update builds its sensor hitbox and smoke trail once. tick runs the turning and the launch, and
 * handleEvent handles contacts and the arrival events that set bounced and count bounces. Hitting
 * terrain or an actor kills it, and onDeath spawns the explosion, sparks and sound.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Color2;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.TrailSprite;

/**
 * A missile that moves to a location, turns toward its target for a while and
 * then launches at it. It explodes on terrain and damages actors it hits.
 */
public final class Missile extends Actor {

	/**
	 * Duration of the launch tween; 1200 units over 4 averages 300 per time unit.
	 */
	private float speed = 4f;
	private DrawableObject target, owner;
	private EaseType easing = EaseType.CONSTANT;
	private float launchSpeed = 1200;
	/**
	 * Arrivals allowed before the missile dies.
	 */
	private float bounceCount = 1;
	private float homingTime = 3;
	private boolean bounced, reachedTarget = false, launched = false;
	/**
	 * Direction toward the target. It is set while homing or on a pre-launch hit, then normalized
	 * and scaled to launchSpeed at launch.
	 */
	private Vector2 direction2;

	public Missile(DrawableObject target, DrawableObject owner) {
		super("missile");
		this.target = target;
		this.owner = owner;
		this.bounced = false;

		this.graphics.setAsset(Asset.load("gfx/actor/missile"));
	}

	@Override
	public final void update() {
		if (this.initialized)
			return;

		super.update();

		this.bounced = false;

		// Registered with CollisionSystem under projectile; the cyan color only affects how the
		// shape is drawn.
		Body b = new Body("projectile_cbb");
		b.setShape(Shape.create(ShapeType.BOX, 0.5f));
		b.sensor = true;
		this.addChild(b);
		b.getShape().color.set(0, 1, 1, 1);
		CollisionSystem.put("projectile", b);

		this.location.getPosition();

		ParticleSystem smoke = new ParticleSystem("missile_smoke_psys");
		smoke.location.setPosition(0, 0, this.location.getZ());
		// The smoke system is not removed when it runs out of generators.
		smoke.removeOnZeroGenerators = false;
		this.addChild(smoke);

		DrawableObject smoke_part = DrawableObject.create("smoke_part");
		smoke_part.graphics.setAsset(Asset.load("gfx/effect/dust"));
		smoke_part.scale.tweenTo(1.33333f, 1.33333f, 0.00f, EaseType.CONSTANT);
		smoke_part.quickDraw = true;
		smoke_part.layoutFrozen = true;
		smoke_part.addTrigger(new Trigger("kill", new Event(smoke_part,
				EventType.GAME, "animation_stop"), new Event(smoke_part,
				EventType.GAME, "kill"), Scope.LOCAL));

		// Emits 10 dust particles (5 when particle_amount is low), each living 10, from half the
		// sprite height on y; the generator is both a missile child and registered with the smoke
		// system.
		Generator move_gen = new Generator("move_gen", smoke_part);
		move_gen.active = true;
		move_gen.life.setValue(1);
		move_gen.life.setDelta(0);
		move_gen.amount = 10;

		if (Engine.settings.getString("particle_amount").equals(
				"low")) {
			move_gen.amount /= 2;
		}

		move_gen.isInstant = false;
		move_gen.particleLife = 10;
		move_gen.initialVelocity.setXY(0, 0);
		move_gen.initialVelocity.decay = 0.8f;
		move_gen.randomizeDirection = 0;
		move_gen.randomizeInitialVelocity = 0;
		move_gen.location.setPosition(0, this.graphics.getHeight() / 2, 95);
		this.addChild(move_gen);

		smoke.addObject(move_gen);
	}

	@Override
	public final void onDeath() {
		DrawableObject o = DrawableObject.create("explosion");
		o.graphics.setAsset(Asset.load("gfx/effect/explosion"));
		o.location.setPosition(this.location.getX(), this.location.getY(),
				2000.0f);
		o.scale.tweenTo(2, 2, 1, EaseType.CONSTANT);
		o.addTrigger(new Trigger("kill", new Event(o, EventType.GAME,
				"animation_stop"), new Event(o, EventType.GAME, "kill"),
				Scope.LOCAL));
		Engine.scene.addObject(o);

		for (int i = 0; i < 30; ++i) {
			TrailSprite os = new TrailSprite("part",
					new Color2(1, 1, 1, 1), new Color2(1, 0.75f, 0.5f, 1));
			os.location.setPosition(this.location.getX(), this.location.getY(),
					1999.0f);
			os.location.velocity.setXY(Geometry.random() * 500.0f,
					Geometry.random() * 500.0f - 300.0f);
			os.shrinkChildren = false;
			Engine.scene.addObject(os);
		}

		SoundPlayer.play2(SoundPlayer.create("explosion",
				Asset.load("snd/sfx/explosion1")));

		super.onDeath();
	}

	@Override
	public final void handleEvent(Event e) {

		// The projectile body is a sensor, so its contacts come as sensor_on.
		if (!this.isDead()
				&& !e.isConsumed()
				&& (e.name.equals("collision") || e.name.equals("sensor_on"))) {
			ContactPair cp = (ContactPair) e.data;

			// Contacts with the owner are ignored until the missile has bounced, so it passes
			// through its owner until then.
			if (cp.colliderB.name.equals("terrain_cbb")
					&& (cp.bodyB != this.owner || bounced)) {
				kill();
				e.consume();
			} else if ((cp.colliderB.name.equals("actor_cbb") || cp.colliderB.name.equals("destructible_cbb"))
					&& (cp.bodyB != this.owner || bounced)) {
				
				// After launch the hit body is flung along the stored 1200-long launch direction;
				// before launch, a 1200-long vector toward target is computed here instead. bodyB
				// must be an Actor for the damage cast below.
				if (launched) { 
					cp.bodyB.location.velocity.setXY(direction2.getX(), direction2
							.getY());
				} else {
					direction2 = new Vector2(target.location.getX()
								- location.getX(), target.location.getY()
								- location.getY());
					direction2.normalize();
					direction2.scale(launchSpeed);
					cp.bodyB.location.velocity.setXY(direction2.getX(), direction2
						.getY());
				}
				
				((Actor) cp.bodyB).takeDamage(new HitData(this, 3,
						new String[] { "explosive" }));
				
				kill();
				e.consume();
			}
		}
		if (e.source == this) {
			if (e.name.equals("reached_target_rotation")) {
			} else if (e.name.equals("reached_target_location")) {

				this.reachedTarget = true;

				// bounceCount starts at 1: the first arrival sets bounced and lowers the count to
				// 0, and a second arrival kills the missile.
				if (this.bounceCount == 0) {
					kill();
				} else {
					bounced = true;
					bounceCount--;
				}
				e.consume();
			}
		}

		if (!e.isConsumed())
			super.handleEvent(e);
	}

	@Override
	public final void tick(float timeDiff) {
		super.tick(timeDiff);

		// target must be non-null from here on, since every homing tick reads it.
		if (reachedTarget) {
			if (homingTime > 0) {
				homingTime -= timeDiff;
				direction2 = new Vector2(target.location.getX()
						- location.getX(), target.location.getY()
						- location.getY());
				// π/2 is added to the direction's angle, so a target straight to the right (atan2
				// 0) gives rotation π/2.
				float angl = (float) Math.PI / 2 + (float) Math.atan2(direction2
						.getY(), direction2.getX());
				float currAngl = this.rotation.getValue();
				
				// keep the turn within half a circle of the current rotation
				while (angl < currAngl - Math.PI) {
					// E.g. current 3.0 and target angle -2.9: -2.9 is below 3.0-π, so it becomes
					// about 3.38, a turn of 0.38 instead of nearly a full circle back.
					angl += Math.PI * 2;
				}
				while (angl > currAngl + Math.PI) {
					angl -= Math.PI * 2;
				}
				
				// Restarted every tick, so the rotation keeps chasing a moving target.
				this.rotation.tweenTo(angl, 1, EaseType.EXPOOUT);
			} else if (!launched) {
				// Homing runs for at least one tick first, so direction2 holds the last direction
				// to the target here; launched makes this happen once.
				launched = true;
				direction2.normalize();
				direction2.scale(launchSpeed);
				// Moves 1200 units along that direction over speed (4), using easing.
				this.location.tweenTo(this.location.getX() + direction2.getX(),
						this.location.getY() + direction2.getY(),
						this.location.getZ(), speed, easing);
			}
		}
	}
}
