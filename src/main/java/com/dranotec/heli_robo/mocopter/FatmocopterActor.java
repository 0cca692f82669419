/*
 * Defines a heavy copter variant that charges into other actors and fires an eye beam, both
 * drawing on an on-screen energy meter. The first update() before setup sets health and movement
 * tuning, builds a following meter seeded from this type's slot in LevelManager.mocopterCosts, and
 * gives the actor_cbb body a fresh contact list. Hits, charges and beams drain the meter.
 * takeDamage() and collision charges call startBoosting(), which flashes the meter and sets the
 * boosting flag, and tick() calls stopBoosting() once the meter alpha reaches 1, which clears the
 * body's contacts. handleEvent() also drives the boost_start, on_boost and boost_timer_finish
 * phases, and tick() writes the meter value back to the shared slot each frame.
 */
package com.dranotec.heli_robo.mocopter;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.HitData;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Body;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Follow;
import com.dranotec.heli_robo.EnergyMeter;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.MocopterType;
import com.dranotec.heli_robo.TrailSprite;

import java.util.ArrayList;

public final class FatmocopterActor extends Mocopter {
  /**
   * Created in update() only when sceneGroup is null, and nulled by onDeath(); every use checks
   * for null.
   */
  private EnergyMeter energyBar;
  /**
   * Set by startBoosting() and cleared by stopBoosting() and by update() during setup. tick()
   * reads it to decide when to stop.
   */
  private boolean boosting;

  public FatmocopterActor() {
    super(MocopterType.FATMOCOPTER);
  }

  @Override
  public final float[] getTraits() {
    return new float[] { 0.75F, 1.0F, 0.10F, 0.75F, 0.5F };
  }

  @Override
  public final void update() {
    if (initialized) {
      return;
    }

    super.update();

    // Health runs from 0 to 40 and starts full. pendingBoost and boostRemaining both start at
    // 0.30.
    health.setLimit(Range.of(0.0F, 40.0F));
    health.setValue(health.getMaximum());

    topLimit = 320.0F;
    pushFactor = 0.35F;
    boostCooldown = 1.0F;
    velocityDamping = 1.0F;
    velocity.decay = 1.0F;
    pendingBoost = 0.30F;
    boostRemaining = pendingBoost;

    // With a scene group, neither the meter nor the contact list is set up here. The cast needs a
    // child named actor_cbb that is a Body, and the new list is the one stopBoosting() later
    // clears.
    if (sceneGroup == null) {
      energyBar = new EnergyMeter();
      energyBar.location.setPosition(location.getX(), location.getY(), 3000);
      energyBar.addChild(new Follow(this));
      energyBar.color.set(1.0F, 0.85F, 0.85F, 1F);
      energyBar.value.setValue(
          LevelManager.mocopterCosts.get(
            LevelManager.mocopterTypes.indexOf(this.getMocopterType())));
      Engine.scene.add(energyBar);

      ((Body) getChild("actor_cbb")).contacts = new ArrayList<>();
    }

    boosting = false;
  }

  @Override
  public final void destroy() {
    if (energyBar != null) {
      energyBar.removeFromParent();
    }
    super.destroy();
  }

  @Override
  public final void onDeath() {
    // stopBoosting() runs before the meter is killed and nulled, because it only clears contacts
    // while energyBar is set.
    stopBoosting();
    if (energyBar != null) {
      energyBar.removeFromParent();
    }
    energyBar = null;

    super.onDeath();
  }

  @Override
  public final void takeDamage(HitData hit) {
    // Any hit is capped at 1 health damage, so a power-12 hit does 1. The meter still loses 7 with
    // no floor check, and startBoosting() runs first.
    if (hit.power > 1.0F) {
      hit.power = 1.0F;
    }
    startBoosting();
    if (energyBar != null) {
      energyBar.value.subtract(7.0F);
    }

    // The knockback vector is halved before super.takeDamage() applies the capped hit.
    if (hit.knockback != null) {
      hit.knockback.scale(0.5F);
    }

    super.takeDamage(hit);
  }

