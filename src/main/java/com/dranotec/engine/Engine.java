package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.math.Matrix4;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The running game, all static. Scenes (Sprite) are registered by name and stacked: the top one is
 * the current scene, whose objects are Engine.scene. Each frame update() turns input into events
 * (InputManager), moves the cameras, sets which objects of the drawn layers are on screen through
 * their cameras (DrawableObject.updateVisibility), ticks the current scene and the overlays
 * (transitions) by the fixed step frameTime times timeScale, and ticks the timers and the sound;
 * render() draws the current scene's layers through their cameras and then the overlays.
 */
public final class Engine
{
	// ---- environment

	public static Platform platform = Platform.DESKTOP;
	/** The command-line arguments (filled by the program's main). */
	public static ArrayList<String> args = new ArrayList<String>();
	public static String gameName;
	public static boolean enableSound = true;
	public static boolean enableMusic = true;
	public static boolean enableControllers = true;
	/** User settings (volumes, particle amount), read from dat/u_config. */
	public static Settings settings;

	// ---- state

	public static boolean initialized = false;
	/** Set once the queued textures have been made (loadAssets). */
	public static boolean assetsLoaded = false;
	/** While set, update() does not advance the game. */
	public static boolean paused = false;
	/** Seconds of play since initialize, advanced by frameTime each update. */
	public static float time = 0f;
	/** The fixed step of one update, in seconds. */
	public static float frameTime = 1f / 60f;
	/** Multiplies the step the scene is ticked with (slow motion); tweenable. */
	public static Value timeScale = new Value("time_scale", 1f, null);
	/** Number of updates run so far. */
	public static int frame = 0;
	/** Objects kept by name for the current level; emptied on each level load. */
	public static HashMap<String, GameObject> objectCache = new HashMap<String, GameObject>();

	// ---- scenes and objects

	/** The objects of the current scene, in z-layers. */
	public static SceneGraph scene = new SceneGraph();
	/** Objects drawn above every scene and kept across scene changes (transitions). */
	public static SceneGraph overlays = new SceneGraph();
	private static final HashMap<String, Sprite> scenes = new HashMap<String, Sprite>();
	/** Active scenes, bottom first; the last is the current one. */
	private static final ArrayList<Sprite> stack = new ArrayList<Sprite>();

	// ---- drawing

	/** The main camera (slot 0). */
	public static Camera camera;
	/** The camera the layer being drawn uses. */
	public static Camera activeLayer;
	private static final HashMap<Integer, Camera> cameras = new HashMap<Integer, Camera>();
	/** The sprite batch everything is drawn with; null without a GL context. */
	public static SpriteBatch batch;
	/** Sprite caches of the tile layers; made with the batch. */
	public static SpriteCache cache;

	// ---- replays and save data

	private static Replay replay;
	private static boolean replaying = false;
	private static boolean recording = false;
	private static GameObject saveData;
	private static final String SAVE_FILE = "save.dat";

	private Engine()
	{
	}

	// ---- lifecycle

	/** Sets up settings, sound, the main camera, the batch and the save data. */
	public static void initialize()
	{
		if (FileUtil.config != null)
		{
			FileUtil.config.initialize();
		}
		settings = Settings.load();
		SoundPlayer.initialize();
		InputManager.initialize();

		camera = new Camera("camera", 1920f, 1080f);
		addCamera(0, camera);
		activeLayer = camera;

		if (Gdx.gl != null && Gdx.graphics != null && Gdx.graphics.getGL20() != null)
		{
			batch = new SpriteBatch();
			cache = new SpriteCache();
		}
		saveData = loadSaveData();
		initialized = true;
	}

	/** Starts the current scene. */
	public static void start()
	{
		Sprite current = getCurrentScene();
		if (current != null && !current.isStarted())
		{
			current.start();
		}
	}

	/** One fixed step of the game. */
	public static void update()
	{
		if (paused)
		{
			return;
		}
		frame++;
		time += frameTime;
		timeScale.tick(frameTime);
		float step = frameTime * timeScale.getWrappedValue();

		Sprite current = getCurrentScene();
		boolean sceneRuns = current != null && current.active && current.isStarted() && !current.held;
		if (sceneRuns && replaying)
		{
			playReplayFrame();
		}
		InputManager.update();
		if (sceneRuns && recording && replay != null && replay.enabled)
		{
			replay.addFrame(time, frameTime, InputManager.getControllerStates(), InputManager.getKeysDown());
		}

		for (Camera c : new ArrayList<Camera>(cameras.values()))
		{
			c.tick(step);
		}
		scene.flush();
		updateVisibility(scene);
		if (sceneRuns)
		{
			current.tick(step);
			updateCollisions();
		}
		overlays.flush();
		updateVisibility(overlays);
		overlays.tick(step);
		scene.flush();
		overlays.flush();

		SoundPlayer.tick(frameTime);
	}

