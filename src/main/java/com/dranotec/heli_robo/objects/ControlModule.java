/*
 * Implements a destructible switch actor. When its health reaches zero it posts a channel_toggle
 * event carrying its channel number, or gate_unlock when the multilock flag is set, so listeners
 * on that channel such as Conveyor react. update caches the child named "active" into activeObject
 * and must run before tick or takeDamage, which dereference it. Health at or below two-thirds adds
 * smoke, and low health flashes the active sprite red. Death either swaps at once to the
 * "destroyed" child or, with fully_destroy set, plays a two-second multi-explosion before
 * exploding and removing the actor.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.MultiExplosion;
import com.dranotec.heli_robo.SmokeEmitter;
import com.dranotec.heli_robo.TrailSprite;

public final class ControlModule extends Actor {
	
	/**
	 * Channel number sent with the destruction event; stays -1 unless load reads a channel key.
	 */
	private int channel;
	/**
	 * When true, death waits out destroyTimer with a multi-explosion and then removes the actor;
	 * when false the wreck stays in the scene.
	 */
	private boolean fullyDestroy;
	private boolean isDestroyed;
	
	/**
	 * Seconds left in the fully_destroy countdown, reduced by dt in tick; starts at 2.0 and is
	 * copied, so a clone taken mid-countdown resumes where it was.
	 */
	private float destroyTimer;
	/**
	 * Refreshed from the child named "active" on each update; null until the first update.
	 */
	private DrawableObject activeObject;
	
	private ControlModule(String name) {
		super(name);
		destroyTimer = 2.0f;
		cullable = true;
		needsRedraw = true;
		channel = -1;
		fullyDestroy = false;
		isDestroyed = false;
		this.removesChildrenOnDeath = false;
	}
	
	@Override
	public final void update() {
		if(paused) return;
		
		super.update();
		
		activeObject = getChildByName("active");
		
		// Reapplied every update, so a module loaded with is_destroyed true shows its wreck from
		// its first frame.
		if(isDestroyed) {
			activeObject.isInvisible = true;
			getChildByName("base").isInvisible = true;
			getChildByName("destroyed").isInvisible = false;
		}
		
		setProperty("weight", Float.valueOf(29.0f));
		
		Event.register(this, EventType.GAME);
	}
	
	/** Forward children to the active gameObject. */
	@Override
	public final void forward(GameObject child) {
		// Bodies and smoke emitters always attach to the module itself; other children go under
		// the active sprite, or fall back to the module before the first update has cached it.
		if(activeObject == null || child instanceof Body || child instanceof SmokeEmitter) {
			super.forward(child);
		} else {
			activeObject.forward(child);
		}
	}

	/**
	 * Marks the module destroyed, signals its channel, swaps to the destroyed
	 * sprite and stores its collision body.
	 */
	private void markDestroyed() {
		isDestroyed = true;
		// The multilock flag picks gate_unlock over channel_toggle; either way the payload is the
		// channel number.
		if(!this.hasFlag("multilock")) {
			Event.post(new Event(this, EventType.GAME, "channel_toggle",
					Integer.valueOf(channel)));
		} else {
			Event.post(new Event(this, EventType.GAME, "gate_unlock",
					Integer.valueOf(channel)));
		}
		
		activeObject.isInvisible = true;
		getChildByName("base").isInvisible = true;
		getChildByName("destroyed").isInvisible = false;
		
		Body cbb = (Body)findChild("actor_cbb");
		// The group name is the body's own name with "_cbb" removed, so "actor_cbb" joins group
		// "actor".
		CollisionSystem.addToGroup(cbb.name.replace("_cbb", ""), cbb);
		// With fully_destroy set, object_die is posted by explode instead, so each death path
		// posts it once.
		if(!fullyDestroy) { Event.post(new Event(this, EventType.GAME, "object_die")); }
	}
	
	private void explode() {
		ControlModule a = this;
		// Effects spawn only while the module is on camera, but object_die and removal happen
		// either way.
		if(isInView(Engine.camera)) {
			DrawableObject explosion = DrawableObject.create("explosion");
			explosion.graphics.setAsset(Asset.load("gfx/effect/explosion2"));
			explosion.location.addXYZ(a.location.getX(), a.location.getY(), 2000.0f);
			// The explosion sprite kills itself when its animation stops.
			explosion.addTrigger(new Trigger("kill",
					new Event(explosion, EventType.GAME, "animation_stop"),
					new Event(explosion, EventType.GAME, "kill"), Scope.LOCAL));
			Engine.scene.add(explosion);
			
			LevelManager.spawnJunkPieces(a.location.getX(), a.location.getY(), 40.0f);
			for(int i=0;i<30;i++) {
				TrailSprite ts = new TrailSprite("part",
						new Color2(1.0f,1.0f,1.0f,1.0f),new Color2(1.0f,0.75f,0.5f,1.0f));
				ts.location.addXYZ(a.location.getX(), a.location.getY(), 1999.0f);
				// Each of the 30 sparks gets x velocity random()*500 and y velocity
				// random()*500-300, so y is shifted 300 toward negative.
				ts.location.velocity.setXY(Geometry.random() * 500,
						Geometry.random() * 500 - 300);
				ts.shrinkChildren = false;
				Engine.scene.add(ts);
			}
			SoundPlayer.play2(SoundPlayer.create("explosion",Asset.load("snd/sfx/explosion1")));
			
		}
		Event.post(new Event(this, EventType.GAME, "object_die"));
		this.removeFromParent();
	}
	
	@Override
	public final void takeDamage(HitData hit) {
		if(hit.knockback != null) {
			// Knockback is zeroed before the base handler applies the hit, so the hit carries no
			// push.
			hit.knockback.reset(0,0,0);
		}
		super.takeDamage(hit);
		// Health fraction; for example 40 of 100 gives 0.4, which misses the first branch and
		// takes the second.
		float percent = health.getCurrent() / health.getMax();

		if(percent <= 0.33333334f) {
			// Smoke is added only while no descendant named CSmoke exists.
			if(getDescendant("CSmoke") == null) {
				forward(new SmokeEmitter(activeObject.graphics.getWidth()*0.5f,
						activeObject.graphics.getHeight()*0.7f));
			}
		} else if(percent <= 0.6666667f) {
			if(getDescendant("CSmoke") == null) {
				forward(new SmokeEmitter(activeObject.graphics.getWidth()*0.5f,
						activeObject.graphics.getHeight()*0.7f));
			}
		}
	}
	
	@Override
	public final void handleEvent(Event event) {
		// Events already consumed elsewhere stop here instead of reaching the base handler.
		if(!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	@Override
	public final void tick(float dt) {
		// Hidden modules skip ticking entirely, including colour flashing and the death countdown.
		if(!isVisible()) { return; }
		super.tick(dt);

		float pct = health.getCurrent() / health.getMax(), time = Engine.getTime();
		
		// Reset to white every tick, so a red flash lasts a single tick.
		activeObject.color.set(1.0f,1.0f,1.0f,1.0f);
		
		// Below 20% health the sprite flashes at engine times divisible by 4, and below 50% at
		// times divisible by 16; at 30% health only the slower flash applies.
		if(pct <= 0.2f && time % 4.0f == 0.0f) {
			activeObject.color.set(1.0f,0.0f,0.0f,1.0f);
		} else if(pct <= 0.5f && time % 16.0f == 0.0f) {
			activeObject.color.set(1.0f,0.0f,0.0f,1.0f);
		}
		
		// isDestroyed is set only by markDestroyed, so during the fully_destroy countdown this
		// block runs every tick.
		if(health.getCurrent() <= 0 && !isDestroyed) {
			if(!fullyDestroy) {
				markDestroyed();
			} else {
				// The CMultiExplosion lookup makes the explosion and sprite swap happen once, on
				// the first tick of the countdown.
				if(getChildByName("destroyed").getDescendant("CMultiExplosion") == null) {
					MultiExplosion me = new MultiExplosion(0.15f,
							activeObject.graphics.getWidth()*0.5f,
							activeObject.graphics.getHeight()*0.7f);
					me.scale = 0.96f;
					getChildByName("destroyed").forward(me);
					activeObject.isInvisible = true;
					getChildByName("base").isInvisible = true;
					getChildByName("destroyed").isInvisible = false;
				}
				// With dt of 0.5, the default 2.0 seconds run out on the fourth tick.
				destroyTimer -= dt;
				if(destroyTimer <= 0.0f) {
					getChildByName("destroyed").removeChild("CMultiExplosion");
					// markDestroyed runs before explode, so the channel event and collision
					// grouping happen before the actor is removed.
					markDestroyed();
					explode();
				}
			}
		}
	}
	
	private static ControlModule deserializeNew(final String data) {
		return load(data, null);
	}
	
	public static ControlModule load(final String data, ControlModule container) {
		DataReader reader = new DataReader(data);
		// A type mismatch only posts an error report; parsing carries on with the same reader.
		if(!reader.readType().equals("<ControlModule>")) {
			final ErrorReport e = ErrorReport.create("data_cast_fail");
			e.addDetail(reader.readType()+" =/= <ControlModule>");
			Event.post(null, EventType.ERROR, "data_cast_fail", e);
		}
		ControlModule a = container;
		// Without a container a new instance named "obj" is created; otherwise fields are written
		// into the one given.
		if(a == null) { a = new ControlModule("obj"); }
		while(reader.hasNext()) {
			String key = reader.nextKey();
			
			if(key.equals("channel")) {
				a.channel = reader.readInt();
			} else if(key.equals("fully_destroy")) {
				a.fullyDestroy = reader.readBoolean();
			} else if(key.equals("is_destroyed")) {
				a.isDestroyed = reader.readBoolean();
			} else
			
			if(key.equals("base")) {
				// The base key holds nested Actor data, which is applied to this same instance.
				Actor.deserialize(reader.nextKey(), a);
				
			} else if(key.equals("deserialize_action")) {
				// The deserialize_action text is stored as a property keyed "<ControlModule>".
				a.setProperty("<ControlModule>", reader.nextKey());
			}
		}
		
		return a;
	}
	
	@Override
	public final Copyable copy() {
		ControlModule clone = new ControlModule(name);
		return copyInto(clone);
	}
	@Override
	public final Copyable copyInto(Copyable item) {
		if(item == null) { item = new ControlModule(new String(name)); }
		ControlModule a = (ControlModule)item;
		// activeObject is not copied; the clone fetches its own on its first update.
		super.copyInto(a);
		a.channel = channel;
		a.fullyDestroy = fullyDestroy;
		a.isDestroyed = isDestroyed;
		a.destroyTimer = destroyTimer;
		return a;
	}
	@Override
	public final Object clone() { return copy(); }
}
