package com.dranotec.engine;

import com.badlogic.gdx.graphics.glutils.FrameBuffer;

import java.util.ArrayList;

/**
 * A scene (screen): its objects in z-layers (objects, which is Engine.scene while it is current),
 * components such as draw passes, and the hooks the engine calls: onLoad when it is first made
 * current, onEnter each time it becomes current, onEvent for the events it gets, onUpdate after
 * each tick, onExit when it stops being current and onUnload when its objects are dropped.
 * Before drawing it sends the SYSTEM event "draw_start" (source: the scene); a listener that
 * consumes it, sets its data to true or calls setAutoRender(false) draws the scene itself,
 * through render() and the render targets (setTarget, createFrame).
 */
public class Sprite extends GameObject
{
	/** The scene's objects. */
	public final SceneGraph objects = new SceneGraph();
	/** The colour the screen is cleared to before the scene is drawn. */
	public Color2 clearColor = new Color2(0f, 0f, 0f, 1f);
	/** Stays registered by name (Engine.setActiveScene) after it is left. */
	public boolean persistent = false;
	/** Not ticked by the engine while set (a transition holds it). */
	public boolean held = false;
	/** tick does nothing while set. */
	public boolean frozen = false;

	private boolean started = false;
	private boolean loaded = false;
	private boolean autoRender = true;
	private Frame target;
	private final ArrayList<Frame> spareFrames = new ArrayList<Frame>();

	public Sprite(String name)
	{
		super(name);
	}

	// ---- hooks

	protected void onLoad()
	{
	}

	public void onEnter()
	{
	}

	public void onExit()
	{
	}

	protected void onUnload()
	{
	}

	/** Offers the event to the scene's triggers. */
	public void onEvent(Event event)
	{
		super.handleEvent(event);
	}

	public void onUpdate(float dt)
	{
	}

	// ---- lifecycle

	/** ERROR reports are logged, then handed on like any other event. */
	@Override
	public void handleEvent(Event event)
	{
		if (event.type == EventType.ERROR)
		{
			Logger.log(LogLevel.MAJOR, "Error " + event.name + ": " + event.data);
		}
		onEvent(event);
	}

	public boolean isStarted()
	{
		return started;
	}

	/** Lets the engine tick the scene. */
	@Override
	public void start()
	{
		started = true;
		frozen = false;
	}

	/** Ticks the components, then the objects, then onUpdate; nothing while frozen. */
	@Override
	public void tick(float dt)
	{
		if (frozen)
		{
			return;
		}
		super.tick(dt);
		objects.flush();
		objects.tick(dt);
		onUpdate(dt);
	}

	/** Runs onLoad the first time. */
	void load()
	{
		if (!loaded)
		{
			loaded = true;
			onLoad();
		}
	}

	/** Runs onUnload and drops the objects and render targets. */
	void unload()
	{
		if (loaded)
		{
			loaded = false;
			onUnload();
		}
		objects.dispose();
		started = false;
		setTarget(null);
		for (Frame frame : spareFrames)
		{
			frame.dispose();
		}
		spareFrames.clear();
	}

	// ---- drawing

	/** Sends draw_start, then draws the layers unless a listener took the drawing over. */
	void draw()
	{
		autoRender = true;
		Event event = new Event(this, EventType.SYSTEM, "draw_start");
		Event.send(event);
		if (autoRender && !event.isConsumed() && !Boolean.TRUE.equals(event.data))
		{
			render();
		}
		Engine.end();
		setTarget(null);
	}

	/** Draws the layers into the current target (a frame is first cleared to clearColor); the batch is left open. */
	public void render()
	{
		if (target != null)
		{
			Engine.end();
			com.badlogic.gdx.Gdx.gl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
			com.badlogic.gdx.Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
		}
		Engine.begin();
		Engine.drawLayers(objects);
	}

	/** Whether draw renders the layers after draw_start this frame. */
	public void setAutoRender(boolean enabled)
	{
		autoRender = enabled;
	}

	/** The current render target; null is the screen. */
	public Frame getFrame()
	{
		return target;
	}

	/** Draws into frame (made by createFrame) from now on; null draws to the screen. */
	public void setTarget(Frame frame)
	{
		if (frame == target)
		{
			return;
		}
		Engine.end();
		FrameBuffer buffer = target == null ? null : target.getFrameBuffer();
		if (buffer != null)
		{
			buffer.end();
		}
		target = frame;
		buffer = target == null ? null : target.getFrameBuffer();
		if (buffer != null)
		{
			buffer.begin();
		}
	}

	/** A render target of the given size, reusing one given back by disposeFrame. */
	public Frame createFrame(int width, int height)
	{
		for (Frame frame : spareFrames)
		{
			if (frame.getWidth() == width && frame.getHeight() == height)
			{
				spareFrames.remove(frame);
				return frame;
			}
		}
		return Frame.create(width, height);
	}

	/** Gives a frame made by createFrame back for reuse. */
	public void disposeFrame(Frame frame)
	{
		if (frame != null && frame != target && !spareFrames.contains(frame))
		{
			spareFrames.add(frame);
		}
	}
}
