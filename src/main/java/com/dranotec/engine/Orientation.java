package com.dranotec.engine;

/** Whether the screen is wider than tall (LANDSCAPE) or not (PORTRAIT). */
public enum Orientation
{
	LANDSCAPE, PORTRAIT
}
