package com.dranotec.engine;

/** The kind of machine the engine runs on (Engine.platform). */
public enum Platform
{
	DESKTOP, ANDROID
}
