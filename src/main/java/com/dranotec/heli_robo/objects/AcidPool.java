/*
 * An actor built from a ConvexHull: it hides the hull, lays a chain of WaveStrip surface segments
 * across the top and a translucent fill below, and replaces the hull with a Body registered under
 * "acid". Collision game events whose second collider is "actor_cbb" damage that actor, emit smoke
 * and record it in contacts. At each system "collision_phase_end", actors that entered or left
 * contact since the last phase get a splash that raises spreadRate to 6, and the two contact lists
 * swap. tick lowers spreadRate back to 2 and passes it to every segment's speed.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Line;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Trigger;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.WaveStrip;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * AcidPool
 *
 *
 */
public final class AcidPool extends Actor {
  private Body poolBody;
  private ArrayList segments;
  private float spreadRate = 2.0f;
  private ArrayList contacts;
  private ArrayList prevContacts;


  public AcidPool(ConvexHull h) {
    super("acid_pool");

    h.isInvisible = true;
    cullable = true;

    //  Fetch our list of offsets for this hull.
    float[] offsets = h.getOffsets();


    segments = new ArrayList();


    // Strips are 64 wide and centred from minX + 32 while below maxX; a hull from 0 to 200 gets
    // strips at 32, 96 and 160.
    int width = 64;
    float i = h.getMinX() + width / 2;
    WaveStrip lastSegment = null;
    while (i < h.getMaxX()) {
      WaveStrip s = new WaveStrip("acid", width, 4, true, false,
                                  Asset.load("gfx/acid_top"), null);
      segments.add(s);

      s.location.set(i - offsets[0],
                     h.getMinY() + width - offsets[1],
                     -0.1f);
      s.color.set(1.0f, 1.0f, 1.0f, 1.0f);

      addChild(s);
      if (lastSegment != null) {
        // Each strip's child points to the next, chaining the surface left to right.
        lastSegment.child = s;
      }
      lastSegment = s;

      i += width;
    }

    DrawableObject bg = DrawableObject.create("body");
    bg.graphics.setImage(Asset.load("gfx/pixel"));
    bg.color.set(92.0f / 255.0f, 125.0f / 255.0f, 26.0f / 255.0f, 0.5f);
    // width * 1.5 is 96 and width * 0.75 is 48, half of that, so the fill is shortened by 96 and
    // shifted 48 toward maxY, keeping its maxY edge level with the hull's.
    bg.scale.set(h.getWidth(), h.getHeight() - width * 1.5f);
    bg.location.set((h.getMinX() + h.getMaxX()) / 2 - offsets[0],
                    ((h.getMinY() + h.getMaxY()) / 2) + width * 0.75f -
                    offsets[1],
                    -0.1f);
    addChild(bg);

    // set OUR location to the hull's location.
    offsets[0] += h.location.getX();
    // offsets now holds the hull's offsets plus its location; children above were placed relative
    // to the original offsets.
    offsets[1] += h.location.getY();

    location.set(offsets[0], offsets[1], -0.1f);
    System.err.println("LOCATION IS " + location.getX() + ", " + location.getY());

    poolBody = new Body("acid_cbb");

    // Lines are moved on a copy, so the original hull's lines stay as they were, and the body's
    // shape ends up relative to the pool's location.
    ConvexHull ch = (ConvexHull) h.copy();
    Iterator it = ch.getLines().iterator();
    while (it.hasNext()) {
      Line l = (Line) it.next();
      l.start.translate(-offsets[0], -offsets[1]);
      l.end.translate(-offsets[0], -offsets[1]);
    }

    this.poolBody.setShape(ch);
    ch.isInvisible = true;
    addChild(this.poolBody);
    contacts = new ArrayList();
    prevContacts = new ArrayList();

    h.removeFromParent();
  }

  /*
   * update
   *
   *
   */
  @Override
  public final void update() {
    if (skipUpdate) return;
    super.update();

    //  Register our collision body under "acid".
    CollisionSystem.store("acid", poolBody);
    // The SYSTEM subscription is what delivers "collision_phase_end" to handleEvent.
    Event.subscribe(this, EventType.SYSTEM);
  }

