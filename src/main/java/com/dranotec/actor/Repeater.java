package com.dranotec.actor;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.GameObject;

// Hits the actor repeatedly, with an input object and hit data
public class Repeater extends GameObject
{
	private int remaining;
	private float interval, timer;
	private HitData hitData;

	private DrawableObject owner;


	public Repeater(String name, int repeats, float interval, HitData hitData)
	{
		super(name);

		this.remaining = repeats;
		this.interval = interval;
		// The timer starts full, so the first hit lands one interval after attach, not at once.
		this.timer = interval;
		this.hitData = hitData;
		this.owner = null;
	}


	protected void fire()
	{
		((Actor)parent).takeDamage(hitData);
	}


	protected void finish()
	{
		removeFromParent();
	}


	@Override
	public final void update(float dt)
	{
		timer -= dt;
		if (timer <= 0)
		{
			// Adding instead of resetting keeps leftover time, yet a long dt still fires only once
			// per update. Example: 3 repeats at 0.5 hit at 0.5, 1.0 and 1.5.
			timer += interval;
			remaining -= 1;
			fire();

			// End once the actor's health is depleted, or repeat count has hit 0.
			if ((remaining <= 0)
					|| (((Actor)parent).health.getValue() <= 0))
			{
				finish();
			}
		}
	}
}
