/*
 * Drives a fast mocopter whose meter is spent two ways: rapid eye beam shots costing 0.5 each, and
 * a drain of 5 per unit of time while beamActive is set. emitDebris and startBeam set the flag.
 * tick clears it through stopBeam when the mocopter is not moving fast, when the meter is empty,
 * or once the drain reaches zero, and bonk or hit_velocity_affecting_object events clear it too.
 * The meter is created in update only when sceneGroup is null, and its value is loaded from and
 * saved to LevelManager.mocopterCosts at this type's index.
 */
package com.dranotec.heli_robo.mocopter;

import com.dranotec.actor.HitData;
import com.dranotec.actor.Wobble;
import com.dranotec.actor.Attack;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.TintShader;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Follow;
import com.dranotec.engine.Range;
import com.dranotec.engine.Value;
import com.dranotec.heli_robo.EnergyMeter;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.MocopterType;

public final class QuickMocopter extends Mocopter {
    private EnergyMeter energyBar;
    
    /**
     * While true, tick drains the meter; after setup, only stopBeam clears it.
     */
    private boolean beamActive;
    
	public QuickMocopter() {
		super(MocopterType.QUICKMOCOPTER);
	}
	
	@Override
	public final float[] getTraits() {
		return new float[]{0.25f, 0.25f, 1f, 1f, 0.05f};
	}

	@Override
	public final void update() {
		// Setup runs only while initialized is false.
		if (initialized) return;

		super.update();
		health.setLimit(Range.of(0, 15));
		health.setValue(health.getMaximum());
		topLimit = 580f;
		// Boost has no cooldown, and the 0.85 damping is applied to both velocity.decay and
		// velocityDamping.
		boostCooldown = 0.0f;
		velocity.decay = velocityDamping = 0.85f;
		isAnalog = true;
        boostSpeed = 775f;
        // Shots are allowed up to 999 at a 0.1 cooldown.
        maxShots = 999;
        shotCooldown = 0.1f;

		if (sceneGroup == null) {
		    energyBar = new EnergyMeter();
		    energyBar.location.set(location.getX(), location.getY(), 3000f);
		    energyBar.addChild(new Follow(this));
		    energyBar.color.setColor(0.25f, 0.25f, 1f, 1f);
		    // Starts from the stored value in mocopterCosts at this type's position in
		    // mocopterTypes, the same slot tick writes back to.
		    energyBar.value.setValue(LevelManager.mocopterCosts.get(LevelManager.mocopterTypes.indexOf(getMocopterType())));
            Engine.scene.add(energyBar);
		}
		// Every setup starts with the beam off.
		beamActive = false;
	}
	
	@Override
	public final void destroy() {
        if (energyBar != null)
            energyBar.removeFromParent();
		super.destroy();
	}
	
    @Override
    public final void onDeath() {
        // Turns the beam off before the meter is dropped; stopBeam does nothing if setup never
        // ran.
        stopBeam();
        if (energyBar != null)
            energyBar.removeFromParent();
        energyBar = null;
        super.onDeath();
    }
	
	@Override
	public final void takeDamage(HitData hitData) {
        // Incoming knockback is scaled by 1.2 before the base handling; for example, (100, 50)
        // becomes (120, 60).
        if (hitData.knockback != null)
            hitData.knockback.scale(1.2f);
		super.takeDamage(hitData);
		// contactDamage returns to 0.5 after any hit, undoing the 0.1 that tick sets when the
		// meter is empty.
		contactDamage = 0.5f;
	}
	
	@Override
	public final void emitDebris() {
        // While alive and set up, debris emission also turns the beam on.
        if ((!isDead()) && initialized) {
            if (energyBar != null)
                energyBar.color.tweenTo(energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1f, 0.5f, EaseType.EXPOOUT);
            beamActive = true;
            // previousValue is pointed at the meter's own value object here, not a copy.
            if (energyBar != null)
                energyBar.previousValue = energyBar.value;
        }
		// Two pale blue TrailSprites per call, led by 0.06 of the velocity and drifting back at a
		// quarter of it, then pushed sideways away from the path.
		int maxDebris = 2;
		for (int z=0; z<maxDebris; ++z) {
			TrailSprite spr = new TrailSprite(
					"part", new Color2(0.85f, 0.85f, 1f, 1f), new Color2(0.5f, 0.5f, 1f, 1f));
			spr.blendAmount = 0.2f+Geometry.randomSigned()*0.05f;
			spr.location.set(
					location.getX()+velocity.x*0.06f+Geometry.randomSigned()*50f,
					location.getY()+velocity.y*0.06f+Geometry.randomSigned()*50f, 2000f);
			spr.location.velocity.setXY(-velocity.x*0.25f, -velocity.y*0.25f);

			spr.shrinkChildren = false;
			spr.fallSpeed = 0f;
			spr.spreadSpeed = 0f;
			spr.spawnSpread = 0f;

			Engine.scene.add(spr);
			if (velocity.x != 0f) {
				if (spr.location.getY() < location.getY()) {
					spr.location.velocity.addXY(0f, -Geometry.random()*50f);
				} else {
					spr.location.velocity.addXY(0f, Geometry.random()*50f);
				}
			} else {
				if (spr.location.getX() < location.getX()) {
					spr.location.velocity.addXY(-Geometry.random()*50f, 0f);
				} else {
					spr.location.velocity.addXY(Geometry.random()*50f, 0f);
				}
			}
		}
	}

