/*
 * Kinds of events; Event.send delivers each only to objects registered for its type.
 */
package com.dranotec.engine;

public enum EventType
{
	NONE, GAME, SYSTEM, ERROR, GUI, KEYBOARD, MOUSE, CONTROLLER, GETTER, SETTER, NETWORK
}
