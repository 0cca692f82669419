/*
 * Names the four kinds of input: keyboard, controller, mouse and touch.
 */
package com.dranotec.heli_robo;

public enum InputType {
	KEYBOARD,
	CONTROLLER,
	MOUSE,
	TOUCH
}
