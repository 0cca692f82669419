package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;

/**
 * A pooled, tweenable position with a velocity and optional x/y limits. x and y tween together in
 * tween (a path tween started there may also carry z), z has its own zTween. owner ties the point
 * to an object's Links, so every change reaches the cached transforms; an origin point (isOrigin)
 * is the pivot offset of its object rather than a position in the parent.
 */
public class Point extends Copyable
{
	/**
	 * The pool is created on the first create, using a point at 0, 0, 0 as its template.
	 */
	private static ObjectPool pool = null;

	public static Point create(float x, float y)
	{
		return create(x, y, 0f);
	}

	public static Point create(float x, float y, float z)
	{
		if (pool == null)
		{
			pool = new ObjectPool(new Point(0f, 0f, 0f));
		}

		Point p = (Point)pool.acquire();
		p.x = x;
		p.y = y;
		p.z = z;

		return p;
	}

	public static Point of(float x, float y) { return create(x, y); }

	/** Hands the point back to its pool; it must not be used afterwards. */
	public void dispose()
	{
		owner = null;

		if (pool != null)
		{
			pool.release(this);
		}
	}

	private float x;
	private float y;
	private float z;
	public Links owner;
	public boolean isOrigin;
	public Tween tween;
	public Tween zTween;
	public Velocity velocity;
	public Range rangeX;
	public Range rangeY;
	/** The range z is kept in; a camera's location holds its zoom in z. */
	public Range zoomRange;
	/** Camera fields: the object a camera follows, its offset and the ends of its path. */
	public DrawableObject attachedTarget;
	public Point offset;
	public Point pathStart;
	public Point pathEnd;
	/** Multiplies the coordinates toArray reports; a Line's endpoints take the line's scale. */
	public float scale;
	/** True while the cached world position is current; clearing it makes toArray recompute. */
	public boolean fixed;
	/** Snaps the position to whole units when the owner's transform is built. */
	public boolean dirty;

	private float worldX;
	private float worldY;

	protected Point(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;

		owner = null;
		isOrigin = false;

		tween = new Tween();
		zTween = new Tween();

		// Each Point gets its own Velocity; copyInto copies into it rather than sharing it.
		velocity = Velocity.obtain(0f, 0f, 0f);

		rangeX = null;
		rangeY = null;
		zoomRange = null;

		attachedTarget = null;
		offset = null;
		pathStart = null;
		pathEnd = null;

		scale = 1f;
		fixed = false;
		dirty = false;
	}

	public static Point parse(String data)
	{
		DataReader reader = new DataReader(data);

		// A wrong header is only reported; the keys are still read.
		if (!reader.header().equals("<Point>"))
		{
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(reader.header() + " =/= <Point>");

			Event.send(null, EventType.ERROR, "data_cast_fail", report);
		}

		Point result = Point.create(0f, 0f, 0f);

		while (reader.hasNext())
		{
			String key = reader.next();

			if (key.equals("x"))
			{
				result.x = reader.nextFloat();
			}
			else if (key.equals("y"))
			{
				result.y = reader.nextFloat();
			}
			else if (key.equals("z"))
			{
				result.z = reader.nextFloat();
			}
			else if (key.equals("x_range"))
			{
				result.rangeX = Range.parse(reader.next());
			}
			else if (key.equals("y_range"))
			{
				result.rangeY = Range.parse(reader.next());
			}
			else if (key.equals("velocity"))
			{
				Velocity.parse(reader.next()).copyInto(result.velocity);
			}
			else if (key.equals("tween"))
			{
				result.tween = Tween.fromString(reader.next());
			}
			else if (key.equals("z_tween"))
			{
				result.zTween = Tween.fromString(reader.next());
			}
		}

		return result;
	}

