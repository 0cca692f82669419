package com.dranotec.engine;

/** The kind of game controller, which decides the button labels shown in prompts. */
public enum ControllerType
{
	XBOX360, PS4
}
