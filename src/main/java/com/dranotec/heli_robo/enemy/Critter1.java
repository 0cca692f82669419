/*
 * A patrolling enemy walks along a surface in any of four rotations and pauses, then turns, when
 * the ground ahead ends or a wall appears. update builds two sensor bodies from child shapes and
 * registers them with the collision system. It also sets the walk animation and speed. handleEvent
 * turns sensor and collision events into a two-unit idle, and tick either counts that idle down or
 * steps the critter forward while its floor sensor touches. copyInto relinks the sensors in a copy
 * by name, and serialize and deserialize wrap the Actor data under a "Critter1" tag.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Direction;
import com.dranotec.actor.HitData;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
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
import com.dranotec.engine.Shape;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.heli_robo.CrushableComponent;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.objects.Spawner;

public final class Critter1 extends Actor
{
  /**
   * Set together by idle() and cleared in tick once idleTimer reaches zero or below.
   */
  private boolean idling;
  private float idleTimer;

  /**
   * Null until update creates them; copyInto instead looks them up among the copied children by
   * name.
   */
  private Body frontFloorSensor, frontWallSensor;

  private Critter1(String name)
  {
    super(name);

    idling = false;
    idleTimer = 0f;
  }

  /**
   * Takes the first object of the loaded critter asset and returns a copy of it rather than the
   * loaded object itself.
   */
  private static Critter1 fromTemplate()
  {
    DrawableObject temp = (DrawableObject) Asset.load("dat/enemy/critter1").get(0);

    return (Critter1) temp.copy();
  }

  @Override
  public final void update()
  {
    // Setup runs only while initialized is false; otherwise the call does nothing, not even
    // super.update.
    if (initialized)
      return;

    super.update();

    // The starting direction comes from rotation and horizontal scale, compared by exact float
    // equality, so any other angle leaves the direction unchanged. For example, angle 180 with
    // scale x 1 gives LEFT.
    if (frontFloorSensor == null)
    {
      if (rotation.getAngle() == 0f)
      {
        location.velocity.setChildXY(0f, 0f);

        if (scale.getX() == 1f)
          setDirection(Direction.RIGHT);
        else
          setDirection(Direction.LEFT);
      }
      else if (rotation.getAngle() == Geometry.toRadians(180f))
      {
        location.velocity.setChildXY(0f, -0f);

        if (scale.getX() == 1f)
          setDirection(Direction.LEFT);
        else
          setDirection(Direction.RIGHT);
      }
      else if (rotation.getAngle() == Geometry.toRadians(90f))
      {
        location.velocity.setChildXY(-0f, 0f);

        if (scale.getX() != 1f)
          setDirection(Direction.UP);
        else
          setDirection(Direction.DOWN);
      }
      else if (rotation.getAngle() == Geometry.toRadians(270f))
      {
        location.velocity.setChildXY(0f, 0f);

        if (scale.getX() == 1f)
          setDirection(Direction.UP);
        else
          setDirection(Direction.DOWN);
      }
    }

    if (!hasComponent("CCrushable"))
      addChild(new CrushableComponent());

    // front floor sensor handling
    if (frontFloorSensor == null)
    {
      frontFloorSensor = new Body("front_floor_sensor");
      frontFloorSensor.sensor = true;
      frontFloorSensor.sizeToOwner = false;
      // The child named "front_floor_sensor" must be a Shape for this cast; sizeToOwner false
      // keeps that shape's own size.
      frontFloorSensor.setShape( (Shape) getChildByName("front_floor_sensor") );
      addChild(frontFloorSensor);
      frontFloorSensor.getShape().color.set(0f, 1f, 1f, 1f);
    }
    // Registration sits outside the null check, so it repeats on every setup pass.
    CollisionSystem.register("terrain_sensor", frontFloorSensor);


    // front wall sensor
    if (frontWallSensor == null)
    {
      frontWallSensor = new Body("front_wall_sensor");
      frontWallSensor.sensor = true;
      frontWallSensor.sizeToOwner = false;
      frontWallSensor.setShape( (Shape) getChildByName("front_wall_sensor") );
      addChild(frontWallSensor);
      frontWallSensor.getShape().color.set(0f, 1f, 1f, 1f);
    }
    CollisionSystem.register("terrain_sensor", frontWallSensor);
    // Registered in both groups, the wall sensor reacts to other actors as well as terrain.
    CollisionSystem.register("actor_sensor", frontWallSensor);


    graphics.setAnimation("walk");

    quickDraw = false;
    // tick scales this base speed by the per-frame factor of 3 or 0.2.
    moveSpeed = 55f;
    cullable = true;

    // finalize
    Event.register(this, EventType.GAME);
  }

  @Override
  public final void setDirection(Direction newDirection)
  {
    // Scale is restored after the base call, so facing is decided only by tick's scale logic.
    float saveX = scale.getX();
    float saveY = scale.getY();

    super.setDirection(newDirection);

    scale.setXY(saveX, saveY);
  }

  @Override
  public final void takeDamage(HitData hitData_)
  {
    super.takeDamage(hitData_);

    return;
  }

  @Override
  public final void destroy()
  {
    {
      // The explosion sits at z 2000, and its trigger kills it once its animation stops.
      DrawableObject explosion = DrawableObject.create("explosion");
      explosion.graphics.setAsset(Asset.load("gfx/effect/explosion2_small"));
      explosion.graphics.currentSprite.playSpeed = 120f;
      explosion.location.addXYZ(location.getX(), location.getY(), 2000f);
      explosion.addTrigger(new Trigger("kill",
          new Event(explosion, EventType.GAME, "animation_stop"),
          new Event(explosion, EventType.GAME, "kill"), Scope.LOCAL));
      Engine.scene.add(explosion);

      LevelManager.spawnJunkPieces(location.getX(), location.getY(), 5f);

      // object_die is posted before super.destroy runs.
      Event.post(new Event(this, EventType.GAME, "object_die"));
    }

    // sound
    {
      SoundPlayer explosion = SoundPlayer.create("explosion_small",
          Asset.load("snd/sfx/explosion_small"));
      explosion.setVolume2(0.75f);
      SoundPlayer.play2(explosion);
    }

    super.destroy();

    return;
  }

  private void idle()
  {
    idling = true;
    // tick subtracts dt from this 2, so with dt 0.016 the pause lasts 125 ticks.
    idleTimer = 2f;
    graphics.setAnimation("idle");

    return;
  }

  @Override
  public final void handleEvent(Event event_)
  {
    ContactPair contact;

    if (event_.type == EventType.GAME)
    {
      // a grabbed critter takes lethal damage
      if (event_.name.equals("grabbed"))
      {
        // 999 damage goes straight to Actor's takeDamage, bypassing this class's override.
        HitData data = new HitData(999f);
        super.takeDamage(data);
      }


      // Handled events skip the sensor logic but still reach super.handleEvent unless consumed
      // below.
      if (!event_.isHandled())
      {
        if (event_.name.equals("collision"))
        {
          contact = (ContactPair) event_.data;

          // Touching a Spawner keeps the floor sensor on and the wall sensor off; any other
          // terrain turns both sensors on.
          if (contact.colliderB.name.equals("terrain_cbb"))
          {
            if (contact.bodyB instanceof Spawner)
            {
              frontFloorSensor.enable();
              frontWallSensor.disable();
            }
            else
            {
              frontFloorSensor.enable();
              frontWallSensor.enable();
            }

            // Each terrain contact damps horizontal velocity by 5 percent, so an x of 10 becomes
            // 9.5.
            location.velocity.setXY(0.95f * location.velocity.x, location.velocity.y);
          }
        }
        else if (event_.name.equals("enemy_cbb_collision"))
        {

        }
        else
        {
          // Losing floor contact means the ground ahead has ended; a grabbed critter ignores this.
          if ( !this.hasTag("grabbed") && event_.name.equals("sensor_off") && event_.source == frontFloorSensor )
          {
            idle();

            event_.consume();
          }

          // A wall or actor ahead triggers an idle only while the floor sensor is still touching.
          if ( event_.name.equals("sensor_on") && event_.source == frontWallSensor && frontFloorSensor.isTouching() )
          {
            idle();

            event_.consume();
          }
        }
      } // if !event.isHandled()

    } // if event is GAME

    // Consumed events stop here and never reach Actor's handling.
    if (!event_.isConsumed())
      super.handleEvent(event_);

    return;
  }

  @Override
  public final void tick(float dt_)
  {
    if (!active)
      return;

    // An invisible critter skips the whole tick, including super.tick, unless it carries an
    // invincibility component.
    if (!isVisible() && !hasComponent("CInvincibility"))
      return;

    if (idling)
    {
      // idleTimer counts down in dt units from the 2 set by idle. When it runs out, the walk
      // animation resumes.
      idleTimer -= dt_;
      if (idleTimer <= 0f)
      {
        idling = false;
        graphics.setAnimation("walk");
        // After the pause the critter turns around, so it walks away from the edge or wall.
        turnAround();
      }
    }
    else
    {
      // dx and dy form a unit step along the current direction, with UP as negative y.
      float dx = 1f;
      float dy = 0f;
      float speed = 0f;

      if (getDirection() == Direction.LEFT)
      {
        dx = -1f;
        dy = 0f;

        // Facing depends on rotation too: LEFT gives scale x -1 at angle 0 and 1 at any other
        // angle, since the rotated sprite is already mirrored.
        if (rotation.getAngle() != 0f)
          scale.setXY(1f, 1f);
        else
          scale.setXY(-1f, 1f);
      }
      else if (getDirection() == Direction.RIGHT)
      {
        dx = 1f;
        dy = 0f;

        if (rotation.getAngle() == 0f)
          scale.setXY(1f, 1f);
        else
          scale.setXY(-1f, 1f);
      }
      else if (getDirection() == Direction.UP)
      {
        dx = 0f;
        dy = -1f;

        if (rotation.getAngle() == Geometry.toRadians(270f))
          scale.setXY(1f, 1f);
        else
          scale.setXY(-1f, 1f);
      }
      else if (getDirection() == Direction.DOWN)
      {
        dx = 0f;
        dy = 1f;

        if (rotation.getAngle() == Geometry.toRadians(90f))
          scale.setXY(1f, 1f);
        else
          scale.setXY(-1f, 1f);
      }

      // animate
      {
        // The critter only moves on frames 0 and 4 (fast) and frames 2 and 6 (slow); any other
        // frame leaves speed at 0 for this tick. At moveSpeed 55 and dt 0.016, frame 0 moves
        // 3 * 55 * 0.016 = 2.64 units.
        float frameNumber = graphics.currentSprite.getFrameIndex();
        if (frameNumber == 0f || frameNumber == 4f)
          speed = 3f;
        if (frameNumber == 2f || frameNumber == 6f)
          speed = 0.2f;
      }

      dx *= speed;
      dy *= speed;

      // ground check
      if (frontFloorSensor.isTouching())
      {
        // movement
        location.addXY(dx * moveSpeed * dt_, dy * moveSpeed * dt_);

        // This event goes to this class's own handleEvent, falls through to the final else branch
        // and, since it is not consumed there, reaches super.handleEvent.
        handleEvent(new Event(this, EventType.GAME, "velocity_addition", new Vector2(dx * moveSpeed * dt_, dy * moveSpeed * dt_)));
      }
    }

    super.tick(dt_);

    return;
  }

  @Override
  public final void serialize(DataWriter data)
  {
    // Only the Actor data is written under "base"; idling and idleTimer are not stored.
    data.begin("Critter1");

    data.writeKey("base");
    super.serialize(data);
    data.end();

    return;
  }

  private static Critter1 deserializeNew(String data_)
  {
    return deserialize(data_, null);
  }

  public static Critter1 deserialize(String data_, Critter1 base)
  {
    DataReader data = new DataReader(data_);

    {
      // A mismatched tag posts a data_cast_fail error report, but parsing still continues.
      if ( !data.readTag().equals("<Critter1>") )
      {
        ErrorReport errorReport = ErrorReport.create("data_cast_fail");
        errorReport.addMessage( data.readTag() + " =/= <Critter1>" );
        Event.post(null, EventType.ERROR, "data_cast_fail", errorReport);
      }
    }

    Critter1 object;
    // With no base a fresh Critter1 named "obj" is built; otherwise the given object is filled in
    // place.
    if (base == null)
      object = new Critter1("obj");
    else
      object = base;

    while (data.hasNext())
    {
      String name = data.readString();
      if (name.equals("base"))
      {
        Actor.deserialize(data.readString(), object);
      }
      else if (name.equals("deserialize_action"))
      {
        // The "<Critter1>" tag is passed along with the action string to deserializeAction.
        object.deserializeAction("<Critter1>", data.readString());
      }
    }

    return object;
  }

  @Override
  public final Copyable copy()
  {
    return copyInto(new Critter1(name));
  }

  @Override
  public final Copyable copyInto(Copyable ghost)
  {
    // A null ghost is replaced by a new Critter1 that carries a new string with the same name.
    if (ghost == null)
      ghost = new Critter1(new String(name));

    Critter1 refGhost = (Critter1) ghost;
    super.copyInto(refGhost);

    refGhost.idling = idling;
    refGhost.idleTimer = idleTimer;

    {
      // Sensors in the copy are found among the children that super.copyInto copied and are left
      // disabled. If none is found the field stays null and update builds a new one.
      refGhost.frontFloorSensor =
        (Body) refGhost.findChild(
            "front_floor_sensor");
      if (refGhost.frontFloorSensor != null)
        refGhost.frontFloorSensor.disable();
    }
    {
      refGhost.frontWallSensor =
        (Body) refGhost.findChild(
            "front_wall_sensor");
      if (refGhost.frontWallSensor != null)
        refGhost.frontWallSensor.disable();
    }

    return ghost;
  }

  @Override
  public final Object clone()
  {
    // clone delegates to copy, so it returns a Critter1 built through copyInto.
    return copy();
  }
}
