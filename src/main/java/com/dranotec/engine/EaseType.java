package com.dranotec.engine;

// Indicates interpolation type (also used by Path)
public enum EaseType {
	/**
	 * Tween.interpolate returns zeros for any value it has no branch for.
	 */
	CONSTANT,
	EASEIN,
	EASEOUT,
	HERMITE,
	EXPOIN,
	EXPOOUT,
	EXPOINOUT,
	ELASTICOUT,
	BOUNCEOUT;
	
}
