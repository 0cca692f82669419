package com.dranotec.a.collision;

/**
 * Constraints can operate on distances in a few different ways
 * * PUSH: The target distance is the smallest allowable, e.g. objects can't get closer together
 * * PULL: The target distance is the largest allowable, e.g. objects can't get farther apart
 * * EXACT: The target distance is enforced in both directions
 */
public enum ConstraintMode
{
	/**
	 * Comparisons are strict, so PUSH and PULL leave an exact threshold distance alone.
	 */
	PUSH,
	PULL,
	EXACT;
}
