package com.dranotec.actor;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.GameObject;

// IMPLEMENTS: GameObject (extends)
public final class Flicker extends GameObject
{
	/**
	 * Counts draw_start events; stopped is set on even counts, so every second draw is flagged.
	 */
	public int drawCount = 0;


	public Flicker()
	{
		this("CFlicker");
	}


	private Flicker(String name)
	{
		super(name);
	}


	@Override
	public final void onActivate()
	{
		if (destroyed)
			return;
		// attached must be a DrawableObject; enabling draw events is what lets onEvent receive
		// draw_start.
		super.onActivate();

		// Trigger the handleDrawEvent flag
		((DrawableObject)parent).handleDrawEvent = true;
		((DrawableObject)parent).handleDrawEvent = true;
	}


	@Override
	public final void handleEvent(Event event)
	{
		if (event.name.equals("draw_start"))
		{
			// Flag every second draw call
			drawCount += 1;
			if (drawCount % 2 == 0)
				event.data = Boolean.TRUE;
			event.stop();
		}

		if (!event.isConsumed())
			super.handleEvent(event);
	}
}
