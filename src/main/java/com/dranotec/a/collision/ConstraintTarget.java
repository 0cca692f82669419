package com.dranotec.a.collision;

/**
 * Indicates whether a constraint is:
 * a distance between two bodies,
 * OR
 * a distance between a body and a point.
 */
public enum ConstraintTarget
{
	/**
	 * OBJECT needs second set; otherwise solving is skipped.
	 */
	POINT,
	OBJECT;
}
