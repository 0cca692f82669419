/*
 * Spawns smoke particles from the owning Actor once its health drops. Above two thirds of maximum
 * health there is no smoke. Down to one third a puff comes every 0.70 s, and at or below one third
 * every 0.15 s. Each puff starts at a random spot in a spread area, drifts, grows and kills itself
 * when its animation stops.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Trigger;
import com.dranotec.actor.Actor;

public final class SmokeEmitter extends GameObject {
	private float interval = 0.75f;
	/**
	 * The timer starts at 0.75, so the first puff comes 0.75 s after smoking begins, whatever the
	 * interval.
	 */
	private float timer = this.interval;
	private boolean fixedSize;
	private float spreadWidth;
	private float spreadHeight;

	public SmokeEmitter() {
		super("CSmoke");
		this.fixedSize = false;
		// The -1 values are only placeholders, since tick replaces them with the owner's size
		// before each use.
		this.spreadHeight = this.spreadWidth = -1.0f;
	}

	public SmokeEmitter(final float spreadWidth, final float spreadHeight) {
		super("CSmoke");
		this.fixedSize = true;
		this.spreadWidth = spreadWidth;
		this.spreadHeight = spreadHeight;
	}
	
	@Override
	public final void update() {
		if( this.destroyed ) {
			return;
		}
		super.update();
	}

	@Override
	public final void handleEvent(final Event event) {
	}

	@Override
	public final void tick(final float delta) {
		super.tick(delta);

		// The owner must be an Actor, or the cast throws.
		final Actor owner = (Actor)this.getOwner();

		if( !this.fixedSize ) {
			this.spreadWidth = owner.getWidth();
			this.spreadHeight = owner.getHeight();
		}

		final float health = owner.health.getWrappedValue();
		final float max = owner.health.getMaximum();
		// For example, health 30 of 100 gives a ratio of 0.3, which is at most 1/3 and so selects
		// the 0.15 s interval.
		final float healthRatio = health / max;

		boolean smoke = false;
		if( healthRatio <= (1.0f / 3.0f) ) {
			smoke = true;
			this.interval = 0.15f;
		} else if( healthRatio <= (2.0f / 3.0f ) ) {
			smoke = true;
			this.interval = 0.70f;
		}
		
		if( smoke ) {
			// The timer only counts down while smoking and keeps its remaining time otherwise.
			this.timer -= delta;
			if( this.timer <= 0 ) {
				// The puff lands either 0.5 below or 0.5 above the owner's z, chosen at random.
				float z = owner.location.getZ() - 0.5f;
				if( Geometry.randomBoolean() ) {
					z += 1.0f;
				}
				
				this.timer = this.interval;

				final DrawableObject particle = DrawableObject.create("smoke");
				particle.graphics.setAsset(Asset.load("gfx/effect/dust"));
				particle.location.set(owner.location.getX() + (Geometry.randomFloat() * this.spreadWidth), owner.location.getY() + (Geometry.randomFloat() * this.spreadHeight), z);
				particle.location.velocity.set(0, -150);
				particle.scale.tweenTo(2f, 2f, 1f, EaseType.CONSTANT);
	
				// The trigger turns the particle's own animation_stop event into kill, so each
				// puff removes itself once its dust animation ends.
				particle.addTrigger(new Trigger("kill", new Event(particle, EventType.GAME, "animation_stop"), new Event(particle, EventType.GAME, "kill"), Scope.LOCAL));
	
				Engine.scene.add(particle);
			}
		}
	}
}