	/** Draws the current scene and then the overlays. */
	public static void render()
	{
		if (batch == null)
		{
			return;
		}
		Sprite current = getCurrentScene();
		if (current != null)
		{
			Gdx.gl.glClearColor(current.clearColor.red, current.clearColor.green, current.clearColor.blue, current.clearColor.alpha);
		}
		else
		{
			Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
		}
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		if (current != null)
		{
			current.draw();
		}
		begin();
		drawLayers(overlays);
		end();
		activeLayer = camera;
	}

	private static final Matrix4 IDENTITY = new Matrix4();

	/** Draws each visible layer of a graph with the camera of its layerIndex, in z order. */
	static void drawLayers(SceneGraph graph)
	{
		for (DrawableObject layer : graph.getAll())
		{
			if (layer.isInvisible)
			{
				continue;
			}
			Camera c = getCamera(layer.layerIndex);
			if (c == null)
			{
				c = camera;
			}
			drawLayer(layer, c);
		}
	}

	/** Sets isOnScreen of the objects in each visible layer of a graph against the camera it is drawn with (drawLayers). */
	static void updateVisibility(SceneGraph graph)
	{
		for (DrawableObject layer : graph.getAll())
		{
			if (layer.isInvisible)
			{
				continue;
			}
			Camera c = getCamera(layer.layerIndex);
			for (DrawableObject obj : layer.getChildren())
			{
				obj.updateVisibility(c == null ? camera : c);
			}
		}
	}

	/** Draws a layer (or one object) with camera c; the "draw" event of createDrawEvent comes here. */
	static void drawLayer(DrawableObject layer, Camera c)
	{
		begin();
		activeLayer = c;
		c.updateView();
		batch.setProjectionMatrix(c.getProjectionMatrix());
		batch.setTransformMatrix(IDENTITY);
		layer.draw(c);
	}

	public static void resume()
	{
		paused = false;
		SoundPlayer.resumeAll();
	}

	/** Unloads every scene and frees the batch. */
	public static void dispose()
	{
		clearScene();
		SoundPlayer.stopAll();
		if (batch != null)
		{
			batch.dispose();
			batch = null;
		}
		if (cache != null)
		{
			cache.dispose();
			cache = null;
		}
	}

	/** Asks the application to close. */
	public static void quit()
	{
		if (Gdx.app != null)
		{
			Gdx.app.exit();
		}
	}

	/** Starts the current scene's object world afresh: its layers and objects are disposed. */
	public static void reset()
	{
		scene.dispose();
	}

	/** Makes the textures of everything read so far (GL thread). */
	public static void loadAssets()
	{
		Asset.processQueue();
		assetsLoaded = true;
	}

	public static int getFrameCount()
	{
		return frame;
	}

	public static int getTime() { return getFrameCount(); }

	// ---- scenes

	/** Registers a scene so setActiveScene can find it by name. */
	public static void addScene(Sprite sprite)
	{
		scenes.put(sprite.name, sprite);
	}

	public static void setActiveScene(String name)
	{
		Sprite sprite = scenes.get(name);
		if (sprite == null)
		{
			Logger.log(LogLevel.MAJOR, "No scene named " + name);
			return;
		}
		setScene(sprite);
	}

	/** Replaces the current scene with sprite, which is loaded (once) and entered. */
	public static void setScene(Sprite sprite)
	{
		if (!stack.isEmpty())
		{
			leave(stack.remove(stack.size() - 1));
		}
		enter(sprite);
	}

	/** Puts sprite over the current scene, which stays below it unticked, and starts it. */
	public static void pushScene(Sprite sprite)
	{
		if (!stack.isEmpty())
		{
			Event.unsubscribe(getCurrentScene());
		}
		enter(sprite);
		sprite.start();
	}

	/** Leaves and unloads every active scene. */
	public static void clearScene()
	{
		while (!stack.isEmpty())
		{
			leave(stack.remove(stack.size() - 1));
		}
		scene = new SceneGraph();
	}

	public static Sprite getCurrentScene()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private static final EventType[] SCENE_EVENTS = {
		EventType.GAME, EventType.SYSTEM, EventType.ERROR, EventType.GUI, EventType.KEYBOARD,
		EventType.MOUSE, EventType.CONTROLLER, EventType.NETWORK
	};

