/*
 * Stores two parent objects and their colliding bodies, with a contact normal and contact point
 * that the constructor leaves null; the class only holds data.
 */
package com.dranotec.a.collision;

import com.dranotec.engine.Body;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Vector2;

public final class ContactPair
{
	// Basic pair data
	public DrawableObject bodyA;
	public DrawableObject bodyB;
	public Body colliderA;
	public Body colliderB;
	public Vector2 contactNormal;
	public float[] contactPoint;
	private Object userData;
	
	// Constructor
	//
	public ContactPair(DrawableObject parentA, DrawableObject parentB, Body objectA, Body objectB)
	{
		bodyA = parentA;
		bodyB = parentB;
		colliderA = objectA;
		colliderB = objectB;
		contactNormal = null;
		contactPoint = null;
	}
}
