/*
 * Defines four constants, FREE, REST, OPEN and CLOSED, with no fields or behaviour.
 */
package com.dranotec.heli_robo;

public enum DoorState
{
	FREE,
	REST,
	OPEN,
	CLOSED;
}
