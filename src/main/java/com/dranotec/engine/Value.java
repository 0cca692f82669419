/*
 * Holds a float that can be set or changed directly, drifted by delta times frame time, or eased
 * toward a target by a Tween, optionally within a Range. Changes made through its methods pass
 * through applyLimit. Unless the behavior is LOOPING, applyLimit clamps to the range and, when a
 * bound is reached, tells the parent and, if enabled, every listener through Event.broadcast. It
 * can also report every change. LOOPING leaves the stored value unbounded and wraps it only when
 * read through getWrappedValue. The same fields can be read and written through GETTER and SETTER
 * events, serialized as a CValue record and copied.
 */
package com.dranotec.engine;

public final class Value extends GameObject
{
	/**
	 * Value before the most recent change; applyLimit compares the clamped value with it to decide
	 * whether a bound event fires.
	 */
	private float previousValue;
	private float value;
	private float delta;
	/**
	 * Owned by this object: it is released on dispose and when setLimit replaces it.
	 */
	private Range limit;
	public boolean unchangeable;
	public Tween tweener;
	private ValueBehavior behavior;
	private boolean throwGlobalEvents;
	private boolean throwEventOnChange;

	public Value(String id, float value, Range limit)
	{
		super(id);
		this.value = value;
		this.limit = limit;
		this.previousValue = value;
		this.delta = 0.0F;
		this.unchangeable = false;
		this.tweener = null;
		this.behavior = ValueBehavior.NORMAL;
		this.throwGlobalEvents = false;
		this.throwEventOnChange = false;
		this.typeName += ":CValue";
		return;
	}

	@Override
	public final void dispose()
	{
		if(this.limit != null)
		{
			this.limit.release();
		}
		super.dispose();
		return;
	}

	public final void setValue(float value)
	{
		if(this.tweener != null)
		{
			this.tweener.reset();
		}
		this.previousValue = this.value;
		this.value = value;
		this.applyLimit();
		return;
	}

	public final float getCurrent() { return getWrappedValue(); }

	public final float getWrappedValue()
	{
		if(this.behavior != ValueBehavior.LOOPING)
		{
			return this.value;
		}
		if(this.limit == null)
		{
			return this.value;
		}
		// Wraps by whole range widths: with limits 0 and 360, 725 becomes 5 and -30 becomes 330,
		// while exactly 360 is kept.
		float total = this.value;
		float range = this.limit.max - this.limit.min;
		// A zero-width range returns the raw value, since subtracting a width of 0 would never end
		// the loops below.
		if(range == 0.0F) return this.value;
		while(total > this.limit.max) total -= range;
		while(total < this.limit.min) total += range;
		return total;
	}

	private void add(float value)
	{
		if(this.tweener != null)
		{
			this.tweener.reset();
		}
		this.previousValue = this.value;
		this.value += value;
		this.applyLimit();
		return;
	}

	public final void subtract(float value)
	{
		if(this.tweener != null)
		{
			this.tweener.reset();
		}
		this.previousValue = this.value;
		this.value -= value;
		this.applyLimit();
		return;
	}

	public final void setDelta(float delta)
	{
		this.delta = delta;
		return;
	}

	public final float getDelta()
	{
		return this.delta;
	}

	/**
	 * There are three cases. If the value is already at the target, this only resets the tween and
	 * fires nothing. A zero duration jumps at once through applyLimit. Otherwise a tween is
	 * created if needed and started from the stored value.
	 */
	public final void tweenTo(float targetValue, float duration, EaseType type)
	{
		if(this.value == targetValue)
		{
			if(this.tweener != null)
			{
				this.tweener.reset();
			}
			return;
		}
		if(duration == 0.0F)
		{
			if(this.tweener != null)
			{
				this.tweener.time = 0.0F;
				this.tweener.reset();
			}
			this.previousValue = this.value;
			this.value = targetValue;
			this.applyLimit();
			return;
		}
		if(this.tweener == null)
		{
			this.tweener = new Tween();
		}
		this.tweener.startWithEase(new float[]{this.value}, new float[]{targetValue}, duration, type);
		return;
	}

	public final float getValue()
	{
		// Until the tween is done this returns its target rather than the in-between stored value
		// that getCurrent gives, so tweening from 0 to 10 reports 10 throughout.
		if(this.tweener != null && !this.tweener.isDone())
		{
			return this.tweener.getTargetValues()[0];
		}
		return this.value;
	}

	public final void setLimit(Range limit)
	{
		if(this.limit != null) this.limit.release();
		this.limit = limit;
		// Only a current value outside the new range is changed, and only when the behavior is not
		// LOOPING. Setting previousValue first makes the clamped result differ from it, so the
		// matching bound event fires: 15 under a range of 0 to 10 becomes 10 and sends
		// "_maximum_value_reached".
		if(limit != null && limit.clamp(this.value) != this.value)
		{
			this.previousValue = this.value;
			this.applyLimit();
		}
		return;
	}

