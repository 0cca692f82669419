package com.dranotec.heli_robo.mocopter;

import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.actor.Wobble;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.LifeTimers;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Follow;
import com.dranotec.engine.Range;
import com.dranotec.engine.TintShader;
import com.dranotec.heli_robo.EnergyMeter;
import com.dranotec.heli_robo.FireDamageEffect;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.MocopterType;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A boss mopto.
 */
public final class HotmocopterBoss extends Mocopter {

	// The energy meter
	private EnergyMeter energyBar;
	/**
	 * This value is used to determine whether the mopto is immune to collision
	 * damage or not.
	 */
	private boolean bumperImmune;
	
	/** 
	 * This system emits particles while bumperImmune is turned on.
	 */
	private ParticleSystem particleSystem;

	private float orbitAngle = 0f;
	
	/**
	 * The ring shown while the mopto is bumper immune.
	 */
	private DrawableObject ringEffect; 
	
	/**
	 * Creates a new HotmocopterBoss.
	 */
	public HotmocopterBoss() {
		super(MocopterType.HOTMOCOPTER);
	}

	@Override
	public final float[] getTraits() {
		return new float[] { .75f, .5f, .35f, .75f, .05f };
	}

	@Override
	public final void update() {
		if (initialized) {
			return;
		}

		super.update();

		// Give the player a lot more heat to work with
		health.setLimit(Range.of(0f, 18f));
		health.setValue(health.getMaximum());

		// The highest we're willing to fly
		topLimit = 400f;

		// Give the player a shorter cooldown for character boosting
		boostCooldown = 0f;

		// Turn up the resistance
		velocityDamping = 0.85f;
		velocity.decay = 0.85f;
		isAnalog = true;
		boostSpeed = 600f;
		
		showsTrail = false;

		if (sceneGroup == null) {
			// Create an energy meter for the player to watch
			energyBar = new EnergyMeter();
			energyBar.location.setPosition(location.getX(), location.getY(), 3000f);
			energyBar.addChild(new Follow(this));
			energyBar.color.set(1f, 0.25f, 0.25f, 1f);
			energyBar.value.setValue(LevelManager.mocopterCosts.get(LevelManager.mocopterTypes.indexOf(getMocopterType())).floatValue());
			Engine.scene.addObject(energyBar);	
			
			((Body)getComponent("actor_cbb")).exclusions = new ArrayList();
		}

		bumperImmune = false;
		
		// Create a dummy object for the haulPS to pull from
		DrawableObject haulPSTarget = DrawableObject.create("dummy");
		haulPSTarget.addChild(new Follow(this));
		haulPSTarget.location.setPosition(location.getX(), location.getY(), location
				.getZ() - 0.5f);
		Engine.scene.addObject(haulPSTarget);

		// Create a hull particle system, stopped until the mopto turns
		// bumper immune
		particleSystem = (ParticleSystem) ((DrawableObject) Asset.get(
				"dat/psys/hotmocopter_psys").get(0)).copy();
		particleSystem.location.setPosition(0f, 0f, -40f);
		// The particle system starts stopped and only emits once immunity is switched on.
		particleSystem.stop();
		addChild(particleSystem);
		// The generator is copied before it is resized and retargeted. The original follows the
		// dummy just behind the boss, while the copy goes to a target one unit in front.
		Generator g = (Generator) particleSystem
				.getChildByName("generator");
		Generator haulPS = (Generator) g.copy();
		g.setSize(100f, 100f);
		g.target = haulPSTarget;
		g.amount = 50f;
		haulPS.setSize(100f, 100f);
		particleSystem.addChild(haulPS);
		particleSystem.addObject(haulPS);
		haulPS.target = Engine.scene
				.getOrCreateLayer(location.getZ()
						+ 1f);
		
		// Create a ring effect, hidden for now
		ringEffect = DrawableObject.create("ring_effect");
		ringEffect.graphics
				.setAsset(Asset.get("gfx/effect/blue_ring"));
		ringEffect.addChild(new TintShader(1f, .5f,
				0f, 1f));
		ringEffect.isInvisible = true;
		ringEffect.color.setRgba(1f, 1f, 1f, 0.5f);
		ringEffect.location.setPosition(0f, 0f, 100f);
		// The ring pulses every 0.1 s in alpha (0.5 to 1) and in x scale (0.5 to 1) while visible.
		ringEffect.color.tweenTo(1f, 1f, 1f, 1f,
				0.1f, EaseType.CONSTANT);
		ringEffect.color.tween.finishPolicy = 
			FinishPolicy2.REPEAT;
		ringEffect.scale.setXY(0.5f, 0.5f);
		ringEffect.scale.tweenTo(1f, 1f, 0.1f,
				EaseType.CONSTANT);
		ringEffect.scale.tween.finishPolicy = 
			FinishPolicy2.REPEAT;
		addChild(ringEffect);
	}

