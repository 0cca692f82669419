package com.dranotec.actor;

// Information package for a hit
public final class HitData
{
	// Actor associated with the hit
	public Actor		target;

	// Damage dealt by attack
	public float		power;

	// Force and direction of knockback
	public Knockback	knockback;

	/**
	 * No constructor sets this, so it is false unless assigned.
	 */
	public boolean		sticky;

	// Time between repeated hits of one attack (set by LaserBeam)
	public float		hitDelay;

	// Descriptive tags
	private String[]	tags;

	// Direction of the hit
	private Direction	direction;


	public HitData()
	{
		target = null;
		power = 0;
		knockback = null;
		tags = null;
		Direction direction = Direction.NONE;
	}


	public HitData(float power)
	{
		this.power = power;
		target = null;
		knockback = null;
		tags = null;
	}


	public HitData(Actor target, float power)
	{
		this.target = target;
		this.power = power;
		knockback = null;
		tags = null;
	}


	public HitData(Actor target, float power, String[] tags)
	{
		this.target = target;
		this.power = power;
		this.tags = tags;
		knockback = null;
	}


	public HitData(Actor target, float power, String[] tags, Knockback knockback)
	{
		this.target = target;
		this.power = power;
		this.tags = tags;
		this.knockback = knockback;
	}


	public final boolean hasTag(String tag)
	{
		// Null tags give false. A null tag argument throws, since equals is called on it.
		if (this.tags == null)
			return false;
		for (String t : tags)
		{
			if (tag.equals(t))
				return true;
		}
		return false;
	}


	private HitData copyData()
	{
		// The copy shares the tags array with the original, but gets its own Knockback copy.
		HitData newData = new HitData(target, power, tags);
		if (knockback != null)
			newData.knockback = (Knockback)knockback.copy();
		newData.sticky = sticky;
		newData.hitDelay = hitDelay;

		return newData;
	}

	@Override
	public final Object clone()
	{
		// Returns a HitData built by copyData, not Object.clone.
		return copyData();
	}
}
