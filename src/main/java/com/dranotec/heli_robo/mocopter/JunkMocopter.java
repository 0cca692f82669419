/*
 * Drives a mocopter that spends energy from an on-screen EnergyMeter on two abilities: a single
 * junk shot costing 10, and a ring of 14 orbiting JunkObjects costing 20. Keyboard c_down or
 * controller north_down calls flingOrGatherJunk, which gathers a new ring when none is orbiting
 * and otherwise launches the current ring outward. tick places each orbiting object from
 * junkRadius, junkAmount, the object's own junk_index and a growing orbitAngle. handleEvent wakes
 * the ring when the radius tween ends and closes the gap when a member is destroyed. The meter
 * value is loaded from, and written back to, LevelManager.mocopterCosts at this type's index.
 */
package com.dranotec.heli_robo.mocopter;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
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
import com.dranotec.engine.Value;
import com.dranotec.engine.Vector2;
import com.dranotec.engine.Body;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Follow;
import com.dranotec.engine.Range;
import com.dranotec.heli_robo.EnergyMeter;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.MocopterType;
import com.dranotec.heli_robo.objects.JunkObject;

import java.util.ArrayList;
import java.util.Iterator;

public final class JunkMocopter extends Mocopter {
	/**
	 * Created in update only when sceneGroup is null, and nulled in onDeath; every energy spend
	 * checks it first, so without it no shot fires and no ring is gathered, though an existing
	 * ring can still be flung.
	 */
	private EnergyMeter energyBar;
    
    private boolean beamActive;
    
	/**
	 * Radians added to every orbit angle in tick; it grows by 3 per unit of timeDelta and is never
	 * reset, so the ring keeps its spin between gathers.
	 */
	private float orbitAngle = 0f;
	/**
	 * The radius is clamped to 96..2000. flingOrGatherJunk snaps it to 2000 and eases it down to 96,
	 * so each new ring closes in on the mocopter.
	 */
	private Value junkRadius = new Value("junk_radius", 2000f, Range.of(96f, 2000f));
	/**
	 * Spacing divisor for tick, held in 0..14: set to 14 on gather and tweened to the remaining
	 * count when a member is destroyed, so gaps close smoothly instead of jumping.
	 */
	private Value junkAmount;
	/**
	 * Orbiting junk in ring order; a list position matches the object's actual_index, which the
	 * destroy handling relies on when it shifts later entries down.
	 */
	private ArrayList junkObjects;
	private static final int junkCount = 14;
	
	public JunkMocopter() {
		super(MocopterType.JUNKMOCOPTER);
        addChild(junkRadius);
        junkAmount = new Value("junk_amount", 0f, Range.of(0f, (float) junkCount));
        addChild(junkAmount);
        junkObjects = new ArrayList();
	}
	
