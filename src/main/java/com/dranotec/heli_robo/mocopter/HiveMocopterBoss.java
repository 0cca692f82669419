/*
 * Runs a boss mocopter that spends energy from an EnergyMeter on two attacks: a three-dart burst
 * and a ring of four orbiting hornets. The meter's value is read from LevelManager.mocopterCosts
 * at this type's index, and each tick writes it back there. fireEyeBeam starts a burst, and tick
 * counts down shotCooldown2 and calls fireDart until the burst's shots run out. A c key press or
 * controller north press calls releaseOrSpawnHornets. If hornets are held it launches them;
 * otherwise it pays 15 energy and spawns four, which tick places on a circle around the boss.
 */
package com.dranotec.heli_robo.mocopter;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Body;
import com.dranotec.engine.Color2;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Follow;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.LoadState;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Value;
import com.dranotec.engine.Vector2;
import com.dranotec.heli_robo.EnergyMeter;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.MocopterType;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.objects.HomingHornet;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A boss mopto.
 */
public final class HiveMocopterBoss extends Mocopter {

	// The orbitAngle the first hornet has from the character
	private float orbitAngle = 0f;

	// The energy meter
	private EnergyMeter energyBar;
	
	/**
	 * junkRadius is the hornet orbit radius and hornetAmount is the divisor that spaces hornets
	 * around the circle; both are registered with addValue so they can be tweened.
	 */
	private Value junkRadius, hornetAmount;
	/**
	 * Hornets currently held in orbit; released or destroyed hornets are removed, so tick and the
	 * index shifting only see held ones.
	 */
	private ArrayList hornets;
	/**
	 * Number spawned per call; also the starting hornetAmount and the angle divisor used at spawn
	 * time.
	 */
	private final static int hornetCount = 4;
	
	/**
	 * True from the start of a burst until its last dart; while set, tick counts down
	 * shotCooldown2 and fireEyeBeam won't start another burst.
	 */
	private boolean shooting = false;
	private int shotsPerBurst = 3;
	private int shotsLeft = 3;
	private float shotCooldown2 = 0f;
	private float shotInterval = .05f;
	private boolean bumperImmune;

	/**
	 * Creates a new HiveMocopterBoss.
	 */
	public HiveMocopterBoss() {
		super(MocopterType.HIVEMOCOPTER);
		
		// Spawning sets the radius to the 2000 maximum, then tweens it down to the 96 minimum.
		junkRadius = new Value("junk_radius", 2000f, Range.of(96f, 2000f));
		addValue(junkRadius);
		// The 0 to 4 range matches hornetCount.
		hornetAmount = new Value("hornet_amount", 0f, Range.of(0f, 4f));
		addValue(hornetAmount);
		
		hornets = new ArrayList();
	}

	@Override
	public final float[] getTraits() {
		return new float[] { .5f, .5f, .25f, .35f, .35f };
	}

	@Override
	public final void update() {
		// Set-up below runs only while initialized is false.
		if (initialized) {
			return;
		}

		super.update();

		// Load the junk packed graphic that we're going to use
		if (Asset.getState("gfx/effect/junk_packed") != LoadState.LOADED) {
			// Requests the packed junk graphic when its state isn't LOADED yet.
			Asset.get("gfx/effect/junk_packed.txt");
		}

		// Give the player a lot more heat to work with
		health.setLimit(Range.of(0f, 18f));
		// Health limit becomes 0 to 18, and health starts full.
		health.setValue(health.getMaximum());

		// The highest we're willing to fly
		topLimit = 370f;

		// Give the player a shorter cooldown for character boosting
		boostCooldown = 0.5f;

		// Turn up the resistance
		velocityDamping = 0.885f;
		// Both the damping field and the velocity's own decay get 0.885.
		velocity.decay = 0.885f;
		isAnalog = false;
		boostSpeed = 1850f;
		maxShots = 9;
		
		// The meter is only built when sceneGroup is null. Its start value is read from
		// LevelManager.mocopterCosts at the index of getMocopterType(), so that type must be in
		// mocopterTypes.
		if (sceneGroup == null) {
			// Create an energy meter for the player to watch
			energyBar = new EnergyMeter();
			energyBar.location.setPosition(location.getX(), location.getY(), 3000f);
			// The Follow child is given this boss as its target.
			energyBar.addChild(new Follow(this));
			energyBar.color.set(1f, 1f, .25f, 1f);
			// The start value comes from the stored cost at this type's index; tick writes the
			// current value back each frame.
			energyBar.value.setValue(LevelManager.mocopterCosts.get(LevelManager.mocopterTypes.indexOf(getMocopterType())).floatValue());
			Engine.scene.addObject(energyBar);
		}
	}

