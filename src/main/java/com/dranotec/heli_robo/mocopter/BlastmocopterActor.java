/*
 * Defines a light copter variant that fires a three-shot spread, paid for from an on-screen energy
 * meter. The first update() before setup sets its health range and movement tuning. When the
 * copter has no scene group, update() also builds a meter that follows the copter and starts from
 * this type's slot in LevelManager.mocopterCosts. Key and controller presses call fireVolley(),
 * which spends 10 energy per volley or pulses the meter when energy is short. tick() writes the
 * meter value back into that shared slot every frame and a refresh_energy_meter event reads it
 * back, so the meter and the stored cost stay in step.
 */
package com.dranotec.heli_robo.mocopter;

import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Attack;
import com.dranotec.actor.Wobble;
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
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Follow;
import com.dranotec.heli_robo.EnergyMeter;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.MocopterType;
import com.dranotec.heli_robo.TrailSprite;

public final class BlastmocopterActor extends Mocopter {
  /**
   * Created in update() only when sceneGroup is null, and set to null by onDeath(); every method
   * that uses it checks for null first.
   */
  private EnergyMeter energyBar;
  private boolean boosting;

  public BlastmocopterActor() {
    super(MocopterType.BLASTMOCOPTER);
  }

  @Override
  public final float[] getTraits() {
    return new float[] { 1.0F, 0.75F, 0.25F, 0.35F, 0.25F };
  }

  @Override
  public final void update() {
    // Once set up, the whole update is skipped, including super.update() and the meter setup.
    if (initialized) {
      return;
    }

    super.update();

    // Health runs from 0 to 25 and starts full.
    health.setLimit(Range.of(0.0F, 25.0F));
    health.setValue(health.getMaximum());

    topLimit = 370.0F;
    boostCooldown = 0.5F;
    velocityDamping = 0.875F;
    velocity.decay = 0.875F;
    isAnalog = false;
    boostSpeed = 1950.0F;

    // With a scene group no meter is built, so energyBar stays null and firing does nothing. The
    // starting value comes from this type's index in LevelManager.mocopterTypes, which is the same
    // slot tick() writes to.
    if (sceneGroup == null) {
      energyBar = new EnergyMeter();
      energyBar.location.setPosition(location.getX(), location.getY(), 3000);
      energyBar.addChild(new Follow(this));
      energyBar.color.set(1.0F, 1.0F, 0.25F, 1F);
      energyBar.value.setValue(
          LevelManager.mocopterCosts.get(
            LevelManager.mocopterTypes.indexOf(this.getMocopterType())));
      Engine.scene.add(energyBar);
    }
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
    // The meter may be absent here, so it is checked first. Nulling it afterwards
    // keeps destroy() from killing it again and stops tick() from writing its value back.
    if (energyBar != null) {
      energyBar.removeFromParent();
      energyBar = null;
    }

    super.onDeath();
  }

