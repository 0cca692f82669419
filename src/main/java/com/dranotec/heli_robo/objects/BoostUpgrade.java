/*
 * Implements a one-time pickup that grants the boost ability. On its first collision it rises and
 * shrinks, plays the full-set sound, enables boost input on Mocopter, shows an explanatory dialog,
 * stores and saves has_boost_ability, posts a channel toggle and spawns a sparkle burst. A local
 * trigger turns the end of the rise into a finish_collect event sent to itself, which spawns a
 * final burst and marks the pickup dead. update attaches a pulsing outline, and instances come
 * from a data template through deserialize and copy.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Velocity;
import com.dranotec.particle.Generator;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.heli_robo.DialogOk;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.OutlineDrawer;
import com.dranotec.engine.Trigger;

/**
 * Class representing a boost upgrade pickup.
 */
public final class BoostUpgrade
  extends Actor
{
  private boolean armed;

  /**
   * Takes the first object in the boost_upgrade data asset and returns a copy of it rather than
   * the loaded instance itself.
   */
  private static BoostUpgrade fromTemplate()
  {
    return (BoostUpgrade)((BoostUpgrade)Asset.load("dat/objects/boost_upgrade").get(0)).copy();
  }

  private BoostUpgrade()
  {
    super("boost_upgrade");
  }

  @Override
  public final void update()
  {
    if (skipUpdate)
      return;

    super.update();

    // Upgrades are always culled
    cullable = true;

    // Add outline if it doesn't have one
    DrawableObject obj = this;
    // Checked every update, so the outline is added once; its alpha tweens from 0.75 to 1 over one
    // second, and the REVERSE finish policy applies each time the tween ends.
    if (!obj.hasComponent("outline"))
    {
      OutlineDrawer drawer = new OutlineDrawer("outline");
      drawer.color.set(1, 0.9f, 0.2f, 0.75f);
      drawer.color.tweenTo(1, 0.9f, 0.2f, 1, 1.0f, EaseType.HERMITE);
      drawer.color.tween.finishPolicy = FinishPolicy2.REVERSE;
      obj.addChild(drawer);
    }
  }

  @Override
  public final void handleEvent(Event event)
  {
    // Only unhandled GAME events are processed here; the rest go to Actor.handleEvent below.
    if (event.type == EventType.GAME &&
        !event.isHandled())
    {
      // "Collision" event
      if (event.name.equals("collision"))
      {
        // needsUpdate is cleared on the first accepted collision, so the unlock, dialog, save and
        // effects happen only once; later collisions are still consumed.
        if (needsUpdate)
        {
          needsUpdate = false;

          // Clear any outstanding motion
          location.velocity.setChildXY(0, 0);

          // Animate an exponential move and shrink
          location.moveTo(
              location.getX(),
              location.getY()-100,
              location.getZ(),
              0.25f, EaseType.EASEOUT);
          scale.tweenTo(0.25f, 0.25f, 0.33f, EaseType.EASEOUT);
          // When the 0.25 s rise reaches its target, this trigger sends finish_collect to this
          // pickup, which runs the second branch below.
          addTrigger(new Trigger("kill", new Event(this, EventType.GAME,
                  "reached_target_location"), new Event(this,
                    EventType.GAME, "finish_collect"), Scope.LOCAL));

          // Play pickup sound
          SoundPlayer sfx;
          // Uses the all_collect sound at 0.8 volume, the same sound a bolt plays for a full set.
          sfx = SoundPlayer.create("all_collect",
              Asset.load("snd/sfx/all_collect"));
          sfx.setVolume2(0.8f);
          SoundPlayer.play2(sfx);

          // Unlock the boost ability
          Mocopter.canBoostInput = true;
          // Boost input is enabled at once through a static on Mocopter, before the dialog is
          // added. The dialog's listener is a rise event whose source is the scene object named
          // boost_upgrade_savepoint.
          DialogOk dialog = new DialogOk("dialog");
          dialog.setText("You got the boost upgrade!\n \nPress A while holding a direction to boost.");
          dialog.setListener(new Event(Engine.scene.find("boost_upgrade_savepoint"), EventType.GAME, "rise"));
          Engine.scene.addObject(dialog);
          // The ability is stored as the string "true" under has_boost_ability and written out
          // immediately, not at a later save.
          Engine.getSaveData().setProperty("has_boost_ability", (Object) "true");
          Engine.save();

          // Posts a channel_toggle event that has no source and carries the integer 88.
          Event.post(new Event(null,EventType.GAME,
                  "channel_toggle", Integer.valueOf(88)));

          // Create an explosion effect
          location.toArray();
          // Same collect burst as a bolt: pixel sparks emitted for one second, 12 of them or 6 on
          // the low particle setting, pulled toward positive Y.
          ParticleSystem psys;
          psys = new ParticleSystem("sparkle_psys");
          psys.location.setXYZ(0, 0, location.getZ());
          Engine.scene.addObject(psys);
          // Create an effect
          DrawableObject part2a;
          part2a = DrawableObject.create("sparkle_part");
          part2a.color.set(1,0.9f,0.2f,1);
          part2a.graphics.setTexture(Asset.load("gfx/pixel"));
          part2a.scale.setXY(16,16);
          part2a.scale.tweenTo(1.5f,0.8f,
              0.1f, EaseType.CONSTANT);
          part2a.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
          part2a.origin.setXYZ(-0.5f,0,0);
          part2a.origin.moveTo(0.5f,0,0,
              0.1f, EaseType.CONSTANT);
          part2a.origin.tween.finishPolicy = FinishPolicy2.REVERSE;

          DrawableObject part2;
          part2 = DrawableObject.create("sparkle_part");
          part2.addChild(part2a);
          part2.scale.setXY(1,1);
          part2.scale.tweenTo(0,0,
              0.33f, EaseType.CONSTANT);
          part2.layoutFrozen = true;
          part2.location.fixed = true;
          Generator gen;
          gen = new Generator("gen", part2);
          gen.handleEvent(new Event(gen, EventType.SETTER, "set_emission_time", 1.0f));
          gen.restart();
          gen.amount = 12;
          if (Engine.settings.hasKey("particle_amount") &&
              Engine.settings.getString("particle_amount").equals("low"))
          {
            gen.amount /= 2;
          }
          gen.setSize(35.0f,35.0f);
          gen.randomizeLocation = true;
          gen.isInstant = false;
          gen.particleLife = 0.5f;
          gen.initialVelocity.setXY(0,0);
          gen.initialVelocity.decay = 0.89f;
          gen.useEvenSpread = true;
          gen.randomizeDirection = 1.0f;
          gen.randomizeInitialVelocity = 0.25f;
          gen.location.setXYZ(0,0,
              location.getZ()-1);
          addChild(gen);
          // Particles are drawn into the scene layer one Z below this pickup, while the generator
          // stays a child of it.
          gen.target = Engine.scene.getLayer(location.getZ()-1);
          psys.addObject(gen);
          Gravity grav = new Gravity("gravity",Velocity.obtain(0,50));
          grav.acceleration.setChildXY(0,750);
          psys.addObject(grav);
        }
        // Collision events are consumed even after the latch is cleared, so Actor never sees them.
        event.consume();
      }
      else
        if (event.name.equals("finish_collect"))
        {
          // Mark the upgrade as dead
          dead = true;

          // Create an effect
          float[] corners = location.toArray();
          // Final burst: 8 sparkle sprites, 4 on low settings, released at once from the first two
          // entries of location.toArray(), each shrinking to zero over 0.75 s and removed when off
          // screen.
          ParticleSystem psys;
          psys = new ParticleSystem("sparkle_psys");
          psys.location.setXYZ(0,0,location.getZ());
          Engine.scene.addObject(psys);
          // Create an effect
          DrawableObject part2a;
          part2a = DrawableObject.create("sparkle_part");
          part2a.graphics.setTexture(
              Asset.load("gfx/effect/sparkle"));
          part2a.scale.setXY(0.5f,0.5f);
          part2a.scale.tweenTo(1.5f,1.5f,
              0.1f, EaseType.CONSTANT);
          part2a.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
          part2a.color.set(1,0.9f,0.2f,1);

          DrawableObject part2;
          part2 = DrawableObject.create("sparkle_part");
          part2.addChild(part2a);
          part2.scale.setXY(1,1);
          part2.scale.tweenTo(0,0,
              0.75f, EaseType.CONSTANT);
          part2.removeIfOffscreen = true;
          Generator gen;
          gen = new Generator("gen", part2);
          gen.handleEvent(new Event(gen, EventType.SETTER, "set_emission_time", 0.0f));
          gen.restart();
          gen.amount = 8;
          if (Engine.settings.hasKey("particle_amount") &&
              Engine.settings.getString("particle_amount").equals("low"))
          {
            gen.amount /= 2;
          }
          gen.isInstant = true;
          gen.particleLife = 1.0f;
          gen.initialVelocity.setXY(950,0);
          gen.initialVelocity.decay = 0.89f;
          gen.useEvenSpread = true;
          gen.randomizeDirection = 1.0f;
          gen.randomizeInitialVelocity = 0.25f;
          gen.location.setXYZ(corners[0], corners[1], location.getZ());
          psys.addObject(gen);
          Gravity grav = new Gravity("gravity",Velocity.obtain(0,50));
          grav.acceleration.setChildXY(0,750);
          psys.addObject(grav);
          // Consume the event
          event.consume();
        }
    }
    // Events that were not consumed fall through to Actor.
    if (!event.isConsumed())
    {
      super.handleEvent(event);
    }
  }

  @Override
  public final void tick(float delta)
  {
    // Only forwards to Actor, so nothing here speeds up during the rise.
    super.tick(delta);
  }

  private static BoostUpgrade deserializeNew(String data) {
    return deserialize(data, null);
  }

  /**
   * Reads a <BoostUpgrade> block into tmpl, or into a new instance when tmpl is null. A wrong
   * header posts data_cast_fail, but reading continues; base goes to Actor.deserialize and
   * deserialize_action becomes a property.
   */
  public static BoostUpgrade deserialize(String data, BoostUpgrade tmpl) {
    DataReader rdr = new DataReader(data);
    /*
     * Check header
     */
    String header = rdr.readHeader();
    if (!header.equals("<BoostUpgrade>")) {
      ErrorReport err = ErrorReport.create("data_cast_fail");
      err.addDetail(rdr.readHeader() + " =/= <BoostUpgrade>");
      Event.post(null, EventType.ERROR, "data_cast_fail", err);
    }
    BoostUpgrade m = tmpl != null ? tmpl : new BoostUpgrade();
    /*
     * Read fields
     */
    while (rdr.hasNext()) {
      String field = rdr.readString();
      if (field.equals("base"))
        Actor.deserialize(rdr.readString(), m);
      else if (field.equals("deserialize_action"))
        m.setProperty("<BoostUpgrade>", rdr.readString());
    }
    /*
     * Return BoostUpgrade object
     */
    return m;
  }

  @Override
  public final Copyable copy()
  {
    return copyInto(new BoostUpgrade());
  }

  @Override
  public final Copyable copyInto(Copyable dst) {
    // A null destination gets a new instance; only Actor state is copied, and armed is not carried
    // over.
    if (dst == null) dst = new BoostUpgrade();
    BoostUpgrade copy = (BoostUpgrade)dst;
    super.copyInto(dst);
    return copy;
  }

  @Override
  public final Object clone()
  {
    return copy();
  }
}
