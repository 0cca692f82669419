/*
 * A single colored pixel sprite that bursts out with random sideways speed and a downward fall,
 * fades from its start color to its target color, and kills itself when that color is reached. On
 * each tick with a nonzero time scale it also spawns a TrailPart that copies its look, shrinks to
 * zero and then dies. Delta time is divided by the engine time scale, as in TrailPart.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Scope;
import com.dranotec.engine.EaseType;

public final class TrailSprite extends DrawableObject
{
	private Color2 startColor;
	private Color2 targetColor;
	public boolean shrinkChildren = true;
	public float fallSpeed = 700;
	public float spreadSpeed = 250;
	public float spawnSpread = 4;
	public float blendAmount;
	
	public TrailSprite(String name)
	{
		this(name, new Color2(1, 1, 1, 1), new Color2(1, 1, 0.5f, 1));
	}
	
	public TrailSprite(String name, Color2 color1, Color2 color2)
	{
		super(name);
		startColor = color1;
		targetColor = color2;
		scale.set(8, 8);
		// blendAmount is the fade duration. For example, randomSigned() returning 0.3 gives 0.5 +
		// 0.03 = 0.53.
		blendAmount = 0.5f + (Geometry.randomSigned() * 0.1f);
	}
	
	@Override
	public void update()
	{
		// All setup runs once, on the first update before the base class marks the sprite
		// initialized.
		if(initialized)
			return;
		
		super.update();
		quickDraw = true;
		graphics.setAsset(Asset.get("gfx/pixel"));
		color.set(startColor.red, startColor.green, startColor.blue, startColor.alpha);
		color.fadeTo(targetColor.red, targetColor.green, targetColor.blue, 1, blendAmount, EaseType.CONSTANT);
		addTrigger(new Trigger("kill", new Event(this, EventType.GAME, "reached_target_color"), new Event(this, EventType.GAME, "kill"), Scope.LOCAL));
		
		location.setXYZ(location.getX(), location.getY(), location.getZ());
		location.velocity.set(Geometry.randomSigned() * spreadSpeed, Geometry.randomSigned() * spreadSpeed);
		
		// A fallSpeed of 0 skips the fall component and leaves only the random spread velocity.
		if(fallSpeed != 0)
			location.velocity.setChildXY(0, fallSpeed);
		
		location.velocity.decay = 0.97f;
	}

	@Override
	public void tick(float deltaTime)
	{
		float timeScale = Engine.timeScale.getWrappedValue();

		if(timeScale == 0)
		{
			super.tick(deltaTime);
			return;
		}
		
		// Trail parts are spawned only past this point, so none appear while the time scale is 0.
		super.tick(deltaTime * (1/timeScale));
		
		TrailPart part = new TrailPart();
		part.location.setXYZ(location.getX() + (Geometry.randomSigned() * spawnSpread), location.getY() + (Geometry.randomSigned() * spawnSpread), location.getZ());
		part.graphics.setAsset(graphics.currentSprite.getAsset());
		part.scale.set(scale.getX(), scale.getY());
		part.color.set(color.red, color.green, color.blue, color.alpha);
		// The part's shrink duration is 0.5 - random() * 0.4; for example, random() of 0.25 gives
		// 0.4.
		part.scale.scaleTo(0, 0, 0.5f - (Geometry.random() * 0.4f), EaseType.CONSTANT);
		
		// When shrinkChildren is true, the part inherits 80% of the sprite's x velocity and 95% of
		// its y velocity.
		if(shrinkChildren)
			part.location.velocity.add(location.velocity.x * 0.8f, location.velocity.y * 0.95f);
			
		part.location.velocity.decay = 0.98f;
		part.addTrigger(new Trigger("kill", new Event(part, EventType.GAME, "reached_target_scale"), new Event(part, EventType.GAME, "kill"), Scope.LOCAL));
		// One part is added to the active scene per tick, and its own trigger removes it once it
		// reaches zero scale.
		Engine.scene.add(part);
	}
}
