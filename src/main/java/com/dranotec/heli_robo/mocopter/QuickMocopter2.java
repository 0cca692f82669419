/*
 * A player craft variant whose special action fires a missile paid for from an energy meter.
 * update runs a one-time setup of health, movement constants and, when sceneGroup is null, an
 * EnergyMeter seeded from LevelManager.mocopterCosts at this type's index. Pressing c or the
 * controller's north button calls fireMissile, which spends 10 energy per shot or pulses the meter
 * when below 10. tick writes the meter's value back to the same list slot each frame, and a
 * "refresh_energy_meter" game event reloads it, so the stored value outlives this instance's
 * meter. onDeath and destroy detach the meter.
 */
package com.dranotec.heli_robo.mocopter;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Follow;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.actor.Attack;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
import com.dranotec.heli_robo.EnergyMeter;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.MocopterType;
import com.dranotec.heli_robo.TrailSprite;

public final class QuickMocopter2 extends Mocopter {

  private EnergyMeter energyBar;
  private boolean active;

  public QuickMocopter2() {
    super(MocopterType.QUICKMOCOPTER);
  }

  @Override
  public final float[] getTraits() {
    // A new array is built on each call, so a caller that changes it does not affect later calls.
    return new float[] { 1.0f,
                         0.25f,
                         0.35f,
                         0.5f,
                         0.8f };
  }

  /*
   * CUSTOM LOCALS
   *
   *
   */
  @Override
  public final void update() {
    // The setup below runs only while initialized is false.
    if (initialized) return;

    super.update();

    //////////////////////////////////////////////////////////////////////////
    // QUICKMOCOPTER PROPERTIES                                             //
    //////////////////////////////////////////////////////////////////////////

    //  BODY MODEL
    health.setLimit(Range.of(0.0f, 15.0f));
    // The value is set after the limit, so the craft starts at the new maximum of 15.
    health.setValue(health.getMaximum());

    //  MOVEMENT PROPERTIES
    topLimit = 370.0f;
    // fireMissile also reads this cooldown when it sets boostTimer.
    boostCooldown = 0.5f;
    velocity.decay = 0.875f;
    velocityDamping = 0.875f;
    isAnalog = false;
    boostSpeed = 2250.0f;

    // The meter is created only when sceneGroup is null. It is seeded from the shared cost list at
    // the index of getMocopterType().
    if (sceneGroup == null) {
      energyBar = new EnergyMeter();
      energyBar.location.set(location.getX(), location.getY(), 3000.0f);
      energyBar.addChild(new Follow(this));
      energyBar.color.set(1.0f, 1.0f, 0.25f, 1.0f);
      energyBar.value.setValue(LevelManager.mocopterCosts.get(
                       LevelManager.mocopterTypes.indexOf(getMocopterType())));
      Engine.scene.add(energyBar);
    }

    //////////////////////////////////////////////////////////////////////////

  }

  /*
   * destroy
   *
   *
   */
  @Override
  public final void destroy() {
    // onDeath clears the field, so this check keeps a later destroy from touching a meter already
    // removed.
    if (energyBar != null) energyBar.removeFromParent();
    super.destroy();
  }



  /*
   * onDeath
   *
   *
   */
  @Override
  public final void onDeath() {
    if (energyBar != null) energyBar.removeFromParent();
    // With the field null, tick, fireMissile and the refresh handler all skip the meter from here
    // on.
    energyBar = null;
    super.onDeath();
  }

  /*
   * emitDebris
   *
   *
   */
  @Override
  public final void emitDebris() {
    // Two sprites are made per call. Each is placed 0.06 of the craft's velocity ahead of it, plus
    // randomSigned jitter scaled by 50, and drifts at a quarter of the reversed velocity. With the
    // craft at (100, 200) moving at (400, 0), a sprite lands near x 124 with velocity (-100, 0).
    for (int i = 0; i < 2; ++i) {
      TrailSprite s = new TrailSprite("part",
                                      new Color2(1.0f, 1.0f, 0.65f, 1.0f),
                                      new Color2(1.0f, 1.0f, 0.25f, 1.0f));
      s.blendAmount = 0.2f + Geometry.randomSigned() * 0.05f;

      s.location.set(location.getX() + velocity.x * 0.06f + Geometry.randomSigned() * 50,
                     location.getY() + velocity.y * 0.06f + Geometry.randomSigned() * 50, 2000);
      s.location.velocity.set(-velocity.x * 0.25f, -velocity.y * 0.25f);

      s.shrinkChildren = false;
      s.fallSpeed = 0;
      s.spreadSpeed = 0;
      s.spawnSpread = 0;

      Engine.scene.add(s);

      // The extra push is sideways to the motion: for any horizontal velocity the sprite gains up
      // to 50 vertically away from the craft's y, otherwise up to 50 horizontally away from its x.
      if (velocity.x != 0) {
        if (s.location.getY() < location.getY()) {
          s.location.velocity.add(0, -Geometry.random() * 50);
        } else {
          s.location.velocity.add(0, Geometry.random() * 50);
        }
      } else {
        if (s.location.getX() < location.getX()) {
          s.location.velocity.add(-Geometry.random() * 50, 0);
        } else {
          s.location.velocity.add(Geometry.random() * 50, 0);
        }
      }


    }
  }