  @Override
  public final void emitDebris() {
    // Produces the same two-sprite debris as BlastmocopterActor, but pink and with a spawn spread
    // of 10. The drift chosen after the add replaces the one set here.
    for (int i = 0; i < 2; ++i) {
      TrailSprite part = new TrailSprite("part", new Color2(1.0F, 0.85F, 0.85F, 1.0F), new Color2(1.0F, 0.5F, 0.5F, 1F));
      part.blendAmount = 0.20F + (Geometry.random() * 0.05F);
      part.location.setPosition(
          location.getX() + velocity.x * 0.06F + Geometry.random() * 50.0F,
          location.getY() + velocity.y * 0.06F + Geometry.random() * 50.0F,
          2000.0F);
      part.location.velocity.setXY(-velocity.x * 0.25F, -velocity.y * 0.25F);
      part.shrinkChildren = false;

      part.fallSpeed = 0.0F;
      part.spreadSpeed = 0F;
      part.spawnSpread = 10F;

      Engine.scene.add(part);

      if (velocity.x != 0.0F) {
        if (part.location.getY() < location.getY()) {
          part.location.velocity.setXY(
              0F, -Geometry.randomPositive() * 50.0F);
        } else {
          part.location.velocity.setXY(
              0F, Geometry.randomPositive() * 50.0F);
        }
      } else {
        if (part.location.getX() < location.getX()) {
          part.location.velocity.setXY(
              -Geometry.randomPositive() * 50.0F, 0F);
        } else {
          part.location.velocity.setXY(
              Geometry.randomPositive() * 50.0F, 0F);
        }
      }
    }
  }

  @Override
  protected final void fireEyeBeam() {
    if (energyBar == null) {
      return;
    }
    // A beam needs more than 7.5 energy, so at exactly 7.5 the meter only pulses. With 15 energy,
    // the first beam leaves 7.5 and a second is refused.
    if (energyBar.value.getValue() <= 7.5F) {
      // not enough energy: pulse the meter
      energyBar.scale.tweenTo(
          0.75F, 0.75F, 0.0F, EaseType.CONSTANT);
      energyBar.scale.tweenTo(
          1.0F, 1.0F, 0.5F, EaseType.ELASTICOUT);
      return;
    }

    energyBar.color.tween(
        energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1.0F,
        0.5F, EaseType.EXPOOUT);
    energyBar.fadeTimer = energyBar.fadeDuration;
    energyBar.value.subtract(7.5F);

    SoundPlayer.play2(
        SoundPlayer.create("eye_beam", Asset.load("snd/sfx/eye_beam")));

    // shotCount is raised here. The t_shot_reset trigger below sends shot_die back to this copter
    // when the shot is destroyed.
    shotCount += 1;

    float side = -1;
    if (head.scale.getX() >= 0f) {
      side = 1;
    }

    final Attack shot = new Attack("shot", this, null);
    shot.graphics.setAsset(Asset.load("gfx/effect/eye_beam"));
    shot.graphics.addAnimation("loop", Asset.load("gfx/effect/eye_beam_loop"));
    shot.alliance = alliance;
    shot.hitData.power = 12F;
    shot.oneShot = true;
    shot.destroyWhenDead = true;
    shot.cullable = true;
    shot.useKnockback = true;
    shot.knockbackMode = KnockbackMode.RELATIVE;
    shot.knockbackForce = new float[] { 360F, 360F };

    // The beam starts 6 units off the copter's y and flies at 1500 units toward the facing side.
    // It is drawn 3 times larger, with x flipped when facing left.
    shot.location.setPosition(
        location.getX(), location.getY() - 6.0F, location.getZ());
    shot.location.velocity.setXY(1500.0F * side, 0);
    shot.scale.setXY(3F * side, 3F);

    shot.hitGraphic = Asset.load("gfx/effect/purple_explosion_small");
    shot.hitSound = "snd/sfx/zap";
    shot.blockSound = "snd/sfx/elec_terrain_hit";
    shot.invincibilityTime = 0F;

    shot.addAttachment(this);
    shot.setSize(24, 24);

    // When the opening animation stops, the shot switches to its loop animation.
    shot.addTrigger(
        new Trigger("t_anim",
          new Event(shot, EventType.GAME, "animation_stop"),
          new Event(shot, EventType.GAME, "show_sprite", "loop"),
          Scope.LOCAL));

    // When eyeOneX is not -1, two muzzle flashes are attached to the copter at the eye offsets,
    // with x mirrored by side. Each flash kills itself when its animation stops.
    if (eyeOneX != -1.0F) {
      final DrawableObject eyeEffect1 = DrawableObject.create("eye_effect_1");
      eyeEffect1.graphics.setAsset(Asset.load("gfx/effect/eye_beam_fire"));
      eyeEffect1.location.setXY(eyeOneX * side, eyeOneY);
      eyeEffect1.addTrigger(
          new Trigger("t_kill",
            new Event(eyeEffect1, EventType.GAME, "animation_stop"),
            new Event(eyeEffect1, EventType.GAME, "kill"),
            Scope.LOCAL));
      this.addChild(eyeEffect1);

      final DrawableObject eyeEffect2 = DrawableObject.create("eye_effect_2");
      eyeEffect2.graphics.setAsset(Asset.load("gfx/effect/eye_beam_fire"));
      eyeEffect2.location.setXY(eyeTwoX * side, eyeTwoY);
      eyeEffect2.addTrigger(
          new Trigger("t_kill",
            new Event(eyeEffect2, EventType.GAME, "animation_stop"),
            new Event(eyeEffect2, EventType.GAME, "kill"),
            Scope.LOCAL));
      this.addChild(eyeEffect2);
    }

    // A wobble of strength 16 lasts 0.25 s through its life timer, half as long as the bonk shake.
    final Wobble shake = new Wobble("CShake", 16F);
    shake.addChild(new Timer("life"));
    shake.addTrigger(
        new Trigger("t_init",
          new Event(null, EventType.GAME, "initialize"),
          new Event(shake.getChild("life"), EventType.GAME, "start", 0.25F),
          Scope.TARGET));
    shake.addTrigger(
        new Trigger("t_kill",
          new Event(null, EventType.GAME, "life_timer_finish"),
          new Event(shake, EventType.GAME, "kill"),
            Scope.LOCAL));
    shot.addEffect(shake);

    final DrawableObject sparks = DrawableObject.create("hit_sparks");
    sparks.graphics.setAsset(Asset.load("gfx/effect/rotating_electricity_purple"));
    sparks.location.setPosition(0.0F, 0.0F, 999.0F);
    sparks.addTrigger(
        new Trigger("t_kill",
          new Event(null, EventType.GAME, "animation_loop"),
          new Event(null, EventType.GAME, "kill"),
          Scope.LOCAL));
    shot.addEffect(new Embedder(sparks));

    shot.addTrigger(
        new Trigger("t_shot_reset",
          new Event(shot, EventType.GAME, "actor_destroyed"),
          new Event(this, EventType.GAME, "shot_die"),
          Scope.TARGET));

    Engine.scene.add(shot);
  }