	@Override
	protected final void fireEyeBeam() {
        // No shot without a meter; each shot costs 0.5, and a shortfall only pulses the meter's
        // scale.
        if (energyBar == null) return;
        if (energyBar.value.getValue() < 0.5f) {
            energyBar.scale.tweenTo(0.75f, 0.75f, 0f, EaseType.CONSTANT);
            energyBar.scale.tweenTo(1f, 1f, 0.5f, EaseType.ELASTICOUT);
			return;
		}
        energyBar.color.tweenTo(energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1f, 0.5f, EaseType.EXPOOUT);
        // previousValue holds a separate copy of the amount before the 0.5 is taken.
        energyBar.previousValue = new Value("previous_value", energyBar.value.getValue(), null);
        energyBar.value.subtract(0.5f);
		SoundPlayer.play(SoundPlayer.create("eye_beam",
        		Asset.get("snd/sfx/eye_beam")));
		++shotCount;

		float dir = -1f;
		if (head.scale.getX() >= 0f) {
			dir = 1f;
		}

		Attack atk = new Attack("shot", this, null);
		// Blue tint over the eye beam sprite.
		atk.addChild(new TintShader(0f, 0f, 1f, 1f));
        atk.graphics.setSprite(Asset.get("gfx/effect/eye_beam"));
        atk.graphics.addAnimation(
              "loop",
              Asset.get("gfx/effect/eye_beam_loop"));
        atk.alliance = alliance;
		// A light hit: power 0.75 with 120 knockback on each axis.
		atk.hitData.power = 0.75f;
		atk.oneShot = true;
		atk.destroyWhenDead = true;
		atk.cullable = true;
		atk.useKnockback = true;
		atk.knockbackMode = KnockbackMode.RELATIVE;
		atk.knockbackForce = new float[]{120f, 120f};
        atk.location.set(location.getX(), location.getY()-6, location.getZ());
        // Travels at 1500 along the facing direction.
        atk.location.velocity.setXY(1500f*dir, 0);
        atk.scale.set(dir, 1);
		atk.hitGraphic =
			Asset.get("gfx/effect/purple_explosion_small");
		atk.hitSound = "snd/sfx/zap";
		atk.blockSound = "snd/sfx/elec_terrain_hit";
		atk.invincibilityTime = 0f;
		atk.addAttachment((DrawableObject) this);
		atk.setSize(24, 24);

        // When the opening animation stops, the attack switches to the loop animation added above.
        atk.addTrigger(new Trigger(
                "t_anim",
                new Event(atk, EventType.GAME, "animation_stop"),
                new Event(atk, EventType.GAME, "show_sprite", "loop"),
                Scope.LOCAL));

        // Eye flashes are skipped when eyeOneX is -1 and remove themselves when their animation
        // stops.
        if (eyeOneX != -1f) {
            DrawableObject efct = DrawableObject.create("eye_effect_1");
            efct.graphics.setSprite(Asset.get("gfx/effect/eye_beam_fire"));
            efct.location.set(eyeOneX*dir, eyeOneY);
            efct.addTrigger(new Trigger(
                    "t_kill",
                    new Event(efct, EventType.GAME, "animation_stop"),
                    new Event(efct, EventType.GAME, "kill"),
                    Scope.LOCAL));
            addChild(efct);
            
            efct = DrawableObject.create("eye_effect_2");
            efct.graphics.setSprite(Asset.get("gfx/effect/eye_beam_fire"));
            efct.location.set(eyeTwoX*dir, eyeTwoY);
            efct.addTrigger(new Trigger(
                    "t_kill",
                    new Event(efct, EventType.GAME, "animation_stop"),
                    new Event(efct, EventType.GAME, "kill"),
                    Scope.LOCAL));
            addChild(efct);
        }

        // A shake with a 0.25 life and a purple spark that dies on its first loop play as hit
        // effects.
        Wobble wb = new Wobble("CShake", 8f);
        wb.addChild(new Timer("life"));
        wb.addTrigger(new Trigger(
                "t_init",
                new Event(null, EventType.GAME, "initialize"),
                new Event(wb.get("life"), EventType.GAME, "start", 0.25f),
                Scope.TARGET));
        wb.addTrigger(new Trigger(
                "t_kill",
                new Event(null, EventType.GAME, "life_timer_finish"),
                new Event(wb, EventType.GAME, "kill"),
                Scope.LOCAL));
        atk.addEffect(wb);

        DrawableObject ds = DrawableObject.create("hit_sparks");
        ds.graphics.setSprite(Asset.get("gfx/effect/rotating_electricity_purple"));
        ds.location.set(0, 0, 999);
        ds.addTrigger(new Trigger(
                "t_kill",
                new Event(null, EventType.GAME, "animation_loop"),
                new Event(null, EventType.GAME, "kill"),
                Scope.LOCAL));
        atk.addEffect((new Embedder(ds)));
        
        // Sends shot_die to this mocopter once the attack is destroyed.
        atk.addTrigger(new Trigger(
                "t_shot_reset",
                new Event(atk, EventType.GAME, "actor_destroyed"),
                new Event(this, EventType.GAME, "shot_die"),
                Scope.TARGET));
		
		Engine.scene.add(atk);
	}
	
