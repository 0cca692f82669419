package com.dranotec.engine;

/**
 * A tweenable RGBA colour (channels 0 to 1) of a DrawableObject. An embedded object's colour is
 * drawn multiplied by its parent's colour (parentColor), so fading a container fades its children.
 */
public final class Color2 extends Copyable
{
	public float red;
	public float green;
	public float blue;
	public float alpha;
	public DrawableObject owner;
	public Color2 parentColor;
	public Tween tween;
	/** The colour group of an actor; actors that share it match (a Claw grabs only its own). */
	public int group;

	public Color2(float red, float green, float blue, float alpha)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;

		owner = null;
		parentColor = null;
		tween = new Tween();
		group = 0;
	}

	public static Color2 parse(String data)
	{
		DataReader reader = new DataReader(data);

		// A wrong header is only reported; the keys are still read.
		if (!reader.header().equals("<Color2>"))
		{
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(reader.header() + " =/= <Color2>");

			Event.send(null, EventType.ERROR, "data_cast_fail", report);
		}

		Color2 result = new Color2(1f, 1f, 1f, 1f);

		while (reader.hasNext())
		{
			String key = reader.next();

			if (key.equals("r"))
			{
				result.red = reader.nextFloat();
			}
			else if (key.equals("g"))
			{
				result.green = reader.nextFloat();
			}
			else if (key.equals("b"))
			{
				result.blue = reader.nextFloat();
			}
			else if (key.equals("a"))
			{
				result.alpha = reader.nextFloat();
			}
			else if (key.equals("group"))
			{
				result.group = reader.nextInt();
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
		doc.begin("Color2");
		doc.write("r", red);
		doc.write("g", green);
		doc.write("b", blue);
		doc.write("a", alpha);

		if (group != 0)
		{
			doc.write("group", group);
		}

		// Only a running tween is saved; a stopped one has nothing left to do.
		if (tween.isRunning())
		{
			doc.writeKey("tween");
			tween.save(doc);
		}

		doc.end();
	}

	/**
	 * The colour as drawn: these channels times the parent colours up the chain, each kept in 0
	 * to 1, as a new array {r, g, b, a}. DrawableObject.draw packs it for the vertices.
	 */
	public float[] toArray()
	{
		float[] rgba = new float[]{clamp(red), clamp(green), clamp(blue), clamp(alpha)};

		if (parentColor != null)
		{
			float[] parent = parentColor.toArray();
			rgba[0] *= parent[0];
			rgba[1] *= parent[1];
			rgba[2] *= parent[2];
			rgba[3] *= parent[3];
		}

		return rgba;
	}

	private static float clamp(float value)
	{
		return value < 0f ? 0f : (value > 1f ? 1f : value);
	}

	/** Sets at once; a running tween is stopped so it cannot overwrite the new values. */
	public void set(float red, float green, float blue, float alpha)
	{
		tween.reset();

		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public void setColor(float red, float green, float blue, float alpha) { set(red, green, blue, alpha); }
	public void setRgba(float red, float green, float blue, float alpha) { set(red, green, blue, alpha); }

	/**
	 * Tweens all four channels over duration; a duration of 0 sets them at once. The finish
	 * policy already on the tween is kept.
	 */
	public void tweenTo(float red, float green, float blue, float alpha, float duration, EaseType ease)
	{
		if (duration == 0f)
		{
			set(red, green, blue, alpha);
			return;
		}

		if (red == this.red && green == this.green && blue == this.blue && alpha == this.alpha)
		{
			tween.reset();
			return;
		}

		tween.startWithEase(new float[]{this.red, this.green, this.blue, this.alpha},
							new float[]{red, green, blue, alpha},
							duration,
							ease);
	}

	public void fadeTo(float red, float green, float blue, float alpha, float duration, EaseType ease) { tweenTo(red, green, blue, alpha, duration, ease); }
	public void tween(float red, float green, float blue, float alpha, float duration, EaseType ease) { tweenTo(red, green, blue, alpha, duration, ease); }

	/**
	 * Advances the tween. When it finishes, the owner gets reached_target_color, which then goes
	 * to all GAME listeners unless it was consumed.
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
			red = values[0];
			green = values[1];
			blue = values[2];
			alpha = values[3];
		}

		if (tween.isDone() && owner != null)
		{
			Event event = new Event(owner, EventType.GAME, "reached_target_color");
			owner.handleEvent(event);

			if (!event.isConsumed())
			{
				Event.send(event);
			}
		}
	}

	/** Copies the channels, group and tween; owner and parentColor stay the destination's own. */
	@Override
	public Copyable copyInto(Copyable obj)
	{
		if (obj == null)
		{
			obj = new Color2(red, green, blue, alpha);
		}

		Color2 copy = (Color2)obj;
		copy.red = red;
		copy.green = green;
		copy.blue = blue;
		copy.alpha = alpha;
		copy.group = group;

		if (copy.tween == null)
		{
			copy.tween = new Tween();
		}

		tween.copyInto(copy.tween);

		return copy;
	}

	@Override
	public Copyable createCopy()
	{
		return copyInto(null);
	}

	@Override
	public Object clone()
	{
		return createCopy();
	}
}