	private static void enter(Sprite sprite)
	{
		addScene(sprite);
		stack.add(sprite);
		scene = sprite.objects;
		sprite.load();
		sprite.onEnter();
		for (EventType type : SCENE_EVENTS)
		{
			Event.register(sprite, type);
		}
	}

	private static void leave(Sprite sprite)
	{
		sprite.onExit();
		Event.unsubscribe(sprite);
		sprite.unload();
		if (!sprite.persistent && scenes.get(sprite.name) == sprite)
		{
			scenes.remove(sprite.name);
		}
		if (!stack.isEmpty())
		{
			scene = getCurrentScene().objects;
		}
	}

	// ---- cameras

	public static void addCamera(int slot, Camera c)
	{
		cameras.put(slot, c);
		if (slot == 0)
		{
			camera = c;
		}
	}

	/** The camera in a slot, or null. */
	public static Camera getCamera(int slot)
	{
		return cameras.get(slot);
	}

	// ---- batch

	/** Opens the batch (if it is not open). */
	public static void begin()
	{
		if (batch != null && !batch.isDrawing())
		{
			batch.begin();
		}
	}

	/** Closes the batch (if it is open), which draws what it holds. */
	public static void end()
	{
		if (batch != null && batch.isDrawing())
		{
			batch.end();
		}
	}

	public static void beginBatch() { begin(); }
	public static void endBatch() { end(); }
	public static void beginFrame() { begin(); }

	/** The event that makes a drawable object draw itself with the camera of a slot. */
	public static Event createDrawEvent(int slot)
	{
		Camera c = getCamera(slot);
		return new Event(null, EventType.SYSTEM, "draw", c == null ? camera : c);
	}

	// ---- replays

	public static Replay getReplay()
	{
		return replay;
	}

	public static void setReplay(Replay r)
	{
		replay = r;
	}

	/** Plays r back from its first frame. */
	public static void playReplay(Replay r)
	{
		replay = r;
		restartReplay();
	}

	/** Plays the current replay back from its first frame. */
	public static void restartReplay()
	{
		if (replay == null)
		{
			return;
		}
		replay.rewind();
		recording = false;
		replaying = true;
	}

	public static boolean isReplaying()
	{
		return replaying;
	}

	public static boolean isRecording()
	{
		return recording;
	}

	/** Records each update's input into the current replay (a new one if there is none). */
	public static void startRecording()
	{
		if (replay == null)
		{
			replay = new Replay("replay");
		}
		replaying = false;
		recording = true;
	}

	public static void stopRecording()
	{
		recording = false;
	}

	/** Releases the replay's held keys while replaying is still set, so their releases (F5) act as replay input. */
	public static void stopReplaying()
	{
		if (replaying)
		{
			InputManager.setReplayInput(null, null);
			replaying = false;
		}
	}

	/**
	 * Feeds the input of the replay's current frame and moves to the next. The update after the
	 * last frame (whose input is held for a whole update, as it was recorded) ends the playback:
	 * SYSTEM "replay_end".
	 */
	private static void playReplayFrame()
	{
		if (replay == null || replay.getFrameCount() == 0)
		{
			stopReplaying();
			return;
		}
		if (replay.frameIndex() >= replay.getFrameCount())
		{
			stopReplaying();
			Event.send(new Event(null, EventType.SYSTEM, "replay_end"));
			return;
		}
		InputManager.setReplayInput(replay.getKeys(), replay.getControllerStates());
		replay.advanceFrame();
	}

	// ---- save data

	/** The saved game: properties and LevelSaveStatus children. */
	public static GameObject getSaveData()
	{
		if (saveData == null)
		{
			saveData = new GameObject("save_data");
		}
		return saveData;
	}

	/** Writes the save data to the save file. */
	public static void save()
	{
		GameObject data = getSaveData();
		DataWriter writer = new DataWriter();
		writer.begin("SaveData");
		for (String key : data.getPropertyNames())
		{
			writer.write("property", key);
			writer.write("value", String.valueOf(data.getProperty(key)));
		}
		for (Object child : data.getChildren())
		{
			writer.writeKey("entry");
			((GameObject)child).serialize(writer);
		}
		writer.end();
		FileUtil.writeFile(SAVE_FILE, writer.getText(), false);
	}

