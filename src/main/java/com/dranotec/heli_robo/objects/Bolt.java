/*
 * Implements a collectible bolt that, on its first accepted collision, rises and shrinks, records
 * itself with LevelManager, shows a running count above the other body and plays a sound. When the
 * rise ends, it spawns a final sparkle burst and marks itself dead. update captures the starting Y
 * once and attaches a pulsing outline. handleEvent runs the two-stage collect through a local
 * trigger that turns the end of the move into a finish_collect event sent back to the same bolt.
 * tick speeds up the sprite while rising. Instances come from a data template through deserialize
 * and copy.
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
import com.dranotec.engine.HandlePolicy;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Text;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Velocity;
import com.dranotec.particle.Generator;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.OutlineDrawer;

/**
 * Class representing a bolt object.
 */
public final class Bolt
  extends Actor
{
  /**
   * Set only when a collision is accepted, after which tick raises the sprite play speed every
   * frame; copyInto does not carry it, so a copy starts out not rising.
   */
  private boolean rising;
  /**
   * Y captured on the first update. getBaseY returns it.
   */
  private float baseY;
  /**
   * Guards the one-time capture of baseY in update; copyInto carries it over, so a copy of an
   * initialized bolt keeps the source's base Y instead of reading its own location.
   */
  private boolean initialized;
  /**
   * Set by makeGhost. A ghost bolt is still recorded when collected, but it shows no count overlay
   * and plays only the regular pickup sound.
   */
  private boolean ghost;

  /**
   * Takes the first object in the bolt data asset and returns a copy of it rather than the loaded
   * instance itself.
   */
  private static Bolt getTemplate()
  {
    return (Bolt)((Bolt)Asset.load("dat/objects/bolt").get(0)).copy();
  }

  private Bolt()
  {
    super("bolt");

    ghost = false;
    rising = false;
    // Added in the constructor, so the fresh instances that copy and deserialize create also carry
    // the tag.
    addTag("indestructible");
  }

  @Override
  public final void update()
  {
    if (skipUpdate)
      return;

    super.update();

    // Bolts are always culled
    cullable = true;
    // Runs after the base update, so the captured Y reflects that update; later moves such as the
    // rise on collection do not change getBaseY.
    if (!initialized)
    {
      initialized = true;
      baseY = location.getY();
    }

    // Add outline if it doesn't have one
    DrawableObject obj = this;
    // Checked every update, so the outline is added once and added again if it is removed; its
    // alpha tweens from 0.75 to 1 over one second with a Hermite ease, and the REVERSE finish
    // policy applies each time the tween ends.
    if (!obj.hasComponent("outline"))
    {
      OutlineDrawer drawer = new OutlineDrawer("outline");
      drawer.color.set(1, 0.9f, 0.2f, 0.75f);
      drawer.color.tweenTo(1, 0.9f, 0.2f, 1, 1.0f, EaseType.HERMITE);
      drawer.color.tween.finishPolicy = FinishPolicy2.REVERSE;
      obj.addChild(drawer);
    }
  }

  public final float getBaseY()
  {
    return baseY;
  }

  /**
   * Resets the graphics before setting the ghost texture, so no earlier sprite state carries over,
   * then tints the bolt to mid gray at full alpha.
   */
  public final void makeGhost()
  {
    ghost = true;
    graphics.reset();
    graphics.setTexture(Asset.load("gfx/objects/bolt_ghost"));
    color.set(0.5f, 0.5f, 0.5f, 1);
  }

  public final boolean getGhost()
  {
    return ghost;
  }

  @Override
  public final void handleEvent(Event event)
  {
    // Only unhandled GAME events are processed here; other events, and anything this branch does
    // not consume, go to Actor.handleEvent at the end.
    if (event.type == EventType.GAME &&
        !event.isHandled())
    {
      // "Collision" event
      if (event.name.equals("collision"))
      {
        // needsUpdate works as a collected-once latch: it is cleared on the first accepted
        // collision, so later collisions skip all effects but are still consumed below.
        if (needsUpdate)
        {
          needsUpdate = false;

          rising = true;
          // Clear any outstanding motion
          location.velocity.setChildXY(0, 0);

          // Animate an exponential move and shrink
          location.moveTo(
              location.getX(),
              location.getY()-100,
              location.getZ(),
              0.25f, EaseType.EASEOUT);
          // The scale tween runs 0.33 s, longer than the 0.25 s move, so the move reaches its
          // target first and ends the collect while the bolt is still shrinking.
          scale.tweenTo(0.25f, 0.25f, 0.33f, EaseType.EASEOUT);
          // When the rise reaches its target location, this local trigger sends finish_collect
          // back to this bolt, which runs the second branch below and marks it dead.
          addTrigger(new Trigger("kill", new Event(this, EventType.GAME,
                  "reached_target_location"), new Event(this,
                    EventType.GAME, "finish_collect"), Scope.LOCAL));

          // Add to the LevelManager as collected
          LevelManager.recordBolt(this);

          // Replace any existing count overlay, keeping its alpha
          DrawableObject bodyB = ((ContactPair)event.data).bodyB;
          // The collision event's data must be a ContactPair. Its bodyB, the other body in the
          // contact, receives the count text, so the text stays with that body rather than with
          // the disappearing bolt. allbolts stays false unless the full-set sound plays.
          boolean allbolts = false;
          // Ghost bolts, and runs with skipIntro set, get no overlay and no full-set sound, only
          // the regular pickup sound below.
          if (!ghost && !LevelManager.skipIntro)
          {
            int bolts = LevelManager.getBoltCount();
            int total = LevelManager.getBoltTotal();
            // A zero count or a zero total skips the overlay; otherwise text such as "3 / 10" is
            // shown.
            if (bolts != 0 && total != 0)
            {
              // Alpha starts at 0 for a fresh fade-in, but if an overlay from an earlier pickup is
              // still up, its current alpha is kept so that rapid pickups do not drop the text
              // back to transparent.
              float alpha = 0;
              DrawableObject oldText = bodyB.getChildByName("bolt_text");
              if (oldText != null)
              {
                alpha = oldText.color.alpha;
                bodyB.removeChild(bodyB.getChildByName("bolt_text"));
              }
              // An inherited alpha of exactly 1 becomes 0.99, so the new text never starts already
              // at the tween's target alpha of 1.
              if (alpha == 1.0f) alpha = 0.99f;
              // Add fading text overlay
              Text text = new Text("bolt_text", Asset.load("fnt/pixfont32"));
              text.color.set(1, 0.9f, 0.2f, alpha);
              // Fades in over 2 s, and reaching that color fires the fade_out trigger below.
              text.color.tweenTo(1, 0.9f, 0.2f, 1, 2.0f, EaseType.EXPOOUT);
              text.setText(bolts  + " / " + total);
              text.location.setXYZ(0, -64, location.getZ());
              text.scale.setXY(0.75f, 0.75f);
              bodyB.addChild(text);
              text.location.owner.point = null;
              // Two-stage fade: when the fade-in reaches its color, fade_out starts a 1 s EXPOIN
              // tween to alpha 0 and enables kill; the next reached_target_color, from that
              // fade-out, then fires kill and removes the text.
              text.addTrigger(new Trigger("fade_out",
                  new Event(text, EventType.GAME,
                      "reached_target_color"),
                      new Event[] {
                        // Fade out over 1 sec
                        new Event(text, EventType.GAME,
                            "color.tweenTo",
                            new Object[] { 1.0f, 0.9f, 0.2f, 0.0f, 1.0f, EaseType.EXPOIN }),
                            // After fade-out, remove text
                            new Event(text, EventType.GAME,
                                "enable_trigger",
                                "kill")
                      }, Scope.LOCAL));
              text.getTrigger("fade_out").handlePolicy =
                HandlePolicy.CATCH;
              text.addTrigger(new Trigger("kill",
                  // Following a color.tweenTo
                  new Event(text, EventType.GAME,
                      "reached_target_color"),
                      // kill the text
                      new Event(text, EventType.GAME,
                          "kill"), Scope.LOCAL));
              // Starts disabled so that the fade-in's reached_target_color does not kill the text
              // at once; fade_out's enable_trigger turns it on.
              text.getTrigger("kill").enabled = false;

              // Play a special sound if all bolts are collected
              if (bolts == total)
              {
                // When the count equals the total, for example 10 / 10, the all_collect sound at
                // 0.8 volume plays in place of the regular pickup sound.
                allbolts = true;

                SoundPlayer sfx = SoundPlayer.create("all_collect",
                    Asset.load("snd/sfx/all_collect"));
                sfx.setVolume2(0.8f);
                SoundPlayer.play2(sfx);
              }
            }
          }
          // Play pickup sound
          if (!allbolts) {
            // Played at 0.75 volume for every pickup except a full set, including ghosts and
            // skipIntro runs, since allbolts stays false for them.
            SoundPlayer sfx = SoundPlayer.create("nut_collect",
                Asset.load("snd/sfx/nut_collect"));
            sfx.setVolume2(0.75f);
            SoundPlayer.play2(sfx);
          }

          // Create an explosion effect
          location.toArray();
          ParticleSystem psys;
          // Collect burst: a particle system at the bolt's depth hosts a generator that emits
          // yellow pixel sparks for one second, pulled toward positive Y by a 750 acceleration.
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
          // The origin moves between -0.5 and 0.5 on X every 0.1 s, and the REVERSE policy applies
          // each time that move ends.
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
            // On the low particle setting 12 becomes 6.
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
          // The generator is a child of the bolt and is also added to psys; its particles go to
          // the scene layer one Z below the bolt.
          addChild(gen);
          gen.target = Engine.scene.getLayer(location.getZ()-1);
          psys.addObject(gen);
          Gravity grav = new Gravity("gravity",Velocity.obtain(0,50));
          grav.acceleration.setChildXY(0,750);
          psys.addObject(grav);
        }
        event.consume();
      }
      else
        if (event.name.equals("finish_collect"))
        {
          // Mark the bolt as dead
          dead = true;

          // Create an effect
          float[] corners = location.toArray();
          // Final burst: 8 sparkle sprites, 4 on low settings, released all at once at speed 950
          // in evenly spread directions, each shrinking to zero over 0.75 s and removed when off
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
          // Emission time 0 together with isInstant below makes this a single burst, unlike the
          // one-second emission in the collision branch.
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
          // Uses the first two entries of the array from location.toArray() as the burst's X and
          // Y.
          gen.location.setXYZ(corners[0], corners[1], location.getZ());
          psys.addObject(gen);
          Gravity grav = new Gravity("gravity",Velocity.obtain(0,50));
          grav.acceleration.setChildXY(0,750);
          psys.addObject(grav);
          // Consume the event
          event.consume();
        }
    }
    // Anything not consumed above, including non-GAME events and unrecognized names, goes to
    // Actor.
    if (!event.isConsumed())
    {
      super.handleEvent(event);
    }
  }

  @Override
  public final void tick(float delta)
  {
    if (rising && graphics.currentSprite != null)
    {
      // Play speed grows by 60 for each second spent rising, for example 60 after one second at
      // any frame rate, and keeps growing until the bolt is removed.
      graphics.currentSprite.playSpeed += 60 * delta;
    }
    super.tick(delta);
  }

  /**
   * Builds a new Bolt from data by passing no template.
   */
  private static Bolt deserializeNew(String data) {
    return deserialize(data, null);
  }

  /**
   * Fields named base go to Actor.deserialize, deserialize_action is stored as the <Bolt>
   * property, and any other field name is ignored. A wrong header posts data_cast_fail, but
   * reading continues. With a template, the fields are applied onto it and that same object is
   * returned.
   */
  public static Bolt deserialize(String data, Bolt tmpl) {
    DataReader rdr = new DataReader(data);
    /*
     * Check header
     */
    String header = rdr.readHeader();
    if (!header.equals("<Bolt>")) {
      ErrorReport err = ErrorReport.create("data_cast_fail");
      err.addDetail(rdr.readHeader() + " =/= <Bolt>");
      Event.post(null, EventType.ERROR, "data_cast_fail", err);
    }
    Bolt m = tmpl != null ? tmpl : new Bolt();
    /*
     * Read fields
     */
    while (rdr.hasNext()) {
      String field = rdr.readString();
      if (field.equals("base"))
        Actor.deserialize(rdr.readString(), m);
      else if (field.equals("deserialize_action"))
        m.setProperty("<Bolt>", rdr.readString());
    }
    /*
     * Return Bolt object
     */
    return m;
  }

  @Override
  public final Copyable copy()
  {
    // Copies into a newly constructed bolt, so the copy starts from the constructor's name and tag
    // before the state is copied over.
    return copyInto(new Bolt());
  }

  @Override
  public final Copyable copyInto(Copyable dst) {
    if (dst == null) dst = new Bolt();
    Bolt copy = (Bolt)dst;
    // Base Actor state is copied first, then the bolt's own fields; rising is not carried over.
    super.copyInto(dst);

    copy.baseY              = baseY;
    copy.initialized        = initialized;
    copy.ghost              = ghost;

    return copy;
  }

  @Override
  public final Object clone()
  {
    return copy();
  }
}