	@Override
	public final float[] getTraits() {
		return new float[]{0.8f, 0.25f, 0.4f, 0.4f, 1f};
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void update() {
		// Returns at once when initialized is set, so the stat and meter setup below runs only
		// while it is still false.
		if (initialized) return;
		super.update();
		health.setLimit(Range.of(0, 15));
		health.setValue(health.getMaximum());
		topLimit = 420f;
		boostCooldown = 0.5f;
		// One damping factor, 0.905, goes to both the velocity's decay and velocityDamping.
		velocity.decay = velocityDamping = 0.905f;
		isAnalog = false;
        boostSpeed = 2050f;
		shotCooldown = 1f;
		maxShots = 1;
		
        // The energy meter only exists when sceneGroup is null.
        if (sceneGroup == null) {
            energyBar = new EnergyMeter();
            energyBar.location.set(location.getX(), location.getY(), 3000f);
            energyBar.addChild(new Follow(this));
            energyBar.color.setColor(1f, 1f, 1f, 1f);
            // Starts from the stored value in mocopterCosts at this type's position in
            // mocopterTypes, the same slot tick writes back to.
            energyBar.value.setValue(LevelManager.mocopterCosts.get(LevelManager.mocopterTypes.indexOf(getMocopterType())));
            Engine.scene.add(energyBar);
        }
	}
	
	@Override
	public final void destroy() {
        // energyBar stays null when sceneGroup was set, and onDeath clears it.
        if (energyBar != null)
            energyBar.removeFromParent();
		super.destroy();
	}
	
	@Override
	public final void onDeath() {
        if (energyBar != null)
            energyBar.removeFromParent();
        energyBar = null;
        super.onDeath();
	}
	
	@Override
	public final void emitDebris() {
		// Each call adds two yellow TrailSprites near the mocopter that drift against its motion.
		int maxDebris = 2;
		for (int z=0; z<maxDebris; ++z) {
			TrailSprite spr = new TrailSprite(
					"part", new Color2(1f, 1f, 0.65f, 1f), new Color2(1f, 1f, 0.25f, 1f));
			spr.blendAmount = 0.2f+Geometry.randomSigned()*0.05f;
			// Placed 0.06 of the velocity ahead of the center, plus a random offset scaled by 50
			// on each axis, at z 2000.
			spr.location.set(
					location.getX()+velocity.x*0.06f+Geometry.randomSigned()*50f,
					location.getY()+velocity.y*0.06f+Geometry.randomSigned()*50f, 2000f);
			// Moves opposite the mocopter at a quarter of its speed; for example, velocity (400,
			// 0) gives (-100, 0).
			spr.location.velocity.setXY(-velocity.x*0.25f, -velocity.y*0.25f);
			
			spr.shrinkChildren = false;
			spr.fallSpeed = 0f;
			spr.spreadSpeed = 0f;
			spr.spawnSpread = 0f;
			
			Engine.scene.add(spr);
			// When moving horizontally, the sprite gets a random extra push on y away from the
			// mocopter's height; otherwise, including standing still, the push is on x away from
			// its center.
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
		// No shot while dead or without a meter, so nothing fires when sceneGroup was set or after
		// onDeath.
		if (isDead() || energyBar == null) return;
		// A shot costs 10; below that the meter snaps to 0.75 scale and springs back over 0.5 as a
		// refusal cue, and nothing is spent.
		if (energyBar.value.getValue() < 10f) {
            energyBar.scale.tweenTo(0.75f, 0.75f, 0f, EaseType.CONSTANT);
            energyBar.scale.tweenTo(1f, 1f, 0.5f, EaseType.ELASTICOUT);
			return;
		}
        energyBar.color.tweenTo(energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1f, 0.5f, EaseType.EXPOOUT);
        // previousValue gets a separate Value holding the amount before the cost, for example 35
        // while value drops to 25.
        energyBar.previousValue = new Value("previous_value", energyBar.value.getValue(), null);
        energyBar.value.subtract(10f);
		SoundPlayer.play(SoundPlayer.create("eye_beam",
        		Asset.get("snd/sfx/eye_beam")));
		++shotCount;
		
		// Facing comes from the head's horizontal scale: 0 or more gives 1, negative gives -1, and
		// this sign drives the velocity, spin, mirroring and eye offsets below.
		float dir = -1f;
		if (head.scale.getX() >= 0f) {
			dir = 1f;
		}
		
		Attack atk = new Attack("shot", this, null);
		int junkColor = Geometry.randomInt(0, 3);
		atk.graphics.setSprite(Asset.get("gfx/objects/junk/junk_"+junkColor));
		// Four extra junk sprites, junk_0 to junk_3, sit 16 units out at the four diagonal
		// corners, behind the main sprite at z -1.
		for (int z=0; z<4; ++z) {
            DrawableObject ast = DrawableObject.create("extra_junk");
            ast.graphics.setSprite(Asset.get("gfx/objects/junk/junk_"+z));
            if (z == 0) ast.location.set(-16, -16, -1);
            else if (z == 1) ast.location.set(16, -16, -1);
            else if (z == 2) ast.location.set(16, 16, -1);
            else if (z == 3) ast.location.set(-16, 16, -1);
            atk.addChild(ast);
        }
		atk.alliance = alliance;
		atk.hitData.power = 10f;
		atk.oneShot = true;
		atk.destroyWhenDead = true;
		atk.cullable = true;
		atk.useKnockback = true;
		atk.knockbackMode = KnockbackMode.RELATIVE;
		atk.knockbackForce = new float[]{1000f, 1000f};
		atk.location.set(location.getX(), location.getY()-6, location.getZ());
		atk.location.velocity.decay = 0.995f;
        // Flies at 1000 in the facing direction, losing speed through the 0.995 decay.
        atk.location.velocity.setXY(1000f*dir, 0);
        atk.location.velocity.setChildXY(0, 800f);
        atk.location.velocity.velocity.setChildXY(0, 800f);
        atk.rotation.velocity.setChildXY(dir, 0f);
		atk.scale.set(dir, 1);
		atk.hitGraphic =
			Asset.get("gfx/effect/purple_explosion_small");
		atk.hitSound = "snd/sfx/zap";
		atk.blockSound = "snd/sfx/elec_terrain_hit";
		atk.invincibilityTime = 0f;
		atk.addAttachment((DrawableObject) this);
		
        // Eye flashes are skipped when eyeOneX is -1; each flash kills itself when its animation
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
		
		// The shake effect starts its life timer at 0.25 on initialize and kills itself when that
		// timer finishes.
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
		
		// Hit sparks sit at z 999 and are killed on their first animation loop.
		DrawableObject ds = DrawableObject.create("hit_sparks");
		ds.graphics.setSprite(Asset.get("gfx/effect/rotating_electricity_purple"));
		ds.location.set(0, 0, 999);
		ds.addTrigger(new Trigger(
				"t_kill",
				new Event(null, EventType.GAME, "animation_loop"),
				new Event(null, EventType.GAME, "kill"),
				Scope.LOCAL));
		atk.addEffect((new Embedder(ds)));

		// Sends shot_die to this mocopter when the attack is destroyed.
		atk.addTrigger(new Trigger(
                "t_shot_reset",
                new Event(atk, EventType.GAME, "actor_destroyed"),
                new Event(this, EventType.GAME, "shot_die"),
                Scope.TARGET));
        
		Engine.scene.add(atk);
	}
	
	@SuppressWarnings("unchecked")
	private void flingOrGatherJunk() {
		if (isDead()) return;
		// Junk already orbiting: fling it outward and let it collide with terrain again
		if (junkObjects.size() > 0) {
			Iterator i = junkObjects.iterator();
			while (i.hasNext()) {
				JunkObject obj = (JunkObject) i.next();
				// The launch direction runs from the mocopter's center to the object, scaled to
				// 1500; junk 96 units to the right leaves at (1500, 0).
				Vector2 dir = new Vector2(
						obj.location.getX() - location.getX(),
						obj.location.getY() - location.getY());
				dir.normalize();
				dir.scale(1500f);
				obj.location.velocity.setXY(dir.getX(), dir.getY());
				// Clearing excludedGroups lets terrain collide again; the exclusions list of other
				// junk and this mocopter stays in place.
				obj.grounded = true;
				((Body) obj.get("attack_cbb")).excludedGroups = null;
				((Body) obj.get("junk_object_cbb")).excludedGroups = null;
			}
			// Emptying the list stops tick from placing these objects, so they keep their launch
			// velocity.
			junkObjects.clear();
			return;
		}
		
		// Gathering needs the meter and 20 energy; short of that, it gives the same scale pulse as
		// a refused shot.
		if (energyBar == null) return;
		if (energyBar.value.getValue() < 20f) {
            energyBar.scale.tweenTo(0.75f, 0.75f, 0f, EaseType.CONSTANT);
            energyBar.scale.tweenTo(1f, 1f, 0.5f, EaseType.ELASTICOUT);
			return;
		}
        energyBar.color.tweenTo(energyBar.color.red, energyBar.color.green, energyBar.color.blue, 1f, 0.5f, EaseType.EXPOOUT);
        energyBar.previousValue = energyBar.value;
        energyBar.value.subtract(20f);
		
		// The radius jumps to 2000 and eases to 96 over 1 unit; reaching the target raises
		// junk_radius_reached_target_value, which handleEvent uses to wake the objects.
		junkRadius.setValue(junkRadius.getMaximum());
		junkRadius.tweenTo(junkRadius.getMinimum(), 1f, EaseType.EXPOOUT);
		
		// With junkAmount at 14 and indices 0..13, tick spaces the new ring evenly.
		junkAmount.setValue((float) junkCount);
		
		for (int z=0; z<junkCount; ++z) {
			int junkColor = Geometry.randomInt(0, 3);
			JunkObject obj = new JunkObject();
			obj.graphics.setSprite(Asset.get("gfx/objects/junk/junk_"+junkColor));
			obj.addCollisionGroup("attack");
			obj.addCollisionGroup("junk_object");
			obj.alliance = alliance;
			obj.collidable = true;
			
			// Objects stay frozen in their own update until the radius tween ends; tick still
			// moves them.
			obj.needsUpdate = false;
			// The starting angle is z/14 of a full turn; for example, z = 7 gives pi, the side
			// opposite z = 0.
			float angle = (((float) z) / ((float) junkCount)) * (2f * (float) Math.PI);
			obj.location.set(
					location.getX() + junkRadius.getValue() * (float) Math.cos(angle),
					location.getY() + junkRadius.getValue() * (float) Math.sin(angle),
					location.getZ());
			obj.addTag("ungrabbable");
			obj.carrier = this;
			junkObjects.add(obj);
			Engine.scene.add(obj);
			
			// junk_index is the Value tick reads and may hold fractions while tweening;
			// actual_index keeps the whole target index used to shift later entries.
			obj.addChild(new Value("junk_index", z, null));
			obj.setProperty("actual_index", new Float(z));
		}
		
		// Orbiting junk ignores the other junk, this mocopter and terrain
		Iterator i = junkObjects.iterator();
		while (i.hasNext()) {
			JunkObject obj = (JunkObject) i.next();
			// Each object's exclusions list holds every ring member plus this mocopter, and both
			// of its bodies share that one list, just as they share the terrain-only
			// excludedGroups list.
			obj.update();
			
			((Body) obj.get("attack_cbb")).exclusions = new ArrayList();
			((Body) obj.get("attack_cbb")).exclusions.addAll(junkObjects);
			((Body) obj.get("attack_cbb")).exclusions.add(this);
							
			((Body) obj.get("junk_object_cbb")).exclusions =
				((Body) obj.get("attack_cbb")).exclusions;

			((Body) obj.get("attack_cbb")).excludedGroups = new ArrayList();
			((Body) obj.get("attack_cbb")).excludedGroups.add("terrain");
			
			((Body) obj.get("junk_object_cbb")).excludedGroups =
				((Body) obj.get("attack_cbb")).excludedGroups;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void handleEvent(Event event) {
		if (event.type == EventType.GAME) {
            // Reloads the meter from the stored cost and consumes the event; the checks below
            // still run for it.
            if (event.name.equals("refresh_energy_meter")) {
                if (energyBar != null)
                    energyBar.value.setValue(LevelManager.mocopterCosts.get(LevelManager.mocopterTypes.indexOf(getMocopterType())));
                event.consume();
            }
			// Only this mocopter's own radius tween wakes the ring.
			if (event.source == this && event.name.equals("junk_radius_reached_target_value")) {
				Iterator i = junkObjects.iterator();
				while (i.hasNext()) {
					Actor actor = (Actor) i.next();
					actor.needsUpdate = true;
				}
				event.markHandled();
			} else if (event.name.equals("actor_destroyed") && event.source != null && junkObjects.contains(event.source)) {
				int myIndex = junkObjects.indexOf(event.source);
				for (int z=myIndex+1; z<junkObjects.size(); ++z) {
					Float f = (Float) ((JunkObject) junkObjects.get(z)).getProperty("actual_index");
					((JunkObject) junkObjects.get(z)).setProperty("actual_index",
							Float.valueOf(f.floatValue()-1.0f));
					((Value) ((JunkObject) junkObjects.get(z)).get("junk_index")).tweenTo(
							f.floatValue()-1.0f, 0.5f, EaseType.CONSTANT); 
				}
				junkObjects.remove(event.source);
				junkAmount.tweenTo((float) junkObjects.size(), 0.5f, EaseType.HERMITE);
				event.markHandled();
			}
		}
		// C key down or controller north down runs flingOrGatherJunk; the matching up events are
		// only marked handled, so the base class does not see them.
		if (event.type == EventType.KEYBOARD) {
			if (event.name.equals("c_down")) {
				flingOrGatherJunk();
				event.markHandled();
			} else if (event.name.equals("c_up")) {
				event.markHandled();
			}
		} else if (event.type == EventType.CONTROLLER) {
			if (event.name.equals("north_down")) {
				flingOrGatherJunk();
				event.markHandled();
			} else if (event.name.equals("north_up")) {
				event.markHandled();
			}
		}
		// Only events left unhandled reach the base Mocopter handler.
		if (!event.isHandled()) super.handleEvent(event);
	}

	@Override
	public final void tick(float timeDelta) {
		super.tick(timeDelta);
		// Three radians per unit of timeDelta.
		orbitAngle += timeDelta * 3f;
		Actor obj;
		float angle;
		// Spread the junk evenly around the mocopter and rotate it over time
		for (int z=0; z<junkObjects.size(); ++z) {
			obj = (Actor) junkObjects.get(z);
			// The angle is junk_index / junkAmount of a full turn plus orbitAngle; index 3 of 12
			// with orbitAngle 1 gives pi/2 + 1.
			angle = (((Value) obj.get("junk_index")).getValue() / junkAmount.getValue()) * (2f * (float) Math.PI) + orbitAngle;
			obj.location.set(
					location.getX() + junkRadius.getValue() * (float) Math.cos(angle),
					location.getY() + junkRadius.getValue() * (float) Math.sin(angle),
					location.getZ());
		}
		// Saves the meter value into this type's mocopterCosts slot each tick, so update and
		// refresh_energy_meter restore it.
		if (energyBar != null)
		    LevelManager.mocopterCosts.set(LevelManager.mocopterTypes.indexOf(getMocopterType()), energyBar.value.getValue());
	}
}
