package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;

/**
 * A view of the world, width x height units at zoom 1, centred on its location; the location's
 * z is the zoom (2 shows twice the area). World y grows downward. follow(obj) makes the camera
 * move to obj over duration with easeType and then keep on it; after each step it sends the
 * SYSTEM event "camera_follow_finish". Engine.camera (slot 0) is the main camera; the engine ticks
 * every camera before the scene, so scene objects can correct the camera afterwards.
 */
public class Camera extends DrawableObject
{
	/** The model-matrix stack used while drawing through this camera. */
	public final RenderContext renderer = new RenderContext();
	/** Objects this far outside the view still count as in view. */
	public float margin = 0f;
	/** Seconds the move to a newly followed object takes. */
	public float duration = 0f;
	public EaseType easeType = EaseType.CONSTANT;
	/** The farthest the followed object may get from the view centre; 0 means no limit. */
	public float cameraDistance = 0f;

	/** View values taken when the camera starts drawing a layer (updateView). */
	public float zoom = 1f;
	public float viewX = 0f;
	public float viewY = 0f;
	public float viewMarginX = 0f;
	public float viewMarginY = 0f;
	/** World units per view unit (the zoom). */
	public float unitScale = 1f;

	private final float viewWidth;
	private final float viewHeight;
	private final Matrix4 view = new Matrix4();
	private final Matrix4 projection = new Matrix4();
	private final Matrix4 combined = new Matrix4();

	private DrawableObject followed;
	private float followTime;
	private float startX;
	private float startY;

	public Camera(String name, float width, float height)
	{
		super(name);
		viewWidth = width;
		viewHeight = height;
		location.set(0f, 0f, 1f);
		if (location.offset == null)
		{
			location.offset = Point.create(0f, 0f, 0f);
		}
		updateView();
	}

	// ---- following

	/** Moves to obj over duration, then keeps on it. */
	public void follow(DrawableObject obj)
	{
		location.attachedTarget = obj;
	}

	/** Stops following. */
	public void unfollow()
	{
		location.attachedTarget = null;
	}

	/** Jumps to the followed object now. */
	public void snap()
	{
		DrawableObject target = location.attachedTarget;
		if (target != null)
		{
			float[] p = target.location.toArray();
			location.set(p[0], p[1]);
			followed = target;
			followTime = duration;
		}
	}

	@Override
	public void update(float dt)
	{
		super.update(dt);
		DrawableObject target = location.attachedTarget;
		if (target == null)
		{
			followed = null;
			return;
		}
		if (target != followed)
		{
			followed = target;
			followTime = 0f;
			startX = location.getX();
			startY = location.getY();
		}
		followTime += dt;
		float[] p = target.location.toArray();
		float x = p[0];
		float y = p[1];
		if (duration > 0f && followTime < duration)
		{
			float[] eased = Tween.interpolate(followTime / duration, new float[] {startX, startY}, new float[] {x, y}, easeType);
			x = eased[0];
			y = eased[1];
		}
		if (cameraDistance > 0f)
		{
			float dx = x - p[0];
			float dy = y - p[1];
			float distance = (float)Math.sqrt(dx * dx + dy * dy);
			if (distance > cameraDistance)
			{
				x = p[0] + dx * cameraDistance / distance;
				y = p[1] + dy * cameraDistance / distance;
			}
		}
		location.set(x, y);
		Event.send(new Event(this, EventType.SYSTEM, "camera_follow_finish"));
	}

	// ---- view

	/** Recomputes the matrices and the view values from the location. */
	public void updateView()
	{
		zoom = location.getZoom();
		viewX = location.getX();
		viewY = location.getY();
		viewMarginX = viewWidth * zoom / 2f;
		viewMarginY = viewHeight * zoom / 2f;
		unitScale = zoom;
		projection.setToOrtho2D(-viewWidth / 2f, -viewHeight / 2f, viewWidth, viewHeight);
		view.idt();
		view.scale(1f / zoom, -1f / zoom, 1f);
		view.rotate(0f, 0f, 1f, rotation.getRotation() * 180f / (float)Math.PI);
		view.translate(-viewX, -viewY, 0f);
		combined.set(projection).mul(view);
	}

	/** World to view units (y up), as of the last updateView. */
	public Matrix4 getViewMatrix()
	{
		return view;
	}

	/** View units to the screen: width x height centred on 0. */
	public Matrix4 getProjectionMatrix()
	{
		return projection;
	}

	/** World to the screen. */
	public Matrix4 getCombinedMatrix()
	{
		return combined;
	}

	/** The view size at zoom 1. */
	@Override
	public float getWidth()
	{
		return viewWidth;
	}

	@Override
	public float getHeight()
	{
		return viewHeight;
	}

	/** The width of the world the camera shows now. */
	@Override
	public float getBoundsWidth()
	{
		return viewWidth * location.getZoom();
	}

	@Override
	public float getBoundsHeight()
	{
		return viewHeight * location.getZoom();
	}

	@Override
	public float getMinX()
	{
		return location.getX() - getBoundsWidth() / 2f;
	}

	@Override
	public float getMaxX()
	{
		return location.getX() + getBoundsWidth() / 2f;
	}

	@Override
	public float getMinY()
	{
		return location.getY() - getBoundsHeight() / 2f;
	}

	@Override
	public float getMaxY()
	{
		return location.getY() + getBoundsHeight() / 2f;
	}
}