	@Override
	public final void destroy() {
		if (energyBar != null) {
			energyBar.removeFromParent();
		}

		super.destroy();
	}

	/**
	 * Ends bumper immunity and removes the energy meter from the scene.
	 */
	@Override
	public final void onDeath() {		
		// endBumperImmunity() runs while energyBar is still set, so the smashed-obstacle list is
		// cleared before the meter is dropped.
		endBumperImmunity();
		if (energyBar != null) {
			energyBar.removeFromParent();
		}
		energyBar = null;

		super.onDeath();
	}

	@Override
	public final void takeDamage(HitData what) {
		// The knockback x is set before the base class uses it. Boosting is then held for 0.5 s
		// after any hit.
		if (what.knockback != null) {
			what.knockback.scale(1.2f);
		}
		super.takeDamage(what);
		boostTimer = 0.5f;
	}
	
    @Override
	public final void emitDebris() {    	
    	HotmocopterBoss me = this;    	
    	if (isPaused()) {
    		return;
    	}
        // Immunity is only switched on once the boss is set up. It stays on until
        // endBumperImmunity() runs.
        if (!me.initialized) {
            return;
        }
        // Show the energy meter
    	if (me.energyBar != null) {
    		me.energyBar.color.tweenTo(me.energyBar.color.red,
    				me.energyBar.color.green,
    				me.energyBar.color.blue, 1f, 0.5f,
    				EaseType.EXPOOUT);
    	}

        me.bumperImmune = true;
        if (me.energyBar != null) {
        	me.energyBar.fadeTimer = me.energyBar.fadeDuration;
        }

        // Start emitting hull particles and show the ring
        if (me.particleSystem != null) {
        	me.particleSystem.start();
        	me.ringEffect.isInvisible = false;
        }
    	me.addTag("bumper_immune");           
    }

    private void startBumperImmunity() {
    	if (isPaused()) {
    		return;
    	}    	
        if (!initialized) {
            return;
        }
        // Show the energy meter
    	if (energyBar != null) {
    		energyBar.color.tweenTo(energyBar.color.red,
    				energyBar.color.green,
    				energyBar.color.blue, 1f, 0.5f,
    				EaseType.EXPOOUT);
    	}

        bumperImmune = true;
        energyBar.fadeTimer = energyBar.fadeDuration;

        // Start emitting hull particles and show the ring
        if (particleSystem != null) {
            particleSystem.start();
        	ringEffect.isInvisible = false;
        }
        addTag("bumper_immune");
    }
    
    private void endBumperImmunity() {
    	// Only a set-up boss leaves immunity. This clears the list of obstacles already smashed,
    	// turns off the particles and ring, and drops the tag.
    	if (!initialized) {
    		return;
    	}
    	
    	if (energyBar != null) {
    		// The filter list only exists when update() built the meter, which is why this check
    		// goes through energyBar.
    		if (hasComponent("actor_cbb")) {
    			((Body)getComponent("actor_cbb")).exclusions.clear();
    		}
    	}
        bumperImmune = false;
        if (particleSystem != null) {
            particleSystem.stop();
        	ringEffect.isInvisible = true;
        }
        removeTag("bumper_immune");
    }
    