  @Override
  public final void emitDebris() {
    // Spawns two trail sprites per call, placed ahead of the copter by 6% of its velocity plus a
    // random offset.
    for (int i = 0; i < 2; ++i) {
      TrailSprite part = new TrailSprite("part", new Color2(1.0F, 1.0F, 0.65F, 1.0F), new Color2(1.0F, 1.0F, 0.25F, 1F));
      part.blendAmount = 0.20F + (Geometry.random() * 0.05F);
      part.location.setPosition(
          location.getX() + velocity.x * 0.06F + Geometry.random() * 50.0F,
          location.getY() + velocity.y * 0.06F + Geometry.random() * 50.0F,
          2000.0F);
      part.location.velocity.setXY(-velocity.x * 0.25F, -velocity.y * 0.25F);
      part.shrinkChildren = false;

      part.fallSpeed = 0.0F;
      part.spreadSpeed = 0F;
      part.spawnSpread = 0F;

      Engine.scene.add(part);

      // The drift set above is replaced here. With any horizontal motion the part drifts
      // vertically away from the copter's centre; otherwise it drifts horizontally, at 50 times
      // Geometry.randomPositive().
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

  private void fireVolley() {
    // Nothing fires once the actor is dead or its meter is gone.
    if (this.isDead() || energyBar == null) {
      return;
    }

    // A volley needs at least 10 energy, so 25 energy allows two volleys and leaves 5. When short,
    // the meter snaps to 75% scale and springs back over 0.5 s as a cue, and nothing is spent.
    if (energyBar.value.getValue() < 10.0F) {
      // not enough energy: pulse the meter
      energyBar.scale.tweenTo(
          0.75F, 0.75F, 0.0F, EaseType.CONSTANT);
      energyBar.scale.tweenTo(
          1.0F, 1.0F, 0.5F, EaseType.ELASTICOUT);
      return;
    }

    // boostTimer becomes half the 0.5 cooldown, which is 0.25. The meter alpha is tweened to 1 and
    // its fade timer is reset so the meter shows while energy is spent.
    boostTimer = boostCooldown * 0.5F;
    energyBar.color.tween(
        energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1.0F,
        0.5F, EaseType.EXPOOUT);
    energyBar.fadeTimer = energyBar.fadeDuration;
    energyBar.value.subtract(10.0F);

    // Shots go right when the head's x scale is zero or positive, and left when the head is
    // mirrored.
    float side = -1;
    if (head.scale.getX() >= 0f) {
      side = 1;
    }

    // The three directions fan out at y offsets -0.3, 0 and 0.3. Normalizing and then scaling to
    // 20 gives each the same length: (1, 0.3) becomes about (0.958, 0.287) and then (19.2, 5.7).
    for (int i = 0; i < 3; ++i) {
      final Vector2 dir = new Vector2(0F, 0F);
      if (i == 0) {
        dir.set(side, -0.3F, 0.0F);
      } else if (i == 1) {
        dir.set(side, 0, 0.0F);
      } else if (i == 2) {
        dir.set(side, 0.3F, 0.0F);
      }
      dir.normalize();
      dir.scale(20F);

      final Attack shot = new Attack("shot", this, null);
      shot.graphics.setAsset(Asset.load("gfx/actor/missile"));
      shot.alliance = alliance;
      shot.hitData.power = 8F;
      shot.oneShot = true;
      shot.destroyWhenDead = true;
      shot.cullable = true;
      shot.useKnockback = true;
      shot.knockbackMode = KnockbackMode.RELATIVE;
      shot.knockbackForce = new float[] { 1200F, 1200F };

      shot.location.setPosition(
          location.getX(), location.getY(), location.getZ());

      // Velocity is layered: a base of 20 along dir, a child velocity 50 times that (1000 for the
      // straight shot) and a further child 4 times dir. The sprite is turned by atan2 plus a
      // quarter turn, so the straight right shot gets pi/2.
      shot.location.velocity.setXY(dir.getX(), dir.getY());
      shot.location.velocity.setChildXY(
          dir.getX() * 50.0F, dir.getY() * 50.0F);
      shot.location.velocity.velocity.setChildXY(
          dir.getX() * 4, dir.getY() * 4);
      shot.rotation.setRotation(
          1.5707964F + (float) Math.atan2(dir.getY(), dir.getX()));


      shot.hitGraphic = Asset.load("gfx/effect/purple_explosion_small");
      shot.hitSound = "snd/sfx/zap";
      shot.blockSound = "snd/sfx/elec_terrain_hit";

      shot.addAttachment(this);

      // Each shot carries a wobble of strength 8. Its life timer starts for 0.25 s on initialize,
      // and the wobble kills itself when that timer finishes.
      final Wobble shake = new Wobble("CShake", 8F);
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

      // The spark graphic is embedded in the shot at z 999 and kills itself at its first animation
      // loop.
      final DrawableObject sparks = DrawableObject.create("hit_sparks");
      sparks.graphics.setAsset(Asset.load("gfx/effect/rotating_electricity_purple"));
      sparks.location.setPosition(0.0F, 0.0F, 999.0F);
      sparks.addTrigger(
          new Trigger("t_kill",
            new Event(null, EventType.GAME, "animation_loop"),
            new Event(null, EventType.GAME, "kill"),
            Scope.LOCAL));
      shot.addEffect(new Embedder(sparks));

      Engine.scene.add(shot);
    }
  }

  @Override
  public final void handleEvent(Event event) {
    // A C key or controller north press fires a volley. The matching releases are consumed so they
    // never reach the base class.
    if (event.type == EventType.KEYBOARD) {
      if (event.name.equals("c_down")) {
        fireVolley();
        event.consume();
      } else if (event.name.equals("c_up")) {
        event.consume();
      }
    } else if (event.type == EventType.CONTROLLER) {
      if (event.name.equals("north_down")) {
        fireVolley();
        event.consume();
      } else if (event.name.equals("north_up")) {
        event.consume();
      }
    }

    if (event.type == EventType.GAME) {
      // Reloads the meter from the shared cost slot. The event is only marked handled, not
      // consumed, so it still goes to super.handleEvent().
      if (event.name.equals("refresh_energy_meter")) {
        if (energyBar != null) {
          energyBar.value.setValue(
              LevelManager.mocopterCosts.get(
                LevelManager.mocopterTypes.indexOf(this.getMocopterType())));
        }
        event.markHandled();
      }
    }

    if (!event.isConsumed()) {
      super.handleEvent(event);
    }
  }

  @Override
  public final void tick(float dt) {
    super.tick(dt);
    // Saving the meter value every frame keeps this type's slot current. After onDeath() nulls the
    // meter, the slot keeps its last value.
    if (energyBar != null) {
      LevelManager.mocopterCosts.set(
          LevelManager.mocopterTypes.indexOf(this.getMocopterType()),
          energyBar.value.getValue());
    }
  }
}
