package com.dranotec.a.collision;

// Collision phases can either be used for detecting collisions
// or handling them
//
public enum PhaseMode
{
	/**
	 * DETECT only computes, RESOLVE only resolves, FULL does both in that order.
	 */
	DETECT,
	RESOLVE,
	FULL; // both
}
