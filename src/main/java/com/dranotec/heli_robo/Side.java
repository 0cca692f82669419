/*
 * Left or right; Grabber uses it to choose its slide direction.
 */
package com.dranotec.heli_robo;

public enum Side {
	LEFT,
	RIGHT
}
