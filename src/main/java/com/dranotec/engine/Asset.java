package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.utils.Disposable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A resource read from the program's files (beside it or on its classpath), named by its path
 * without extension and kept in a cache by Asset.load. The first part of the path says what it is:
 * <ul>
 * <li>gfx/...: path.png is a TEXTURE whose data 0 is a Frame; path.dat holding a &lt;Sprite&gt;
 * record is a SPRITE. Neither gives a blank 64x64 placeholder (gfx/pixel: opaque white 1x1).</li>
 * <li>fnt/...: path.fnt is a FONT whose data 0 is a Font; missing gives libGDX's built-in font.</li>
 * <li>snd/... (music under snd/music/): path.ogg, .wav or .mp3 is an SFX or MUSIC asset whose data
 * 0 is a libGDX Sound or Music; missing gives one that plays nothing.</li>
 * <li>anything else: path.dat is an OBJECT asset holding the objects of the file's top-level
 * records (FileUtil.load); a missing or unreadable file gives an empty asset that isBad().</li>
 * </ul>
 * Loading may run on a background thread (AssetLoadThread): textures are only made on the GL
 * thread, by Frame.load or processQueue.
 */
public final class Asset
{
	private static final HashMap<String, Asset> cache = new HashMap<String, Asset>();
	/** Frames read since the last processQueue. */
	private static final ArrayList<Frame> uploads = new ArrayList<Frame>();
	private static final int PLACEHOLDER_SIZE = 64;

	private final String name;
	private AssetType type;
	private final ArrayList<Object> data = new ArrayList<Object>();
	private boolean bad;

	private Asset(String name, AssetType type)
	{
		this.name = name;
		this.type = type;
	}

	/** The cached asset of path, read on first use. */
	public static Asset load(String path)
	{
		synchronized (cache)
		{
			Asset cached = cache.get(path);
			if (cached != null)
			{
				return cached;
			}
		}
		Asset asset = open(path);
		synchronized (cache)
		{
			Asset cached = cache.get(path);
			if (cached != null)
			{
				free(asset);
				return cached;
			}
			cache.put(path, asset);
			if (asset.type == AssetType.TEXTURE)
			{
				synchronized (uploads)
				{
					uploads.add((Frame) asset.get(0));
				}
			}
		}
		return asset;
	}

	/** Disposes the player or font of an asset that is not kept. */
	private static void free(Asset asset)
	{
		if (asset.type == AssetType.MUSIC || asset.type == AssetType.SFX || asset.type == AssetType.FONT)
		{
			Object item = asset.get(0);
			if (item instanceof Disposable)
			{
				((Disposable) item).dispose();
			}
		}
	}

	public static Asset get(String path) { return load(path); }

	/** LOADED once load(path) has finished, until release(path). */
	public static LoadState getState(String path)
	{
		synchronized (cache)
		{
			return cache.containsKey(path) ? LoadState.LOADED : LoadState.UNLOADED;
		}
	}

	/** Drops path from the cache and frees its texture, player or font. */
	public static void release(String path)
	{
		Asset asset;
		synchronized (cache)
		{
			asset = cache.remove(path);
		}
		if (asset != null && asset.type == AssetType.TEXTURE)
		{
			((Frame) asset.get(0)).dispose();
		}
		else if (asset != null)
		{
			free(asset);
		}
	}

	/** Makes the textures of the frames read since the last call. GL thread only. */
	public static void processQueue()
	{
		ArrayList<Frame> frames;
		synchronized (uploads)
		{
			frames = new ArrayList<Frame>(uploads);
			uploads.clear();
		}
		for (Frame frame : frames)
		{
			frame.load();
		}
	}

	/** An asset made in code, not cached. */
	public static Asset create(String name, AssetType type, Object item)
	{
		Asset asset = new Asset(name, type);
		asset.data.add(item);
		return asset;
	}

	/** The lines of a text file, read afresh; a missing file gives an empty asset that isBad(). */
	public static Asset read(String path, FileLocation location)
	{
		Asset asset = new Asset(path, AssetType.TEXT);
		FileHandle file = Gdx.files.getFileHandle(path, location.type);
		if (!file.exists())
		{
			asset.bad = true;
			return asset;
		}
		for (String line : file.readString("UTF-8").split("\r?\n"))
		{
			asset.data.add(line);
		}
		return asset;
	}

	private static Asset open(String path)
	{
		if (path.startsWith("gfx/") || path.contains("/gfx/"))
		{
			return openImage(path);
		}
		if (path.startsWith("fnt/"))
		{
			return openFont(path);
		}
		if (path.startsWith("snd/") || path.startsWith("sound/"))
		{
			return openSound(path);
		}
		return openRecords(path);
	}

