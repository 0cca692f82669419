/*
 * An angle with an optional clamping range, tween, angular velocity and a mode that faces the
 * owner's movement, linked to an owner whose change flags it marks. Instances come from a shared
 * ObjectPool through obtain, which creates the pool on first use; parse and createCopy draw from
 * the same pool. A setter either applies the change at once and clamps it (no tween, or zero time
 * or duration), or starts a tween that update then advances. After the tween, update applies
 * velocity matching, angular velocity and the limit, in that order. computeRotation adds the
 * angles up the owner chain and caches the sum until clearCache is called.
 */
package com.dranotec.engine;

public final class Rotation extends Copyable
{
	private static ObjectPool pool = null;

	public static Rotation obtain(float rotation)
	{
		if (pool == null)
		{
			pool = new ObjectPool(new Rotation(0f));
		}
		
		Rotation r = (Rotation)pool.acquire();
		// Only the angle is assigned; the instance's other fields are whatever acquire hands back.
		r.rotation = rotation;
		
		return r;
	}

	private void recycle()
	{
		// The tween is dropped before release, so a reused instance does not resume an old
		// animation.
		tween = null;
		
		pool.release(this);
	}
	
	protected float rotation;
	public Tween tween;
	public Links owner;
	public Range limit;
	public Velocity velocity;
	public boolean matchVelocity;
	public float matchVelocityOffset;
	
	public boolean throwGlobalEvents;
	
	//private constructor
	private Rotation(float rotation)
	{
		this.rotation = rotation;
		
		tween = null;
		
		owner = null;
		
		limit = null;
		
		// Each Rotation gets its own Velocity, which copyInto later fills in place.
		velocity = Velocity.obtain(0f);
		
		this.matchVelocity = false;
		this.matchVelocityOffset = 0f;
		
		this.throwGlobalEvents = false;
		
		// The cache starts enabled but invalid, so the first computeRotation always computes.
		cacheEnabled = true;
		cacheValid = false;
		cachedRotation = 0f;
	}
	
	public static Rotation parse(String data)
	{
		DataReader reader = new DataReader(data);
		
		if (!reader.readHeader().equals("<Rotation>"))
		{
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(reader.readHeader() + " =/= <Rotation>");
			
			Event.send(null,
					   EventType.ERROR,
					   "data_cast_fail",
					   report);
		}
		
		Rotation result = Rotation.obtain(0f);
		
		String command;
		while(reader.hasNext())
		{
			command = reader.readString();
			
			// Keys match those serialize writes; "x" holds the angle itself.
			if (command.equals("x"))
			{
				result.rotation = reader.readFloat();
			}
			else if (command.equals("x_limit"))
			{
				result.limit = Range.parse(reader.readString());
			}
			else if (command.equals("velocity"))
			{
				result.velocity = Velocity.parse(reader.readString());
			}
			else if (command.equals("match_velocity"))
			{
				result.matchVelocity = reader.readBoolean();
			}
			else if (command.equals("match_velocity_offset"))
			{
				result.matchVelocityOffset = reader.readFloat();
			}
			else if(command.equals("tween"))
			{
				result.tween = Tween.fromString(reader.readString());
			}
		}
		
		return result;
	}
	
	//clamp rotation to its limit; does not modify rotation if there is no limit
	private void applyLimit()
	{
		if (limit != null)
		{
			float old = rotation;
			// The owner is marked only when clamping moves the value; with a limit of 0..90, an
			// angle of 120 becomes 90 and is marked.
			rotation = limit.clamp(rotation);
			
			if (rotation != old && owner != null)
			{
				owner.markChanged(ChangeFlags.ROTATION);
			}
		}
	}
	
	public float getRotation()
	{
		return rotation;
	}
	
	private float[] getTweenValues()
	{
		if (tween == null)
		{
			return null;
		}
		
		return tween.getTargetValues();
	}
	
	//Caching vars
	//whether computeRotation may return the cached value
	private boolean cacheEnabled;
	private boolean cacheValid;
	private float cachedRotation;
	
	public void clearCache()
	{
		this.cacheValid = false;
	}
	
	private boolean isCached()
	{
		return cacheValid;
	}
	
	//rotation including all parent rotations
	public float computeRotation()
	{
		if (cacheValid && cacheEnabled)
		{
			return cachedRotation;
		}
		
		//owner can set it to invalid after
		if (owner != null)
		{
			// The cache counts as valid only when an owner exists, so an ownerless rotation
			// recomputes its plain angle on every call.
			cacheValid = true;
		}
		
		if (owner != null && owner.rotation != null)
		{
			// Recursive sum up the chain: local 10 with a parent at 20 and a grandparent at 5
			// gives 35. This stays cached until clearCache, so changes higher up show only after
			// that.
			cachedRotation = rotation + owner.rotation.computeRotation();
			return cachedRotation;
		}
		
		cachedRotation = rotation;
		return cachedRotation;
	}
	
