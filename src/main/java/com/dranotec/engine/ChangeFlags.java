package com.dranotec.engine;

/** Which part of a transform changed, handed to Links.notifyChanged. */
public enum ChangeFlags
{
	LOCATION, ROTATION, SCALE, ORIGIN, ALL
}