	public final float getMaximum()
	{
		if(this.limit != null)
		{
			return this.limit.max;
		}
		// No limit means unbounded, reported as positive infinity here and negative infinity by
		// getMinimum.
		return Float.POSITIVE_INFINITY;
	}

	public final float getMax() { return getMaximum(); }

	public final float getMinimum()
	{
		if(this.limit != null)
		{
			return this.limit.min;
		}
		return Float.NEGATIVE_INFINITY;
	}

	private void applyLimit()
	{
		if(this.limit != null && this.behavior != ValueBehavior.LOOPING)
		{
			this.value = this.limit.clamp(this.value);
			// Bound events fire only when the value actually moved: at 10 with a maximum of 10, a
			// delta step toward 15 clamps back to 10, equals previousValue and sends nothing.
			if(this.value != this.previousValue)
			{
				Event event = null;
				// Using <= and >= makes landing exactly on a bound count as reaching it.
				if(this.value <= this.limit.min)
				{
					event = new Event(
						this.parent,
						EventType.GAME,
						this.id + "_minimum_value_reached",
						this.getWrappedValue()
					);
					if(this.parent != null)
					{
						this.parent.handleEvent(event);
					}
					if(this.throwGlobalEvents)
					{
						Event.broadcast(event);
					}
				}
				else if(this.value >= this.limit.max)
				{
					event = new Event(
						this.parent,
						EventType.GAME,
						this.id + "_maximum_value_reached",
						this.getWrappedValue()
					);
					if(this.parent != null)
					{
						this.parent.handleEvent(event);
					}
					if(this.throwGlobalEvents)
					{
						Event.broadcast(event);
					}
				}
			}
		}
		// While enabled, the change event fires on every call, even if the value did not move and
		// even under LOOPING, and it carries the wrapped value.
		if(this.throwEventOnChange)
		{
			Event event = new Event(this.parent, EventType.GAME, this.id + "_change", this.getWrappedValue());
			if(this.parent != null)
			{
				this.parent.handleEvent(event);
			}
			if(this.throwGlobalEvents)
			{
				Event.broadcast(event);
			}
		}
		return;
	}

	@Override
	public final void handleEvent(Event event)
	{
		// Accepted only when the event's source is this object; data must be an Object[] of target
		// Float, duration Float, EaseType and an optional FinishPolicy2.
		if(event.source == this && event.name.equals("tweenTo"))
		{
			Object[] parms = (Object[])event.data;
			if(parms.length == 3)
			{
				this.tweenTo(
					((Float)parms[0]).floatValue(),
					((Float)parms[1]).floatValue(),
					(EaseType)parms[2]
				);
			}
			else if(parms.length == 4)
			{
				// The finish policy is set on the tweener before tweenTo starts it.
				if(this.tweener == null)
				{
					this.tweener = new Tween();
				}
				this.tweener.finishPolicy = (FinishPolicy2)parms[3];
				this.tweenTo(
					((Float)parms[0]).floatValue(),
					((Float)parms[1]).floatValue(),
					(EaseType)parms[2]
				);
			}
			else
			{
				// A wrong parameter count is only reported on stderr; the event is still marked
				// handled below.
				System.err.println("Invalid number of parameters for CValue.tweenTo (" + parms.length + ")");
			}
			event.markHandled();
			return;
		}
		else if(event.type == EventType.GETTER)
		{
			if(event.name.equals("get_value"))
			{
				// Gives the raw stored value, not the wrapped value or a running tween's target.
				event.data = this.value;
				event.markHandled();
			}
			else if(event.name.equals("get_delta"))
			{
				event.data = this.delta;
				event.markHandled();
			}
			else if(event.name.equals("get_limit"))
			{
				event.data = this.limit;
				event.markHandled();
			}
			else if(event.name.equals("get_is_unchangeable"))
			{
				event.data = this.unchangeable;
				event.markHandled();
			}
			else if(event.name.equals("get_behavior"))
			{
				event.data = this.behavior;
				event.markHandled();
			}
			else if(event.name.equals("get_throw_global_events"))
			{
				event.data = this.throwGlobalEvents;
				event.markHandled();
			}
			else if(event.name.equals("get_throw_event_on_change"))
			{
				event.data = this.throwEventOnChange;
				event.markHandled();
			}
		}
		else if(event.type == EventType.SETTER)
		{
			if(event.name.equals("set_value"))
			{
				// The SETTER cases write fields directly, with no clamping, tween reset or events.
				this.value = (Float)event.data;
				event.markHandled();
			}
			else if(event.name.equals("set_delta"))
			{
				this.delta = (Float)event.data;
				event.markHandled();
			}
			else if(event.name.equals("set_limit"))
			{
				this.limit = (Range)event.data;
				event.markHandled();
			}
			else if(event.name.equals("set_is_unchangeable"))
			{
				this.unchangeable = (Boolean)event.data;
				event.markHandled();
			}
			else if(event.name.equals("set_behavior"))
			{
				if(event.data instanceof String)
				{
					// A string is looked up by enum name, so anything other than NORMAL or LOOPING
					// makes valueOf throw IllegalArgumentException.
					this.behavior = ValueBehavior.valueOf((String)event.data);
				}
				else
				{
					this.behavior = (ValueBehavior)event.data;
				}
				event.markHandled();
			}
			else if(event.name.equals("set_throw_global_events"))
			{
				this.throwGlobalEvents = (Boolean)event.data;
				event.markHandled();
			}
			else if(event.name.equals("set_throw_event_on_change"))
			{
				this.throwEventOnChange = (Boolean)event.data;
				event.markHandled();
			}
		}
		if(!event.isHandled())
		{
			super.handleEvent(event);
		}
		return;
	}