  /*
   * handleEvent
   *
   *
   */
  @Override
  public final void handleEvent(Event e) {
    //////////////////////////////////////////////////////////////////////////
    // HANDLE LOCAL EVENTS
    //////////////////////////////////////////////////////////////////////////

    if (e.type == EventType.GAME) {
      // Cancelled events and colliders other than "actor_cbb" fall through untouched.
      if(!e.isCancelled() &&
         e.name.equals("collision") &&
         ((ContactPair) e.data).colliderB.name.equals("actor_cbb")) {

        Actor a = (Actor) ((ContactPair) e.data).bodyB;
        // Damage is 0.05 for each collision event, tagged "acid".
        a.takeDamage(new HitData(this, 0.05f, new String[] { "acid" }));

        // The contains check keeps each actor in contacts once per phase.
        if (!contacts.contains(a)) {
          contacts.add(a);
        }

        DrawableObject o = DrawableObject.create("smoke");
        o.graphics.setImage(Asset.load("gfx/effect/dust"));
        o.location.set(a.location.getX() +
                       Geometry.randomSigned() * a.getWidth() * 0.8f,
                       a.location.getY() +
                       Geometry.randomSigned() * a.getHeight() * 0.8f,
                       location.getZ() - 0.05f);
        // The smoke moves at -150 on y while doubling in scale over 1, and its trigger kills it on
        // "animation_stop".
        o.location.velocity.set(0.0f, -150.0f);
        o.scale.tweenTo(2.0f, 2.0f, 1.0f, EaseType.CONSTANT);
        o.addTrigger(new Trigger("kill",
                        new Event(o, EventType.GAME, "animation_stop"),
                        new Event(o, EventType.GAME, "kill"),
                        Scope.LOCAL));
        Engine.scene.add(o);
        e.consume();
        return;
      }
    } else if (e.type == EventType.SYSTEM &&
               e.name.equals("collision_phase_end")) {

      // check contacts list.  anything that doesn't match prevContacts needs to get a splash.
      Iterator it = contacts.iterator();
      while (it.hasNext()) {
        Actor a = (Actor) it.next();
        if (!prevContacts.contains(a)) {
          spreadRate = 6.0f;
          // The splash starts at the actor's x on the pool's minY and inherits the actor's
          // horizontal velocity.
          spawnSplash(a.location.getX(), getMinY(), a.location.velocity.x);
        }
      }

      // reverse check for old contacts no longer in contact.
      it = prevContacts.iterator();
      while (it.hasNext()) {
        Actor a = (Actor) it.next();
        if (!contacts.contains(a)) {
          spreadRate = 6.0f;
          spawnSplash(a.location.getX(), getMinY(), a.location.velocity.x);
        }
      }

      // swap sets & reset new contacts.
      ArrayList temp = prevContacts;
      // Swapping reuses the old list as the next contacts. An actor touching in phases 1 and 2 and
      // gone in 3 splashes at the end of phases 1 and 3 only.
      prevContacts = contacts;
      contacts = temp;
      contacts.clear();
      return;

    }
  }

  private void spawnSplash(float x, float y, float xv) {
    // Ten particles launch at -500 on y, plus or minus 100, and the given x velocity plus or minus
    // 120; alpha tweens to 0.75 and scale to 0 over 1.5.
    for (int i = 0; i < 10; ++i) {
      DrawableObject part = DrawableObject.create("acid_particle");
      part.graphics.setImage(Asset.load("gfx/effect/acid_particle"));
      part.location.set(x, y, location.getZ());
      part.location.velocity.set(xv + Geometry.randomSigned() * 120.0f,
                                 -500.0f + Geometry.randomSigned() * 100.0f);
      part.location.velocity.setChildXY(0.0f, 1000.0f);
      part.color.set(1.0f, 1.0f, 1.0f, 1.0f);
      part.color.tweenTo(1.0f, 1.0f, 1.0f, 0.75f, 1.5f, EaseType.EXPOIN);
      part.scale.tweenTo(0.0f, 0.0f, 1.5f, EaseType.CONSTANT);
      Engine.scene.add(part);
    }
  }

  /*
   * tick
   *
   *
   */
  @Override
  public final void tick(float delta) {
    // From 6 with a delta of 0.5, the rate falls to 5; after 2 units of delta it is clamped at 2,
    // and that last step still writes 2 to the segments.
    if (spreadRate > 2.0f) {
      spreadRate -= delta * 2.0f;
      if (spreadRate < 2.0f) spreadRate = 2.0f;
      Iterator it = segments.iterator();
      while (it.hasNext()) {
        ((WaveStrip) it.next()).speed = spreadRate;
      }
    }
    super.tick(delta);
  }
}
