/*
 * A spinning electric hazard actor. update pins it in place, sizes it from its hazard_spinner_90
 * child, sets its spin rate from speed and announces itself with an elecrope_init event. tick
 * keeps the children upright and flashes the spinner red at low health. handleEvent merges a rope
 * into another announced at the same position, and shocks and pushes bodies touching its hazard
 * collider. onDeath spawns debris when the rope is on screen, and deserialize and copyInto carry
 * objectId and speed.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Engine;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Range;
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
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.SmokeEmitter;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.actor.Knockback;
import com.dranotec.actor.Invincibility;
import com.dranotec.actor.Wobble;


public final class ElecRope
  extends Actor {
  // Natives
  private DrawableObject spinner;
  // Data
  private int objectId;
  /**
   * Spin rate, copied into rotation.velocity's x on each update; the constructor default is 1.0
   * and the speed label in deserialize replaces it.
   */
  private float speed;

  private ElecRope(String name) {
    super(name);
    cullable          = true;
    alliance          = 89;
    objectId          = -1;
    speed             = 1.0f;
  }

  @Override
  public final void update() {
    if (skipUpdate) {
      return;
    }

    super.update();

    // spinner is looked up here, not in the constructor, and tick reads it, so tick relies on
    // update having run at least once with a child of this name.
    spinner = getChildByName("hazard_spinner_90");

    setSize(spinner.graphics.getWidth(), spinner.graphics.getHeight());
    // The spin runs through the rotation velocity, and tick counter-rotates the children by the
    // resulting angle.
    rotation.velocity.setX(speed);

    // Pin the rope to its current position
    location.rangeX = Range.of(location.getX(), location.getX());
    location.rangeY = Range.of(location.getY(), location.getY());

    // The event carries this rope's position as a float array, which handleEvent in other ropes
    // compares with their own x and y to find an overlapping rope.
    Event.send(new Event(this, EventType.GAME, "elecrope_init", location.getPosition()));

    setAttribute("weight", 29.0f);

    addTag("ungrabbable");

    // Registering for GAME events is what lets handleEvent receive elecrope_init and collision
    // events.
    Event.register(this, EventType.GAME);
  }

  @Override
  public void takeDamage(HitData hitData) {
    super.takeDamage(hitData);

    float healthRatio;

    // The ratio is current over max health, so for example 30 of 100 gives 0.3 and takes the first
    // branch, while 50 of 100 gives 0.5 and takes the second.
    if ((healthRatio = health.getCurrent() / health.getMax()) <= 0.33333334f) {
      // The CSmoke check keeps repeated hits from stacking more smoke emitters on the rope.
      if (hasEffect("CSmoke") == false) {
        addEffect(new SmokeEmitter(getWidth() * 0.8f, getHeight() * 0.8f));
      }
    }
    else if (healthRatio <= 0.6666667f) {
      if (hasEffect("CSmoke") == false) {
        addEffect(new SmokeEmitter(getWidth() * 0.8f, getHeight() * 0.8f));
      }
    }
  }

  @Override
  public void onDeath() {
    // The explosion, scrap, ball blasts and sound are made only while the rope is in the camera's
    // view, but object_die and super.onDeath run either way.
    if (isInView(Engine.camera) == true) {
      DrawableObject explosion = DrawableObject.create("explosion");

      explosion.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
      explosion.location.set(location.getX(), location.getY(), 2000.0f);
      // The trigger turns the explosion's animation_stop into a kill on the same object, so it
      // removes itself once its animation ends.
      explosion.addTrigger(new Trigger("kill", new Event(explosion, EventType.GAME, "animation_stop"), new Event(explosion, EventType.GAME, "kill"), Scope.LOCAL));

      Engine.scene.addObject(explosion);

      LevelManager.spawnJunkPieces(location.getX(), location.getY(), 20.0f);

      // Scrap
      for (int i = 0; i < 30; i++) {
        TrailSprite part = new TrailSprite("part", new Color2(1.0f, 1.0f, 1.0f, 1.0f), new Color2(1.0f, 0.75f, 0.5f, 1.0f));

        part.location.set(location.getX(), location.getY(), 1999.0f);
        // Subtracting 300 from the y velocity biases every scrap piece's vertical speed by -300 on
        // top of its random part.
        part.location.velocity.set((Geometry.randomFloat() * 500.0f), (Geometry.randomFloat() * 500.0f) - 300.0f);

        part.shrinkChildren = false;

        Engine.scene.addObject(part);
      }

      // Balls
      for (DrawableObject child : getChildren()) {
        DrawableObject temp = child;

        // Each elecball child gets its own small purple explosion at the ball's position, drawn at
        // the rope's z.
        if (temp.name.equals("elecball")) {
          float[] pos = temp.location.getPosition();

          explosion = DrawableObject.create("purple_explosion");

          explosion.graphics.setAsset(Asset.load("gfx/effect/purple_explosion_small"));
          explosion.addTrigger(new Trigger("kill", new Event(explosion, EventType.GAME, "animation_stop"), new Event(explosion, EventType.GAME, "kill"), Scope.LOCAL));
          explosion.location.set(pos[0], pos[1], location.getZ());

          Engine.scene.addObject(explosion);
        }
      }

      SoundPlayer.play(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));
    }

    Event.send(new Event(this, EventType.GAME, "object_die"));

    super.onDeath();
  }

  @Override
  public void tick(float delta) {
    super.tick(delta);

    for (DrawableObject child : getChildren()) {
      DrawableObject temp = child;

      // Setting each child to the negative of the rope's angle cancels the inherited spin, so the
      // balls and other children keep their orientation while the rope turns.
      temp.rotation.set(-rotation.getAngle());
    }

    float healthRatio = health.getCurrent() / health.getMax();
    float gt = Engine.getTime();

    // The color is reset to white each tick, so the red flash lasts only for ticks where the time
    // test below holds.
    spinner.color.set(1.0f, 1.0f, 1.0f, 1.0f);

    // The red flash needs Engine.getTime to be an exact multiple of 4 at or below 20% health, or
    // of 16 at or below 50%; for example at 15% health and time 8.0 the spinner turns red for that
    // tick.
    if (healthRatio <= 0.20f && (gt % 4.0f) == 0.0f) {
      spinner.color.set(1.0f, 0.0f, 0.0f, 1.0f);
    }
    else if (healthRatio <= 0.50f && (gt % 16.0f) == 0.0f) {
      spinner.color.set(1.0f, 0.0f, 0.0f, 1.0f);
    }
  }

  @Override
  public void handleEvent(Event event) {

    if (event.type == EventType.GAME) {

      // Another rope's elecrope_init is matched by exact float equality of positions, so only
      // ropes at identical coordinates merge.
      if (event.name.equals("elecrope_init") == true && event.source != this) {
        float[] data  = (float[])event.data;

        if (location.getX() == data[0] && location.getY() == data[1]) {
          DrawableObject source = (DrawableObject)event.source;

          // Hand the balls over to the other rope at the same position
          for (DrawableObject child : getChildren()) {
            DrawableObject temp = child;

            if (temp.name.equals("elecball") == true) {
              // Each ball's velocity is zeroed and needsUpdate is held false while it moves from
              // this rope to the source, then set back to true once it is attached.
              temp.location.velocity.setXY(0.0f, 0.0f);
              temp.needsUpdate = false;
              this.removeChild(temp);
              source.addChild(temp);
              temp.needsUpdate = true;
            }
          }

          // The flags are set before sortChildren and sortEmbedded is cleared after, so the source
          // re-sorts its children, embedded ones included, once after taking the balls.
          source.sortPending  = true;
          source.sortEmbedded = true;
          source.sortChildren();
          source.sortEmbedded = false;

          // This rope leaves its parent after handing over its balls, leaving the source rope to
          // carry them, and the event is marked handled.
          removeFromParent();

          event.markHandled();
        }
      }

      if (event.source != null && event.isConsumed() == false) {

        if (event.name.equals("collision") == true) {
          ContactPair contact = (ContactPair)event.data;

          // Only contacts on this rope's hazard_cbb collider hurt, and only against the body's
          // actor_cbb or attack_cbb collider.
          if (contact.colliderA.name.equals("hazard_cbb") == true) {
            Actor body = (Actor)contact.bodyB;

            if (contact.colliderB.name.equals("actor_cbb") == true || contact.colliderB.name.equals("attack_cbb") == true) {
              Vector2 direction = contact.contactNormal.copy();

              direction.negate();
              direction.normalize();
              // The push is the reversed contact normal scaled to length 500; a normal of (0, 1)
              // gives (0, -500), and each spark below then moves at (0, -500 × 0.35 - 150) = (0,
              // -325).
              direction.scale(500.0f);

              if (body.isInvincible() == false) {
                for (int i = 0; i < 10; i++) {
                  TrailSprite part = new TrailSprite("part", new Color2(1.0f, 0.9f, 1.0f, 1.0f), new Color2(1.0f, 0.75f, 1.0f, 1.0f));

                  part.shrinkChildren = false;
                  // Sparks start on the body's edge facing the contact, half its width and height
                  // out from its center along the normal.
                  part.location.set(body.location.getX() + contact.contactNormal.getNormX() * (body.getWidth() / 2.0f), body.location.getY() + contact.contactNormal.getNormY() * (body.getHeight() / 2.0f), 2000.0f);
                  part.location.velocity.set(direction.getX() * 0.35f, (direction.getY() * 0.35f) - 150.0f);

                  Engine.scene.addObject(part);
                }

                body.takeDamage(new HitData(this, contactDamage, new String[] { "electric" }, new Knockback(direction.getX(), direction.getY(), 0.90f, true)));
                // After the electric hit with its knockback, a brief 0.1 Invincibility effect is
                // added to the body.
                body.addEffect(new Invincibility(0.1f, false));
                
                Wobble shake = new Wobble("CShake", 8.0f);

                shake.addChild(new Timer("life"));
                // The shake's initialize event starts its life timer with 0.25, and the timer's
                // life_timer_finish event kills the shake, so the wobble removes itself.
                shake.addTrigger(new Trigger("t_init", new Event(null, EventType.GAME, "initialize"), new Event(shake.getComponent("life"), EventType.GAME, "start", 0.25f), Scope.TARGET));
                shake.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "life_timer_finish"), new Event(shake, EventType.GAME, "kill"), Scope.LOCAL));
                
                body.addEffect(shake);

                DrawableObject sparks = DrawableObject.create("hit_sparks");

                sparks.graphics.setAsset(Asset.load("gfx/effect/rotating_electricity_purple"));
                sparks.location.set(0.0f, 0.0f, 999.0f);
                // The spark effect kills itself on animation_loop, so it plays a single cycle on
                // the body.
                sparks.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "animation_loop"), new Event(null, EventType.GAME, "kill"), Scope.LOCAL));

                body.addEffect(new Embedder(sparks));

                SoundPlayer.play(SoundPlayer.create("zap", Asset.load("snd/sfx/zap")));
              }

              // The push is sent to the body whether or not it was damaged, so invincible bodies
              // are still shoved away.
              body.handleEvent(new Event(this, EventType.GAME, "velocity_resolution", direction));

              event.stopPropagation();
            }
          }
        }
      }
    }

    // The base Actor handler runs only for events this method has not consumed.
    if (event.isConsumed() == false) {
      super.handleEvent(event);
    }
  }

  // Static Methods

  static public ElecRope deserialize(String dataBlob, ElecRope obj) {
    DataReader dReader = new DataReader(dataBlob);

    // A wrong type tag is reported as a data_cast_fail ERROR event, but parsing continues with the
    // same blob.
    if (dReader.readTypeName().equals("<ElecRope>") == false) {
      ErrorReport report = ErrorReport.create("data_cast_fail");

      report.addDetail(dReader.readTypeName() + " =/= <ElecRope>");

      Event.send(null, EventType.ERROR, "data_cast_fail", report);
    }

    if (obj == null) {
      obj = new ElecRope("obj");
    }

    // Labels are read in sequence, each followed by its value; base hands a nested blob to
    // Actor.deserialize for the inherited fields.
    while (dReader.hasMore() == true) {
      String nextLabel = dReader.readString();

      if (nextLabel.equals("id") == true) {
        obj.objectId = dReader.readInt();
      }
      else if (nextLabel.equals("speed") == true) {
        obj.speed = dReader.readFloat();
      }
      else if (nextLabel.equals("base") == true) {
        Actor.deserialize(dReader.readString(), obj);
      }

      else if (nextLabel.equals("deserialize_action") == true) {
        obj.deserializeAction("<ElecRope>", dReader.readString());
      }
    }

    return obj;
  }

  private static ElecRope deserializeNew(String dataBlob) {
    return ElecRope.deserialize(dataBlob, (ElecRope)null);
  }

  // Copy

  @Override
  public Copyable copy() {
    return copyInto(new ElecRope(name));
  }

  @Override
  public Copyable copyInto(Copyable copy) {
    if (copy == null) {
      // A null target gets a fresh ElecRope with the same name before the base fields are copied.
      copy = new ElecRope(new String(name));
    }

    ElecRope obj = (ElecRope)copy;

    super.copyInto(copy);

    obj.objectId = objectId;
    obj.speed    = speed;

    return obj;
  }

  @Override
  public Object clone() {
    return copy();
  }
}
