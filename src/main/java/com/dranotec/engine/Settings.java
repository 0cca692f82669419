package com.dranotec.engine;

import java.util.HashMap;

/**
 * The user's settings (Engine.settings): master_volume, sfx_volume, music_volume and
 * particle_amount, as text. They are the properties of the first entry of dat/u_config (the file
 * the game config reads the user path from); keys missing there keep their defaults.
 */
public final class Settings
{
	private static final String[][] DEFAULTS = {
		{"master_volume", "1"}, {"sfx_volume", "1"}, {"music_volume", "1"}, {"particle_amount", "high"}
	};

	private final HashMap<String, String> values = new HashMap<String, String>();

	/** The defaults, overridden by the properties of dat/u_config's first entry. */
	static Settings load()
	{
		Settings settings = new Settings();
		Asset config = Asset.get("dat/u_config");
		Object entry = config.isBad() || config.isEmpty() ? null : config.get(0);
		for (String[] pair : DEFAULTS)
		{
			String value = pair[1];
			if (entry instanceof GameObject && ((GameObject)entry).hasProperty(pair[0]))
			{
				value = String.valueOf(((GameObject)entry).getProperty(pair[0]));
			}
			settings.values.put(pair[0], value);
		}
		return settings;
	}

	public boolean hasKey(String key)
	{
		return values.containsKey(key);
	}

	/** The setting's text, or null when it is not set. */
	public String getString(String key)
	{
		return values.get(key);
	}
}
