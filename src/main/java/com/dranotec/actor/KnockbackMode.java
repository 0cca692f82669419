package com.dranotec.actor;

/**
 * How an attack pushes its target: RELATIVE pushes away from the attack, OBJECT by the target's
 * facing direction.
 */
public enum KnockbackMode
{
	RELATIVE,
	OBJECT;
}
