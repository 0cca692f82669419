/*
 * Keeps the parent Actor invincible while a timer runs and, when blinking, flips its visibility
 * once per engine frame; when time is up it removes itself, and deactivation restores the parent's
 * invincible and visible flags. The parent is cast to Actor, so this must be attached to one.
 */
package com.dranotec.actor;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.GameObject;

// IMPLEMENTS: GameObject (extends)
public final class Invincibility extends GameObject
{
	private float		timeLeft;
	private int			lastBlink;
	private boolean		blinking;
	private boolean		flagged;

	// Make an actor invincible for a certain amount of time when hit
	public Invincibility(float time)
	{
		super("CInvincibility");

		timeLeft = time;
		lastBlink = -1;
		flagged = false;
		blinking = true;
	}


	// Invincibility without the blinking effect
	public Invincibility(float time, boolean damage)
	{
		this(time);
		blinking = false;
	}


	@Override
	public final void onActivate()
	{
		if (destroyed)
			return;
		super.onActivate();
		((Actor)parent).invincible = true;
		((Actor)parent).needsRedraw = true;
	}


	@Override
	public final void onDeactivate()
	{
		((Actor)parent).invincible = false;
		((DrawableObject)parent).isInvisible = false;

		// Flags are reset first so a parent removed mid-blink is left visible.
		super.onDeactivate();

		((Actor)parent).needsRedraw = false;
	}


	@Override
	public final void update(float dt)
	{
		super.update(dt);
		// With time 0.25 and dt 0.1, updates leave 0.15, then 0.05, then -0.05, which triggers
		// removal.
		timeLeft -= dt;

		if (timeLeft > 0)
		{
			((Actor)parent).invincible = true;

			// Comparing with the frame count limits toggling to once per frame, even if update
			// runs twice in it.
			if (blinking && (lastBlink != Engine.getFrameCount()))
			{
				lastBlink = Engine.getFrameCount();
				((DrawableObject)parent).isInvisible = !((DrawableObject)parent).isInvisible;
			}
		}
		else
			removeFromParent();
	}
}
