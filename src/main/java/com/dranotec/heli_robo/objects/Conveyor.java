/*
 * Implements a belt actor that moves objects touching it. handleEvent collects colliding sources
 * into riders, and tick shifts each rider and reports the shift to it through a manual_resolution
 * event. On its first update it builds a collision hull from a 16-sided circle whose halves are
 * pushed apart by an amount set by the child count, and stores it as terrain on every update. A
 * channel_toggle event whose number matches its id either reverses the belt (reverse_on_toggle
 * flag) or starts and stops it, keeping child sprite animation speed in step.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Line;
import com.dranotec.engine.Shape;
import com.dranotec.engine.Vector2;

import java.util.ArrayList;

/**
 * A conveyor actor that carries objects colliding with it.
 * 
 * args: id int -- receive a toggle event with same int to stop/start
 * speed float -- belt speed; 0 makes it start stopped
 */
public final class Conveyor extends Actor {
	
	/**
	 * Matched against the Integer payload of channel_toggle events; set from the id key.
	 */
	private int channel;
	/**
	 * Movement is 48 world units per second and animation 12 frames per second per unit of speed;
	 * the sign gives the direction.
	 */
	private float speed;
	private boolean running;
	/**
	 * Objects reported as colliding; tick clears the list once a tick passes without a fresh
	 * collision.
	 */
	private ArrayList riders;
	/**
	 * Engine time of the last collision event, compared in tick to decide whether riders are
	 * stale.
	 */
	private int lastFrame2;
	/**
	 * Set once the first update has built the hull.
	 */
	private boolean initialized;
	
	private Conveyor(String name) {
		super(name);
		
		cullable = true;
		needsRedraw = true;
		channel = -1;
		speed = 1.0f;
		running = true;
		riders = new ArrayList();
		lastFrame2 = -1;
		initialized = false;
		
		invincible = true;
		addTag("no_retro");
		addTag("indestructible");
	}
	
	@Override
	public final void update() {
		if(paused) return;
		super.update();
		invincible = true;
		
		// Reapplied every update while running, so a toggle that set animator speed to 0 stays in
		// effect.
		if(running) {
			setSpeed(speed);
		}
		
		// A zero speed leaves the belt stopped only on the first update; later speed changes never
		// touch running.
		if(!initialized) {
			if(speed != 0.0f) {
				running = true;
			} else {
				running = false;
			}
		}
		
		if(!initialized) {
			initialized = true;
			// The 16-gon has radius 82 and depth 9999; its edges are then moved apart horizontally
			// to span the belt.
			ConvexHull c = Shape.makeNGon(16, 82.0f);
			c.location.addXYZ(0.0f, 0.0f, 9999.0f);
			
			// count end pieces
			int ends = 0;
			float endOffset = 0.0f;
			for(DrawableObject a : getChildren()) {
				if(a.name.indexOf("_end") != -1) {
					ends++;
					endOffset = a.location.getX();
				}
			}
			// scale is 80 per child minus 160; for example, 4 children give 160, so each half of
			// the circle moves 160 outward.
			float scale = -160.0f;
			for(Object o : getChildren()) {
				scale += 80.0f;
			}
			ArrayList edges = c.getLines();
			for(int e = 0; e < edges.size(); e++) {
				Line l = (Line)edges.get(e);
				// Edges 0-3 and 13-15 move by +scale and edges 5-11 by -scale; edges 4 and 12 move
				// one end each way, so they stretch across and join the two halves.
				if(e <= 3 || e > 12) {
					l.start.addXY(scale, 0.0f);
					l.end.addXY(scale, 0.0f);
				} else if(e > 4 && e < 12) {
					l.start.addXY(-scale, 0.0f);
					l.end.addXY(-scale, 0.0f);
				} else if(e == 4) {
					l.start.addXY(scale, 0.0f);
					l.end.addXY(-scale, 0.0f);
				} else if(e == 12) {
					l.start.addXY(-scale, 0.0f);
					l.end.addXY(scale, 0.0f);
				}
				// With exactly one child named with "_end", the side away from it is cut flat:
				// those edges are set to a vertical line at x = ±(scale+160), for example 320 with
				// 4 children.
				if(ends == 1) {
					if(endOffset < 0.0f && (e <= 3 || e > 12)) {
						l.start.setXY(scale+160.0f, l.start.getY());
						l.end.setXY(scale+160.0f, l.end.getY());
					} else if(endOffset > 0.0f && e > 4 && e < 12) {
						l.start.setXY(-scale-160.0f, l.start.getY());
						l.end.setXY(-scale-160.0f, l.end.getY());
					}
				}
			}
			
			Body b = new Body("terrain_cbb");
			b.setShape(c);
			forward(b);
		}
		// The body is looked up by name and stored as terrain on every update, including for
		// copies that skipped building it.
		CollisionSystem.store("terrain", (Body)findChild("terrain_cbb"));
		Event.register(this, EventType.GAME);
	}
	
	private void setSpeed(float speed) {		
		this.speed = speed;
		for(DrawableObject a : getChildren()) {
			if(a.graphics.currentSprite != null) {
				a.graphics.currentSprite.playSpeed = 12.0f * speed; // 12 frames per second at unit speed
			}
		}
	}

