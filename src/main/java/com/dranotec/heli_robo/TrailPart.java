/*
 * A particle left behind by TrailSprite; it sets quickDraw on its first update and divides its
 * tick delta by the engine time scale, passing delta through unchanged when the scale is 0.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;

public final class TrailPart extends DrawableObject
{
	protected TrailPart()
	{
		super("part");
	}
	
	@Override
	public void update()
	{
		if(initialized)
			return;

		super.update();
		quickDraw = true;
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
		
		super.tick(deltaTime * (1/timeScale));
	}
}
