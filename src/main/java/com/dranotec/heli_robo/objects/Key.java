/*
 * A grabbable, pushable key that falls under its own gravity, shows a pulsing green outline while
 * free, switches to damaged sprites and smoke as its health drops, and explodes with particles and
 * sound on death. Instances come from copying the first object in the key template asset or from
 * readKey. update then performs the one-time setup (tags, weight, outline, crush component), and
 * the outline it builds is used later by handleEvent. Grab and release events from a Mocopter
 * toggle the outline and are re-broadcast as key_grabbed and key_released, while collision events
 * apply terrain friction and pusher nudges.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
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
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.CrushableComponent;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.OutlineDrawer;
import com.dranotec.heli_robo.SmokeEmitter;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.LevelManager;

public final class Key extends Actor {
  /**
   * When true, tick skips the per-tick gravity added to the y velocity; the constructor leaves it
   * false and copyInto carries it over.
   */
  public boolean noGravity;
  
  /**
   * Created in update and not copied by copyInto; handleEvent toggles it on grab and release, so
   * those events assume update has already run.
   */
  private OutlineDrawer outline;
  
  private Key(String key) {
    super(key);
    cullable = true;
    needsRedraw = true;
    noGravity = false;
  }
  
  /**
   * Builds a key by copying the first entry of the dat/objects/key asset, so its state comes from
   * that template through copy and copyInto.
   */
  public static Key fromTemplate() {
    Key out = (Key)((DrawableObject)Asset.load("dat/objects/key").get(0)).copy();
    return out;
  }

  @Override
  public final void update() {
    // The setup below runs only while initialized is false; once it is set, further update calls
    // return without work.
    if(initialized)
      return;
    super.update();
    addTag("pushable");
    setProperty("weight", 10f);
    // The ratio of current to maximum health picks the starting sprite: 30 of 90 gives 0.333…, at
    // or under a third, so d2; 50 of 90 gives about 0.56, so d1; above two thirds keeps the
    // template animation.
    float percentHealth = health.getValue()/health.getMaximum();
    if(percentHealth <= 0.33333334f)
      graphics.setAnimation("d2");
    else if(percentHealth <= 0.6666667f)
      graphics.setAnimation("d1");
    location.velocity.decay = 0.99f;
    outline = new OutlineDrawer("outline");
    outline.color.set(0.3f, 1f, 0.3f, 0.75f);
    // Only alpha moves, from 0.75 to 1 over 0.25 with hermite easing, and the finish policy is set
    // on that tween after it is started.
    outline.color.tweenTo(0.3f, 1f, 0.3f, 1f, 0.25f, EaseType.HERMITE);
    outline.color.tween.finishPolicy = FinishPolicy2.REVERSE;
    addChild(outline);
    // The crush component is added only when none is present, so a template or copy that already
    // carries CCrushable does not get a second one.
    if(!hasComponent("CCrushable"))
      addChild(new CrushableComponent());
  }
  
  @Override
  public final void takeDamage(HitData hitData) {
    super.takeDamage(hitData);
    // After the base class applies the hit, the health ratio is read again to pick the damaged
    // sprite, using the same thirds as update.
    float percentHealth = health.getValue()/health.getMaximum();
    if(percentHealth <= 0.33333334f) {
      graphics.setAnimation("d2");
      if(!hasComponent("CSmoke"))
        addChild(new SmokeEmitter(graphics.getWidth()*0.8f, graphics.getHeight()*0.8f));
    }
    else {
      if(percentHealth <= 0.6666667f)
        graphics.setAnimation("d1");
      // Any hit adds a smoke emitter sized to 80% of the sprite unless one exists, so even a light
      // hit at full health starts smoke while keeping the current sprite.
      if(!hasComponent("CSmoke"))
        addChild(new SmokeEmitter(graphics.getWidth()*0.8f, graphics.getHeight()*0.8f));
    }
  }
  
  @Override
  public final void onDeath() {
    // Effects are spawned only when the key is on camera; the object_die event and the base death
    // handling run either way.
    if(isInView(Engine.camera)) {
      DrawableObject explosion = DrawableObject.create("explosion");
      explosion.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
      explosion.location.setXYZ(location.getX(), location.getY(), 2000);
      // The trigger turns the explosion's own animation_stop into a kill event, so the effect
      // removes itself when its animation ends.
      explosion.addTrigger(new Trigger("kill", new Event(explosion, EventType.GAME, "animation_stop"), new Event(explosion, EventType.GAME, "kill"), Scope.LOCAL));
      Engine.scene.add(explosion);
      LevelManager.spawnJunkPieces(location.getX(), location.getY(), 20f);
      // Sixty trail particles: indices 0–29 fade to orange at speed 500, and 30–59 fade to green
      // at speed 700; each velocity component is a random factor times the speed, with 300
      // subtracted from y.
      for(int e = 0; e < 60; e ++) {
        TrailSprite effect;
        if(e < 30) {
          effect = new TrailSprite("part", new Color2(1f, 1f, 1f, 1f), new Color2(1f, 0.75f, 0.5f, 1f));
        }
        else {
          effect = new TrailSprite("part", new Color2(1f, 1f, 1f, 1f), new Color2(0.5f, 1f, 0.5f, 1f));
        }
        effect.location.setXYZ(location.getX(), location.getY(), 1999);
        float speed = e < 30 ? 500 : 700;
        effect.location.velocity.setXY(Geometry.random()*speed, Geometry.random()*speed-300f);
        effect.shrinkChildren = false;
        Engine.scene.add(effect);
      }
      SoundPlayer.play2(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));
    }
    // Sent before super.onDeath, while this key is still the event source.
    Event.send(new Event(this, EventType.GAME, "object_die"));
    super.onDeath();
  }
  
  @Override
  public final void handleEvent(Event event) {
    if(event.type == EventType.GAME) {
      if(event.name.equals("grabbed")) {
        // Precondition: the source of a grabbed event is a Mocopter, since it is cast directly;
        // the offsets adjust how that craft holds and frames the key.
        Mocopter p = (Mocopter)event.source;
        p.grabOffsetY = 40f;
        p.lookOffset = 100f;
        outline.enabled = false;
        Event.send(new Event(this, EventType.GAME, "key_grabbed"));
        // Consuming grab and release events keeps them out of the collision branch and the Actor
        // handler.
        event.consume();
      }
      else if(event.name.equals("released")) {
        outline.enabled = true;
        Event.send(new Event(this, EventType.GAME, "key_released"));
        event.consume();
      }
      if(event.source != null && !event.isConsumed()) {
        if(event.name.equals("collision") && needsUpdate) {
          ContactPair cp = (ContactPair)event.data;
          if(cp.colliderB.name.equals("terrain_cbb")) {
            // Each terrain collision event keeps 95% of horizontal speed, a per-contact friction;
            // vertical speed is left as is.
            location.velocity.setXY(location.velocity.x*0.95f, location.velocity.y);
          }
          if(event.source.hasTag("pusher") && cp.colliderB.name.equals("actor_cbb")) {
            cp.contactNormal.normalize();
            // A pusher touching the actor body moves the key at most one unit along x, the x part
            // of the unit contact normal; stopPropagation ends further delivery of that collision.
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
    // Gravity adds 500 units per second to y velocity; at dt 0.016 that is 8 per tick.
    if(!noGravity)
      location.velocity.addXY(0f, 500f*dt);
  }
  
  private static Key deserializeNew(String toCast) {
    return Key.readKey(toCast, null);
  }
  
  public static Key readKey(String toCast, Key key) {
    DataReader reader = new DataReader(toCast);
    // A header mismatch is reported through an ERROR event, but parsing still continues into the
    // key.
    if(!reader.readHeader().equals("<Key>")) {
      ErrorReport errorReport = ErrorReport.create("data_cast_fail");
      errorReport.add(reader.readHeader()+" =/= <Key>");
      Event.send(null, EventType.ERROR, "data_cast_fail", errorReport);
    }
    // With no target, a new key named obj is made; otherwise the given key is filled in place and
    // returned.
    key = key == null ? new Key("obj") : key;
    // Only base and deserialize_action consume a following value; any other token is passed over
    // alone.
    while(reader.hasNext()) {
      String s = reader.next();
      if(s.equals("base")) {
        Actor.deserialize(reader.next(), key);
      }
      else if(s.equals("deserialize_action")) {
        key.deserializeAction("<Key>", reader.next());
      }
    }
    return key;
  }
  
  @Override
  public final Copyable copy() {
    return copyInto(new Key(name));
  }
  
  @Override
  public final Copyable copyInto(Copyable recipient) {
    // A null recipient gets a fresh key; Actor state is copied by super.copyInto before the
    // key-only noGravity field.
    if(recipient == null)
      recipient = new Key(new String(name));
    Key key = (Key)recipient;
    super.copyInto(recipient);
    key.noGravity = noGravity;
    return key;
  }

  @Override
  public final Object clone() {
    return copy();
  }
}