	@Override
	public final void destroy() {
		// energyBar is null when sceneGroup was set during update or after onDeath ran.
		if (energyBar != null) {
			energyBar.removeFromParent();
		}

		super.destroy();
	}

	/**
	 * Removes the energy meter from the scene.
	 */
	@Override
	public final void onDeath() {
		if (energyBar != null) {
			energyBar.removeFromParent();
			// With the meter null, tick stops writing the stored cost, fireEyeBeam starts no burst
			// and releaseOrSpawnHornets spawns nothing.
			energyBar = null;
		}

		super.onDeath();
	}
	
    @Override
	public final void emitDebris() {
		// Emit some debris particles
		for (int i = 0; i < 2; i++) {
			TrailSprite trail = new TrailSprite("part", new Color2(1.0f, 1.0f, 0.65f, 1.0f), new Color2(1.0f, 1.0f, 0.25f, 1.0f));
			trail.blendAmount = 0.2f + Geometry.random() * 0.05f;
			// Each trail starts 0.06 s of velocity ahead of the boss, with a random offset scaled
			// by 50 on each axis, at z 2000.
			trail.location.setPosition(location.getX() + velocity.x
					* 0.06f + Geometry.random() * 50f, location.getY()
					+ velocity.y * 0.06f + Geometry.random() * 50f,
					2000f);
			// Trails drift opposite the boss's motion at a quarter of its speed.
			trail.location.velocity.setXY(-velocity.x * 0.25f, -velocity.y * 0.25f);
			trail.shrinkChildren = false;
			trail.fallSpeed = 0f;
			trail.spreadSpeed = 0f;
			trail.spawnSpread = 0f;
			Engine.scene.addObject(trail);

			// Any horizontal velocity adds a random push on y; with none, the push goes on x
			// instead.
			if (velocity.x != 0f) {
				if (trail.location.getY() < location.getY())
					trail.location.velocity.addXY(0, -Geometry.randomSigned() * 50f);
				else
					trail.location.velocity.addXY(0, Geometry.randomSigned() * 50f);
			} else {
				if (trail.location.getX() < location.getX())
					trail.location.velocity.addXY(-Geometry.randomSigned() * 50f, 0);
				else
					trail.location.velocity.addXY(Geometry.randomSigned() * 50f, 0);
			}
			
		}
	}
	
	@Override
	protected final void fireEyeBeam() {
		if (isPaused()) {
			return;
		}		
		
		if (!shooting && energyBar != null) {
			// A burst costs 3 energy; with less, the meter only snaps to 0.75 scale and springs
			// back to 1, and nothing is spent.
			if (energyBar.value.getWrappedValue() < 3f) {
				energyBar.scale.tweenTo(0.75f, 0.75f, 0f, EaseType.CONSTANT);
				energyBar.scale.tweenTo(1f, 1f, 0.5f, EaseType.ELASTICOUT);
				return;
			}
			// Tweening alpha to 1 and resetting fadeTimer keeps the meter visible after spending.
			energyBar.color.tweenTo(energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1f, 0.5f, EaseType.EXPOOUT);
			energyBar.fadeTimer = energyBar.fadeDuration;
			energyBar.value.subtract(3f);
			shooting = true;
			shotsLeft = shotsPerBurst;
			// fireDart() fires the first shot at once and then sets the cooldown to
			// shotInterval. With 3 shots per burst and a 0.05 s interval, shots leave at 0, 0.05
			// and 0.10 s.
			shotCooldown2 = shotCooldown;
			fireDart();
		}
	}
	