	@Override
	public final void update(float frameTime)
	{
		super.update(frameTime);
		// The delta step runs first; when a tween is running, its output then replaces whatever
		// the delta step produced this frame.
		if(this.delta != 0.0F)
		{
			this.previousValue = this.value;
			this.value += this.delta * frameTime;
			this.applyLimit();
		}
		if(this.tweener != null)
		{
			if(this.tweener.isRunning())
			{
				this.previousValue = this.value;
				this.value = this.tweener.advance(frameTime)[0];
				this.applyLimit();
				// "_reached_target_value" is sent on the frame in which the tween reports done.
				if(this.tweener.isDone())
				{
					Event event = new Event(
						this.parent,
						EventType.GAME,
						this.id + "_reached_target_value"
					);
					if(this.parent != null)
					{
						this.parent.handleEvent(event);
					}
					if(this.throwGlobalEvents)
					{
						Event.broadcast(event);
					}
				}
			}
		}
		return;
	}

	@Override
	public final void serialize(DataWriter writer)
	{
		// previousValue and the tweener are not written; the base GameObject record follows under
		// the key "base".
		writer.begin("CValue");
		writer.write("value", this.value);
		writer.write("delta", this.delta);
		if(this.limit != null)
		{
			writer.writeKey("limit");
			this.limit.serialize(writer);
		}
		writer.write("is_unchangeable", this.unchangeable);
		writer.write("behavior", this.behavior.toString());
		writer.write("throw_global_events", this.throwGlobalEvents);
		writer.write("throw_event_on_change", this.throwEventOnChange);
		writer.writeKey("base");
		super.serialize(writer);
		writer.end();
		return;
	}

	private static Value fromString(String string)
	{
		return Value.parse(string, null);
	}

	public static Value parse(String string, Value target)
	{
		DataReader reader = new DataReader(string);
		// A wrong header is broadcast as a data_cast_fail error, but parsing still continues.
		if(!reader.header().equals("<CValue>"))
		{
			ErrorReport report = ErrorReport.get("data_cast_fail");
			report.addDetail(reader.header() + " =/= <CValue>");
			Event.broadcast(null, EventType.ERROR, "data_cast_fail", report);
		}
		if(target == null)
		{
			// Without a target, a new Value with id "CValue", value 0 and no limit is filled in;
			// the recognised keys may come in any order.
			target = new Value("CValue", 0.0F, null);
		}
		while(reader.hasNext())
		{
			String key = reader.readString();
			if(key.equals("value"))
			{
				target.value = reader.readFloat();
			}
			else if(key.equals("delta"))
			{
				target.delta = reader.readFloat();
			}
			else if(key.equals("limit"))
			{
				target.limit = Range.parse(reader.readString());
			}
			else if(key.equals("is_unchangeable"))
			{
				target.unchangeable = reader.readBoolean();
			}
			else if(key.equals("behavior"))
			{
				target.behavior = ValueBehavior.valueOf(reader.readString());
			}
			else if(key.equals("throw_global_events"))
			{
				target.throwGlobalEvents = reader.readBoolean();
			}
			else if(key.equals("throw_event_on_change"))
			{
				target.throwEventOnChange = reader.readBoolean();
			}
			else if(key.equals("base"))
			{
				GameObject.deserialize(reader.readString(), target);
			}
		}
		return target;
	}

	@Override
	public final Copyable copy()
	{
		return this.copyInto(null);
	}

	@Override
	public final Copyable copyInto(Copyable target)
	{
		if(target == null)
		{
			target = new Value(this.id, this.value, null);
		}
		Value copyTarget = (Value)target;
		copyTarget.previousValue = this.previousValue;
		copyTarget.value = this.value;
		copyTarget.delta = this.delta;
		copyTarget.behavior = this.behavior;
		if(this.limit != null)
		{
			// The range is copied and installed through setLimit, so each copy owns its own Range
			// and the target's previous one is released.
			copyTarget.setLimit((Range)this.limit.copy());
		}
		else
		{
			copyTarget.limit = null;
		}
		copyTarget.unchangeable = this.unchangeable;
		if(this.tweener != null)
		{
			copyTarget.tweener = this.tweener.copyInto(copyTarget.tweener);
		}
		copyTarget.throwGlobalEvents = this.throwGlobalEvents;
		copyTarget.throwEventOnChange = this.throwEventOnChange;
		return copyTarget;
	}

	@Override
	public final Object clone()
	{
		return this.copyInto(null);
	}
}
