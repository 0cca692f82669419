/*
 * A switch pressed by laser beams: a beam collision presses it and opens gates on its channel, and
 * it releases once a whole collision phase passes with no beam hit. Collisions arrive as GAME
 * events and the phase boundary as the SYSTEM event collision_phase_end, so update registers for
 * both. collisionTime records Engine.phase at each hit, and the phase-end check compares against
 * it. Pressing and releasing also play a sound and show or hide a light layer chosen by the
 * channel.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Range;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.enemy.LaserBeam;

public final class LaserSwitch extends Actor {
  /**
   * Set from the channel token; it also selects the light layer in press and release.
   */
  private int channel = -1;
  private boolean active = false;
  /**
   * The Engine.phase value of the latest beam hit, or -1 before any hit.
   */
  private float collisionTime = -1f;
  private Body linkedObject;
  
  /**
   * The beam currently holding the switch down, tagged blocked while it does so.
   */
  private LaserBeam pressingBeam = null;
  
  private LaserSwitch(String key) {
    super(key);
  }
  
  @Override
  public final void update() {
    if(skipUpdate)
      return;
    super.update();
    cullable = false;
    location.rangeX = Range.of(location.getX(), location.getX());
    location.rangeY = Range.of(location.getY(), location.getY());
    Event.listen(this, EventType.GAME);
    Event.listen(this, EventType.SYSTEM);
  }
  
  private void press() {
    active = true;
    graphics.setAnimation("on");
    System.err.println("ACTIVATE!! "+channel);
    // Unlock is sent only with a channel, while release sends gate_lock even for -1.
    if(channel != -1)
      Event.send(new Event(this, EventType.GAME, "gate_unlock", channel));
    SoundPlayer sfx = SoundPlayer.create("button_press", Asset.load("snd/sfx/button_press"));
    sfx.setVolume2(2f);
    SoundPlayer.play2(sfx);
    // The light layer is looked up by depth (-900 - channel) / 1000, so channel 3 gives -0.903; a
    // missing layer is ignored.
    DrawableObject light = Engine.scene.findLayer((-900f-channel)/1000f);
    if(light != null)
      light.isInvisible = false;
  }
  
  private void release() {
    active = false;
    graphics.setAnimation("off");
    Event.send(new Event(this, EventType.GAME, "gate_lock", channel));
    SoundPlayer sfx = SoundPlayer.create("button_release", Asset.load("snd/sfx/button_release"));
    sfx.setVolume2(2f);
    SoundPlayer.play2(sfx);
    DrawableObject light = Engine.scene.findLayer((-900f-channel)/1000f);
    if(light != null)
      light.isInvisible = true;
  }
  
  @Override
  public final void handleEvent(Event event) {
    if(event.type == EventType.GAME && event.source != null) {
      if(!event.isConsumed()) {
        if(event.name.equals("collision") && needsUpdate) {
          ContactPair cp = (ContactPair)event.data;
          // Any laser body contact presses once, since press runs only while inactive; every hit
          // then refreshes the pressing beam, tags it blocked and stamps collisionTime.
          if(cp.colliderB.name.equals("laser_cbb")) {
            if(!active)
              press();
            // bodyB is cast directly, so a laser_cbb collider is expected to belong to a
            // LaserBeam.
            pressingBeam = (LaserBeam)cp.bodyB;
            pressingBeam.addTag("blocked");
            collisionTime = Engine.phase;
            event.stopPropagation();
          }
        }
      }
      if(event.name.equals("object_die")) {
        // A dying beam is forgotten without calling release, so the switch stays active.
        if(event.source == pressingBeam) {
          pressingBeam = null;
          event.consume();
        }
      }
    }
    if(event.type == EventType.SYSTEM) {
      if(pressingBeam != null && event.name.equals("collision_phase_end")) {
        // no laser hit during the last collision phase
        if(collisionTime != Engine.phase) {
          // The beam loses its blocked tag, and release sends gate_lock and hides the light.
          pressingBeam.removeTag("blocked");
          pressingBeam = null;
          release();
          event.consume();
        }
      }
    }
    if(!event.isConsumed())
      super.handleEvent(event);
  }
  
  @Override
  public final void tick(float dt) {
    // Invisible switches skip the Actor tick entirely.
    if(!isVisible())
      return;
    super.tick(dt);
  }
  
  private static LaserSwitch deserializeNew(String toCast) {
    return LaserSwitch.readSwitch(toCast, null);
  }
  
  public static LaserSwitch readSwitch(String toCast, LaserSwitch sw) {
    DataReader reader = new DataReader(toCast);
    if(!reader.readHeader().equals("<LaserSwitch>")) {
      ErrorReport errorReport = ErrorReport.create("data_cast_fail");
      errorReport.add(reader.readHeader()+" =/= <LaserSwitch>");
      Event.send(null, EventType.ERROR, "data_cast_fail", errorReport);
    }
    // A null target gives a new switch named obj; otherwise the given switch is filled in and
    // returned.
    sw = sw == null ? new LaserSwitch("obj") : sw;
    while(reader.hasNext()) {
      String s = reader.next();
      // channel is the only switch-specific token, so active and pressingBeam always start fresh.
      if(s.equals("channel")) {
        sw.channel = reader.readInt();
      }
      else if(s.equals("base")) {
        Actor.deserialize(reader.next(), sw);
      }
      else if(s.equals("deserialize_action")) {
        sw.deserializeAction("<LaserSwitch>", reader.next());
      }
    }
    return sw;
  }
  
  @Override
  public final Copyable copy() {
    return copyInto(new LaserSwitch(name));
  }
  
  @Override
  public final Copyable copyInto(Copyable recipient) {
    if(recipient == null)
      recipient = new LaserSwitch(new String(name));
    LaserSwitch copy = (LaserSwitch)recipient;
    super.copyInto(recipient);
    // Besides Actor state only channel is copied, so a copy starts released with no pressing beam.
    copy.channel = channel;
    return copy;
  }

  @Override
  public final Object clone() {
    return copy();
  }
}
