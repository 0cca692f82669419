package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Turns keyboard and mouse input into events, once per Engine.update. A key sends KEYBOARD
 * "&lt;key&gt;_down" and "&lt;key&gt;_up", the key named as its libGDX Input.Keys constant in lower case
 * ("enter", "escape", "num_6", "f1", "up", "space", "a"). The mouse sends MOUSE "mouse_l_down",
 * "mouse_r_up", "mouse_m_hold" (each update while held), "mouse_move", "mouse_drag" and
 * "mouse_scroll", with the mouse state (a Segment) as data. No controller is attached, so
 * controller input and CONTROLLER events ("&lt;button&gt;_down/_up", "stick_l_move") come only from a
 * replay, which also plays keys back.
 */
public final class InputManager
{
	/** The object that has the mouse focus (hover), or null. */
	public static DrawableObject scene;
	/** Set while a button holds the focus (dragging), so others cannot take it. */
	public static boolean active = false;

	private static final HashMap<Integer, String> keyNames = new HashMap<Integer, String>();
	/** Raw input since the last update, in order. */
	private static final ArrayList<Object[]> queue = new ArrayList<Object[]>();
	private static final LinkedHashSet<String> keysDown = new LinkedHashSet<String>();
	private static final LinkedHashSet<String> replayKeysDown = new LinkedHashSet<String>();
	private static ArrayList replayStates = new ArrayList();
	private static ArrayList playedStates = new ArrayList();

	private static float mouseX;
	private static float mouseY;
	private static float deltaX;
	private static float deltaY;
	private static float scroll;
	private static final boolean[] buttonsDown = new boolean[3];
	private static final String[] BUTTONS = {"l", "r", "m"};

	private InputManager()
	{
	}