	private boolean isLocalSettled()
	{
		// Settled means no angular velocity and no running tween.
		boolean isSettled = velocity.isZero();
		if (!isSettled)
		{
			return false;
		}
		
		if (tween == null)
		{
			return true;
		}
		else if (tween.isRunning())
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	//checks this rotation and all of its parents
	public boolean isSettled()
	{
		// Walks up the owner chain and stops at the first unsettled level, or returns true once an
		// owner has no rotation.
		Rotation current = this;
		while (current.owner != null)
		{
			boolean isSettled = current.isLocalSettled();
			
			if (!isSettled)
			{
				return false;
			}
			
			if (current.owner.rotation == null)
			{
				return true;
			}
			else
			{
				current = current.owner.rotation;
			}
		}
		
		return current.isLocalSettled();
	}
	
	//rotate by the given amount, tweened if the tween has a time set
	public float getAngle() { return getRotation(); }
	public float getValue() { return getRotation(); }

	public void rotateBy(float rotation)
	{
		// Instant path: any tween is stopped, the delta is added and the limit applied. Otherwise
		// a tween runs from the current angle; for example, 30 with rotateBy(15) tweens 30 to 45,
		// using the tween's own preset time.
		if (tween == null || tween.time == 0f)
		{
			if (tween != null)
			{
				tween.time = 0f;
				tween.reset();
			}
			
			this.rotation += rotation;
			applyLimit();
		}
		//tweened rotation
		else
		{
			if (tween == null)
			{
				tween = new Tween();
			}
			
			tween.startWithValues(new float[]{this.rotation},
								  new float[]{this.rotation + rotation});
		}
		
		// The owner is marked in both paths, even though a tweened change only starts moving in
		// update.
		if (owner != null)
		{
			owner.markChanged(ChangeFlags.ROTATION);
		}
	}
	
	public void set(float rotation) { setRotation(rotation); }

	public void setRotation(float rotation)
	{
		//already at that rotation
		if (this.rotation == rotation)
		{
			if (tween != null)
			{
				tween.reset();
			}
			
			return;
		}
		
		if (tween == null || tween.time == 0f)
		{
			//stop any running tween for an instant change
			if (tween != null)
			{
				tween.time = 0f;
				tween.reset();
			}
			
			this.rotation = rotation;
			applyLimit();
		}
		//tweened rotation
		else
		{
			if (tween == null)
			{
				tween = new Tween();
			}
			
			tween.startWithValues(new float[]{this.rotation},
								  new float[]{rotation});
		}
		
		if (owner != null)
		{
			owner.markChanged(ChangeFlags.ROTATION);
		}
	}
	private void setRotationFrom(Rotation r)
	{
		setRotation(r.rotation);
	}
	private void rotateByTween(float delta,
						 float duration,
						 EaseType easingFunction)
	{
		//no change
		if (delta == 0f)
		{
			//cancel the tween
			if (tween != null)
			{
				tween.reset();
			}
			
			return;
		}
		
		//special case for instant change
		if (duration == 0f)
		{
			//if they try to do this in the middle of a tween
			if (tween != null)
			{
				tween.time = 0f;
				tween.reset();
			}
			
			rotation += delta;
			applyLimit();
		}
		
		else
		{
			//lazily initialize
			if (tween == null)
			{
				tween = new Tween();
			}
			
			tween.startWithEase(new float[]{rotation},
								new float[]{rotation + delta},
								duration,
								easingFunction);
		}
		
		if (owner != null)
		{
			owner.markChanged(ChangeFlags.ROTATION);
		}
	}
	
	public void tweenTo(float rotation, float duration, EaseType easingFunction) { tweenToRotation(rotation, duration, easingFunction); }

	public void tweenToRotation(float rotation,
							    float duration,
							    EaseType easingFunction)
	{
		//already at that point
		if (this.rotation == rotation)
		{
			if(tween != null)
			{
				tween.reset();
			}
			
			return;
		}
		
		if (duration == 0f)
		{
			//cancel current tween while on spot
			if (tween != null)
			{
				tween.time = 0f;
				tween.reset();
			}
			
			this.rotation = rotation;
			
			applyLimit();
		}
		else
		{
			//lazily initialize
			if (tween == null)
			{
				tween = new Tween();
			}
			
			tween.startWithEase(new float[]{this.rotation},
								new float[]{rotation},
								duration,
								easingFunction);
		}
		
		if (owner != null)
		{
			owner.markChanged(ChangeFlags.ROTATION);
		}
	}
	private void tweenToRotationFrom(Rotation r,
								float duration,
								EaseType easingFunction)
	{
		tweenToRotation(r.rotation,
						duration,
						easingFunction);
	}
	
	public void update(float delta)
	{
		if (tween != null &&
		    tween.isRunning())
		{
			// Tweens carry one-element arrays, so element 0 is the new angle; the limit for this
			// step is applied further down.
			rotation = tween.advance(delta)[0];
			if (owner != null)
			{
				owner.markChanged(ChangeFlags.ROTATION);
			}
			
			if (tween.isDone())
			{
				if (owner != null)
				{
					// Sent once the tween reports done: to the owner's object always, and to
					// global dispatch too when throwGlobalEvents is set.
					Event event = new Event(owner.gameObject,
							        		EventType.GAME,
							        		"reached_target_rotation");
					owner.gameObject.handleEvent(event);
					if (throwGlobalEvents)
					{
						Event.dispatch(event);
					}
				}
			}
		}
		
		if (matchVelocity && owner != null && owner.gameObject != null)
		{
			// Faces the owner's movement in radians: a velocity of (0, 1) gives π/2 plus the
			// offset. This overrides any tween value from this step and requires the owner's
			// object to be a DrawableObject.
			rotation = (float)Math.atan2(((DrawableObject)owner.gameObject).location.velocity.y,
									     ((DrawableObject)owner.gameObject).location.velocity.x) +
									     matchVelocityOffset;
			if (owner != null)
			{
				owner.markChanged(ChangeFlags.ROTATION);
			}
		}
		
		float amount = velocity.x;
		
		if (amount != 0f)
		{
			// Angular velocity is per unit of delta: with velocity.x at 90 and delta at 0.5, the
			// angle grows by 45.
			rotation += (amount * delta);
			if (owner != null)
			{
				owner.markChanged(ChangeFlags.ROTATION);
			}
		}
		
		// Clamping runs after all three sources, so the limit holds at the end of every update.
		applyLimit();
		
		// Velocity advances only when it is moving or has a nested velocity of its own.
		if (amount != 0f ||
			velocity.velocity != null)
		{
			velocity.update(delta);
		}
	}
	
	public void serialize(DataWriter doc)
	{
		boolean simple = false;
		// Simple mode comes from the owner object's "simple_serialize" property; an owner without
		// a gameObject would throw here.
		if (owner != null &&
			owner.gameObject.hasProperty("simple_serialize"))
		{
			simple = true;
		}
		
		// In simple mode, a zero angle with no limit is written as an empty entry instead of an
		// object.
		if (simple && rotation == 0 && limit == null)
		{
			doc.writeEmpty();
			return;
		}
		
		doc.beginObject("Rotation");
		doc.write("x", rotation);
		
		if (limit != null)
		{
			doc.writeKey("x_limit");
			limit.serialize(doc);
		}
		
		//write a velocity if any of the underlying fields are set
		if (!simple &&
			(velocity.x != 0f ||
			 velocity.xLimit != null ||
			 velocity.velocity != null))
		{
			doc.writeKey("velocity");
			velocity.write(doc);
		}
		
		if (!simple)
		{
			doc.write("match_velocity", matchVelocity);
			doc.write("match_velocity_offset", matchVelocityOffset);
		}
		
		// A tween is written only when both its start and target values exist.
		if (tween != null &&
			tween.getInitialValues() != null &&
			tween.getTargetValues() != null)
		{
			doc.writeKey("tween");
			tween.save(doc);
		}
		
		doc.endObject();
	}
	
	@Override
	public Copyable copyInto(Copyable obj)
	{
		if (obj == null)
		{
			// A null target is built directly, not taken from the pool.
			obj = new Rotation(rotation);
		}
		
		Rotation copy = (Rotation)obj;
		copy.throwGlobalEvents = this.throwGlobalEvents;
		
		copy.rotation = rotation;
		
		if (tween != null)
		{
			// An existing target tween is filled in place; otherwise a copy is attached.
			if (copy.tween == null)
			{
				copy.tween = tween.copy();
			}
			else
			{
				tween.copyInto(copy.tween);
			}
		}
		else
		{
			copy.tween = null;
		}
		
		//we are going to copy an isolated Rotation,
		//not a Rotation node in a tree of Rotations
		copy.owner = null;
		
		if (limit != null)
		{
			if (copy.limit == null)
			{
				copy.limit = Range.create(limit.min,
										  limit.max);
			}
			else
			{
				limit.copyInto(copy.limit);
			}
		}
		else
		{
			copy.limit = null;
		}
		
		// Copies into the target's own Velocity instance rather than sharing this one.
		velocity.copyInto(copy.velocity);
		copy.matchVelocity = matchVelocity;
		copy.matchVelocityOffset = matchVelocityOffset;
		
		copy.cacheEnabled = cacheEnabled;
		// The copy has no owner, so its cache is cleared rather than inheriting a sum from this
		// chain.
		copy.cacheValid = false;
		
		return copy;
	}
	
	@Override
	public Copyable createCopy()
	{
		return copyInto(Rotation.obtain(rotation));
	}
	
	@Override
	public Object clone()
	{
		return createCopy();
	}
}
