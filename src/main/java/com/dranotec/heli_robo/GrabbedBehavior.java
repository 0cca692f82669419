package com.dranotec.heli_robo;

import com.dranotec.engine.GameObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.Vector2;
import com.dranotec.a.collision.ContactPair;

/**
 * Grabbed behaviour. This is attached to the entity that got grabbed.
 * It reroutes the grabbed entity's collisions and velocity changes
 * to the carrying mocopter.
 *
 */
public final class GrabbedBehavior extends GameObject{
	private Mocopter carrier;
	private boolean wasEnabled;
	/**
	 * Create a grabbed behavior.
	 * @param newCarrier Carrying mocopter
	 * @see Mocopter
	 */
	public GrabbedBehavior(final Mocopter newCarrier){
		super("CGrabbed");
		carrier=newCarrier;
		wasEnabled=false;
	}
	/**
	 * Update the behaviour.
	 */
	public final void update(){
		if (this.initialized==true) return;
		super.update();
		// The active state is saved before being forced on, so destroy can restore it.
		wasEnabled=parent.active;
		parent.active=true;
	}
	/**
	 * Restore activation state.
	 */
	public final void destroy(){
		parent.active=wasEnabled;
	}
	/**
	 * Get carrier
	 * @return Mocopter carrying the item.
	 */
	public final Mocopter getCarrier(){
		return carrier;
	}
	/**
	 * Behaviour event handler
	 * @param ev Incoming event.
	 */
	public final void handleEvent(final Event ev){
		if (ev.isConsumed()==false){
			// Events are rerouted to the carrier only while the carrier needs an update; otherwise
			// they fall through to the default handling.
			if (carrier.needsUpdate==true){
				if (ev.name.equals("collision")){
					ContactPair pair=(ContactPair)ev.data;
					if (pair.colliderA.getOwner()==this.parent){
						if (pair.colliderB.name.indexOf("terrain_cbb")!=-1){
							if (pair.contactNormal!=null){
								// Terrain pushes on the grabbed object move the carrier instead,
								// with a quarter of the vertical push: a normal of (0, -8) moves
								// it by (0, -2).
								carrier.location.translate(pair.contactNormal.getX(),pair.contactNormal.getY()*0.25f);
								// A normal pointing down by at least 0.05 zeroes the carrier's
								// vertical velocity.
								if (pair.contactNormal.getY()<=-0.05f){
									carrier.location.velocity.setXY(carrier.location.velocity.x,0.0f);
								}
							}else{
								System.err.println("no vector");
							}
						}
					}
					// Every collision is consumed, terrain or not, so none reaches the grabbed
					// object's default handling.
					ev.consume();
				}else{
					if (ev.name.equals("velocity_resolution")){
						Vector2 vector2=(Vector2)ev.data;
						// Velocity meant for the grabbed object is applied to the carrier instead.
						carrier.location.velocity.setXY(vector2.getX(),vector2.getY());
						carrier.stopVelocity();
						ev.consume();
					}else if (ev.name.equals("velocity_addition")){
						Vector2 vector2=(Vector2)ev.data;
						carrier.location.velocity.addXY(vector2.getX(),vector2.getY());
						ev.consume();
					}else if (ev.name.equals("manual_resolution")){
						Vector2 vector2=(Vector2)ev.data;
						carrier.location.translate(vector2.getX(),vector2.getY());
						ev.consume();
					}
				}
			}
		}
		if (ev.isConsumed()==false) super.handleEvent(ev);
	}
}