  /**
   * Returns early when dead or before setup. Otherwise it flashes the meter by tweening its alpha
   * to 1 and resetting its fade timer; tick() ends boosting once that alpha reads exactly 1.
   */
  private void startBoosting() {
    if (this.isDead()) {
      return;
    }

    // This does nothing until the copter is set up.
    if (!initialized) {
      return;
    }

    if (energyBar != null) {
      energyBar.color.tween(
          energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1.0F,
          0.5F, EaseType.EXPOOUT);
      energyBar.fadeTimer = energyBar.fadeDuration;
    }

    boosting = true;
  }

  /**
   * Skipped before setup. It clears the actor_cbb body's contacts only when the meter exists and
   * the child is present, then drops the boosting flag.
   */
  private void stopBoosting() {
    if (!initialized) {
      return;
    }

    if (energyBar != null && this.hasChild("actor_cbb")) {
      ((Body) getChild("actor_cbb")).contacts.clear();
    }

    boosting = false;
  }

  @Override
  public final void handleEvent(Event event) {
    if (event.type == EventType.GAME) {
      if (event.name.equals("refresh_energy_meter")) {
        if (energyBar != null) {
          energyBar.value.setValue(
              LevelManager.mocopterCosts.get(
                LevelManager.mocopterTypes.indexOf(this.getMocopterType())));
        }
        event.markHandled();
      }

      if (event.name.equals("bonk")) {
        // A bonk caps boostTimer at 0.5 and drops any "boost" child. It then pushes back at
        // 10% of the velocity, stops the velocity and shakes the camera for 0.5 s.
        if (boostTimer > 0.5F) {
          boostTimer = 0.5F;
        }
        this.removeChild("boost");
        location.velocity.setXY(-velocity.x * 0.10F, -velocity.y * 0.10F);
        velocity.setXY(0, 0);
        SoundPlayer.play2(
            SoundPlayer.create("bonk", Asset.load("snd/sfx/crusher_hit")));
        Wobble shake = new Wobble("bonk_shake", 16F);
        shake.addChild(new Timer("life"));
        shake.addTrigger(
            new Trigger("t_init",
              new Event(null, EventType.GAME, "initialize"),
              new Event(shake.getChild("life"), EventType.GAME, "start", 0.50F),
              Scope.TARGET));
        shake.addTrigger(
            new Trigger("t_kill",
              new Event(null, EventType.GAME, "life_timer_finish"),
              new Event(shake, EventType.GAME, "kill"),
                Scope.LOCAL));
        Engine.camera.addChild(shake);
        event.consume();
      }

      // Collision handling runs only for an unhandled contact that involves this copter and
      // another Actor. The event is not consumed, so it also reaches super.handleEvent().
      if (event.name.equals("collision")) {
        if (!event.isHandled()) {
          final ContactPair pair = (ContactPair) event.data;
          if (pair.bodyA == this || pair.bodyB == this) {
            final DrawableObject other =
              ((pair.bodyA == this) ? pair.bodyB : pair.bodyA);
            if (other instanceof Actor) {
              final Actor actor = (Actor) other;

              boolean bonk = false;
              boolean isFalling = false;
              // Moving fast always counts as a bonk. Otherwise a bonk needs the other actor's y
              // below this copter's y minus half the head height and a positive y velocity, and
              // that case is marked as falling. At y 200 with a 40-high head, the cut-off is 180.
              if (this.isMovingFast()) {
                bonk = true;
              }
              else {
                float bottom = location.getY() - head.graphics.getHeight() / 2;
                if (actor.location.getY() < bottom) {
                  if (actor.location.velocity.y > 0F) {
                    isFalling = true;
                    bonk = true;
                  }
                }
              }

              if (bonk) {
                // Only actors with a weight property of at most 30 are affected, and the property
                // must hold a Float for the cast.
                if (actor.hasProperty("weight")) {
                  final float weight = (Float) actor.getProperty("weight");
                  if (weight <= 30F) {
                    // A falling actor costs this copter a power-5 hit, which takeDamage() caps at
                    // 1 and which also drains 7 energy; the copter then takes a quarter of the
                    // actor's velocity. A charge instead starts boosting and drains 4 energy.
                    if (isFalling) {
                      takeDamage(new HitData(5.0F));
                      location.velocity.setXY(actor.location.velocity.x * 0.25F, actor.location.velocity.y * 0.25F);
                    } else {
                      startBoosting();
                      if (energyBar != null) {
                        energyBar.value.subtract(4.0F);
                      }
                    }
                    // In both cases the actor is made vulnerable and hit with power 9999, with
                    // this copter as the source.
                    actor.setInvincible(false);
                    actor.takeDamage(new HitData(this, 9999.0F));

                    // Only a charge ends in a bonk, which cuts the boost short and recoils the
                    // copter.
                    if (!isFalling) {
                      this.handleEvent(new Event(null, EventType.GAME, "bonk"));
                    }
                  }
                }
              }
            }
          }
        }
      }

      // boost_start winds up the boost with a shake, a location decay of 0.5 and a velocity decay
      // of 1.0.
      if (event.name.equals("boost_start")) {
        SoundPlayer.play2(
            SoundPlayer.create("fatmocopter_boost_start", Asset.load("snd/sfx/fatmocopter_boost_start")));
        addChild(new Wobble("boost_start_shake", 16F));
        location.velocity.decay = 0.5F;
        velocity.decay = 1.0F;
        event.consume();
      }
      else if (event.name.equals("on_boost")) {
        SoundPlayer.play2(
            SoundPlayer.create("fatmocopter_boost", Asset.load("snd/sfx/fatmocopter_boost")));
        removeChild("boost_start_shake");
        location.velocity.decay = 0.99F;
        Timer boostTimerObj = new Timer("boost");
        addChild(boostTimerObj);
        boostTimerObj.start(0.40F);
        event.consume();
      }
      else if (event.name.equals("boost_timer_finish")) {
        // boost_timer_finish removes the boost timer and lets velocity decay at 0.85.
        removeChild("boost");
        velocity.decay = 0.85F;
        event.consume();
      }
    }

    if (!event.isConsumed()) {
      super.handleEvent(event);
    }
  }

  @Override
  public final void tick(float dt) {
    // Tilt is zeroed before super.tick() on every frame.
    tilt = (0F);
    super.tick(dt);

    if (energyBar != null) {
      // Once boosting and the meter alpha is exactly 1, stopBoosting() runs. It does something only
      // once the copter is set up.
      if (boosting && energyBar.color.alpha == 1F) {
        this.stopBoosting();
      }
    }

    if (energyBar != null) {
      // Writes the meter value into this type's cost slot each frame, as BlastmocopterActor does.
      LevelManager.mocopterCosts.set(
          LevelManager.mocopterTypes.indexOf(this.getMocopterType()),
          energyBar.value.getValue());
      energyBar.value.getValue();
    }
  }
}