	private static Asset openImage(String path)
	{
		FileHandle file = find(path, ".png");
		if (file == null && find(path, ".dat") != null)
		{
			return openRecords(path);
		}
		Frame frame = null;
		if (file != null)
		{
			try
			{
				TextureData pixels = TextureData.Factory.loadFromFile(file, false);
				pixels.prepare();
				frame = Frame.fromData(path, pixels);
			}
			catch (RuntimeException e)
			{
				Logger.log(LogLevel.MAJOR, "Unreadable image " + file + ": " + e.getMessage());
			}
		}
		if (frame == null)
		{
			frame = placeholder(path);
		}
		return create(path, AssetType.TEXTURE, frame);
	}

	/** A blank stand-in for a missing image; gfx/pixel, drawn stretched and tinted, is white. */
	private static Frame placeholder(String path)
	{
		Logger.log("No image for " + path + ", using a blank one.");
		boolean pixel = path.equals("gfx/pixel");
		int size = pixel ? 1 : PLACEHOLDER_SIZE;
		Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
		pixmap.setColor(1f, 1f, 1f, pixel ? 1f : 0f);
		pixmap.fill();
		return Frame.fromData(path, new PixmapTextureData(pixmap, null, false, true));
	}

	private static Asset openFont(String path)
	{
		FileHandle file = find(path, ".fnt");
		if (file == null)
		{
			Logger.log("No font for " + path + ", using the built-in one.");
			file = Gdx.files.classpath("com/badlogic/gdx/utils/lsans-15.fnt");
		}
		return create(path, AssetType.FONT, new Font(file));
	}

	private static Asset openSound(String path)
	{
		boolean music = path.startsWith("snd/music/");
		FileHandle file = find(path, ".ogg", ".wav", ".mp3");
		Object player = null;
		if (file != null && Gdx.audio != null)
		{
			try
			{
				player = music ? Gdx.audio.newMusic(file) : Gdx.audio.newSound(file);
			}
			catch (RuntimeException e)
			{
				Logger.log(LogLevel.MAJOR, "Unreadable sound " + file + ": " + e.getMessage());
			}
		}
		if (player == null)
		{
			player = silent(music ? Music.class : Sound.class);
		}
		return create(path, music ? AssetType.MUSIC : AssetType.SFX, player);
	}

	/** A Sound or Music that plays nothing, for a missing sound or a machine without audio. */
	private static Object silent(Class<?> kind)
	{
		return Proxy.newProxyInstance(Asset.class.getClassLoader(), new Class<?>[] {kind},
				(proxy, method, args) -> {
					switch (method.getName())
					{
						case "equals": return proxy == args[0];
						case "hashCode": return System.identityHashCode(proxy);
						case "toString": return "silent " + kind.getSimpleName();
						default: break;
					}
					Class<?> result = method.getReturnType();
					if (result == long.class) return 0L;
					if (result == float.class) return 0f;
					if (result == boolean.class) return false;
					return null;
				});
	}

	/** The objects of the top-level records of path.dat, in file order. */
	private static Asset openRecords(String path)
	{
		Asset asset = new Asset(path, AssetType.OBJECT);
		FileHandle file = find(path, ".dat");
		if (file == null)
		{
			Logger.log(LogLevel.MAJOR, "No data file for " + path);
			asset.bad = true;
			return asset;
		}
		try
		{
			TagSplitter records = new TagSplitter(file.readString("UTF-8"));
			for (String record = records.nextToken(); !record.isEmpty(); record = records.nextToken())
			{
				Object item = FileUtil.load(record);
				if (item != null)
				{
					asset.data.add(item);
				}
			}
		}
		catch (RuntimeException e)
		{
			Logger.log(LogLevel.MAJOR, "Could not read " + file + ": " + ErrorReport.getStackTrace(e));
			asset.bad = true;
		}
		if (!asset.data.isEmpty() && asset.data.get(0) instanceof Sprite2)
		{
			asset.type = AssetType.SPRITE;
			((Sprite2) asset.data.get(0)).setAsset(asset);
		}
		return asset;
	}

	/** The first of path + extension that exists (path itself when it already has one). */
	private static FileHandle find(String path, String... extensions)
	{
		for (String extension : extensions)
		{
			String file = path.endsWith(extension) ? path : path + extension;
			FileHandle handle = Gdx.files.internal(file);
			if (handle.exists())
			{
				return handle;
			}
		}
		return null;
	}

	public String getName()
	{
		return name;
	}

	public AssetType getType()
	{
		return type;
	}

	/** Data element i. */
	public Object get(int i)
	{
		return data.get(i);
	}

	public Object getData(int i) { return get(i); }
	public Object getItem(int i) { return get(i); }
	public Object getResource(int i) { return get(i); }

	public int size()
	{
		return data.size();
	}

	public boolean isEmpty()
	{
		return data.isEmpty();
	}

	/** Whether the asset's file was read. */
	public boolean isLoaded()
	{
		return !bad;
	}

	/** Whether the asset's file is missing or could not be read. */
	public boolean isBad()
	{
		return bad;
	}
}