	@Override
	public final void handleEvent(Event event) {
		if(event.type == EventType.GAME) {
			// Only collisions that arrive while needsUpdate is true count, and their source is
			// cast to DrawableObject.
			if(event.source != null && !event.isConsumed() && event.name.equals("collision") &&
					needsUpdate) {
				// get conveyor to take action on the offender
				lastFrame2 = Engine.getTime();
				// The contains check keeps each rider once even when several collisions arrive;
				// objects flagged conveyor_immovable are never added.
				if(!riders.contains(event.source) && !((DrawableObject)event.source).hasFlag("conveyor_immovable")) {
					riders.add((DrawableObject)event.source);
				}
			}
			if(event.name.equals("channel_toggle") && ((Integer)event.data).intValue() == channel) {
				if(hasFlag("reverse_on_toggle")) {
					// Reversing negates speed and the animation speed without changing running.
					setSpeed(-speed);
				} else {
					running = !running;
					if(!running) {
						// Stopping freezes animation directly rather than through setSpeed, so
						// speed keeps its value for the restart.
						for(DrawableObject a : getChildren()) {
							if(a.graphics.currentSprite != null) {
								a.graphics.currentSprite.playSpeed = 0.0f;
							}
						}
					} else {
						setSpeed(speed);
					}
				}
				event.markHandled();
			}
		}
		if(!event.isConsumed()) {
			super.handleEvent(event);
		}
	}
	
	@Override
	public final void tick(float dt) {
		super.tick(dt);
		
		if(running) {
			// Per-tick step: speed 1 at dt 0.5 gives 24 units; stepY holds the same step in the
			// opposite direction.
			Vector2 stepX = new Vector2(speed*dt*48.0f, 0.0f),
					stepY = new Vector2(-speed*dt*48.0f, 0.0f),
					working = new Vector2(0.0f, 0.0f);
			
			for(DrawableObject a : (ArrayList<DrawableObject>) riders) {
				boolean pushX = true;
				
				// Within 64 units of the right edge the rider follows the rounded end instead:
				// working is built from its y offset to the belt and its x offset to the cap,
				// normalised, flipped so its x matches a forward belt, and scaled by speed without
				// dt.
				if(a.getMinX() > getMaxX()-64.0f) {
					// rider is over an end cap: push it along the curve
					pushX = false;
					working.set(a.location.getY()-location.getY(),
							a.location.getX()-(getMaxX()-64.0f), 0.0f);
					working.normalize();
					if(speed > 0.0f && working.getX() < 0.0f) {
						working.negate();
					}
					working.scale(speed);
				}
				// Same for the left edge, where the flip keeps x non-positive on a reversed belt;
				// a rider overlapping both caps gets the left value, since that check runs last.
				if(a.getMaxX() < getMinX()+64.0f) {
					// rider is over an end cap: push it along the curve
					pushX = false;
					working.set(a.location.getY()-location.getY(),
							a.location.getX()-(getMinX()+64.0f), 0.0f);
					working.normalize();
					if(speed < 0.0f && working.getX() > 0.0f) {
						working.negate();
					}
					working.scale(speed);
				}
				
				
				// move riders along with the belt
				if(a.location.getY() <= location.getY()) {
					a.location.velocity.setXY(a.location.velocity.x,a.location.velocity.y * 0.95f);
					if(pushX) {
						a.location.addXY(stepX.getX(),0.0f);
						// manual_resolution gives the rider the exact displacement just added to
						// its location.
						a.handleEvent(new Event(this, EventType.GAME, "manual_resolution", stepX));
					} else {
						a.location.addXY(working.getX(),working.getY());
						a.handleEvent(new Event(this, EventType.GAME, "manual_resolution", working));
					}
				}
				else  {
					if(pushX) {
						a.location.addXY(stepY.getX(),0.0f);
						a.handleEvent(new Event(this, EventType.GAME, "manual_resolution", stepY));
					} else {
						a.location.addXY(working.getX(),working.getY());
						a.handleEvent(new Event(this, EventType.GAME, "manual_resolution", working));
					}
				}
			}
		}

		// Riders are dropped at the end of any tick whose engine time differs from the last
		// collision, so each must keep colliding to keep moving.
		if(lastFrame2 != Engine.getTime()) {
			riders.clear();
		}
	}
	
	private static Conveyor deserializeNew(final String data) {
		return load(data, null);
	}
	
	public static Conveyor load(final String data, Conveyor container) {
		DataReader reader = new DataReader(data);
		// A type mismatch only posts an error report, and parsing continues.
		if(!reader.readType().equals("<Conveyor>")) {
			final ErrorReport e = ErrorReport.create("data_cast_fail");
			e.addDetail(reader.readType()+" =/= <Conveyor>");
			Event.post(null, EventType.ERROR, "data_cast_fail", e);
		}
		Conveyor a = container;
		if(a == null) { a = new Conveyor("obj"); }
		while(reader.hasNext()) {
			String key = reader.nextKey();
			
			if(key.equals("id")) {
				a.channel = reader.readInt();
			} else if(key.equals("speed")) {
				a.speed = reader.readFloat();
			} else
			
			if(key.equals("base")) {
				Actor.deserialize(reader.nextKey(), a);
				
			} else if(key.equals("deserialize_action")) {
				a.setProperty("<Conveyor>", reader.nextKey());
			}
		}
		
		return a;
	}
	@Override
	public final Copyable copy() {
		Conveyor clone = new Conveyor(name);
		return copyInto(clone);
	}
	@Override
	public final Copyable copyInto(Copyable item) {
		if(item == null) { item = new Conveyor(new String(name)); }
		Conveyor a = (Conveyor)item;
		super.copyInto(a);
		a.channel = channel;
		a.speed = speed;
		a.running = running;
		// initialized is copied, so the clone's first update skips building a hull; riders and
		// lastFrame2 are not copied, so the clone starts with an empty list.
		a.initialized = initialized;
		// A stopped belt's copy has its animation frozen, because update reapplies speed only
		// while running.
		if(!running) {	
			for(DrawableObject b : a.getChildren()) {
				if(b.graphics.currentSprite != null) {
					b.graphics.currentSprite.playSpeed = 0.0f;
				}
			}
		}
		return a;
	}
	@Override
	public final Object clone() { return copy(); }
}
