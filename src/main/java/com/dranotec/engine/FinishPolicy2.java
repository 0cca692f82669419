package com.dranotec.engine;

// Says how the object behaves when progress >= time
public enum FinishPolicy2 { // for tweens
	NONE,	// stops (picks last value)
	REPEAT,	// repeat from start
	/**
	 * Swaps initial and target each time progress passes time.
	 */
	REVERSE	// reverse
}