  /*
   * fireMissile
   *
   *
   */
  private void fireMissile() {
    // No meter exists when sceneGroup was non-null at setup or after onDeath, and then no shot can
    // be fired.
    if (isDead() || energyBar == null) return;

    // not enough energy: pulse the meter instead of firing
    if (energyBar.value.getValue() < 10) {
      // The zero-length tween snaps the scale to 0.75, then the elastic tween returns it to 1 over
      // 0.5, giving a pulse instead of a shot.
      energyBar.scale.tweenTo(0.75f, 0.75f, 0.0f, EaseType.CONSTANT);
      energyBar.scale.tweenTo(1.0f, 1.0f, 0.5f, EaseType.ELASTICOUT);
      return;
    }

    // With the cooldown of 0.5 set in update, this gives 0.25.
    boostTimer = 0.5f * boostCooldown;

    energyBar.color.tweenTo(energyBar.color.red,
                            energyBar.color.green,
                            energyBar.color.blue,
                            1.0f, 0.5f, EaseType.EXPOOUT);
    energyBar.fadeTimer = energyBar.fadeDuration;
    // Each shot costs 10, so a meter at 25 allows two shots before the third press only pulses.
    energyBar.value.subtract(10.0f);

    // The sign of the head's x scale picks the firing side; a negative value gives factor -1, a
    // velocity of -1000 and a flipped second scale axis.
    float factor = -1f;
    if (head.scale.getX() >= 0f) {
      factor = 1f;
    }

    // FIRE SHOT
    Attack shot = new Attack("shot", this, null);

    shot.graphics.setImage(Asset.load("gfx/actor/missile"));
    shot.alliance = alliance;
    shot.hitData.power = 8.0f;
    shot.oneShot = true;
    shot.destroyWhenDead = true;
    shot.cullable = true;
    shot.useKnockback = true;
    shot.knockbackMode = KnockbackMode.RELATIVE;
    shot.knockbackForce = new float[] { 1200.0f, 1200.0f };

    shot.location.set(location.getX(), location.getY(), location.getZ());
    shot.location.velocity.set(1000.0f * factor, 0);
    shot.rotation.set(1.5707964f);
    shot.scale.set(1.0f, factor);
    shot.hitGraphic = Asset.load("gfx/effect/purple_explosion_small");
    shot.hitSound = "snd/sfx/zap";
    shot.blockSound = "snd/sfx/elec_terrain_hit";

    shot.addAttachment((DrawableObject) this);

    // The "t_init" trigger starts the "life" timer with 0.25 on initialize, and "t_kill" kills the
    // wobble when that timer finishes, so the shake ends shortly after the shot appears.
    Wobble pulse = new Wobble("CShake", 8.0f);
    pulse.addChild(new Timer("life"));
    pulse.addTrigger(new Trigger("t_init",
                        new Event(null, EventType.GAME, "initialize"),
                        new Event(pulse.getChild("life"), EventType.GAME,
                                  "start", 0.25f),
                        Scope.TARGET));
    pulse.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME,
                        "life_timer_finish"),
                        new Event(pulse, EventType.GAME, "kill"),
                        Scope.LOCAL));
    shot.addEffect(pulse);

    DrawableObject sparks = DrawableObject.create("hit_sparks");
    sparks.graphics.setImage(Asset.load("gfx/effect/rotating_electricity_purple"));
    sparks.location.set(0.0f, 0.0f, 999.0f);
    // The sparks kill themselves on their first "animation_loop" event, so they play one loop
    // inside the shot.
    sparks.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME,
                         "animation_loop"),
                         new Event(null, EventType.GAME, "kill"),
                         Scope.LOCAL));
    shot.addEffect(new Embedder(sparks));

    Engine.scene.add(shot);
  }

  /*
   * handleEvent
   *
   *
   */
  @Override
  public final void handleEvent(Event e) {
    //////////////////////////////////////////////////////////////////////////
    // MOCOPTER HANDLE LOCAL EVENTS
    //////////////////////////////////////////////////////////////////////////

    if (e.type == EventType.KEYBOARD) {

      // The c key and the north button each fire on press; their release events are consumed and
      // do nothing else.
      if (e.name.equals("c_down")) {
        fireMissile();
        e.consume();
      }
      else if (e.name.equals("c_up")) {
        e.consume();
      }

    } else if (e.type == EventType.CONTROLLER) {

      if (e.name.equals("north_down")) {
        fireMissile();
        e.consume();
      }
      else if (e.name.equals("north_up")) {
        e.consume();
      }
    }

    if (e.type == EventType.GAME &&
        e.name.equals("refresh_energy_meter")) {
      if (energyBar != null) {
          energyBar.value.setValue(LevelManager.mocopterCosts.get(
                           LevelManager.mocopterTypes.indexOf(getMocopterType())));
      }
      // Marking it handled keeps the refresh event from reaching the parent handler below.
      e.markHandled();
    }

    //////////////////////////////////////////////////////////////////////////
    // PASS UP EVENTS
    //////////////////////////////////////////////////////////////////////////

    if (!e.isHandled()) {
      super.handleEvent(e);
    }
  }

  /*
   * tick
   *
   *
   */
  @Override
  public final void tick(float delta) {
    super.tick(delta);

    //////////////////////////////////////////////////////////////////////////
    // MOCOPTER UPDATE CODE
    //////////////////////////////////////////////////////////////////////////

    if (energyBar != null) {
    // Runs after the parent tick, so the stored value includes any energy spent this frame.
    LevelManager.mocopterCosts.set(
                 LevelManager.mocopterTypes.indexOf(getMocopterType()),
                 energyBar.value.getValue());
    }

    //////////////////////////////////////////////////////////////////////////
  }
}
