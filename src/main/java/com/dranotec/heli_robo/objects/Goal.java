/*
 * Runs the level exit that catches a key and plays the finishing sequence. update builds and
 * registers a key sensor once, reads the key_loc point and subscribes to GAME events, so it must
 * run before a sensor contact arrives. handleEvent takes the first key that touches the sensor
 * within 32 units in x, reparents it and tweens it to key_loc. When the key reports reaching that
 * point, the goal switches to its finish animation. tick then drives that animation frame by frame
 * through the shared grabbedActor, finished, lastFrameIndex and floppy fields: it moves the
 * overlay, swaps the collider, spawns the floppy and hands the camera back to the player.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Shape;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.actor.Actor;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.GrabbedBehavior;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.OutlineDrawer;

public final class Goal
        extends
        Actor {

	/**
	 * Set only from the is_secret_exit key in deserialize and carried over by copyInto.
	 */
	private boolean secretExit;

	/**
	 * Built once in update from the goal_cbb child's shape. copyInto looks it up again on the copy
	 * by the name key_sensor.
	 */
	private Body keySensor;

	private float[] tmpFloats;

	/**
	 * Holds the x and y of the key_loc child, refreshed on every update. It must be set before a
	 * sensor_on contact, because the grab tweens the key to this point.
	 */
	private float[] keyLocation;

	/**
	 * Null until a key is caught. Once set it is never cleared, which makes handleEvent take the
	 * finish branch and makes tick count down grabTimer.
	 */
	private Key grabbedActor;

	/**
	 * The length of the key's tween, 1 second. tick then counts it down; once it reaches 0 or
	 * below, tick reveals the layer on every tick after that.
	 */
	private float grabTimer;

	/**
	 * True from the key arriving until the finish animation stops playing. It gates the
	 * frame-driven steps in tick and blocks a second finish.
	 */
	private boolean finished;

	private int lastFrameIndex;

	/**
	 * Created at finish frame 17. Its updates stay off until tick sees the finish animation stop.
	 */
	private Actor floppy;

	private Goal(String s) {
		super(s);
		cullable = true;
		needsRedraw = true;
		secretExit = false;
		keySensor = null;
		grabbedActor = null;
		grabTimer = 0.0F;
		finished = false;
		lastFrameIndex = 0;
		floppy = null;
		addTag("indestructible");
	}

	/**
	 * Returns a copy of the first object in the goal asset, so the loaded asset itself is not used
	 * as the live instance.
	 */
	private static Goal loadTemplate() {
		return (Goal) ((DrawableObject) Asset
		    .load("dat/object/goal")
		    .get(0)).copy();
	}

	@Override
	public final void update() {
		if (!skipUpdate) {
			super.update();
		}
		sortEmbedded = true;
		// The null check keeps one sensor child across repeated updates. Giving it goal_cbb's
		// shape makes it cover the goal's own area.
		if (keySensor == null) {
			keySensor = new Body("key_sensor");
			keySensor.sensor = true;
			keySensor.setShape((Shape) getChildByName("goal_cbb"));
			keySensor.renderable = false;
			addChild(keySensor);
		}
		// The sensor is registered under key_sensor on every update, not only when it is first
		// built.
		CollisionSystem.register("key_sensor", keySensor);
		getChildByName("key_loc").location.toArray();
		keyLocation = new float[] {
		    getChildByName("key_loc").location.getX(),
		    getChildByName("key_loc").location.getY() };
		Event.subscribe(this,
		    EventType.GAME);
	}

	@Override
	public final void handleEvent(Event event) {
		ContactPair contact;
		// sensor_on is checked by name alone, with no event type test, and reacts only when the
		// goal's own sensor is collider A.
		if (event.name.equals("sensor_on")) {
			contact = (ContactPair) event.data;
			if (contact.colliderA == keySensor) {
				if (grabbedActor == null) {
					// The key must be within 32 units of the goal's x. A farther contact is
					// ignored; once a key is held, a contact switches the sensor off.
					if (Math.abs(contact.bodyB.location.getX() - location.getX()) < 32.0F) {
						grabTimer = 1.0F;
						grabbedActor =
						    (Key) contact.bodyB;
						if (grabbedActor
						    .hasChild("CGrabbed")) {
							Mocopter carrier =
							    ((GrabbedBehavior) grabbedActor
							        .getComponent("CGrabbed"))
							        .getCarrier();
							carrier.resetHands();
						}
						grabbedActor.collidable = false;
						// A zero-length tween sets the key to goal-relative coordinates before it
						// becomes a child. For example, a key at x 110 with the goal at x 100
						// becomes local x 10, so it does not jump when reparented.
						grabbedActor.location.moveTo(grabbedActor.location
						    .getX()
						    - location.getX(),
						    grabbedActor.location.getY()
						        - location.getY(),
						    grabbedActor.location.getZ(),
						    0.0F,
						    EaseType.CONSTANT);
						// The key leaves the scene and the scene is flushed before addChild, so
						// the key is not held by the scene and the goal at once.
						Engine.scene.remove(grabbedActor);
						Engine.scene.flush();
						addChild(grabbedActor);
						// The key's own update is stopped and its velocity cleared so only the
						// tween moves it; its tick's gravity is stopped too.
						grabbedActor.needsUpdate = false;
						grabbedActor.noGravity = true;
						grabbedActor.location.velocity
						    .setXY(0.0F, 0.0F);
						// The key tweens to key_loc over grabTimer seconds. The finish branch
						// below waits for a reached_target_location event whose source is this
						// key.
						grabbedActor.location
						    .moveTo(keyLocation[0],
						        keyLocation[1],
						        grabbedActor.location
						            .getZ(),
						        grabTimer,
						        EaseType.CONSTANT);
						grabbedActor.addTag("ungrabbable");
						graphics.play("active");
						// The first Mocopter instance is treated as the player. It is hidden, and
						// the camera eases over 0.25 s to follow the goal instead.
						if (Mocopter.instances
						    .size() > 0) {
							Mocopter player =
							    Mocopter.instances
							        .get(0);
							if (player != null) {
								player.isInvisible = true;
								Engine.camera
								    .unfollow();
								Engine.camera.duration =
								    0.25F;
								Engine.camera.easeType =
								    EaseType.EXPOOUT;
								Engine.camera
								    .follow(this);
							}
						}
						Event
						    .post(new Event(
						        this,
						        EventType.GAME,
						        "key_in_goal"));
						// Consuming the event keeps the contact from reaching Actor.handleEvent at
						// the end of this method.
						event.consume();
					}
				}
				else {
					keySensor.disable();
				}
			}
		}
		if (event.type == EventType.GAME) {
			// Before a key is caught, key_grabbed and key_released switch the goal between its
			// active and inactive graphics. After the catch, these events are not matched.
			if (grabbedActor == null) {
				if (event.name.equals("key_grabbed")) {
					graphics.play("active");
					event.markHandled();
				}
				else if (event.name.equals("key_released")) {
					graphics.play("inactive");
					event.markHandled();
				}
			}
			else {
				if (event.name.equals("reached_target_location")
				    && event.source == grabbedActor && !finished) {
					// The goal is taken out of the scene and added back with z -0.3, flushing each
					// time, so it is re-placed at the new depth.
					collidable = false;
					Engine.scene.remove(this);
					Engine.scene.flush();
					location.setPosition(location.getX(), location.getY(),
					    -0.3F);
					Engine.scene.add(this);
					Engine.scene.flush();
					// The top overlay starts on the goal's current frame and sits at local z -1,
					// so its animation runs in step with the goal's.
					DrawableObject top =
					    DrawableObject.create("top");
					top.graphics.setSprite(Asset
					    .load("gfx/objects/goal/top"));
					top.graphics.currentSprite.setFrame(graphics.currentSprite
					    .getFrame());
					top.graphics.currentSprite.play();
					top.location.setPosition(0.0F, 0.0F, -1.0F);
					addChild(top);
					grabbedActor.location
					    .moveTo(grabbedActor.location
					        .getX(),
					        grabbedActor.location
					            .getY(),
					        -1.0F,
					        0.0F,
					        EaseType.CONSTANT);
					graphics.play("finish");
					finished = true;
					// lastFrameIndex holds the last animation frame seen by tick. Resetting it lets
					// each later frame change be handled.
					lastFrameIndex = 0;
					event.consume();
				}
			}
		}
		// Any event not consumed above, including the key events that were only marked handled,
		// falls through to Actor.
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	@Override
	public final void tick(float f) {
		super.tick(f);
		DrawableObject found;
		if (grabbedActor != null) {
			// Each tick subtracts the frame time. At 0.016 s per tick, the 1.0 s timer ends after
			// about 63 ticks.
			grabTimer -= f;
			if (grabTimer <= 0.0F) {
				found =
				    Engine.scene
				        .findLayer(-0.949F);
				if (found != null) {
					found.isInvisible = false;
				}
			}
			if (finished) {
				// A thump plays once per change of frame index, not on every tick. Because
				// lastFrameIndex starts at 0, frame 0 triggers nothing.
				int frame = graphics.currentSprite.getFrameIndex();
				if (frame != lastFrameIndex) {
					lastFrameIndex = frame;
					SoundPlayer
					    .play2(SoundPlayer
					        .create(
					            "echo_thump",
					            Asset
					                .load("snd/sfx/echo_thump")));
					// Every new frame from 1 to 17 moves the top and the key 16 in y. If all 17 of
					// those frames are seen, they move 272 in total.
					if (frame <= 17) {
						getChildByName("top").location
						    .translate(0.0F, 16.0F);
						grabbedActor.location.translate(0.0F,
						    16.0F);
						if (frame == 17) {
							// All old terrain_cbb children are removed first, so only the new
							// finish collider is left.
							while (hasChild("terrain_cbb")) {
								removeChildNamed("terrain_cbb");
							}
							Body collider =
							    new Body(
							        "terrain_cbb");
							collider.renderable = false;
							collider.setShape((ConvexHull) ((ConvexHull) Asset
							    .load("dat/objects/goal_finish_collision")
							    .get(0)).copy());
							addChild(collider);
							CollisionSystem
							    .register("terrain",
							        collider);
							// The top's position is read after this frame's move, and the floppy
							// is placed 32 less in y than it.
							float[] topPosition =
							    getChildByName("top").location
							        .toArray();
							OutlineDrawer floppyOutline =
							    new OutlineDrawer(
							        "outline");
							// The outline starts green at alpha 0.75 and tweens its alpha to 1
							// over 0.25 s, with the tween's finish policy set to REVERSE.
							floppyOutline.color.set(0.3F,
							    1.0F,
							    0.3F,
							    0.75F);
							floppyOutline.color.tweenTo(0.3F,
							    1.0F,
							    0.3F,
							    1.0F,
							    0.25F,
							    EaseType.HERMITE);
							floppyOutline.color.tween.finishPolicy =
							    FinishPolicy2.REVERSE;
							floppy =
							    (Floppy) ((DrawableObject) Asset
							        .load("dat/objects/floppy")
							        .get(0)).copy();
							// The floppy stays frozen until the finish animation stops.
							floppy.needsUpdate =
							false;
							floppy.location
							    .setPosition(topPosition[0], topPosition[1]
							        - 32.0F, location
							        .getZ()
							        - 0.01F);
							floppy.addChild(floppyOutline);
							Engine.scene
							    .add(floppy);
							Engine.scene
							    .flush();
						}
					}
					else {
						// Frames after 17 move the floppy by -16 in y. The null check covers a
						// frame count that passed 17 without stopping on it.
						if (floppy != null) {
							floppy.location.translate(0.0F,
							    -16.0F);
						}
					}
				}
				// Once the finish animation stops, the sequence ends: finished clears, the floppy
				// starts updating, and the camera returns to the player at once, with duration 0.
				if (!graphics.currentSprite.isPlaying()) {
					finished = false;
					floppy.needsUpdate = true;
					if (Mocopter.instances
					    .size() > 0) {
						Mocopter player =
						    Mocopter.instances
						        .get(0);
						if (player != null) {
							player.isInvisible = false;
							Engine.camera
							    .unfollow();
							Engine.camera.duration =
							    0.0F;
							Engine.camera
							    .follow(player);
						}
					}
				}
			}
		}
	}

	private static Goal deserializeNew(String s) {
		return deserialize(s, (Goal) null);
	}

	/**
	 * A header other than <Goal> is reported as a data_cast_fail ERROR event, but parsing goes on
	 * into the same object. The base key hands its nested string to Actor.deserialize for the
	 * shared actor fields.
	 */
	public static Goal deserialize(String s, Goal goal) {
		Goal result;
		DataReader reader =
		    new DataReader(s);
		if (!reader.header().equals("<Goal>")) {
			ErrorReport error =
			    ErrorReport
			        .create("data_cast_fail");
			error.setMessage(new StringBuilder(String
			    .valueOf(reader.header()))
			    .append(" =/= <Goal>")
			    .toString());
			Event.send(null,
			    EventType.ERROR,
			    "data_cast_fail",
			    error);
		}
		if (goal == null) {
			result = new Goal("obj");
		}
		else {
			result = goal;
		}
		while (reader.hasNext()) {
			String s1 = reader.readString();
			if (s1.equals("is_secret_exit")) {
				result.secretExit = reader.readBoolean();
			}
			else if (s1.equals("base")) {
				Actor.deserialize(reader.readString(),
				    result);
			}
			else if (s1.equals("deserialize_action")) {
				result.deserializeAction("<Goal>", reader.readString());
			}
		}
		return result;
	}

	@Override
	public final Copyable copy() {
		Goal goal = new Goal(name);
		return copyInto(goal);
	}

	/**
	 * A null target is replaced by a new Goal. super.copyInto runs first, so the key_sensor lookup
	 * finds the copy's own sensor rather than this one.
	 */
	@Override
	public final Copyable copyInto(Copyable target) {
		if (target == null) {
			target = new Goal(new String(name));
		}
		Goal goal = (Goal) target;
		super.copyInto(target);
		goal.secretExit = secretExit;
		goal.keySensor =
		    (Body) goal.getComponent("key_sensor");
		goal.grabTimer = grabTimer;
		return goal;
	}

	@Override
	public final Object clone() {
		return copy();
	}
}
