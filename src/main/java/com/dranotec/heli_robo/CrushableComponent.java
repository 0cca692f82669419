package com.dranotec.heli_robo;

import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.a.collision.ContactPair;

/**
 * A death-on-crush component. For crush detection, this requires the
 * event system to send EventType.SYSTEM "collision_phase_end" events after
 * each set of collisions is processed.
 *
 */
public final class CrushableComponent extends GameObject{
	/**
	 * Set when the matching contact was recorded in the current update phase.
	 */
	private boolean contactAbove=false;
	/**
	 * Set when the matching contact was recorded in the current update phase.
	 */
	private boolean contactBelow=false;
	/**
	 * Set when the matching contact was recorded in the current update phase.
	 */
	public boolean contactFront=false;
	/**
	 * Set when the matching contact was recorded in the current update phase.
	 */
	public boolean contactBack=false;
	/**
	 * Recorded collisions in the current update phase. Processed at the
	 * end of that update phase.
	 */
	private DrawableObject contactAboveBody;
	/**
	 * Recorded collisions in the current update phase. Processed at the
	 * end of that update phase.
	 */
	private DrawableObject contactBelowBody;
	/**
	 * Recorded collisions in the current update phase. Processed at the
	 * end of that update phase.
	 */
	public DrawableObject frontBody;
	/**
	 * Recorded collisions in the current update phase. Processed at the
	 * end of that update phase.
	 */
	public DrawableObject backBody;
	/**
	 * If true, "collision_phase_end" events from any source are processed.
	 * If false, only those sent by a mocopter are processed.
	 */
	public boolean anySource=true;
	/**
	 * Create a crushable component.
	 */
	public CrushableComponent(){
		super("CCrushable");
	}
	public final void update(){
		if (this.skipUpdate==true) return;
		super.update();
		// An attached object without a weight gets 10, so the weight read at phase end is never
		// null for it.
		if (parent.hasProperty("weight")==false){
			parent.setProperty("weight",Float.valueOf(10.0f));
		}
		parent.active=true;
		Event.register(this,EventType.SYSTEM);
	}
	public final void handleEvent(final Event ev){
		if (ev.type==EventType.GAME){
			if (ev.isConsumed()==false&&ev.name.equals("collision")){
				ContactPair pair=(ContactPair)ev.data;
				if (pair.colliderA.sensor==false&&
					pair.colliderB.sensor==false){
					if (pair.contactNormal!=null&&
						pair.contactNormal.normalized){
                        // Only contacts against actor or terrain boxes count; embedded colliders
                        // and normals that are null or not normalized were skipped above.
                        if (pair.colliderB.name.equals("actor_cbb")||
                        	pair.colliderB.name.equals("terrain_cbb")){
                        	if (!(pair.bodyB instanceof Grabber)){		//never crush against a grabber.
	                        	// A zero X normal is front or back by the sign of Y; any other
	                        	// normal is above when X is positive and below otherwise.
	                        	if (pair.contactNormal.getNormX()==0.0f){
									if (pair.contactNormal.getNormY()>0.0f){
										contactFront=true;
										this.frontBody=pair.bodyB;
									}else{
										contactBack=true;
										this.backBody=pair.bodyB;
									}
	                        	}else if (pair.contactNormal.getNormX()>0.0f){
	                        		contactAbove=true;
	                        		contactAboveBody=pair.bodyB;
	                        	}else{
	                        		contactBelow=true;
	                        		contactBelowBody=pair.bodyB;
	                        	}
                        	}
                        }
					}
				}
			}
		}
		if (ev.type==EventType.SYSTEM){
			if (anySource==true||
				(anySource==false&&ev.source instanceof Mocopter)){
				if (ev.name.equals("collision_phase_end")){
					Float aWeight;
					Float bWeight;
					Float mWeight;
					// A crush needs two different bodies on opposite sides; one body touching both
					// sides does not crush.
					if (contactAbove==true&&contactBelow==true&&
						contactAboveBody!=contactBelowBody&&
						contactAboveBody!=null&&contactBelowBody!=null){
						aWeight=(Float)contactAboveBody.getProperty("weight");
						bWeight=(Float)contactBelowBody.getProperty("weight");
						mWeight=(Float)parent.getProperty("weight");
						boolean aWeightGood=true;
						boolean bWeightGood=true;
						// A body with no weight always counts as heavy enough; both sides must be
						// at least as heavy as the attached object, so 10 against 10 crushes and
						// 9.9 does not.
						if (aWeight!=null){
							aWeightGood=(aWeight.floatValue()>=mWeight.floatValue());
						}
						if (bWeight!=null){
							bWeightGood=(bWeight.floatValue()>=mWeight.floatValue());
						}
						// Invincibility is cleared before the 999 damage hit so invincibility does
						// not stop the crush.
						if (aWeightGood==true&&bWeightGood==true){
							((Actor)parent).setInvincible(false);
							((Actor)parent).takeDamage(new HitData(999.0f));
						}
					}
					if (contactFront==true&&contactBack==true&&
						frontBody!=backBody&&
						frontBody!=null&&backBody!=null){
						aWeight=(Float)frontBody.getProperty("weight");
						bWeight=(Float)backBody.getProperty("weight");
						mWeight=(Float)parent.getProperty("weight");
						boolean aWeightGood=true;
						boolean bWeightGood=true;
						if (aWeight!=null){
							aWeightGood=(aWeight.floatValue()>=mWeight.floatValue());
						}
						if (bWeight!=null){
							bWeightGood=(bWeight.floatValue()>=mWeight.floatValue());
						}
						if (aWeightGood==true&&bWeightGood==true){
							((Actor)parent).setInvincible(false);
							((Actor)parent).takeDamage(new HitData(999.0f));
						}
					}
					// The flags reset at every phase end so contacts never carry into the next
					// phase; the body fields stay set but are only read once their flag is set
					// again.
					contactBack=false;
					contactFront=false;
					contactBelow=false;
					contactAbove=false;
					ev.markHandled();
				}
			}
		}
		if (ev.isConsumed()==false) super.handleEvent(ev);
	}
	public final Copyable copy(){
		return this.copyInto(new CrushableComponent());
	}
	public final Copyable copyInto(Copyable in){
		if (in==null) in=(Copyable)new CrushableComponent();
		CrushableComponent ent=(CrushableComponent)in;
		super.copyInto(ent);
		ent.anySource=this.anySource;
		return ent;
	}
	public final Object clone(){
		return this.copy();
	}
}
