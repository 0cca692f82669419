package com.dranotec.engine;

/**
 * Text defaults to CENTER. TOP and BOTTOM shift by half the height.
 */
public enum VerticalAlign {
	CENTER, TOP, BOTTOM,
	// not pinned to a screen side (Window)
	NONE
}
