/*
 * Range treatment for Value: NORMAL clamps the stored value, while LOOPING keeps it as is and
 * wraps it only when it is read.
 */
package com.dranotec.engine;

public enum ValueBehavior
{
	NORMAL,
	LOOPING
}
