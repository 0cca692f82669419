/*
 * Checks its parent's visibility on every update and sends the parent "became_visible" or
 * "became_invisible" only on frames where visibility flips. wasVisible starts true, so a parent
 * already hidden on the first update gets an immediate "became_invisible".
 */
package com.dranotec.engine;

public final class VisibilityListener extends GameObject
{
	private boolean wasVisible = true;
	private boolean initialized = false;

	public VisibilityListener()
	{
		super("CVisibilityListener");
		return;
	}

	@Override
	public final void update(float frameTime)
	{
		super.update(frameTime);
		boolean isVisible = ((DrawableObject)this.parent).isVisible();
		Event event = null;
		if(!this.wasVisible && isVisible)
		{
			event = new Event(this.parent, EventType.GAME, "became_visible");
		}
		else if(this.wasVisible && !isVisible)
		{
			event = new Event(this.parent, EventType.GAME, "became_invisible");
		}
		if(event != null)
		{
			this.parent.handleEvent(event);
		}
		this.wasVisible = isVisible;
		return;
	}
}
