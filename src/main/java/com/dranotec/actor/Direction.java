package com.dranotec.actor;

/**
 * The way an actor faces; saved and set by name (valueOf/toString).
 */
public enum Direction
{
	UP,
	DOWN,
	LEFT,
	RIGHT,
	UPLEFT,
	UPRIGHT,
	DOWNLEFT,
	DOWNRIGHT,
	NONE;
}
