package com.dranotec.engine;

/**
 * A pooled, tweenable pair of values: the x and y scale of an object (DrawableObject.scale). It
 * follows Rotation: owner ties it to the object's Links, whose scale field is the parent's scale,
 * and x and y tween together in tween.
 */
public final class Rotation2 extends Copyable
{
	/**
	 * The pool is created on the first create, using a scale of 1, 1 as its template.
	 */
	private static ObjectPool pool = null;

	public static Rotation2 create(float x, float y)
	{
		if (pool == null)
		{
			pool = new ObjectPool(new Rotation2(1f, 1f));
		}

		Rotation2 r = (Rotation2)pool.acquire();
		r.x = x;
		r.y = y;

		return r;
	}

	private float x;
	private float y;
	public Tween tween;
	public Links owner;

	private Rotation2(float x, float y)
	{
		this.x = x;
		this.y = y;

		tween = new Tween();

		owner = null;
	}

	public static Rotation2 parse(String data)
	{
		DataReader reader = new DataReader(data);

		// A wrong header is only reported; the keys are still read.
		if (!reader.header().equals("<Rotation2>"))
		{
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(reader.header() + " =/= <Rotation2>");

			Event.send(null, EventType.ERROR, "data_cast_fail", report);
		}

		Rotation2 result = Rotation2.create(1f, 1f);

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
			else if (key.equals("tween"))
			{
				result.tween = Tween.fromString(reader.next());
			}
		}

		return result;
	}

	public void serialize(DataWriter doc)
	{
		doc.begin("Rotation2");
		doc.write("x", x);
		doc.write("y", y);

		// Only a running tween is saved; a stopped one has nothing left to do.
		if (tween.isRunning())
		{
			doc.writeKey("tween");
			tween.save(doc);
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

	/** The local x and y as a new array. */
	public float[] getValues()
	{
		return new float[]{x, y};
	}

	/**
	 * The scale in world terms: this scale times every parent scale up the chain, e.g. 2 inside a
	 * parent scaled 3 gives 6.
	 */
	public float[] getBoundsArray()
	{
		if (owner != null && owner.scale != null)
		{
			float[] parent = owner.scale.getBoundsArray();
			return new float[]{x * parent[0], y * parent[1]};
		}

		return new float[]{x, y};
	}

	/** True when the tween is not running here or in any parent scale. */
	public boolean isSettled()
	{
		if (tween.isRunning())
		{
			return false;
		}

		if (owner != null && owner.scale != null)
		{
			return owner.scale.isSettled();
		}

		return true;
	}

	public boolean isTweenFinished()
	{
		return tween.isDone();
	}

	private void changed()
	{
		if (owner != null)
		{
			owner.notifyChanged(ChangeFlags.SCALE);
		}
	}

	/** Sets at once; a running tween is stopped so it cannot overwrite the new values. */
	public void set(float x, float y)
	{
		tween.reset();

		this.x = x;
		this.y = y;

		changed();
	}

	public void setXY(float x, float y) { set(x, y); }
	public void setSize(float x, float y) { set(x, y); }
	public void setScale(float x, float y) { set(x, y); }

	public void addXY(float dx, float dy)
	{
		set(x + dx, y + dy);
	}

	/**
	 * Tweens both values over duration; a duration of 0 sets them at once. The finish policy
	 * already on the tween is kept.
	 */
	public void tweenTo(float x, float y, float duration, EaseType ease)
	{
		if (duration == 0f)
		{
			set(x, y);
			return;
		}

		if (x == this.x && y == this.y)
		{
			tween.reset();
			return;
		}

		tween.startWithEase(new float[]{this.x, this.y}, new float[]{x, y}, duration, ease);
	}

	public void scaleTo(float x, float y, float duration, EaseType ease) { tweenTo(x, y, duration, ease); }
	public void setEased(float x, float y, float duration, EaseType ease) { tweenTo(x, y, duration, ease); }

	/**
	 * Advances the tween. When it finishes, the owner's object gets reached_target_scale, which
	 * then goes to all GAME listeners unless it was consumed.
	 */
	public void update(float delta)
	{
		if (!tween.isRunning())
		{
			return;
		}

		float[] values = tween.advance(delta);

		if (values != null)
		{
			x = values[0];
			y = values[1];
		}

		changed();

		if (tween.isDone() && owner != null && owner.gameObject != null)
		{
			Event event = new Event(owner.gameObject, EventType.GAME, "reached_target_scale");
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
			obj = new Rotation2(x, y);
		}

		Rotation2 copy = (Rotation2)obj;

		// The copy's old owner is told about the change before the copy is detached from it.
		if (copy.owner != null)
		{
			copy.owner.notifyChanged(ChangeFlags.ALL);
		}

		copy.x = x;
		copy.y = y;

		if (copy.tween == null)
		{
			copy.tween = new Tween();
		}

		tween.copyInto(copy.tween);

		//we are going to copy an isolated Rotation2,
		//not a node in a tree of transforms
		copy.owner = null;

		return copy;
	}

	@Override
	public Copyable createCopy()
	{
		return copyInto(Rotation2.create(x, y));
	}

	@Override
	public Object clone()
	{
		return createCopy();
	}
}