	public void serialize(DataWriter doc)
	{
		doc.begin("Point");
		doc.write("x", x);
		doc.write("y", y);
		doc.write("z", z);

		if (rangeX != null)
		{
			doc.writeKey("x_range");
			rangeX.serialize(doc);
		}

		if (rangeY != null)
		{
			doc.writeKey("y_range");
			rangeY.serialize(doc);
		}

		// The velocity is written only when it moves the point.
		if (!velocity.isZero())
		{
			doc.writeKey("velocity");
			velocity.write(doc);
		}

		// Only running tweens are saved; a stopped one has nothing left to do.
		if (tween.isRunning())
		{
			doc.writeKey("tween");
			tween.save(doc);
		}

		if (zTween.isRunning())
		{
			doc.writeKey("z_tween");
			zTween.save(doc);
		}

		doc.end();
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public float getZ()
	{
		return z;
	}

	/** A camera's location keeps its zoom in z. */
	public float getZoom() { return getZ(); }

	/** z plus the depth of the parent's location, so layers and containers add their own z. */
	public float getDepth()
	{
		if (owner != null && !isOrigin && owner.point != null)
		{
			return z + owner.point.getDepth();
		}

		return z;
	}

	/**
	 * The position in world coordinates (the parent's transform applied), times scale. A point
	 * with no owner, and an origin, report their own coordinates. The result is a new array.
	 */
	public float[] toArray()
	{
		if (!fixed)
		{
			worldX = x;
			worldY = y;

			if (owner != null && !isOrigin && owner.parentLinks != null)
			{
				float[] m = owner.parentLinks.getMatrix().val;
				worldX = m[Matrix4.M00] * x + m[Matrix4.M01] * y + m[Matrix4.M03];
				worldY = m[Matrix4.M10] * x + m[Matrix4.M11] * y + m[Matrix4.M13];
			}

			fixed = true;
		}

		return new float[]{worldX * scale, worldY * scale};
	}

	public float[] getPosition() { return toArray(); }

	/** True when neither tween runs, the velocity is zero and every parent location is settled. */
	public boolean isSettled()
	{
		if (tween.isRunning() || zTween.isRunning() || !velocity.isZero())
		{
			return false;
		}

		if (owner != null && !isOrigin && owner.point != null)
		{
			return owner.point.isSettled();
		}

		return true;
	}

	/** Clamps x, y and z to their ranges; no range leaves that axis free. */
	private void applyRanges()
	{
		if (rangeX != null)
		{
			x = rangeX.clamp(x);
		}

		if (rangeY != null)
		{
			y = rangeY.clamp(y);
		}

		if (zoomRange != null)
		{
			z = zoomRange.clamp(z);
		}
	}

	private void changed()
	{
		fixed = false;

		if (owner != null)
		{
			owner.notifyChanged(isOrigin ? ChangeFlags.ORIGIN : ChangeFlags.LOCATION);
		}
	}

	/** Moves at once; a running x/y tween is stopped so it cannot overwrite the new value. */
	public void set(float x, float y)
	{
		tween.reset();

		this.x = x;
		this.y = y;
		applyRanges();

		changed();
	}

	/** Moves at once; running tweens are stopped so they cannot overwrite the new values. */
	public void set(float x, float y, float z)
	{
		zTween.reset();
		this.z = z;

		set(x, y);
	}

	public void setPosition(float x, float y) { set(x, y); }
	public void setPosition(float x, float y, float z) { set(x, y, z); }
	public void setXY(float x, float y) { set(x, y); }
	public void setXYZ(float x, float y, float z) { set(x, y, z); }

	public void setX(float x)
	{
		set(x, y);
	}

	/** Moves z at once; only the z tween is stopped. */
	public void setZ(float z)
	{
		zTween.reset();

		this.z = z;
		applyRanges();

		changed();
	}

	public void translate(float dx, float dy)
	{
		set(x + dx, y + dy);
	}

	public void translate(float dx, float dy, float dz)
	{
		set(x + dx, y + dy, z + dz);
	}

	public void addXY(float dx, float dy) { translate(dx, dy); }
	public void addXYZ(float dx, float dy, float dz) { translate(dx, dy, dz); }

	/** Turns the point by angle radians around center. */
	public void rotateAround(Point center, float angle)
	{
		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);
		float dx = x - center.x;
		float dy = y - center.y;

		set(center.x + dx * cos - dy * sin, center.y + dx * sin + dy * cos);
	}

	/**
	 * Tweens to the target over duration: x and y in tween (also to where the point is, which
	 * then finishes after duration like any move), z in zTween only if it changes. A duration of
	 * 0 moves at once. The finish policies already on the tweens are kept.
	 */
	public void tweenTo(float x, float y, float z, float duration, EaseType ease)
	{
		if (duration == 0f)
		{
			set(x, y, z);
			return;
		}

		tween.startWithEase(new float[]{this.x, this.y}, new float[]{x, y}, duration, ease);

		if (z != this.z)
		{
			zTween.startWithEase(new float[]{this.z}, new float[]{z}, duration, ease);
		}
		else
		{
			zTween.reset();
		}
	}

