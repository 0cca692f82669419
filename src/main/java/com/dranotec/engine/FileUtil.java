package com.dranotec.engine;

import com.dranotec.actor.Actor;
import com.dranotec.particle.Generator;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.particle.ParticleSystemObject;
import com.dranotec.particle.Vortex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Records and files. load turns one record ("&lt;Type&gt;" text) into its object: the engine's
 * own types here, the game's through config (EngineConfig). Files are written under
 * config.userPath, or the working directory when it is not set.
 */
public final class FileUtil
{
	/** The game's configuration, set at start-up. */
	public static EngineConfig config;
	/** The scene being written, if any. */
	public static GameObject scene;
	/** The document a SerializeThread writes into, if any. */
	public static DataWriter xdata;
	public static final BuildInfo buildInfo = new BuildInfo();

	private FileUtil()
	{
	}

	/** The object for one record, or null when its type is unknown or the game rejects it. */
	public static Object load(String record)
	{
		String type = new DataReader(record).header();
		switch (type)
		{
			case "<DrawableObject>": return DrawableObject.deserialize(record, null);
			case "<Text>": return Text.deserialize(record, null);
			case "<CButton>": return Menu.deserialize(record, null);
			case "<Line>": return Line.loadFromString(record);
			case "<Circle>":
			case "<Polygon>": return Shape.deserialize(record);
			case "<ParallaxArea>": return ParallaxArea.parse(record, null);
			case "<Actor>": return Actor.deserialize(record, null);
			case "<ParticleSystem>": return ParticleSystem.deserializeOnto(record, null);
			case "<ParticleSystemObject>": return ParticleSystemObject.deserializeOnto(record, null);
			case "<Generator>": return Generator.deserialize(record, null);
			case "<Gravity>": return Gravity.deserialize(record, null);
			case "<Vortex>": return Vortex.deserializeOnto(record, null);
			case "<Sprite>": return Sprite2.deserialize(record);
			case "<Symbol>": return Symbol.deserialize(record);
			case "<Replay>": return Replay.parseReplay(record, null);
			case "<ReplayFrame>": return ReplayFrame.parseFrame(record);
			case "<CValue>": return Value.parse(record, null);
			case "<Trigger>": return Trigger.read(record);
			case "<Event>": return Event.read(record);
			case "<Tween>": return Tween.fromString(record);
			case "<Path>": return Path.parse(record);
			case "<Velocity>": return Velocity.parse(record);
			case "<Rotation>": return Rotation.parse(record);
			default: break;
		}
		if (config == null)
		{
			return null;
		}
		Object object = config.loadObject(record);
		if (object instanceof GameObject && !config.isValid((GameObject) object))
		{
			return null;
		}
		return object;
	}

	/**
	 * The asset path of the prototype a record builds on: the value of its top-level key
	 * "type_path", or null when it has none.
	 */
	public static String getTypePath(String record)
	{
		DataReader reader = new DataReader(record);
		while (reader.hasNext())
		{
			String key = reader.next();
			String value = reader.next();
			if (key.equals("type_path"))
			{
				return value;
			}
		}
		return null;
	}

	/** Writes the object's record to the file at path. */
	public static void save(String path, GameObject object)
	{
		DataWriter writer = new DataWriter();
		object.serialize(writer);
		writeFile(path, writer.getText(), false);
	}

	/** Writes (or, with append, adds) text to the file at path, in UTF-8. */
	public static void writeFile(String path, String text, boolean append)
	{
		File base = config == null || config.userPath == null ? null : new File(config.userPath);
		File file = new File(base, path);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8))
		{
			out.write(text);
		}
		catch (IOException e)
		{
			Logger.log(LogLevel.MAJOR, "Could not write " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Text safe to store as a record value: '&lt;' and '&gt;' would be taken for record tags when
	 * a file is split, so they and '&amp;' become entities.
	 */
	public static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String unescape(String text)
	{
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** The analytics payload as it is sent; it is already Base64 text, so it passes unchanged. */
	public static String encode(String text)
	{
		return text;
	}

	/** Version, release stage and build number of this build. */
	public static final class BuildInfo
	{
		private BuildInfo()
		{
		}

		public String getVersion()
		{
			return "1.0";
		}

		public ReleaseStage getBuildType()
		{
			return config.releaseStage;
		}

		public int getBuildNumber()
		{
			return config.buildNumber;
		}
	}
}
