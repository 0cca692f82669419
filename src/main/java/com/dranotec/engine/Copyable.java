package com.dranotec.engine;

/**
 * Base of everything that can be copied or kept in an ObjectPool. copy() makes a new instance;
 * copyInto(dest) fills an existing one and returns it.
 */
public abstract class Copyable
{
	/** Set while the object sits unused in its pool. */
	public boolean free = false;
	/** Only pooled objects are taken back by ObjectPool.release. */
	public boolean pooled = true;
	/** Set once the object has been handed back to its pool. */
	public boolean released = false;

	/** A new copy; by default built through createCopy, createEmpty and copyInto(null). */
	public Copyable copy()
	{
		return createCopy();
	}

	/** Fills dest (a new instance when null) with this object's state and returns it. */
	public Copyable copyInto(Copyable dest)
	{
		return dest;
	}

	public Copyable createCopy()
	{
		return createEmpty();
	}

	public Copyable createEmpty()
	{
		return copyInto(null);
	}

	@Override
	public Object clone()
	{
		return copy();
	}
}
