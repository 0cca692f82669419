package com.dranotec.engine;

/**
 * Process-wide flags.
 */
public final class GlobalState
{
	/** Set while a LevelStats writes its play statistics. */
	public static boolean writingAnalytics = false;

	private GlobalState()
	{
	}
}