    @Override
    public final void handleEvent(Event E) {
    	
        if (E.type == EventType.GAME) {
        	
            // Refresh the energy meter from the stored value
            if (E.name.equals("refresh_energy_meter")) {
                if (energyBar != null) {
                    energyBar.value.setValue(LevelManager.mocopterCosts.get(LevelManager.mocopterTypes.indexOf(getMocopterType())).floatValue());
                }
            	E.consume();
            }
            
        	if (E.name.equals("bonk")) {
        		endBumperImmunity();
        		boostTimer = 0.5f;
        		boostSoundPlayed = false;
        		E.consume();
        	} else if (E.name.equals("hit_velocity_affecting_object")) {
                endBumperImmunity();
                boostTimer = 0.5f;
        		E.stopPropagation();
            }
        	
            // Smash through light objects while bumper immune
            if (!E.isHandled()
                    && (E.name.equals("collision"))) {
                if (bumperImmune) {
                	ContactPair collision = (ContactPair)E.data;
                	if (collision.bodyB instanceof Actor) {
                		Actor obstacle = (Actor)collision.bodyB;
                		// Only actors lighter than 30 are smashed. The boss is moved along the
                		// negated contact normal to separate it from the obstacle.
                		if (((collision.bodyB).hasProperty("weight"))
                        	&& ((Float) (collision.bodyB).getProperty("weight"))
                                .floatValue() < 30f) {

                			collision.contactNormal.negate();
                			location.translate(collision.contactNormal.getX(), collision.contactNormal.getY());
                        	// Fire damage is applied once per obstacle: 4 at once plus the ongoing
                        	// effect. The obstacle and its children go into the boss body's
                        	// filterObjects until endBumperImmunity() clears them.
                        	if (!obstacle.hasComponent("ongoing_fire_damage")) {
                        		obstacle.addChild(new FireDamageEffect("ongoing_fire_damage", 3, 1.5f, new HitData(this, 2.5f, new String[] {"fire"})));
                        		obstacle.takeDamage(new HitData(this, 4f, new String[] {"fire"}));
                        		((Body)getComponent("actor_cbb")).exclusions.add(obstacle);
                        		Iterator i = obstacle.getChildren().iterator();
                        		while (i.hasNext()) {
                        			((Body)getComponent("actor_cbb")).exclusions.add(((DrawableObject)(i.next())));
                        		}
                        		obstacle.addChild(LifeTimers.addLifeTimer(new Wobble("fire_shake", 16f), 1f));
                        	}                			
                        	E.stopPropagation();
                		}
                	}
                }
            }
        }
        if (!E.isConsumed()) {
            super.handleEvent(E);
        }
    }	
	
	@Override
	public final void tick(float dt) {
		super.tick(dt);
		if (isPaused()) {
			return;
		}		
		// End bumper immunity when the mopto stops moving
		if (!isMovingFast()) {
			endBumperImmunity();
		} else {
			// An empty meter while moving fast latches the button, ends immunity and stops the
			// boss dead.
			if (energyBar != null && energyBar.value.getWrappedValue() <= 0) {
				buttonLatched = true;
				boostTimer = 0.1f;
				endBumperImmunity();
				velocity.setXY(0, 0);
			}
		}
    	
    	// Immunity drains the meter at 5 per second: 0.5 s costs 2.5. The meter's own delta is
    	// zeroed first, so only this drain applies.
    	if ((energyBar != null) && bumperImmune) {
    		energyBar.value.setDelta(0f);
            energyBar.value.subtract(5f * dt);
            if (energyBar.value.getWrappedValue() <= 0) {
				endBumperImmunity();
			}
    	}		
		
		if (energyBar != null) {
			LevelManager.mocopterCosts.set(LevelManager.mocopterTypes.indexOf(getMocopterType()), energyBar.value.getWrappedValue());
		}
	}	
}
