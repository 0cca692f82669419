package com.dranotec.actor;

import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Velocity;

// IMPLEMENTS: GameObject (extends)
public final class Knockback extends GameObject
{
	private Velocity	velocity;
	private boolean		moveTarget;

	// Creates a knockback effect. If 'moveTarget' is true, the attached object's
	// location offset is set to the initial force when attached. The force keeps
	// moving the object until the velocity decays below a set level.
	public Knockback(float x, float y, float decay, boolean moveTarget)
	{
		super("CKnockback");

		this.velocity = Velocity.obtain(x, y);
		this.velocity.decay = decay;
		this.moveTarget = moveTarget;
	}


	@Override
	public final void onActivate()
	{
		if (destroyed)
			return;
		super.onActivate();

		// Notify the attached object of the knockback
		((DrawableObject)this.parent).handleEvent(new Event(this, EventType.GAME, "knockback"));

		// The target's location offset is set to the initial force once, at attach.
		if (this.moveTarget)
			((DrawableObject)this.parent).location.velocity.setXY(velocity.x, velocity.y);
	}


	public final void reset(float x, float y, float decay)
	{
		velocity.setXY(x, y);
		velocity.decay = decay;
	}


	public final void scale(float scale)
	{
		velocity.setXY(velocity.x * scale, velocity.y * scale);
	}


	private float getX()
	{
		return velocity.x;
	}


	private float getY()
	{
		return velocity.y;
	}


	private float getDamping()
	{
		return velocity.decay;
	}


	@Override
	public final void update(float dt)
	{
		// Decay first, then move by the decayed velocity, then test. The test averages the component
		// magnitudes: 10,4 gives 7 and keeps going; 1.5,0.3 gives 0.9 and is removed.
		super.update(dt);

		// Decay the force
		velocity.update(dt);

		// Translate the object
		((DrawableObject)this.parent).location.translate(velocity.x * dt, velocity.y * dt);

		// Stop once the velocity has decayed below the threshold
		if ((Math.abs(velocity.x) + Math.abs(velocity.y)) / 2 < 1)
			removeFromParent();
	}


	// Returns a new Knockback with the same velocity.
	@Override
	public final Copyable copy()
	{
		return copyInto(null);
	}


	@Override
	public final Copyable copyInto(Copyable _newData)
	{
		// copyInto then overwrites the new object's velocity, so a passed-in target also takes
		// this velocity and decay.
		if (_newData == null)
			_newData = new Knockback(velocity.x, velocity.y, velocity.decay, moveTarget);
		Knockback newData = (Knockback)_newData;

		velocity.copyInto(newData.velocity);
		newData.moveTarget = moveTarget;

		return newData;
	}


	@Override
	public final Object clone()
	{
		// clone and copy return the same kind of fresh Knockback.
		return copyInto(null);
	}
}
