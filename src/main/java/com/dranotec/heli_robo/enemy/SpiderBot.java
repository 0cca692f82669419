/*
 * Implements an enemy that crawls along terrain in one of four directions, chosen from its placed
 * rotation, and that halts at ledges and walls, then turns around. A one-time update sets the
 * direction from rotation and horizontal scale, adds a CrushableComponent, reuses or builds the
 * floor and wall sensors, and registers for game events. Each tick either counts down a two-second
 * retract pause or steps the bot by an amount set by the walk animation frame. Grabbing makes it
 * retract and shrinks its collision boxes; after release, terrain contacts either reverse the
 * retraction or destroy it, depending on the animation and on the time since release. onDeath
 * spawns a damaging explosion Attack that can leave out the target of the killing hit.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.Direction;
import com.dranotec.actor.HitData;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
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
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.objects.Spawner;

import java.util.ArrayList;

public final class SpiderBot extends Actor {
	
	/**
	 * Set by startRetracting; while it is true, tick counts retractTimer down with delta and does
	 * not step the bot.
	 */
	private boolean retracting = false;
	private float retractTimer = 0;
	/**
	 * Set on "grabbed" and cleared once the reversed retract animation stops; while it is true,
	 * tick neither walks nor counts down.
	 */
	private boolean holding = false;

	private Body floorSensor;
	private Body wallSensor;
	/**
	 * released and releaseTime record the Engine.time of the "released" event, which the collision
	 * handler compares against .25.
	 */
	private boolean released = false;
	private float releaseTime = -1;
	
	/**
	 * Returns a copy of the first object in the spiderbot data asset; that entry must be a
	 * SpiderBot.
	 */
	private static SpiderBot fromTemplate() {
		DrawableObject data = (DrawableObject)Asset.load("dat/enemy/spiderbot").get(0);
		return (SpiderBot)data.copy();
	}
	
	private SpiderBot(String name) {
		super(name);
	}
	
	@Override
	public void update() {
		// The setup runs only while initialized is false, so components, sensors and registrations
		// are not added a second time.
		if(initialized) return;
		
		super.update();

		// Sets the weight attribute to 2 and tags the bot so it cannot press buttons.
		setAttribute("weight", 2f);
		addTag("cannot_press_buttons");
		
		// Rotations are matched exactly against Geometry.toRadians values, and any other angle
		// leaves the direction unchanged. Whether scale.x is 1 picks between the two directions of
		// each axis.
		if(rotation.getValue() == 0) {
			location.velocity.setChildXY(0, 0);
			if(scale.getX() == 1) {
				setDirection(Direction.RIGHT);
			} else {
				setDirection(Direction.LEFT);
			}
		} else if(rotation.getValue() == Geometry.toRadians(180)) {
			location.velocity.setChildXY(0, -0f);
			if(scale.getX() == 1) {
				setDirection(Direction.LEFT);
			} else {
				setDirection(Direction.RIGHT);
			}
		} else if(rotation.getValue() == Geometry.toRadians(90)) {
			location.velocity.setChildXY(-0f, 0);
			// Here the scale test is the reverse of the other branches: at 90 degrees a scale.x of
			// 1 gives DOWN, while at 270 it gives UP.
			if(scale.getX() != 1) {
				setDirection(Direction.UP);
			} else {
				setDirection(Direction.DOWN);
			}
		} else if(rotation.getValue() == Geometry.toRadians(270)) {
			location.velocity.setChildXY(0, 0);
			if(scale.getX() == 1) {
				setDirection(Direction.UP);
			} else {
				setDirection(Direction.DOWN);
			}
		}
		
		// A template may already carry the crushable component, so a second one is added only when
		// none exists.
		if(!hasComponent("CCrushable")) {
			this.addComponent(new CrushableComponent());
		}
		
		// Templates and copies may already hold the sensor children; they are built only when
		// missing, taking their shapes from the children of the same name.
		floorSensor = (Body)findChild("front_floor_sensor");
		wallSensor = (Body)findChild("front_wall_sensor");
		findChild("retracted_cbb");
		
		if(floorSensor == null) {
			floorSensor = new Body("front_floor_sensor");
			floorSensor.sensor = true;
			floorSensor.sizeToOwner = false;
			floorSensor.setShape((Shape)getChildByName("front_floor_sensor"));
			addChild(floorSensor);
			floorSensor.getShape().color.setColor(0, 1, 1, 1);
		}
		
		// Registration happens on both paths, whether the sensor was found or built.
		CollisionSystem.register("terrain_sensor", floorSensor);
		
		if(wallSensor == null) {
			wallSensor = new Body("front_wall_sensor");
			wallSensor.sensor = true;
			wallSensor.sizeToOwner = false;
			wallSensor.setShape((Shape)getChildByName("front_wall_sensor"));
			addChild(wallSensor);
			wallSensor.getShape().color.setColor(0, 1, 1, 1);
		}
		
		CollisionSystem.register("terrain_sensor", wallSensor);
		CollisionSystem.register("actor_sensor", wallSensor);
		
		getChildByName("cbb_shape_after_release").isInvisible = true;
		
		graphics.setAnimation("walk");
		quickDraw = false;
		
		moveSpeed = 85;
		
		cullable = true;
		
		Event.register(this, EventType.GAME);
	}
	
	@Override
	public void setDirection(Direction direction) {
		float startX = scale.getX();
		float startY = scale.getY();
		
		super.setDirection(direction);
		
		scale.setXY(startX, startY);
	}
	
	@Override
	public void takeDamage(HitData hit) {
		// Clearing knockback means the base damage handling gets none to apply to this bot.
		hit.knockback = null;
		super.takeDamage(hit);
		
		// Only the first target recorded by a killing hit is kept. onDeath puts it in the
		// explosion's attachments.
		if(dead && hit.target != null && (!hasAttribute("explosion_ignore"))) {
			setAttribute("explosion_ignore", hit.target);
		}
	}

	@Override
	public void onDeath() {
		// The explosion is an Attack with power 4 and a relative knockback of 850; any recorded
		// target of the killing hit goes into its attachments.
		Attack data = new Attack("explosion", this, null);
		if(hasAttribute("explosion_ignore")) {
			data.attachments = new ArrayList<DrawableObject>();
			data.attachments.add((DrawableObject)getAttribute("explosion_ignore"));
		}
		data.setInvincible(true);
		data.alliance = -324;
		data.hitData.power = 4;
		data.useKnockback = true;
		data.knockbackMode = KnockbackMode.RELATIVE;
		data.knockbackForce[0] = 850;
		
		data.graphics.setAsset(Asset.load("gfx/effect/explosion"));
		// The z-value comes from the parent, which must be a DrawableObject for this cast, plus 1.
		data.location.setPosition(location.getX(), location.getY(), ((DrawableObject)parent).location.getZ() + 1);
		
		data.scale.setEased(4, 4, .15f, EaseType.CONSTANT);
		data.addTrigger(new Trigger("kill", new Event(data, EventType.GAME, "animation_stop"), new Event(data, EventType.GAME, "kill"), Scope.LOCAL));
		Engine.scene.add(data);
		Engine.scene.flush();
		
		// Gibs, junk pieces, particles and sound need the bot on screen. The damaging explosion
		// always appears.
		if(this.isInView(Engine.camera)) {
			DrawableObject gibs = DrawableObject.create("explosion");
			gibs.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
			gibs.location.setPosition(location.getX(), location.getY(), 2000);
			gibs.addTrigger(new Trigger("kill", new Event(gibs, EventType.GAME, "animation_stop"), new Event(gibs, EventType.GAME, "kill"), Scope.LOCAL));
			Engine.scene.add(gibs);
			
			// Scatters 20 junk pieces at the bot's position.
			LevelManager.spawnJunkPieces(location.getX(), location.getY(), 20);
			
			for(int i = 0; i < 30; i++) {
				TrailSprite part = new TrailSprite("part", new Color2(1, 1, 1, 1), new Color2(1, .75f, .5f, 1));
				part.location.setPosition(location.getX(), location.getY(), 1999);
				part.location.velocity.setXY(500*Geometry.random(), 500*Geometry.random()-300);
				part.shrinkChildren = false;
				Engine.scene.add(part);
			}

			SoundPlayer.play2(SoundPlayer.create("explosion", Asset.load("snd/sfx/explosion1")));

			
		}
		
		Event.dispatch(new Event(this, EventType.GAME, "object_die"));
		super.onDeath();
	}
	
	/**
	 * Starts a two-second pause; calling it again while paused resets the timer to 2.
	 */
	private void startRetracting() {
		retracting = true;
		retractTimer = 2;
	}

	@Override
	public void handleEvent(Event event) {
		if(event.type == EventType.GAME) {
			if(event.name.equals("grabbed")) {
				Mocopter user = (Mocopter)event.source;
				user.lookOffset = 50;
				
				// When grabbed, the bot turns upright over .5, plays retract forward and snaps its
				// actor and terrain boxes to .3 scale.
				location.velocity.setChildXY(0, 1500);
				
				holding = true;
				rotation.tweenTo(0, .5f, EaseType.HERMITE);
				graphics.setAnimation("retract");
				graphics.currentSprite.playSpeed = Math.abs(graphics.currentSprite.playSpeed);
				graphics.currentSprite.play();
				((Body)findChild("actor_cbb")).getShape().scale.setEased(.3f, .3f, 0, EaseType.CONSTANT);
				((Body)findChild("terrain_cbb")).getShape().scale.setEased(.3f, .3f, 0, EaseType.CONSTANT);
			} else if(event.name.equals("released")) {
				released = true;
				releaseTime = Engine.time;
			}
			

			if(!event.isConsumed()) {
				// A retract played backwards that stops has finished growing back, so the bot is
				// freed and walks again.
				if(event.name.equals("animation_stop")) {
					if(graphics.currentSprite.name.equals("retract") && graphics.currentSprite.playSpeed < 0) {
						holding = false;
						released = false;
						graphics.setAnimation("walk");
					}

				}
				
				if(event.name.equals("collision")) {
					ContactPair data = (ContactPair)event.data;
					if(data.colliderB.name.equals("terrain_cbb")) {
						if(data.bodyB instanceof Spawner) {
							floorSensor.disable();
							wallSensor.enable();
						} else {
							floorSensor.enable();
							wallSensor.enable();
						}
						location.velocity.setXY(location.velocity.x*.95f, location.velocity.y);
						
						// After release, a retract that has finished and stopped does nothing.
						// Otherwise the time since release decides: released at 10.0, contact at
						// 10.3 gives .3 > .25, a 999-power hit; contact at 10.1 stops the bot and
						// reverses the retraction.
						if(holding && released) {
							if(graphics.currentSprite.name.equals("retract") && !graphics.currentSprite.isPlaying()) {
							
							} else {
								if(Engine.time - releaseTime > .25f) {
									this.takeDamage(new HitData(999));
								} else {
									location.velocity.setXY(0, 0);
									graphics.currentSprite.playSpeed = -Math.abs(graphics.currentSprite.playSpeed);
									graphics.currentSprite.play();
									
									// play the retraction backwards and grow the collision boxes back
									((Body)findChild("actor_cbb")).getShape().enabled = true;
									((Body)findChild("actor_cbb")).getShape().scale.setEased(.3f, .3f, 0, EaseType.CONSTANT);
									((Body)findChild("actor_cbb")).getShape().scale.setEased(1, 1, .25f, EaseType.CONSTANT);
									((Body)findChild("terrain_cbb")).getShape().enabled = true;
									((Body)findChild("terrain_cbb")).getShape().scale.setEased(.3f, .3f, 0, EaseType.CONSTANT);
									((Body)findChild("terrain_cbb")).getShape().scale.setEased(1, 1, .25f, EaseType.CONSTANT);
								}
							}
						}
						

					}
					
				} else {
					
					// Losing floor contact starts the retract pause, unless the bot is tagged
					// "grabbed".
					if(!hasTag("grabbed")) {
						if(event.name.equals("sensor_off")) {
							if(event.source == floorSensor) {
								startRetracting();
								event.cancel();
							}
						}
					}
					
					if(event.name.equals("sensor_on")) {
						if(event.source == wallSensor) {
							
							// A wall contact while grounded also pauses it; unlike PushBot there
							// is no "pushable" exception.
							if(floorSensor.isTouching()) {
								startRetracting();
								event.cancel();
							}
	
						}
					}
				}
			}
		}
		
		
		if(!event.isCancelled()) {
			super.handleEvent(event);
		}
	}
	
	@Override
	public void tick(float delta) {
		if(!enabled) return;
		if(!isVisible() && !hasComponent("CInvincibility")) return;
		
		float dx = 1;
		float dy = 0;
		
		// While held, the bot takes no step at all.
		if(holding) {
			
		} else if(retracting) {
			// With timer 2 and delta .016, the countdown takes 125 ticks; it then resumes walk and
			// turns around.
			retractTimer -= delta;
			
			if(retractTimer <= 0) {
				retracting = false;
				graphics.setAnimation("walk");
				
				turnAround();
			}
		} else if(graphics.currentSprite.name.equals("walk")) {
			if(getDirection() == Direction.LEFT) {
				dx = -1;
				dy = 0;
				
				// The horizontal scale sign used for each direction depends on the rotation, so
				// the sprite faces its direction of travel on any wall or ceiling.
				if(rotation.getValue() != 0) {
					scale.setXY(1, 1);
				} else {
					scale.setXY(-1, 1);
				}
			} else if(getDirection() == Direction.RIGHT) {
				dx = 1;
				dy = 0;
				
				if(rotation.getValue() == 0) {
					scale.setXY(1, 1);
				} else {
					scale.setXY(-1, 1);
				}
			} else if(getDirection() == Direction.UP) {
				dx = 0;
				dy = -1;
				
				if(rotation.getValue() == Geometry.toRadians(270)) {
					scale.setXY(1, 1);
				} else {
					scale.setXY(-1, 1);
				}
			} else if(getDirection() == Direction.DOWN) {
				dx = 0;
				dy = 1;
				
				if(rotation.getValue() == Geometry.toRadians(90)) {
					scale.setXY(1, 1);
				} else {
					scale.setXY(-1, 1);
				}
			}
			
			// step size depends on the current walk animation frame
			float s = 0;
			float f = graphics.currentSprite.getFrameIndex();
			// Frames 0 and 4 give 3, frames 2 and 6 give .2, and any other frame gives 0. For
			// example, frame 0 with moveSpeed 85 and delta .016 moves 3*85*.016 = 4.08; frame 2
			// moves .272.
			if(f == 0 || f == 4) {
				s = 3;
			}
			if(f == 2 || f == 6) {
				s = .2f;
			}
			dx *= s;
			dy *= s;
			if(floorSensor.isTouching()) {
				location.addXY(dx*moveSpeed*delta, dy*moveSpeed*delta);

				handleEvent(new Event(this, EventType.GAME, "velocity_addition", new Vector2(dx*moveSpeed*delta, dy*moveSpeed*delta)));
			}
		}

		super.tick(delta);
	}
	
	private static SpiderBot deserializeNew(String filename) {
		return deserialize(filename, null);
	}
	
	public static SpiderBot deserialize(String filename, SpiderBot data) {
		DataReader reader = new DataReader(filename);
		
		// A header mismatch dispatches an error, but parsing continues into the object.
		if(!reader.getHeader().equals("<SpiderBot>")) {
			ErrorReport error = ErrorReport.create("data_cast_fail");
			error.addMessage(reader.getHeader() + " =/= " + "<SpiderBot>");
			Event.dispatch(null, EventType.ERROR, "data_cast_fail", error);
		}
		
		SpiderBot me;
		
		if(data == null) {
			me = new SpiderBot("obj");
		} else {
			me = data;
		}

		
		String line;
		while(reader.hasNext()) {
			line = reader.next();
			
			// Each key line is followed by a value line read with it; unknown keys are skipped.
			if(line.equals("base")) {
				Actor.deserialize(reader.next(), me);
			} else if(line.equals("deserialize_action")) {
				me.deserializeAction("<SpiderBot>", reader.next());
			}
		}
		
		return me;
	}

	@Override
	public Copyable copy() {
		return copyInto(new SpiderBot(name));
	}
	
	@Override
	public Copyable copyInto(Copyable data) {
		if(data == null) {
			data = new SpiderBot(new String(name)); 
		}
		
		SpiderBot copy = (SpiderBot)data;
		super.copyInto(copy);
		
		copy.retracting = retracting;
		copy.retractTimer = retractTimer;
		copy.holding = holding;
		copy.released = released;
		copy.releaseTime = releaseTime;
		copy.floorSensor = (Body)copy.findChild("front_floor_sensor");
		copy.wallSensor = (Body)copy.findChild("front_wall_sensor");

		return copy;
	}
	
	@Override
	public Object clone() {
		return copy();
	}

}
