package com.dranotec.a.collision;

/**
 * Used to identify which sides of a constraint are affected
 * The side can either be toward the first object,
 * the second object, or both.
 */
public enum ConstraintSide
{
	/**
	 * NONE turns off that kind of adjustment in solve.
	 */
	NONE,
	FIRST,
	SECOND,
	BOTH;
}
