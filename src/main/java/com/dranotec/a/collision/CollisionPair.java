package com.dranotec.a.collision;

import com.dranotec.engine.Body;
import com.dranotec.engine.Vector2;

// Struct for storing a pair of colliding bodies
//
public final class CollisionPair
{
	// First body
	public Body first;
	
	// Second body
	public Body second;
	
	public Vector2 contactNormal;
	
	public float[] contactPoint;
	
	// Custom data
	public Object userData;
	
	// Constructor
	//
	public CollisionPair(Body a, Body b)
	{
		first = a;
		second = b;
		contactNormal = null;
		contactPoint = null;
		userData = null;
	}
	
	/**
	 * Compares identities in either order, so (a, b) matches (b, a). equals() on bodies is never
	 * used.
	 */
	public final boolean isSamePair(CollisionPair other)
	{
		if ((first == other.first && second == other.second) ||
				(second == other.first && first == other.second))
			return true;
		
		return false;
	}
}