	/** Reads the save file (in the user path, where FileUtil.writeFile puts it); empty data when there is none. */
	private static GameObject loadSaveData()
	{
		GameObject data = new GameObject("save_data");
		String base = FileUtil.config == null ? null : FileUtil.config.userPath;
		File file = new File(base == null ? null : new File(base), SAVE_FILE);
		if (!file.exists())
		{
			return data;
		}
		String text;
		try
		{
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			Logger.log(LogLevel.MAJOR, "Could not read " + file + ": " + e.getMessage());
			return data;
		}
		DataReader reader = new DataReader(text);
		reader.header();
		while (reader.hasNext())
		{
			String key = reader.next();
			if (key.equals("property"))
			{
				String name = reader.next();
				reader.next();
				data.setProperty(name, reader.next());
			}
			else if (key.equals("entry"))
			{
				Object entry = FileUtil.load(reader.next());
				if (entry instanceof GameObject)
				{
					data.addChild((GameObject)entry);
				}
			}
			else
			{
				reader.next();
			}
		}
		return data;
	}

	/** Counts collision passes; a hit recorded with the current value is from this pass (collision). */
	public static int phase = 0;

	/**
	 * Runs the collision system its set number of passes (CollisionSystem.setPassCount). Each pass
	 * is followed by the SYSTEM event "collision_phase_end", then phase goes up (collision).
	 */
	public static void updateCollisions()
	{
		for (int pass = 0; pass < com.dranotec.a.collision.CollisionSystem.getPassCount(); pass++)
		{
			com.dranotec.a.collision.CollisionSystem.update();
			Event.send(new Event(Event.globalSource(), EventType.SYSTEM, "collision_phase_end"));
			phase++;
		}
	}

	/** Desktop services: the web browser and Base64. */
	public static com.dranotec.a.util.Platform browser = new com.dranotec.a.util.DesktopPlatform();

	/** The operating system's name, sent with the play statistics (helicore). */
	public static String os = System.getProperty("os.name");

	/** The Java version, e.g. 1.8 or 17 (NetUtils picks the content-length call by it). */
	public static float javaVersion = Float.parseFloat(System.getProperty("java.specification.version"));

	/** Update check (TitleScene): an update is downloaded and ready, one is available, the title waits for the check, a check is running. */
	public static boolean updateReady = false;
	public static boolean updateAvailable = false;
	public static boolean awaitingUpdate = false;
	public static boolean checking = false;

	/** The newest version the update server named, and the file an accepted update is downloaded to (in u_path). */
	public static String newestVersion;
	public static File updateFile;

	/**
	 * Looks for a newer build: asks the update server (system property update_url) for
	 * &lt;update_url&gt;/version and compares the answer with this build's version. With no
	 * update_url set no check is made; an unreachable server means no update.
	 */
	public static void checkUpdates()
	{
		checking = false;
		updateAvailable = false;
		awaitingUpdate = false;
		String address = System.getProperty("update_url");
		if (address == null)
		{
			return;
		}
		checking = true;
		try
		{
			java.net.URLConnection connection = new java.net.URL(address + "/version").openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			try (java.io.InputStream in = connection.getInputStream())
			{
				newestVersion = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
			updateAvailable = isNewer(newestVersion, FileUtil.buildInfo.getVersion());
		}
		catch (IOException | NumberFormatException e)
		{
			Logger.log(LogLevel.MAJOR, "Update check failed: " + e.getMessage());
		}
		checking = false;
		Event.register(UPDATER, EventType.NETWORK);
	}

	/** Whether dotted version a is above b, part by part as numbers (1.10 is above 1.9). */
	static boolean isNewer(String a, String b)
	{
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int p = i < x.length ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q)
			{
				return p > q;
			}
		}
		return false;
	}

	/**
	 * Hears NETWORK "update" (the update dialog's Yes, or the title with an update ready): downloads
	 * &lt;update_url&gt;/file into u_path as update_&lt;version&gt; and sets updateReady. An update
	 * already downloaded is not fetched again.
	 */
	private static final GameObject UPDATER = new GameObject("updater")
	{
		@Override
		public void handleEvent(Event event)
		{
			if (!event.name.equals("update"))
			{
				return;
			}
			if (!updateReady)
			{
				String base = FileUtil.config == null ? null : FileUtil.config.userPath;
				updateFile = new File(base, "update_" + newestVersion);
				NetUtils.downloadFile(System.getProperty("update_url") + "/file", updateFile.getPath(), DownloadMode.SYNCHRONOUS);
				updateReady = updateFile.exists();
			}
			Logger.log(updateReady ? "Update " + newestVersion + " is ready in " + updateFile : "Update download failed.");
			event.consume();
		}
	};

	// ---- members added by other areas (insert above this line)
}
