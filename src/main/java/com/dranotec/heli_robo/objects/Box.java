/*
 * Implements a pushable crate with health. update re-applies its tag, weight, texture, damage
 * frame, Z and friction each frame and adds a crushable component. takeDamage switches frames and
 * adds smoke as health falls, and onDeath spawns an explosion, shards and junk when the crate is
 * on camera. handleEvent slows the crate against terrain and nudges it along the contact normal
 * when a pusher touches it, tick adds gravity, and serialize and deserialize wrap the Actor state
 * in a Box block.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.CrushableComponent;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.SmokeEmitter;
import com.dranotec.heli_robo.TrailSprite;

/**
 * Class representing a box object for pushing around.
 */
public final class Box
  extends Actor
{
  private boolean armed;

  /**
   * Private, so instances come from fromTemplate, copy or deserialize.
   */
  private Box(String name)
  {
    super(name);

    armed = false;
    cullable = true;
    needsRedraw = true;
  }

  public static Box fromTemplate() {
    // Copies the first object of the box data asset; the cast assumes that asset holds a Box.
    return (Box)((DrawableObject)Asset.load("dat/objects/box").get(0)).copy();
  }

  @Override
  public final void update()
  {
    if (skipUpdate)
      return;
    super.update();
    // The tag and the weight of 10 are applied again on every update rather than once.
    addTag("pushable");
    setAttribute("weight",10.0f);
    // Update graphic
    graphics.reset();
    // The graphics are reset and the texture reloaded every update, so the damage frame below has
    // to be chosen again each time.
    graphics.setTexture(Asset.load("gfx/objects/crate"));
    // Change texture to reflect damage
    float ratio = health.getCurrent() / health.getMax();
    // A health ratio of one third or less uses frame 2, two thirds or less frame 1, and otherwise
    // the reset default; for example 5 of 10 gives 0.5 and frame 1.
    if (ratio <= 0.33333334f)
      graphics.currentSprite.setFrame(2);
    else
      if (ratio <= 0.6666667f)
        graphics.currentSprite.setFrame(1);
    // Reset location and friction
    location.setXYZ(location.getX(),location.getY(), -0.2f);
    // Z is forced to -0.2 and velocity decay to 0.99 on every update, overriding values from data.
    location.velocity.decay = 0.99f;
    // Add crushable component
    if (!hasComponent("CCrushable"))
      addChild(new CrushableComponent());
  }

  @Override
  public final void takeDamage(HitData hit)
  {
    super.takeDamage(hit);
    // Uses the same thresholds as update; at two thirds or less, one SmokeEmitter sized to 80% of
    // the graphic is added, guarded by the CSmoke component check.
    float ratio = health.getCurrent() / health.getMax();
    if (ratio <= 0.33333334f)
    {
      graphics.currentSprite.setFrame(2);
      if (!hasComponent("CSmoke"))
        addChild(new SmokeEmitter(graphics.getWidth()*0.8f, graphics.getHeight()*0.8f));
    }
    else if (ratio <= 0.6666667f)
    {
      graphics.currentSprite.setFrame(1);
      if (!hasComponent("CSmoke"))
        addChild(new SmokeEmitter(graphics.getWidth()*0.8f, graphics.getHeight()*0.8f));
    }
  }

  @Override
  public final void onDeath()
  {
    // Explode when hit by an explosion
    if (isInView(Engine.camera))
    {
      // Effects play only when the crate is in the camera's view; off screen it dies without them
      // but still posts object_die.
      DrawableObject part;
      part = DrawableObject.create("explosion");
      part.graphics.setTexture(Asset.load("gfx/effect/explosion2"));
      // Placed at Z 2000, one above the shards' 1999; the local trigger kills it when its
      // animation stops.
      part.location.setXYZ(location.getX(), location.getY(), 2000);
      part.addTrigger(new Trigger("kill", new Event(part, EventType.GAME,
              "animation_stop"), new Event(part, EventType.GAME,
                "kill"), Scope.LOCAL));
      Engine.scene.addObject(part);

      // Insert junk pieces
      LevelManager.spawnJunkPieces(location.getX(), location.getY(), 20.0f);

      // Explode a bunch of little shards around the location
      for (int i=0; i<30; i++)
      {
        // For a random value r from Geometry.random, each shard gets X velocity 500r - 250 and Y
        // velocity 500r - 300; with r from 0 to 1, Y runs from -300 to 200, weighted toward
        // negative Y.
        TrailSprite junk;
        junk = new TrailSprite("part", new Color2(1, 1,   1, 1),
                                       new Color2(1, 0.75f, 0.5f, 1));
        junk.location.setXYZ(location.getX(), location.getY(), 1999);
        junk.location.velocity.setXY(
            Geometry.random() * 500 - 250,
            Geometry.random() * 500 - 300);
        junk.shrinkChildren = false;
        Engine.scene.addObject(junk);
      }
      // Play explosion sound
      SoundPlayer.play2(SoundPlayer.create("explosion",
            Asset.load("snd/sfx/explosion1")));
    }
    // object_die is posted before Actor.onDeath runs, whether or not the effects played.
    Event.post(new Event(this, EventType.GAME, "object_die"));
    super.onDeath();
  }

  @Override
  public final void handleEvent(Event event)
  {
    if (event.type == EventType.GAME)
    {
      // Set the player's look offset while grabbed
      if (event.name.equals("grabbed"))
      {
        // The source of a grabbed event must be a Mocopter, or the cast fails; the event then
        // continues to the checks below.
        Mocopter player = (Mocopter)event.source;
        player.lookOffset = 100.0f;
      }

      if (event.source != null &&
          !event.isHandled())
      {

        // Collision handling needs a source, an unhandled event, the needsUpdate flag and
        // ContactPair data.
        if (event.name.equals("collision") &&
            needsUpdate)
        {
          // Contact with terrain_cbb keeps 88% of horizontal speed per collision event, for
          // example 100 becomes 88.
          ContactPair pair = (ContactPair)event.data;
          // Added friction when terrain collides
          if (pair.colliderB.name.equals("terrain_cbb"))
            location.velocity.setXY(location.velocity.x * 0.88f, location.velocity.y);
          // A pusher touching the box moves it along the contact normal
          if (event.source.hasTag("pusher"))
          {
            // Only contact with actor_cbb moves the crate, by the X of the normalized normal, so
            // at most one unit per event, and only that case consumes the event.
            if (pair.colliderB.name.equals("actor_cbb"))
            {
              Vector2 n = pair.contactNormal;
              n.normalize();
              location.addXY(n.getX(), 0);
              event.consume();
            }
          }
        }
      }
    }
    if (!event.isConsumed())
    {
      super.handleEvent(event);
    }
  }

  @Override
  public final void tick(float delta)
  {
    // Gravity is added after the base tick: 500 per second along Y, so a 0.016 s frame adds 8.
    super.tick(delta);
    // Gravity
    location.velocity.addXY(0, 500*delta);
  }

  @Override
  public final void serialize(DataWriter wr) {
    // Writes Actor's state under the base key, which deserialize reads back.
    wr.beginObject("Box");
    wr.writeKey("base");
    super.serialize(wr);
    wr.endObject();
  }

  private static Box deserializeNew(String data) {
    return deserialize(data, null);
  }

  /**
   * Reads a <Box> block onto tmpl or onto a new Box named obj. A wrong header posts
   * data_cast_fail, but reading continues.
   */
  public static Box deserialize(String data, Box tmpl) {
    DataReader rdr = new DataReader(data);
    /*
     * Check header
     */
    String header = rdr.readHeader();
    if (!header.equals("<Box>")) {
      ErrorReport err = ErrorReport.create("data_cast_fail");
      err.addDetail(rdr.readHeader() + " =/= <Box>");
      Event.post(null, EventType.ERROR, "data_cast_fail", err);
    }
    Box m = tmpl != null ? tmpl : new Box("obj");
    /*
     * Read fields
     */
    while (rdr.hasNext()) {
      String field = rdr.readString();
      if (field.equals("base"))
        Actor.deserialize(rdr.readString(), m);
      else if (field.equals("deserialize_action"))
        m.setProperty("<Box>", rdr.readString());
    }
    /*
     * Return Box object
     */
    return m;
  }

  @Override
  public final Copyable copy()
  {
    // The copy reuses this crate's name and then receives the Actor state.
    return copyInto(new Box(name));
  }

  @Override
  public final Copyable copyInto(Copyable dst) {
    // A null destination gets a new Box named with a new String of the same name.
    if (dst == null) dst = new Box(new String(name));
    Box copy = (Box)dst;
    super.copyInto(dst);

    return copy;
  }

  @Override
  public final Object clone()
  {
    return copy();
  }
}