	private void fireDart() {
		// Returning here leaves shotsLeft and shotCooldown2 unchanged, so a paused burst resumes
		// where it stopped.
		if (isPaused()) {
			return;
		}		
	
		/********************************
		 * Create projectile
		 ********************************/
		
		shotsLeft--;
		// With shotsLeft starting at 3, calls take it to 2, 1 and 0; the third call clears
		// shooting.
		if (shotsLeft <= 0) {
			shooting = false;
		}
		// The cooldown is also set after the last dart, but tick only counts it down while
		// shooting.
		shotCooldown2 = shotInterval;
		
		SoundPlayer.play2(SoundPlayer.create("eye_beam", Asset.get("snd/sfx/eye_beam")));
		++shotCount;
		float direction = -1f;
		// A head x scale of 0 or more faces right (1), otherwise left (-1); the dart's speed, its
		// scale and the eye flash positions all use this sign.
		if (head.scale.getX() >= 0f) {
			direction = 1f;
		}
		Attack dart = new Attack("shot", this, null);
		dart.graphics.setAsset(Asset.get("gfx/effect/sting_shot"));
		dart.alliance = alliance;
		dart.hitData.power = 1f;
		dart.oneShot = true;
		dart.destroyWhenDead = true;
		dart.cullable = true;
		dart.useKnockback = true;
		dart.knockbackMode = KnockbackMode.RELATIVE;
		dart.knockbackForce = new float[] {120f, 120f};
		dart.location.setPosition(location.getX(), location.getY() - 6f, location.getZ());
		// Horizontal speed is 1800 in the facing direction, plus a random vertical speed scaled by
		// 150.
		dart.location.velocity.setXY(1800f * direction,
				Geometry.random() * 150f);
		dart.scale.setXY(direction, 1f);
		dart.hitGraphic = Asset.get("gfx/effect/purple_explosion_small");
		dart.hitSound = "snd/sfx/zap";
		dart.blockSound = "snd/sfx/elec_terrain_hit";
		dart.invincibilityTime = 0f;
		dart.addAttachment(this);
		
		// An eyeOneX of -1 skips both eye flashes.
		if (eyeOneX != -1f) {
			DrawableObject eyeEffect;
			eyeEffect = DrawableObject.create("eye_effect_1");
			eyeEffect.graphics.setAsset(Asset.get("gfx/effect/eye_beam_fire"));
			eyeEffect.location.setPosition(eyeOneX * direction, eyeOneY);
			// Each flash kills itself when its animation stops.
			eyeEffect.addTrigger(new Trigger("t_kill", new Event(eyeEffect, EventType.GAME, "animation_stop"), new Event(eyeEffect, EventType.GAME, "kill"), Scope.LOCAL));
			addChild(eyeEffect);
			
			eyeEffect = DrawableObject.create("eye_effect_2");
			eyeEffect.graphics.setAsset(Asset.get("gfx/effect/eye_beam_fire"));
			eyeEffect.location.setPosition(eyeTwoX * direction, eyeTwoY);
			eyeEffect.addTrigger(new Trigger("t_kill", new Event(eyeEffect, EventType.GAME, "animation_stop"), new Event(eyeEffect, EventType.GAME, "kill"), Scope.LOCAL));
			addChild(eyeEffect);
		}
		
		// The dart carries a shake of strength 8 whose timer starts for 0.25 s on initialize and
		// kills it when the timer finishes.
		Wobble shake = new Wobble("CShake", 8f);
		shake.addChild(new Timer("life"));
		shake.addTrigger(new Trigger("t_init", new Event(null, EventType.GAME, "initialize"),
				new Event(shake.getComponent("life"), EventType.GAME, "start", Float.valueOf(0.25f)),
				Scope.TARGET));
		shake.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME,
				"life_timer_finish"), new Event(shake, EventType.GAME, "kill"),
				Scope.LOCAL));
		dart.addEffect(shake);

		DrawableObject thunderBlur;
		// Purple electricity is embedded in the dart at z 999 and killed on its first animation
		// loop.
		thunderBlur = DrawableObject.create("hit_sparks");
		thunderBlur.graphics.setAsset(Asset.get("gfx/effect/rotating_electricity_purple"));
		thunderBlur.location.setPosition(0f, 0f, 999f);
		thunderBlur.addTrigger(new Trigger("t_kill",
				new Event(null, EventType.GAME, "animation_loop"),
				new Event(null, EventType.GAME, "kill"), Scope.LOCAL));
		dart.addEffect(new Embedder(thunderBlur));
		
		// When the dart is destroyed, a shot_die event is sent to this boss.
		dart.addTrigger(new Trigger("t_shot_reset", new Event(dart, EventType.GAME, "actor_destroyed"), new Event(this, EventType.GAME, "shot_die"), Scope.TARGET));
		
		Engine.scene.addObject(dart);
	}	
	
	private void releaseOrSpawnHornets() {
		if (isPaused()) {
			return;
		}
		
		// Any held hornets are all released and the call returns without spending energy.
		if (hornets.size() > 0) {
			// Walks backwards because each released hornet is removed from the list inside the
			// loop.
			for (int i = hornets.size()-1; i >= 0; i--) {
				if (hornets.get(i) != null) {
					HomingHornet j = (HomingHornet)hornets.get(i);
					// Launch velocity of 100 points from the boss's centre out through the hornet,
					// along the orbit radius.
					Vector2 hornetVelocity = new Vector2(j.location.getX() - location.getX(), j.location.getY() -location.getY());
					hornetVelocity.normalize();
					hornetVelocity.scale(100f);
					j.location.velocity.setXY(hornetVelocity.getX(), hornetVelocity.getY());
					j.homing = true;					
					
					((Body)j.getComponent("attack_cbb")).excludedGroups = null;
					((Body)j.getComponent("junk_object_cbb")).excludedGroups = null;
					// Removing it stops tick from positioning it, and hornetAmount eases toward
					// the new count over 0.5 s.
					hornets.remove(j);
					hornetAmount.tweenTo(hornets.size(), 0.5f, EaseType.HERMITE);
				}
			}
			return;
		}
		if (energyBar == null) {
			return;
		}
		// A spawn costs 15 energy; with less, the meter only gives the same shrink-and-spring cue.
		if (energyBar.value.getWrappedValue() < 15f) {
			energyBar.scale.tweenTo(0.75f, 0.75f, 0f, EaseType.CONSTANT);
			energyBar.scale.tweenTo(1f, 1f, 0.5f, EaseType.ELASTICOUT);
			return;
		}
		energyBar.color.tweenTo(energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1f, 0.5f, EaseType.EXPOOUT);
		energyBar.fadeTimer = energyBar.fadeDuration;
		energyBar.value.subtract(15f);
		// Snapping the radius to 2000 and tweening it to 96 over 1 s makes new hornets sweep in.
		junkRadius.setValue(junkRadius.getMaximum());
		junkRadius.tweenTo(junkRadius.getMinimum(), 1f, EaseType.EXPOOUT);
		hornetAmount.setValue((float)hornetCount);
		
		for (int i = 0; i < hornetCount; i++) {
			HomingHornet hornet = new HomingHornet();
			hornet.graphics.setAsset(Asset.get("gfx/actor/hornet"));
			hornet.addCollisionGroup("attack");
			hornet.addCollisionGroup("junk_object");
			hornet.alliance = alliance;
			hornet.doesDamageOnContact = true;
			hornet.contactDamage = 1f;
			// Hornets stay without updates until junk_radius_reached_target_value from this boss
			// switches needsUpdate on.
			hornet.needsUpdate = false;
			// Even spacing around 2π: i = 1 of 4 gives 0.25 × 2π = π/2.
			float angle = ((float) i / (float) hornetCount) * 6.2831855f;
			hornet.location.setPosition(
					location.getX() + junkRadius.getWrappedValue() * (float)Math.cos(angle),
					location.getY() + junkRadius.getWrappedValue() * (float)Math.sin(angle),
					location.getZ());
			hornet.addTag("ungrabbable");
			hornet.target = this;
			hornets.add(hornet);
			Engine.scene.addObject(hornet);
			// hornet_index is the tweenable value tick reads for the angle; actual_index is the
			// whole-number slot used when a hornet is removed.
			hornet.addValue(new Value("hornet_index", (float)i, null));
			hornet.setProperty("actual_index", new Float(i));
		}

		// This second pass runs after all four exist, so every hornet gets a single exclusion list
		// holding all hornets and this boss, shared by its two bodies, and the terrain group is
		// excluded. update() runs on each hornet before its bodies are read.
		Iterator i = hornets.iterator();
		while (i.hasNext()) {
			HomingHornet j = (HomingHornet)i.next();
			j.update();
			
			((Body)j.getComponent("attack_cbb")).exclusions = new ArrayList();
			(((Body)j.getComponent("attack_cbb")).exclusions).addAll(hornets);
			(((Body)j.getComponent("attack_cbb")).exclusions).add(this);
			
			((Body)j.getComponent("junk_object_cbb")).exclusions = ((Body)j.getComponent("attack_cbb")).exclusions;
			
			
			((Body)j.getComponent("attack_cbb")).excludedGroups = new ArrayList();
			(((Body)j.getComponent("attack_cbb")).excludedGroups).add("terrain");
			
			((Body)j.getComponent("junk_object_cbb")).excludedGroups = ((Body)j.getComponent("attack_cbb")).excludedGroups;
		}
	}
	
	@Override
	public final void handleEvent(Event E) {
		if (E.type == EventType.GAME) {
			// The meter is reset from the stored cost and the event is consumed, so the superclass
			// never sees it.
			if (E.name.equals("refresh_energy_meter")) {
				if (energyBar != null) {
					energyBar.value.setValue(LevelManager.mocopterCosts.get(LevelManager.mocopterTypes.indexOf(getMocopterType())).floatValue());
				}
				E.consume();				
			}			
			if (E.source == this) {
				// This event from this boss switches needsUpdate on for every held hornet.
				if (E.name.equals("junk_radius_reached_target_value")) {
					Iterator i = hornets.iterator();
					while (i.hasNext()) {
						Actor j = (Actor)i.next();
						j.needsUpdate = true;
					}
					E.stopPropagation();
				}
			} else {
				if (E.name.equals("actor_destroyed")) {
					if (E.source != null) {
						// Later hornets shift down one slot. Example: slots 0 to 3 and slot 1
						// destroyed: slots 2 and 3 tween to 1 and 2 over 0.5 s while hornetAmount
						// eases from 4 to 3, so the ring closes the gap.
						if (hornets.contains(E.source)) {
							int index = hornets.indexOf(E.source);
							for (int i = index + 1; i < hornets.size(); i++) {								
								float oldIndex = ((Float)((HomingHornet)(hornets.get(i))).getProperty("actual_index")).floatValue();
								((HomingHornet)(hornets.get(i))).setProperty("actual_index", Float.valueOf(oldIndex - 1f));
								((Value)((HomingHornet)(hornets.get(i))).getComponent("hornet_index")).tweenTo(oldIndex - 1f, .5f, EaseType.CONSTANT);
							}
							hornets.remove(E.source);
							hornetAmount.tweenTo(hornets.size(), 0.5f, EaseType.HERMITE);
							E.stopPropagation();
						}
					}
				}
			}
		}

		// The c key and the controller north button do the same thing; their release events are
		// only stopped.
		if (E.type == EventType.KEYBOARD) {
			if (E.name.equals("c_down")) {
				releaseOrSpawnHornets();
				E.stopPropagation();
			} else if (E.name.equals("c_up")) {
				E.stopPropagation();
			}
		} else if (E.type == EventType.CONTROLLER) {
			if (E.name.equals("north_down")) {
				releaseOrSpawnHornets();
				E.stopPropagation();
			} else if (E.name.equals("north_up")) {
				E.stopPropagation();
			}
		}

		// Only consume() keeps an event from the superclass; events that only had
		// stopPropagation() still reach it.
		if (!E.isConsumed()) {
			super.handleEvent(E);
		}
	}	
	
	@Override
	public final void tick(float dt) {
		super.tick(dt);
		
		// At a 0.016 s frame, the 0.05 s cooldown goes below zero on the fourth tick (0.05 -
		// 0.064), so that tick fires the next dart.
		if (shooting) {
			shotCooldown2 -= dt;
			if (shotCooldown2 <= 0) {
				fireDart();
			}
		}
		// The ring turns at 0.5 rad/s, a full turn in about 12.6 s.
		orbitAngle += dt * 0.5f;
		// Move the hornets to their proper position
		for(int i = 0; i < hornets.size(); i++) {
			Actor j = (Actor)hornets.get(i);
			// Example: hornet_index 2 with hornetAmount 4 gives π plus orbitAngle; tweening either
			// value slides the hornet smoothly to its new place.
			float angle = 
				(((Value)j.getComponent("hornet_index")).getWrappedValue() / hornetAmount.getWrappedValue())
				* 6.2831855f + orbitAngle;
			j.location.setPosition(
					location.getX() + junkRadius.getWrappedValue() * (float)Math.cos(angle),
					location.getY() + junkRadius.getWrappedValue() * (float)Math.sin(angle),
					location.getZ());
		}
		
		if (energyBar != null) {
			// Writing the value back each tick keeps the stored cost in step with the meter, so
			// refresh_energy_meter restores it.
			LevelManager.mocopterCosts.set(LevelManager.mocopterTypes.indexOf(getMocopterType()), energyBar.value.getWrappedValue());
		}
	}
}
