package com.dranotec.heli_robo.mocopter;

import com.dranotec.engine.Color2;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Follow;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.heli_robo.EnergyMeter;
import com.dranotec.heli_robo.GlowDraw;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.MocopterType;
import com.dranotec.heli_robo.TrailSprite;

/**
 * Mocopter whose ability slows world time while its button is held, and drains the energy meter
 * for as long as it stays active.
 */
public final class SlowMocopter extends Mocopter {
  private boolean boosting;
  private EnergyMeter energyBar;

  public SlowMocopter() {
    super(MocopterType.SLOWMOCOPTER);
  }

  @Override
  public final float[] getTraits() {
    return new float[] { 0.25f,
                         0.5f,
                         0.4f,
                         0.4f,
                         0.05f };
  }

  /*
   * CUSTOM LOCALS
   *
   *
   */
  @Override
  public final void update() {
    if (initialized) return;

    super.update();

    //////////////////////////////////////////////////////////////////////////
    // SLOWMOCOPTER PROPERTIES                                              //
    //////////////////////////////////////////////////////////////////////////

    //  BODY MODEL
    health.setLimit(Range.of(0.0f, 18.0f));
    // The body range is reset to 0..18 on every update, and the body is refilled to its maximum of
    // 18.
    health.setValue(health.getMaximum());

    //  MOVEMENT PROPERTIES
    topLimit = 420.0f;

    boostCooldown = 0.5f;
    velocity.decay = 0.915f;
    velocityDamping = 0.915f;
    isAnalog = false;
    boostSpeed = 1850.0f;

    // The meter is created only when sceneGroup is null. Its starting value is read from the
    // shared cost list at the index of getMocopterType() in mocopterTypes.
    if (sceneGroup == null) {
      energyBar = new EnergyMeter();
      energyBar.location.set(location.getX(), location.getY(), 3000.0f);
      energyBar.addChild(new Follow(this));
      energyBar.color.set(1.0f, 0.25f, 1.0f, 1.0f);
      energyBar.value.setValue(LevelManager.mocopterCosts.get(
                       LevelManager.mocopterTypes.indexOf(getMocopterType())));
      Engine.scene.add(energyBar);
    }


    // Every update starts with the ability inactive, even if the button was held.
    boosting = false;

    //////////////////////////////////////////////////////////////////////////
  }

  /*
   * destroy
   *
   *
   */
  @Override
  public final void destroy() {
    // energyBar is null after onDeath, so it is checked here.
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
    // endSlowMotion runs first, so the time scale and glow are restored before the meter is
    // dropped. Clearing the field makes tick and destroy skip the meter afterwards.
    endSlowMotion();
    if (energyBar != null) energyBar.removeFromParent();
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
    for (int i = 0; i < 2; ++i) {
      TrailSprite s = new TrailSprite("part",
                                      new Color2(1.0f, 0.65f, 1.0f, 1.0f),
                                      new Color2(1.0f, 0.25f, 1.0f, 1.0f));
      s.blendAmount = 0.2f + Geometry.randomSigned() * 0.05f;

      // Debris spawns 0.06 of the velocity ahead of the craft: at velocity.x 1000 that is 60
      // units. Each axis then gets a signed random offset scaled by 50, at z 2000.
      s.location.set(location.getX() + velocity.x * 0.06f + Geometry.randomSigned() * 50,
                     location.getY() + velocity.y * 0.06f + Geometry.randomSigned() * 50, 2000);
      // Debris drifts opposite the craft at a quarter of its velocity.
      s.location.velocity.set(-velocity.x * 0.25f, -velocity.y * 0.25f);

      s.shrinkChildren = false;
      s.fallSpeed = 0;
      s.spreadSpeed = 0;
      s.spawnSpread = 0;

      Engine.scene.add(s);

      // Adds a random push of up to 50, perpendicular to the motion and away from the craft's
      // centre line. Vertical motion, where velocity.x is 0, gets a sideways push.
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
   * startSlowMotion
   *
   *
   */
  private void startSlowMotion() {
    // A disabled craft ignores the press entirely.
    if (isDead()) return;

    if (energyBar != null) {
      energyBar.color.tweenTo(energyBar.color.red,
                              energyBar.color.green,
                              energyBar.color.blue,
                              1.0f, 0.5f, EaseType.EXPOOUT);
    }

    boosting = true;

    if (energyBar != null) energyBar.fadeTimer = energyBar.fadeDuration;

    // Eases the world time scale to 0.25 over 1.0. tick divides this scale back out for the craft
    // itself.
    Engine.timeScale.tweenTo(0.25f, 1.0f, EaseType.EASEOUT);

    GlowDraw g = (GlowDraw) Engine.getCurrentScene().getComponent("CGlowDraw");
    g.trippyAmount.tweenTo(0.7f, 1.0f, EaseType.EASEOUT);
  }


  /*
   * endSlowMotion
   *
   *
   */
  private void endSlowMotion() {
    // Undoes startSlowMotion by restoring time scale 1 and trippyAmount 0. It runs on release, on
    // an empty meter and in onDeath.
    boosting = false;

    Engine.timeScale.tweenTo(1, 1.0f, EaseType.EASEOUT);

    GlowDraw g = (GlowDraw) Engine.getCurrentScene().getComponent("CGlowDraw");
    g.trippyAmount.tweenTo(0.0f, 1.0f, EaseType.EASEOUT);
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

      // The c key and the north button each map press to startSlowMotion and release to
      // endSlowMotion.
      if (e.name.equals("c_down")) {
        startSlowMotion();
        e.consume();
      }
      else if (e.name.equals("c_up")) {
        endSlowMotion();
        e.consume();
      }

    } else if (e.type == EventType.CONTROLLER) {

      if (e.name.equals("north_down")) {
        startSlowMotion();
        e.consume();
      }
      else if (e.name.equals("north_up")) {
        endSlowMotion();
        e.consume();
      }
    }

    // Reloads the meter from the shared cost list. The event is marked handled so it is not passed
    // up.
    if (e.type == EventType.GAME &&
        e.name.equals("refresh_energy_meter")) {
      if (energyBar != null) {
        energyBar.value.setValue(LevelManager.mocopterCosts.get(
                         LevelManager.mocopterTypes.indexOf(getMocopterType())));
      }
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
    // A zero time scale would make inv infinite, so the raw delta is passed through and no drain
    // happens.
    float ts = Engine.timeScale.getWrappedValue();
    if (ts == 0.0f) {
      super.tick(delta);
      return;
    }
    // Divides out the time scale: at 0.25, inv is 4, and a delta of 0.004 becomes 0.016.
    float inv = 1.0f / ts;

    super.tick(delta * inv);

    //////////////////////////////////////////////////////////////////////////
    // MOCOPTER UPDATE CODE
    //////////////////////////////////////////////////////////////////////////

    if (energyBar != null) {
    if (boosting) {
    // Drains 5 per unit of rescaled time, so a meter at 20 lasts 4 units. endSlowMotion only clears
    // boosting, which stops further draining.
    energyBar.value.subtract(5 * delta * inv);
    if (energyBar.value.getValue() <= 0) {
      endSlowMotion();
    }
    }
    }

    if (energyBar != null) {
    // Writes the meter back to the shared list each tick. That list is what update and
    // refresh_energy_meter read from.
    LevelManager.mocopterCosts.set(
                 LevelManager.mocopterTypes.indexOf(getMocopterType()),
                 energyBar.value.getValue());
    }

    //////////////////////////////////////////////////////////////////////////
  }
}