	private void startBeam() {
	    // Starts the beam only when alive and set up, tinting the meter fully opaque and pointing
	    // previousValue at its value object.
	    if (isDead()) return;
        if (!initialized) return;
        if (energyBar != null)
            energyBar.color.tweenTo(energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1f, 0.5f, EaseType.EXPOOUT);
		beamActive = true;
        if (energyBar != null)
		energyBar.previousValue = energyBar.value;
	}
	
	private void stopBeam() {
        // Does nothing until the copter is set up.
        if (!initialized) return;
		beamActive = false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void handleEvent(Event event) {
        if (event.type == EventType.GAME) {
            // Reloads the meter from the stored cost; the bonk and hit checks below still run.
            if (event.name.equals("refresh_energy_meter")) {
                if (energyBar != null)
                    energyBar.value.setValue(LevelManager.mocopterCosts.get(LevelManager.mocopterTypes.indexOf(getMocopterType())));
                event.consume();
            }
			// A bonk ends the beam, restores contactDamage to 0.5, unpins the mocopter and
			// consumes the event.
			if (event.name.equals("bonk")) {
                stopBeam();
                contactDamage = 0.5f;
                isPinned = false;
				event.consume();
            } else if (event.name.equals("hit_velocity_affecting_object")) {
                stopBeam();
                contactDamage = 0.5f;
                event.markHandled();
            }
		}
		// Events not marked handled go on to the base handler.
		if (!event.isHandled()) super.handleEvent(event);
	}

	@Override
	public final void tick(float timeDelta) {
		super.tick(timeDelta);
        // Beam and drain logic is skipped once this mocopter is dead.
        if (isDead()) return;
		// shotHeld is cleared on every live tick.
		shotHeld = false;
		// Not moving fast ends the beam; moving fast on an empty meter latches the button, lowers
		// contactDamage to 0.1, ends the beam and stops the mocopter in place.
		if (!isMovingFast()) {
            stopBeam();
		} else if (energyBar != null && energyBar.value.getValue() <= 0f) {
		    buttonLatched = true;
            contactDamage = 0.1f;
            stopBeam();
			velocity.setXY(0f, 0f);
		}
        // Drain energy while the beam is active
        if (energyBar != null && beamActive) {
            // Delta is zeroed before the drain of 5 per unit of time; at a timeDelta of 0.02 that
            // is 0.1 per tick, so 10 energy lasts 2 units.
            energyBar.value.setDelta(0f);
            energyBar.value.subtract(5f*timeDelta);
            // The beam turns off as soon as the drain brings the meter to zero or below.
            if (energyBar.value.getValue() <= 0f) stopBeam();
        }
        // Saves the meter into this type's mocopterCosts slot, so update and refresh_energy_meter
        // restore it.
        if (energyBar != null)
            LevelManager.mocopterCosts.set(LevelManager.mocopterTypes.indexOf(getMocopterType()), energyBar.value.getValue());
	}
}
