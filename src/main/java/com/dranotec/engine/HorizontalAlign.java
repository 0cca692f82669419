package com.dranotec.engine;

/**
 * Text defaults to CENTER. LEFT and RIGHT shift by half the width.
 */
public enum HorizontalAlign {
	CENTER, LEFT, RIGHT,
	// not pinned to a screen side (Window)
	NONE
}
