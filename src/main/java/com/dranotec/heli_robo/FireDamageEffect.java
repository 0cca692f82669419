package com.dranotec.heli_robo;

import com.dranotec.actor.HitData;
import com.dranotec.actor.Repeater;
import com.dranotec.actor.Wobble;
import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.LifeTimers;
import com.dranotec.engine.Follow;
import com.dranotec.particle.ParticleSystem;

/**
 * Behaviour related to dealing repeated fire damage to the attached object.
 *
 */
public final class FireDamageEffect extends Repeater{
	private ParticleSystem fireParticles;
	/**
     * Create a damage effect behaviour component.
     * @param newName Name of the componenet.
     * @param newRepetitions Ignored; the effect always repeats three times.
     * @param newDelay Ignored; the delay between repetitions is always 1.5.
     * @param newDamage What kind of damage this causes. 
     */
    public FireDamageEffect(final String newName,final int newRepetitions,final float newDelay,final HitData newDamage){
    	super(newName,3,1.5f,newDamage);
    }
    public final void update(){
    	if (this.initialized) return;
		super.update();
		// Particles go on the layer 0.1 zoom above the attached object's, so zoom 1.0 picks the
		// layer at 1.1.
		DrawableObject sideLayer=Engine.scene.getLayer(((DrawableObject)this.parent).location.getZoom()+0.1f);
		DrawableObject fireParticlesTemp=(DrawableObject)Asset.load("dat/psys/fire_damage_psys").get(0);
		fireParticles=(ParticleSystem)fireParticlesTemp.copy();
		fireParticles.location.setXYZ(0.0f,0.0f,999.0f);
		sideLayer.addChild(fireParticles);
		fireParticles.stop();
		fireParticles.setTarget(sideLayer);
		// The offset is the attached object's average size on both axes, so a size of 32 moves the
		// particles by 32 in x and 32 in y.
		fireParticles.translate(((DrawableObject)this.parent).getAverageSize(),((DrawableObject)this.parent).getAverageSize());
		fireParticles.resetTime(0.0f);
		// The follower keeps the particles on the attached object after this placement.
		fireParticles.addChild(new Follow((DrawableObject)parent));
    }
    protected final void fire(){
    	System.err.println("FIRE DEAL DAMAGE "+Engine.frame);
    	fireParticles.restart();
    	fireParticles.start();
		super.fire();
		Wobble wobble=new Wobble("fire_shake",16.0f);
		// Each damage tick adds a shake on the attached object, delayed by 1.
		parent.addChild(LifeTimers.addLifeTimer(wobble,1.0f));
    }
    protected final void finish(){
    	System.err.println("FIRE END");
    	if (fireParticles.hasComponent("kt_life")==false){
			LifeTimers.addLifeTimer(fireParticles,5.0f);
		}
    	super.finish();
    }
}
