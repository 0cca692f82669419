package com.dranotec.actor;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Geometry;

// IMPLEMENTS: GameObject (extends)
public final class Wobble extends GameObject
{
	private float scale;

	// Creates a wobbling effect on the DrawableObject
	public Wobble(String name, float scale)
	{
		super(name);

		this.scale = scale;
	}


	/**
	 * Resets the origin so the object does not keep its last wobble offset after removal.
	 */
	@Override
	public final void onDeactivate()
	{
		// Reset the wobble offset
		if (this.parent != null)
			((DrawableObject)(this.parent)).origin.setXY(0, 0);
		super.onDeactivate();
	}


	private void setScale(float scale)
	{
		this.scale = scale;
	}


	private float getScale()
	{
		return scale;
	}


	private void resetOffset()
	{
		((DrawableObject)(this.parent)).origin.setXY(0, 0);
	}


	/**
	 * X and Y each take their own getSine() call times scale, and the origin is set before
	 * super.update runs.
	 */
	@Override
	public final void update(float dt)
	{
		// Apply a small wobble to the DrawableObject
		((DrawableObject)(this.parent)).origin.setXY(
			Geometry.getSine() * scale,
			Geometry.getSine() * scale);

		super.update(dt);
	}


	@Override
	public final void handleEvent(Event event)
	{
		super.handleEvent(event);
	}
}