	/** Starts listening to the keyboard and mouse. */
	static void initialize()
	{
		for (Field field : Input.Keys.class.getFields())
		{
			String name = field.getName();
			if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())
				|| name.startsWith("META_") || name.startsWith("MAX_") || name.equals("ANY_KEY"))
			{
				continue;
			}
			try
			{
				int code = field.getInt(null);
				String known = keyNames.get(code);
				if (known == null || name.length() < known.length())
				{
					keyNames.put(code, name.toLowerCase());
				}
			}
			catch (IllegalAccessException e)
			{
				Logger.log(LogLevel.MAJOR, "Key name " + name + ": " + e);
			}
		}
		if (Gdx.input != null)
		{
			Gdx.input.setInputProcessor(new InputAdapter()
			{
				@Override
				public boolean keyDown(int keycode) { return queue(0, keycode, 0, 0); }
				@Override
				public boolean keyUp(int keycode) { return queue(1, keycode, 0, 0); }
				@Override
				public boolean touchDown(int x, int y, int pointer, int button) { return queue(2, button, x, y); }
				@Override
				public boolean touchUp(int x, int y, int pointer, int button) { return queue(3, button, x, y); }
				@Override
				public boolean touchDragged(int x, int y, int pointer) { return queue(4, 0, x, y); }
				@Override
				public boolean mouseMoved(int x, int y) { return queue(4, 0, x, y); }
				@Override
				public boolean scrolled(float amountX, float amountY) { return queue(5, 0, amountY, 0); }
			});
		}
	}

	private static boolean queue(int kind, int code, float x, float y)
	{
		synchronized (queue)
		{
			queue.add(new Object[] {kind, code, x, y});
		}
		return true;
	}

	/** Sends the events for the input since the last update. */
	static void update()
	{
		ArrayList<Object[]> pending;
		synchronized (queue)
		{
			pending = new ArrayList<Object[]>(queue);
			queue.clear();
		}
		deltaX = 0f;
		deltaY = 0f;
		scroll = 0f;
		for (Object[] input : pending)
		{
			int kind = (Integer)input[0];
			int code = (Integer)input[1];
			float x = (Float)input[2];
			float y = (Float)input[3];
			if (kind <= 1)
			{
				String name = keyNames.get(code);
				if (name == null)
				{
					continue;
				}
				boolean down = kind == 0;
				if (down ? keysDown.add(name) : keysDown.remove(name))
				{
					if (!replayKeysDown.contains(name))
					{
						send(EventType.KEYBOARD, name + (down ? "_down" : "_up"), null);
					}
				}
			}
			else if (kind == 5)
			{
				scroll += x;
				send(EventType.MOUSE, "mouse_scroll", getMouseState());
			}
			else
			{
				moveMouse(x, y);
				if (kind == 4)
				{
					send(EventType.MOUSE, anyButtonDown() ? "mouse_drag" : "mouse_move", getMouseState());
				}
				else if (code >= 0 && code < 3)
				{
					buttonsDown[code] = kind == 2;
					send(EventType.MOUSE, "mouse_" + BUTTONS[code] + (kind == 2 ? "_down" : "_up"), getMouseState());
				}
			}
		}
		for (int i = 0; i < 3; i++)
		{
			if (buttonsDown[i])
			{
				send(EventType.MOUSE, "mouse_" + BUTTONS[i] + "_hold", getMouseState());
			}
		}
	}

	private static void moveMouse(float x, float y)
	{
		deltaX += x - mouseX;
		deltaY += y - mouseY;
		mouseX = x;
		mouseY = y;
	}

	private static boolean anyButtonDown()
	{
		return buttonsDown[0] || buttonsDown[1] || buttonsDown[2];
	}

	private static void send(EventType type, String name, Object data)
	{
		Event.send(new Event(null, type, name, data));
	}

	/**
	 * Plays back one replay frame: the keys held and the controller states. Keys and buttons
	 * that changed since the last frame send their events. Null ends the playback.
	 */
	static void setReplayInput(ArrayList keys, ArrayList states)
	{
		LinkedHashSet<String> now = new LinkedHashSet<String>();
		if (keys != null)
		{
			for (Object key : keys)
			{
				now.add((String)key);
			}
		}
		now.remove("f6"); // an F6 recorded would stop the playback; only the player's F6 does
		for (String key : new ArrayList<String>(replayKeysDown))
		{
			if (!now.contains(key))
			{
				replayKeysDown.remove(key);
				if (!keysDown.contains(key))
				{
					send(EventType.KEYBOARD, key + "_up", null);
				}
			}
		}
		for (String key : now)
		{
			if (replayKeysDown.add(key) && !keysDown.contains(key))
			{
				send(EventType.KEYBOARD, key + "_down", null);
			}
		}

		ArrayList previous = replayStates;
		replayStates = states == null ? new ArrayList() : new ArrayList(states);
		for (Object item : replayStates)
		{
			ControllerState state = (ControllerState)item;
			ControllerState before = find(previous, state.index);
			boolean[] was = before == null ? new boolean[ControllerState.BUTTON_NAMES.length] : before.buttons();
			boolean[] is = state.buttons();
			for (int i = 0; i < is.length; i++)
			{
				if (is[i] != was[i])
				{
					send(EventType.CONTROLLER, ControllerState.BUTTON_NAMES[i] + (is[i] ? "_down" : "_up"), state);
				}
			}
			if (before == null ? (state.stickX != 0f || state.stickY != 0f)
				: (state.stickX != before.stickX || state.stickY != before.stickY))
			{
				send(EventType.CONTROLLER, "stick_l_move", state);
			}
			if (before == null ? (state.stickRX != 0f || state.stickRY != 0f)
				: (state.stickRX != before.stickRX || state.stickRY != before.stickRY))
			{
				send(EventType.CONTROLLER, "stick_r_move", state);
			}
		}
		playedStates = replayStates;
	}

	private static ControllerState find(ArrayList states, int index)
	{
		for (Object item : states)
		{
			if (((ControllerState)item).index == index)
			{
				return (ControllerState)item;
			}
		}
		return null;
	}

	// ---- queries

	/** The names of the keys held now, for recording. */
	static ArrayList getKeysDown()
	{
		return new ArrayList<String>(keysDown);
	}

	/** The controller states now (only a replay supplies any), for recording. */
	static ArrayList getControllerStates()
	{
		return new ArrayList(playedStates);
	}

	/** Controller index's state, or null when no such controller is there. */
	public static ControllerState getController(int index)
	{
		return find(playedStates, index);
	}

	/** Controller index's type, or null when no such controller is there. */
	public static ControllerType getControllerType(int index)
	{
		ControllerState state = getController(index);
		return state == null ? null : state.type;
	}

	/** Forgets the held keys without sending their releases. */
	public static void clearKeys()
	{
		keysDown.clear();
		replayKeysDown.clear();
	}

	/** Reads the controllers again: without devices, only a running replay leaves states. */
	public static void updateControllers()
	{
		if (!Engine.isReplaying())
		{
			playedStates = new ArrayList();
			replayStates = playedStates;
		}
	}

	/**
	 * The mouse now: first is the point in the world of the main camera, second the point on the
	 * screen (pixels, y down), weight the scroll of this update; enabled, reversed and looping tell
	 * whether the left, right and middle buttons are held.
	 */
	public static Segment getMouseState()
	{
		Point screen = Point.create(mouseX, mouseY);
		Point world = Engine.camera == null ? Point.create(mouseX, mouseY) : screenToWorld(mouseX, mouseY, Engine.camera);
		return new Segment(world, screen, scroll, buttonsDown[0], buttonsDown[2], buttonsDown[1]);
	}

	/** The mouse movement of this update: first is the move in screen pixels, weight the scroll. */
	public static Segment getMouseDelta()
	{
		return new Segment(Point.create(deltaX, deltaY), Point.create(0f, 0f), scroll, buttonsDown[0], buttonsDown[2], buttonsDown[1]);
	}

	/** A point on the screen (pixels, y down) in the world seen through camera. */
	public static Point screenToWorld(float x, float y, Camera camera)
	{
		int width = Gdx.graphics == null ? 0 : Gdx.graphics.getWidth();
		int height = Gdx.graphics == null ? 0 : Gdx.graphics.getHeight();
		float viewX = width == 0 ? 0f : (x / width - 0.5f) * camera.getWidth();
		float viewY = height == 0 ? 0f : (0.5f - y / height) * camera.getHeight();
		camera.updateView();
		Vector3 point = new Vector3(viewX, viewY, 0f).mul(new Matrix4(camera.getViewMatrix()).inv());
		return Point.create(point.x, point.y);
	}
}
