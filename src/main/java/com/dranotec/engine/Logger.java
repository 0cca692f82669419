package com.dranotec.engine;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Console log with a level filter: messages below Logger.level (MAJOR by default) are dropped. */
public final class Logger
{
	public static boolean debug = false;
	public static boolean verbose = false;
	public static LogLevel level = LogLevel.MAJOR;
	public static String tag = "engine";

	private Logger()
	{
	}

	public static void log(String message)
	{
		log(LogLevel.MAJOR, message);
	}

	public static void log(LogLevel messageLevel, String message)
	{
		if(messageLevel.ordinal() >= level.ordinal() || verbose)
		{
			System.out.println("[" + tag + "] " + message);
		}
	}

	public static void info(String message)
	{
		log(LogLevel.MAJOR, message);
	}

	/** Date and time for file names, e.g. 2026-12-17_06-53-33. */
	public static String timestamp()
	{
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
	}
}
