/*
 * A stationary laser emitter that cycles between firing and cooling, driving a LaserBeam that it
 * adds to and removes from the scene. The sprite links the steps: open plays it forward, and its
 * animation_stop creates the beam and lets tick run the on-timer; close plays it backward, and
 * that animation_stop removes the beam and lets tick run the off-timer. firing says which half of
 * the cycle is requested, phaseActive and cooling say which animation has finished, and enabled
 * gates all timing. A channel_toggle event carrying this cannon's channel number flips enabled.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.engine.Body;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Range;
import com.dranotec.heli_robo.enemy.LaserBeam;

import java.util.ArrayList;

public final class LaserCannon extends Actor {
  /**
   * -1 means no channel; update leaves enabled at its default for it.
   */
  private int channel = -1;
  /**
   * True while the on half of the cycle is requested, including while the opening animation plays;
   * it is set from is_firing.
   */
  private boolean firing = true;
  /**
   * True once the opening animation has finished, so tick may create the beam and count down
   * onTimer.
   */
  private boolean phaseActive = true;
  /**
   * True once the closing animation has finished, so tick may count down offTimer.
   */
  private boolean cooling = false;
  private float onTimer = 3f;
  private float onDuration = 3f;
  /**
   * An offDuration of 0 means the on phase never ends, since tick only closes when offDuration is
   * nonzero.
   */
  private float offTimer = 0f;
  private float offDuration = 0f;
  private float timeOffset;
  private boolean enabled = true;
  private boolean useSafeLaser = false;

  private LaserBeam beam = null;
  
  private LaserCannon(String key) {
    super(key);
  }
  
  @Override
  public final void update() {
    if(skipUpdate)
      return;
    super.update();
    if(useSafeLaser)
      cullable = false;
    // Pinning both ranges to the current point gives zero-width ranges at the cannon's position.
    location.rangeX = Range.of(location.getX(), location.getX());
    location.rangeY = Range.of(location.getY(), location.getY());
    // A firing cannon starts on the last, open frame with the beam phase already active, skipping
    // the open animation; otherwise the sprite is set backward at frame 0 and the cannon starts
    // cooling. With a channel, enabled follows firing.
    if(firing) {
      if(channel != -1)
        enabled = true;
      graphics.currentSprite.setFrame(graphics.currentSprite.getFrameCount()-1);
      phaseActive = true;
      cooling = false;
    }
    else {
      if(channel != -1)
        enabled = false;
      graphics.currentSprite.playSpeed = -Math.abs(graphics.currentSprite.playSpeed);
      graphics.currentSprite.setFrame(0);
      cooling = true;
      phaseActive = false;
    }
    Event.listen(this, EventType.GAME);
  }
  
  private void open() {
    // A positive play speed marks an opening animation; handleEvent reads its sign on
    // animation_stop to tell opening from closing.
    graphics.currentSprite.playSpeed = Math.abs(graphics.currentSprite.playSpeed);
    graphics.currentSprite.play();
  }
  
  private void close() {
    graphics.currentSprite.playSpeed = -Math.abs(graphics.currentSprite.playSpeed);
    graphics.currentSprite.play();
  }
  
  private void createBeam() {
    // At most one beam exists; tick calls this on every on-phase tick, and it returns at once
    // while a beam is present.
    if(beam != null)
      return;
    if(channel == 8)
      System.err.println("!!");
    beam = new LaserBeam(this, useSafeLaser);
    float[] fire_loc = getChildByName("fire_loc").location.toArray();
    beam.setAim(fire_loc[0], fire_loc[1]);
    // The target sits one unit from the fire point along the cannon angle minus a quarter turn; at
    // angle 0 the offset is (cos(-π/2), sin(-π/2)) = (0, -1).
    beam.setTarget(fire_loc[0] + (float)Math.cos(rotation.getAngle()-Math.PI/2), fire_loc[1] + (float)Math.sin(rotation.getAngle()-Math.PI/2));
    // the beam's body ignores the cannon that fires it
    Body b = (Body)beam.getComponent("laser_cbb");
    b.exclusions = new ArrayList<>();
    b.exclusions.add(this);
    Engine.scene.add(beam);
  }
  
  @Override
  public final void handleEvent(Event event) {
    if(event.type == EventType.GAME) {
      if(event.source == this) {
        if(event.name.equals("animation_stop")) {
          // The sign of playSpeed tells which animation ended: forward means open, so the beam
          // appears; backward means closed, so the beam is removed and cooling lets tick start
          // offTimer.
          if(graphics.currentSprite.playSpeed > 0) {
            phaseActive = true;
            if(channel == 8)
              System.err.println("Setting up laser");
            createBeam();
          }
          else {
            if(channel == 8)
              System.err.println("Removing laser");
            cooling = true;
            Engine.scene.remove(beam);
            Engine.scene.flush();
            beam = null;
          }
          event.stopPropagation();
        }
      }
      if(event.name.equals("channel_toggle")) {
        // The event data must be an Integer channel number, since it is cast and unboxed directly.
        int activeChannel = (Integer)event.data;
        if(channel == activeChannel) {
          enabled = !enabled;
          System.err.println("IS ENABLED "+enabled);
          // Disabling resets both timers and closes; enabling requests the on phase and opens, but
          // phaseActive stays false until the open animation ends.
          if(!enabled) {
            onTimer = onDuration;
            offTimer = offDuration;
            firing = false;
            phaseActive = false;
            close();
            System.err.println("Closing");
          }
          else {
            phaseActive = false;
            firing = true;
            open();
          }
          event.markHandled();
        }
      }
      if(event.name.equals("player_respawn")) {
        // The beam is removed on respawn; if the cannon is still in its active on phase, tick
        // creates a fresh one on the next tick.
        Engine.scene.remove(beam);
        Engine.scene.flush();
        beam = null;
        event.markHandled();
      }
    }
  }
  
  @Override
  public final void tick(float dt) {
    super.tick(dt);
    // While disabled, both timers are frozen.
    if(enabled) {
      if(firing && phaseActive) {
        createBeam();
        onTimer -= dt;
        // With on_time 3 and off_time 2: after the open animation the beam runs 3 seconds, then
        // close plays, and once it ends cooling starts a 2-second countdown before open plays
        // again.
        if(onTimer <= 0f && offDuration != 0f) {
          onTimer = onDuration;
          offTimer = offDuration;
          // cooling is not set here; it becomes true on the closing animation_stop, so the off
          // countdown starts only after the close animation.
          firing = false;
          phaseActive = false;
          close();
        }
      }
      if(!firing && cooling) {
        offTimer -= dt;
        // An onDuration of 0 keeps the cannon off once it has closed.
        if(offTimer <= 0f && onDuration != 0f) {
          onTimer = onDuration;
          offTimer = offDuration;
          firing = true;
          cooling = false;
          open();
        }
      }
    }
  }
  
  private static LaserCannon deserializeNew(String toCast) {
    return LaserCannon.readCannon(toCast, null);
  }
  
  public static LaserCannon readCannon(String toCast, LaserCannon cannon) {
    DataReader reader = new DataReader(toCast);
    if(!reader.readHeader().equals("<LaserCannon>")) {
      ErrorReport errorReport = ErrorReport.create("data_cast_fail");
      errorReport.add(reader.readHeader()+" =/= <LaserCannon>");
      Event.send(null, EventType.ERROR, "data_cast_fail", errorReport);
    }
    cannon = cannon == null ? new LaserCannon("obj") : cannon;
    while(reader.hasNext()) {
      String s = reader.next();
      if(s.equals("channel")) {
        cannon.channel = reader.readInt();
      }
      else if(s.equals("is_firing")) {
        cannon.firing = reader.readBoolean();
      }
      else if(s.equals("on_time")) {
        // on_time and off_time each set both the duration and its current timer to the same value.
        cannon.onTimer = cannon.onDuration = reader.readFloat();
      }
      else if(s.equals("off_time")) {
        cannon.offTimer = cannon.offDuration = reader.readFloat();
      }
      else if(s.equals("time_offset")) {
        reader.readFloat();
      }
      else if(s.equals("use_safe_laser")) {
        cannon.useSafeLaser = reader.readBoolean();
      }
      else if(s.equals("base")) {
        Actor.deserialize(reader.next(), cannon);
      }
      else if(s.equals("deserialize_action")) {
        cannon.deserializeAction("<LaserCannon>", reader.next());
      }
    }
    return cannon;
  }
  
  @Override
  public final Copyable copy() {
    return copyInto(new LaserCannon(name));
  }
  
  @Override
  public final Copyable copyInto(Copyable recipient) {
    if(recipient == null)
      recipient = new LaserCannon(new String(name));
    LaserCannon cannon = (LaserCannon)recipient;
    // The configuration and timers are copied; enabled, phaseActive, cooling and beam are not, and
    // are set again by update and later events.
    super.copyInto(recipient);
    cannon.channel = channel;
    cannon.firing = firing;
    cannon.onTimer = onTimer;
    cannon.onDuration = onDuration;
    cannon.offTimer = offTimer;
    cannon.offDuration = offDuration;
    cannon.useSafeLaser = useSafeLaser;
    return cannon;
  }

  @Override
  public final Object clone() {
    return copy();
  }
}
