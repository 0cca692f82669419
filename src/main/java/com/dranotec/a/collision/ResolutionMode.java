/*
 * Per-side setting that rules store and phases receive in resolvePairs.
 */
package com.dranotec.a.collision;

public enum ResolutionMode
{
	NONE,
	
	RESOLVE,
	
	CONSTRAIN;
}
