/*
 * A grabbable, pushable lantern that falls under constant gravity, glows with a pulsing yellow
 * outline while free, and bursts into orange particles with an explosion sound on death. update
 * does the one-time setup and registers for GAME events. handleEvent hides the outline while a
 * Mocopter holds the lantern, re-broadcasting grabbed_lantern and released_lantern, and applies
 * terrain friction and pusher nudges from collisions. Lanterns are built by copying the
 * dat/objects/lantern template or are read from tagged text by readLantern.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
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
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.CrushableComponent;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.OutlineDrawer;
import com.dranotec.heli_robo.TrailSprite;

public final class Lantern extends Actor {
  /**
   * Built in update and not copied by copyInto; grab and release handling assumes update has run.
   */
  private OutlineDrawer outline;
  
  private Lantern(String key) {
    super(key);
    cullable = true;
    needsRedraw = true;
  }
  
  /**
   * Copies the first entry of the lantern template asset, so all starting state comes from that
   * template.
   */
  public static Lantern fromTemplate() {
    Lantern out = (Lantern)((DrawableObject)Asset.load("dat/objects/lantern").get(0)).copy();
    return out;
  }

  @Override
  public final void update() {
    // Later update calls return at once while initialized is set, so tags, the outline and the
    // GAME listener are registered once.
    if(initialized)
      return;
    super.update();
    addTag("pushable");
    setProperty("weight", 10f);
    location.velocity.decay = 0.99f;
    outline = new OutlineDrawer("outline");
    outline.color.set(1f, 1f, 0.3f, 0.75f);
    // Only alpha is tweened, from 0.75 to 1 over 0.25 with hermite easing; the yellow hue stays
    // fixed.
    outline.color.tweenTo(1f, 1f, 0.3f, 1f, 0.25f, EaseType.HERMITE);
    outline.color.tween.finishPolicy = FinishPolicy2.REVERSE;
    addChild(outline);
    // The crush component is added only if the template or copy does not already carry one.
    if(!hasComponent("CCrushable"))
      addChild(new CrushableComponent());
    Event.listen(this, EventType.GAME);
  }
  
  @Override
  public final void onDeath() {
    if(isInView(Engine.camera)) {
      // Thirty particles fading from white to orange at speed 500, placed at depth 2000; nothing
      // is spawned off camera, but object_die and base death run regardless.
      for(int e = 0; e < 30; e ++) {
        TrailSprite effect = new TrailSprite("part", new Color2(1f, 1f, 1f, 1f), new Color2(1f, 0.75f, 0.5f, 1f));
        effect.location.setXYZ(location.getX(), location.getY(), 2000);
        effect.location.velocity.setXY(Geometry.random()*500f, Geometry.random()*500f-300f);
        effect.shrinkChildren = false;
        Engine.scene.add(effect);
      }
      SoundPlayer.play2(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));
    }
    Event.send(new Event(this, EventType.GAME, "object_die"));
    super.onDeath();
  }
  
  @Override
  public final void handleEvent(Event event) {
    if(event.type == EventType.GAME) {
      if(event.name.equals("grabbed")) {
        // The source of grabbed must be a Mocopter, since it is cast directly; only its lookOffset
        // is changed here, unlike the key, which also sets the grab offset.
        Mocopter p = (Mocopter)event.source;
        p.lookOffset = 100f;
        Event.send(new Event(this, EventType.GAME, "grabbed_lantern"));
        outline.enabled = false;
        event.consume();
      }
      else if(event.name.equals("released")) {
        Event.send(new Event(this, EventType.GAME, "released_lantern"));
        outline.enabled = true;
        // Consumed so neither the collision branch nor the Actor handler sees it.
        event.consume();
      }
      if(event.source != null && !event.isConsumed()) {
        if(event.name.equals("collision") && needsUpdate) {
          ContactPair cp = (ContactPair)event.data;
          if(cp.colliderB.name.equals("terrain_cbb")) {
            // A terrain contact keeps 88% of horizontal speed per collision event, a stronger
            // friction than the key's 95%.
            location.velocity.setXY(location.velocity.x*0.88f, location.velocity.y);
          }
          if(event.source.hasTag("pusher") && cp.colliderB.name.equals("actor_cbb")) {
            cp.contactNormal.normalize();
            // A pusher on the actor body shifts the lantern at most one unit along x, the x part
            // of the normalized contact normal.
            location.translate(cp.contactNormal.getX(), 0);
            event.stopPropagation();
          }
        }
      }
    }
    if(!event.isConsumed())
      super.handleEvent(event);
  }
  
  @Override
  public final void tick(float dt) {
    super.tick(dt);
    // Gravity always applies here: 500 units per second are added to y velocity each tick.
    location.velocity.addXY(0f, 500f*dt);
  }
  
  private static Lantern deserializeNew(String toCast) {
    return Lantern.readLantern(toCast, null);
  }
  
  public static Lantern readLantern(String toCast, Lantern lantern) {
    DataReader reader = new DataReader(toCast);
    // A mismatched header raises a data_cast_fail ERROR event, and then reading continues.
    if(!reader.readHeader().equals("<Lantern>")) {
      ErrorReport errorReport = ErrorReport.create("data_cast_fail");
      errorReport.add(reader.readHeader()+" =/= <Lantern>");
      Event.send(null, EventType.ERROR, "data_cast_fail", errorReport);
    }
    // A null target yields a new lantern named obj; otherwise the given one is filled in and
    // returned.
    lantern = lantern == null ? new Lantern("obj") : lantern;
    while(reader.hasNext()) {
      String s = reader.next();
      if(s.equals("base")) {
        Actor.deserialize(reader.next(), lantern);
      }
      else if(s.equals("deserialize_action")) {
        lantern.deserializeAction("<Lantern>", reader.next());
      }
    }
    return lantern;
  }
  
  @Override
  public final Copyable copy() {
    return copyInto(new Lantern(name));
  }
  
  @Override
  public final Copyable copyInto(Copyable recipient) {
    if(recipient == null)
      recipient = new Lantern(new String(name));
    Lantern copy = (Lantern)recipient;
    // Only Actor state is copied; the outline is rebuilt by update.
    super.copyInto(recipient);
    return copy;
  }

  @Override
  public final Object clone() {
    return copy();
  }
}
