/*
 * A fixed member that moves each movable object and particle by its x and y velocity values times
 * elapsed time, shifting location directly rather than adding to velocity.
 */
package com.dranotec.particle;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Value;

public final class Wind extends ParticleSystemObject
{
	private Value xVelocity;
	private Value yVelocity;
	
	private Wind(String name, Value xv, Value yv)
	{
		super(name);
		
		xVelocity = xv;
		yVelocity = yv;
		
		isMovable = false;
		
		addValue(xVelocity); 
		addValue(yVelocity);
	}
	
	// Method to determine force each object has on every other.
	@Override
	public final void applyEffect(DrawableObject dro, float dt)
	{
		if ((dro instanceof ParticleSystemObject) && !((ParticleSystemObject) dro).isMovable)
		{
			return;
		}
		
		// ParticleSystems are not moved. Example: xVelocity 4 and dt 0.5 shift x by 2.
		if (!(dro instanceof ParticleSystem))
		{
			dro.location.translate(xVelocity.getWrappedValue() * dt, yVelocity.getWrappedValue() * dt, 0.0f);
		}
	}
}
