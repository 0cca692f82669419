/*
 * A horizontal electric chain actor whose Actor children, taken as links, swing around a vertical
 * axis. The first update gathers the links, records each link's rest x as an original_x attribute
 * and sorts them by it with OriginalXComparator. Each tick advances hRotation by speed × delta,
 * then moves, hides and shades every link from its cosine and sine. handleEvent shocks and pushes
 * bodies whose actor_cbb collider touches it, and deserialize and copyInto carry objectId, speed
 * and hRotation.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Engine;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Vector2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.Color2;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Timer;
import com.dranotec.engine.EaseType;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.actor.Knockback;
import com.dranotec.actor.Invincibility;
import com.dranotec.actor.Wobble;

import java.util.ArrayList;

public final class ElecRopeHorizontal
  extends Actor {
  // Natives
  private ArrayList chainLinks;
  // Data
  private int objectId;
  private float speed;
  /**
   * Swing angle in radians, fed to Math.cos and Math.sin in tick; starts at 1.0 and can be set by
   * the h_rotation label.
   */
  private float hRotation;
  /**
   * Guards update so that links are gathered and sorted only once; copyInto clears it on copies.
   */
  private boolean initialized = false;

  private ElecRopeHorizontal(String name) {
    super(name);
    cullable      = true;
    alliance      = 89;
    objectId      = -1;
    speed         = 1.0f;
    hRotation     = 1.0f;
    chainLinks    = new ArrayList();
    sortEmbedded  = true;
    addTag("indestructible");
  }

  @Override
  public final void update() {
    if (initialized) {
      return;
    }

    super.update();

    for (DrawableObject child : getChildren()) {
      DrawableObject temp = child;

      if (temp instanceof Actor) {
        // original_x is recorded only once per link. After that, tick has moved the links,
        // and their current x would no longer be the rest position.
        if (temp.getAttribute("original_x") == null) {
          temp.setAttribute("original_x", temp.location.getX());
        }

        chainLinks.add((Actor)temp);
      }
    }

    // Sorting by rest x makes a link's index follow its place along the chain, which tick uses for
    // depth.
    chainLinks.sort(new OriginalXComparator(this));

    initialized = true;
  }

  @Override
  public void tick(float delta) {
    super.tick(delta);

    // The angle grows without bound at speed radians per second; cos and sin keep the results in
    // range.
    hRotation += speed * delta;

    float xInc, zDepth, shade;
    Float originalX;
    DrawableObject chainLink;

    // Swing each link around the vertical axis; links behind it are hidden and darkened
    for (int i = 0; i < chainLinks.size(); i++) {
      chainLink   = (DrawableObject)chainLinks.get(i);
      originalX   = (Float)chainLink.getAttribute("original_x");
      
      // xInc is the same for every link, since it depends on hRotation alone, so the whole chain
      // is hidden together whenever the cosine is negative.
      xInc        = (float)Math.cos(hRotation);
      
      if (xInc < 0.0f) {
        chainLink.isInvisible  = true;
      }
      else {
        chainLink.isInvisible  = false;
      }

      // The depth spreads links apart by 0.1 per index, on the side given by the sign of xInc;
      // with a cosine of 1 and index 2 this gives 1.2.
      zDepth      = xInc + Geometry.sign(xInc) * i * 0.1f;

      // Each link's x becomes its rest x scaled by sin(hRotation), so the chain folds toward x = 0
      // and opens out again, while y is kept.
      chainLink.location.moveTo((originalX * (float)Math.sin(hRotation)), chainLink.location.getY(), zDepth, 0.0f, EaseType.CONSTANT);

      // The shade is 1 at any depth of 0 or more and darker behind; a depth of -1.2 gives -0.6 + 1
      // = 0.4.
      shade = Math.min(1.0f, (zDepth * 0.5f) + 1.0f);

      chainLink.color.set(shade, shade, shade, 1.0f);
    }
  }
  
  @Override
  public void handleEvent(Event event) {

    if (event.type == EventType.GAME) {
      if (event.source != null && event.isConsumed() == false) {

        if (event.name.equals("collision") == true) {
          ContactPair contact = (ContactPair)event.data;
          Actor body = (Actor)contact.bodyB;

          // Unlike ElecRope, any collider of this actor counts, but only the body's actor_cbb
          // collider, not attack_cbb.
          if (contact.colliderB.name.equals("actor_cbb") == true) {
            Vector2 direction = contact.contactNormal.copy();

            direction.negate();
            direction.normalize();
            // The push is the reversed contact normal scaled to 500, and the sparks below move at
            // 0.35 of it with an extra -150 in y.
            direction.scale(500.0f);

            // Damage and effects are skipped while the body holds a CInvincibility effect, but the
            // push below is still sent.
            if (body.hasEffect("CInvincibility") == false) {
              for (int i = 0; i < 10; i++) {
                TrailSprite part = new TrailSprite("part", new Color2(1.0f, 0.9f, 1.0f, 1.0f), new Color2(1.0f, 0.75f, 1.0f, 1.0f));

                part.shrinkChildren = false;
                part.location.set(body.location.getX() + contact.contactNormal.getNormX() * (body.getWidth() / 2.0f), body.location.getY() + contact.contactNormal.getNormY() * (body.getHeight() / 2.0f), 2000.0f);
                part.location.velocity.set(direction.getX() * 0.35f, (direction.getY() * 0.35f) - 150.0f);

                Engine.scene.addObject(part);
              }

              body.takeDamage(new HitData(this, contactDamage, new String[] { "electric" }, new Knockback(direction.getX(), direction.getY(), 0.90f, true)));
              body.addEffect(new Invincibility(0.1f, false));
                
              Wobble shake = new Wobble("CShake", 8.0f);

              shake.addChild(new Timer("life"));
              // The shake's initialize event starts its life timer with 0.25, and
              // life_timer_finish then kills the shake.
              shake.addTrigger(new Trigger("t_init", new Event(null, EventType.GAME, "initialize"), new Event(shake.getComponent("life"), EventType.GAME, "start", 0.25f), Scope.TARGET));
              shake.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "life_timer_finish"), new Event(shake, EventType.GAME, "kill"), Scope.LOCAL));
                
              body.addEffect(shake);

              DrawableObject sparks = DrawableObject.create("hit_sparks");

              sparks.graphics.setAsset(Asset.load("gfx/effect/rotating_electricity_purple"));
              sparks.location.set(0.0f, 0.0f, 999.0f);
              sparks.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "animation_loop"), new Event(null, EventType.GAME, "kill"), Scope.LOCAL));

              body.addEffect(new Embedder(sparks));

              SoundPlayer.play(SoundPlayer.create("zap", Asset.load("snd/sfx/zap")));
            }

            body.handleEvent(new Event(this, EventType.GAME, "velocity_resolution", direction));

            event.stopPropagation();
          }
        }
      }
    }

    if (event.isConsumed() == false) {
      super.handleEvent(event);
    }
  }

  // Static Methods

  static public ElecRopeHorizontal deserialize(String dataBlob, ElecRopeHorizontal obj) {
    DataReader dReader = new DataReader(dataBlob);

    // A wrong type tag raises a data_cast_fail ERROR event but does not stop the parse.
    if (dReader.readTypeName().equals("<ElecRopeHorizontal>") == false) {
      ErrorReport report = ErrorReport.create("data_cast_fail");

      report.addDetail(dReader.readTypeName() + " =/= <ElecRopeHorizontal>");

      Event.send(null, EventType.ERROR, "data_cast_fail", report);
    }

    if (obj == null) {
      obj = new ElecRopeHorizontal("obj");
    }

    while (dReader.hasMore() == true) {
      String nextLabel = dReader.readString();

      if (nextLabel.equals("id") == true) {
        obj.objectId = dReader.readInt();
      }
      else if (nextLabel.equals("speed") == true) {
        obj.speed = dReader.readFloat();
      }
      else if (nextLabel.equals("h_rotation") == true) {
        obj.hRotation = dReader.readFloat();
      }
      else if (nextLabel.equals("base") == true) {
        Actor.deserialize(dReader.readString(), obj);
      }

      else if (nextLabel.equals("deserialize_action") == true) {
        obj.deserializeAction("<ElecRopeHorizontal>", dReader.readString());
      }
    }

    return obj;
  }

  private static ElecRopeHorizontal deserializeNew(String dataBlob) {
    return ElecRopeHorizontal.deserialize(dataBlob, (ElecRopeHorizontal)null);
  }

  // Copy

  @Override
  public Copyable copy() {
    return copyInto(new ElecRopeHorizontal(name));
  }

  @Override
  public Copyable copyInto(Copyable copy) {
    if (copy == null) {
      copy = new ElecRopeHorizontal(new String(name));
    }

    ElecRopeHorizontal obj = (ElecRopeHorizontal)copy;

    super.copyInto(copy);

    obj.objectId     = objectId;
    obj.speed        = speed;
    obj.hRotation    = hRotation;
    // Clearing initialized makes the copy's next update gather and sort its own links.
    obj.initialized  = false;

    return obj;
  }

  @Override
  public Object clone() {
    return copy();
  }
}
