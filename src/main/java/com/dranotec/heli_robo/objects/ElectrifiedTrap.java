/*
 * An indestructible electric trap actor that shocks bodies it touches. update turns on quickDraw
 * and starts the sprite on a random frame, so traps placed together do not animate in step.
 * handleEvent takes collision events against a body's actor_cbb or attack_cbb collider, damages
 * uninvincible bodies with electric hits, knockback, particles, shake, sparks and sound, and
 * pushes every touching body away. serialize writes only the base fields under the name Electrap,
 * which deserialize checks as the type tag.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Engine;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Vector2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.Color2;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Timer;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.actor.Knockback;
import com.dranotec.actor.Invincibility;
import com.dranotec.actor.Wobble;

public final class ElectrifiedTrap
  extends Actor {

  private ElectrifiedTrap(String name) {
    super(name);
    alliance = 89;
    addTag("indestructible");
  }

  @Override
  public final void update() {
    if (skipUpdate) {
      return;
    }

    super.update();

    quickDraw = true;

    // Start on a random animation frame
    graphics.currentSprite.setFrame(Geometry.randomInt(0, graphics.currentSprite.getFrameCount() - 1));
  }

  @Override
  public void handleEvent(Event event) {

    if (event.type == EventType.GAME) {

      if (event.source != null && event.isConsumed() == false) {

        if (event.name.equals("collision") == true) {
          ContactPair contact = (ContactPair)event.data;
          Actor body = (Actor)contact.bodyB;

          if (contact.colliderB.name.equals("actor_cbb") == true || contact.colliderB.name.equals("attack_cbb") == true) {
            Vector2 direction = contact.contactNormal.copy();

            direction.negate();
            direction.normalize();
            // The push here is scaled to 400, less than the ropes' 500; a normal of (1, 0) gives
            // (-400, 0) and sparks moving at (-140, -150).
            direction.scale(400.0f);

            if (body.isInvincible() == false) {
              for (int i = 0; i < 10; i++) {
                TrailSprite part = new TrailSprite("part", new Color2(1.0f, 0.9f, 1.0f, 1.0f), new Color2(1.0f, 0.75f, 1.0f, 1.0f));

                part.shrinkChildren = false;
                part.location.set(body.location.getX() + contact.contactNormal.getNormX() * (body.getWidth() / 2.0f), body.location.getY() + contact.contactNormal.getNormY() * (body.getHeight() / 2.0f), 2000.0f);
                part.location.velocity.set(direction.getX() * 0.35f, (direction.getY() * 0.35f) - 150.0f);

                Engine.scene.addObject(part);
              }

              // The hit carries contactDamage and the electric tag, with knockback along the push
              // direction.
              body.takeDamage(new HitData(this, contactDamage, new String[] { "electric" }, new Knockback(direction.getX(), direction.getY(), 0.90f, true)));
              body.addEffect(new Invincibility(0.1f, false));
                
              Wobble shake = new Wobble("CShake", 8.0f);

              shake.addChild(new Timer("life"));
              // The shake stops itself: initialize starts its 0.25 life timer, and the timer's
              // finish event kills it.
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

            // The push is sent even to invincible bodies, and stopPropagation is then called so
            // other handlers do not take the same contact.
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

  @Override
  public void tick(float delta) {
    super.tick(delta);
  }

  // Serialization

  @Override
  public void serialize(DataWriter dWriter) {
    // The base fields are written as a nested object under the base key, the same label
    // deserialize hands to Actor.deserialize.
    dWriter.beginObject("Electrap");
    dWriter.writeKey("base");
    super.serialize(dWriter);
    dWriter.endObject();
  }

  // Static Methods

  static public ElectrifiedTrap deserialize(String dataBlob, ElectrifiedTrap obj) {
    DataReader dReader = new DataReader(dataBlob);

    // A mismatched tag sends a data_cast_fail ERROR event and parsing goes on regardless.
    if (dReader.readTypeName().equals("<Electrap>") == false) {
      ErrorReport report = ErrorReport.create("data_cast_fail");

      report.addDetail(dReader.readTypeName() + " =/= <Electrap>");

      Event.send(null, EventType.ERROR, "data_cast_fail", report);
    }

    if (obj == null) {
      obj = new ElectrifiedTrap("obj");
    }

    while (dReader.hasMore() == true) {
      String nextLabel = dReader.readString();

      if (nextLabel.equals("base") == true) {
        Actor.deserialize(dReader.readString(), obj);
      }

      else if (nextLabel.equals("deserialize_action") == true) {
        obj.deserializeAction("<Electrap>", dReader.readString());
      }
    }

    return obj;
  }

  private static ElectrifiedTrap deserializeNew(String dataBlob) {
    return ElectrifiedTrap.deserialize(dataBlob, (ElectrifiedTrap)null);
  }

  // Copy

  @Override
  public Copyable copy() {
    return copyInto(new ElectrifiedTrap(name));
  }

  @Override
  public Copyable copyInto(Copyable copy) {
    if (copy == null) {
      copy = new ElectrifiedTrap(new String(name));
    }

    ElectrifiedTrap obj = (ElectrifiedTrap)copy;

    super.copyInto(copy);

    return obj;
  }

  @Override
  public Object clone() {
    return copy();
  }
}
