/*
 * A pixel sprite scaled to 256 by 256 that repeats a slam cycle aimed at the player. tick counts
 * down a retarget timer scaled by Engine.timeScale, and when it expires and a Mocopter exists, the
 * fist leaves idle and moves to 400 less than that player's Y. Each reached_target_location event
 * then moves the cycle on: the first slides the fist over the player's X, and the second drops it
 * onto boss_floor and returns it to idle. While not targeting, a terrain contact with a ConvexHull
 * that has a positive normal Y counts as reaching the target.
 */
package com.dranotec.heli_robo.enemy.boss;

import com.dranotec.actor.Actor;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.heli_robo.Mocopter;

import java.util.ArrayList;

public final class Fist extends Actor
{
	public Fist()
	{
		super("fist");
		this.graphics.setAsset(Asset.load("gfx/pixel"));
		this.scale.setXY(256,256);
		this.cullable = false;
		this.isOnScreen=true;
	}
	
	protected Boss boss = null;

	public final void update()
	{
		if (this.initialized) return;
		super.update();

		this.invincible = true;
		this.addTag("no_retro");
		this.addTag("ungrabbable");
		this.addTag("conveyor_immovable");
		
		Body actor_hs = new Body("actor_cbb");
		actor_hs.setShape(Shape.create(ShapeType.BOX, 0.5f));
		actor_hs.sizeToOwner = true;
		this.addChild(actor_hs);
		
		Body terrain_hs = new Body("terrain_cbb");
		terrain_hs.setShape(Shape.create(ShapeType.BOX, 0.5f));
		terrain_hs.sizeToOwner = true;
		this.addChild(terrain_hs);

		CollisionSystem.put("actor", actor_hs);
		CollisionSystem.put("terrain", terrain_hs);
		actor_hs.getShape().isInvisible=false;

		// Relies on boss having been assigned, which Boss.update does before adding the fist to
		// the scene.
		actor_hs.exclusions = new ArrayList<>();
		actor_hs.exclusions.add(this.boss);
		terrain_hs.exclusions = new ArrayList<>();
		terrain_hs.exclusions.add(this.boss);
	}

	private float retargetInterval = 7;
	/**
	 * At timeScale 0.5 the 7-unit interval lasts 14 s, because tick subtracts delta*timeScale.
	 */
	private float retargetTimer = retargetInterval;
	
	private boolean targeting = false;
	private boolean idle = true;
	private boolean nearFloor = false;

	public final void handleEvent(Event event)
	{
		if (event.type == EventType.GAME && !event.isConsumed())
		{
			if (event.name.equals("reached_target_location"))
			{
				if (!idle)
				{
					if (!targeting)
					{
						if (Mocopter.instances.size() > 0)
						{
							this.location.velocity.setXY(0, 0);
							// A zero-duration move shifts the fist 5 in Y, then a Hermite move to
							// the player's X runs for 1.5/timeScale seconds, e.g. 3 s at timeScale
							// 0.5.
							this.location.moveTo(this.location.getX(), this.location.getY()+5, this.location.getZ(), 0, EaseType.CONSTANT);
							this.location.moveTo(Mocopter.instances.get(0).location.getX(), this.location.getY(), this.location.getZ(), 1.5f/Engine.timeScale.getWrappedValue(), EaseType.HERMITE);
							targeting = true;
							System.err.println("TARGETING");
						}
					}
					else
					{
						float floor_y = Engine.scene.find("boss_floor").getMinY();
						// Sets the fist's centre half its height short of the floor's minimum Y,
						// with a bouncing ease over 1 s.
						this.location.moveTo(this.location.getX(), floor_y-this.getRawHeight()/2, this.location.getZ(), 1, EaseType.BOUNCEOUT);
						targeting = false;
						idle = true;
						nearFloor = false;
					}
				}
				event.consume();
			}
			else if (event.name.equals("collision"))
			{
				ContactPair c = (ContactPair)event.data;
				
				if (c.colliderB.name.equals("terrain_cbb"))
				{
					if (c.contactNormal.getY() > 0 && c.bodyB instanceof ConvexHull)
					{
						if (!targeting)
						{
							System.err.println("DIDIT");
							// Reuses the arrival branch; while targeting, such a floor contact is
							// consumed without moving the cycle on.
							handleEvent(new Event(this, EventType.GAME, "reached_target_location"));
						}
						
						event.consume();
					}
				}
				
				// Every collision event ends consumed, including contacts with bodies other than
				// terrain.
				event.consume();
			}
		}
		
		if (!event.isHandled()) super.handleEvent(event);
	}

	
	public final void tick(float delta)
	{
		super.tick(delta);
		
		retargetTimer -= delta*Engine.timeScale.getWrappedValue();
		if (retargetTimer <= 0 && Mocopter.instances.size() > 0)
		{
			Mocopter m = Mocopter.instances.get(0);
			retargetTimer = retargetInterval;
			
			targeting = false;
			idle = false;
			
		
			this.location.velocity.setXY(0,-0.001f);
			this.location.moveTo(this.location.getX(), m.location.getY()-400, this.location.getZ(), 2, EaseType.EASEOUT);
		}
		
		float floor_y = Engine.scene.find("boss_floor").getMinY();	
		
		// nearFloor becomes true once an idle fist is within 1 unit of its resting Y, and the slam
		// branch resets it.
		if (this.location.getY() >= floor_y-this.getRawHeight()/2-1)
		{
			if (idle && !nearFloor)
				nearFloor = true;
		}
	}
}
