/*
 * Plays small explosions one after another around its parent drawable. Each one comes with a sound
 * and is a separate "explosion" object added to the scene. A LOCAL trigger turns that object's
 * "animation_stop" into "kill", so each explosion removes itself once its animation ends. update
 * counts the cooldown down and schedules each next explosion.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Scope;

public final class MultiExplosion extends GameObject {
	private float cooldown;
	private float interval;
	private float elapsed;
	public float offsetY;
	public float scale;
	private DrawableObject owner;
	/**
	 * Spread per axis; -1 means the owner's average size is used instead.
	 */
	private float spreadX = -1.0f;
	private float spreadY = -1.0f;
	
	
	public MultiExplosion(float i) {
		super("CMultiExplosion");
		this.cooldown = 0.0f;
		this.interval = i;
		this.scale = 1.0f;
		this.elapsed = 0.0f;
		this.offsetY = 0.0f;
		this.spreadX = -1.0f;
		this.spreadY = -1.0f;
	}
	
	public MultiExplosion(float i, float sx, float sy) {
		this(i);
		this.spreadX = sx;
		this.spreadY = sy;
	}
	
	@Override
	public final void onActivate() {
		
		super.onActivate();
		
		// The owner is only set here, so update must not run before activation, or spawnExplosion
		// has no owner.
		this.owner = (DrawableObject)this.getParent();
	}
	
	private void spawnExplosion() {
		SoundPlayer s = SoundPlayer.create("explosion_small", Asset.get("snd/sfx/explosion_small"));
		s.setVolume2(0.75f);
		SoundPlayer.play(s);
		float[] coords;
		
		coords = owner.location.getPosition();
        
        DrawableObject explosion = DrawableObject.create("explosion");
        explosion.graphics.setAsset(Asset.get("gfx/effect/explosion2_small"));
        explosion.graphics.currentSprite.playSpeed = 120.0f;
        
        // A spread of -1 means: use the owner's size
        explosion.location.setPosition(coords[0] + 0.0f + Geometry.random() * (this.spreadX == -1.0f ? this.owner.getAverageSize() : this.spreadX), coords[1] + this.offsetY + Geometry.random() * (this.spreadY == -1.0f ? this.owner.getAverageSize() : this.spreadY), 2000.0f);
        
        Trigger t = new Trigger("kill",
				new Event(explosion, EventType.GAME, "animation_stop"),
				new Event(explosion, EventType.GAME, "kill"),
				Scope.LOCAL
		);
        
        explosion.addTrigger(t);
        
        Engine.scene.add(explosion);
	}
	
	@Override
	public final void update(float delta) {
		super.update(delta);
		
		this.cooldown -= delta;
		// The cooldown starts at 0, so the first update spawns at once. Each spawn multiplies
		// interval by scale first: interval 1.0 with scale 0.9 gives gaps of 0.9, 0.81, 0.729…
		// seconds, and scale 1.0 keeps them constant.
		if(cooldown <= 0.0f) {
			this.interval *= this.scale;
			this.cooldown = this.interval;
			this.spawnExplosion();
		}
	}
}