	public void moveTo(float x, float y, float z, float duration, EaseType ease) { tweenTo(x, y, z, duration, ease); }

	/** Tweens by the given offsets from the current position. */
	public void moveBy(float dx, float dy, float dz, float duration, EaseType ease)
	{
		tweenTo(x + dx, y + dy, z + dz, duration, ease);
	}

	/**
	 * Advances the tweens, then applies the velocity (a rate per unit of delta) and the ranges.
	 * When the last running tween finishes, the owner's object gets reached_target_location (or
	 * reached_target_origin), which then goes to all GAME listeners unless it was consumed.
	 */
	public void update(float delta)
	{
		boolean moved = false;
		boolean finished = false;

		if (tween.isRunning())
		{
			float[] values = tween.advance(delta);

			if (values != null)
			{
				x = values[0];

				if (values.length > 1)
				{
					y = values[1];
				}

				if (values.length > 2)
				{
					z = values[2];
				}
			}

			moved = true;
			finished = tween.isDone();
		}

		if (zTween.isRunning())
		{
			float[] values = zTween.advance(delta);

			if (values != null)
			{
				z = values[0];
			}

			moved = true;
			finished = finished || zTween.isDone();
		}

		boolean moving = velocity.x != 0f || velocity.y != 0f || velocity.z != 0f;

		if (moving)
		{
			x += velocity.x * delta;
			y += velocity.y * delta;
			z += velocity.z * delta;
			moved = true;
		}

		// The Velocity itself is updated only while moving or when it has a nested velocity.
		if (moving || velocity.velocity != null)
		{
			velocity.update(delta);
		}

		if (moved)
		{
			applyRanges();
			changed();
		}

		if (finished && !tween.isRunning() && !zTween.isRunning() &&
			owner != null && owner.gameObject != null)
		{
			Event event = new Event(owner.gameObject,
									EventType.GAME,
									isOrigin ? "reached_target_origin" : "reached_target_location");
			owner.gameObject.handleEvent(event);

			if (!event.isConsumed())
			{
				Event.send(event);
			}
		}
	}

	@Override
	public Copyable copyInto(Copyable obj)
	{
		if (obj == null)
		{
			// This path builds through the constructor and does not use the pool.
			obj = new Point(x, y, z);
		}

		Point copy = (Point)obj;

		// The copy's old owner is told about the change before the copy is detached from it.
		if (copy.owner != null)
		{
			copy.owner.notifyChanged(ChangeFlags.ALL);
		}

		copy.x = x;
		copy.y = y;
		copy.z = z;

		//we are going to copy an isolated Point,
		//not a Point node in a tree of Points
		copy.owner = null;
		copy.isOrigin = isOrigin;

		if (copy.tween == null)
		{
			copy.tween = new Tween();
		}

		if (copy.zTween == null)
		{
			copy.zTween = new Tween();
		}

		tween.copyInto(copy.tween);
		zTween.copyInto(copy.zTween);

		velocity.copyInto(copy.velocity);

		copy.rangeX = copyRange(rangeX, copy.rangeX);
		copy.rangeY = copyRange(rangeY, copy.rangeY);
		copy.zoomRange = copyRange(zoomRange, copy.zoomRange);

		// The camera fields: the offset is copied by value, the others are references.
		copy.offset = (offset == null) ? null : (Point)offset.copyInto(copy.offset);
		copy.attachedTarget = attachedTarget;
		copy.pathStart = pathStart;
		copy.pathEnd = pathEnd;

		copy.scale = scale;
		copy.fixed = false;
		copy.dirty = dirty;

		return copy;
	}

	/** Ranges are copied by value, into the destination's own range when it has one. */
	private static Range copyRange(Range source, Range dest)
	{
		if (source == null)
		{
			return null;
		}

		if (dest == null)
		{
			return Range.create(source.min, source.max);
		}

		source.copyInto(dest);
		return dest;
	}

	@Override
	public Copyable createCopy()
	{
		return copyInto(Point.create(x, y, z));
	}

	@Override
	public Object clone()
	{
		return createCopy();
	}
}
