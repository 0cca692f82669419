/*
 * Holds a 3D velocity whose components can be clamped by optional ranges and shrunk by a per-frame
 * decay factor. A nested child Velocity acts as an acceleration: each update adds the child times
 * dt to this one and then updates the child, so a chain of any depth is integrated in one call.
 * Instances come from a lazily created shared pool through obtain and go back through free, and
 * copy and copyInto duplicate the child chain and the limits. write and parse move the state into
 * and out of the DataWriter and DataReader format.
 */
package com.dranotec.engine;

public final class Velocity extends Copyable {
	private static ObjectPool pool = null;

	/**
	 * Only x is assigned here; every other field is whatever the object returned by acquire
	 * already holds.
	 */
	public static Velocity obtain(float x) {
		if (Velocity.pool == null) Velocity.pool = new ObjectPool(new Velocity(0,0));
		final Velocity velocity = (Velocity) Velocity.pool.acquire();
		velocity.x = x;
		return velocity;
	}

	public static Velocity obtain(float x, float y) {
		if (Velocity.pool == null) Velocity.pool = new ObjectPool(new Velocity(0,0));
		final Velocity velocity = (Velocity) Velocity.pool.acquire();
		velocity.x = x;
		velocity.y = y;
		return velocity;
	}

	public static Velocity obtain(float x, float y, float z) {
		if (Velocity.pool == null) Velocity.pool = new ObjectPool(new Velocity(0,0));
		final Velocity velocity = (Velocity) Velocity.pool.acquire();
		velocity.x = x;
		velocity.y = y;
		velocity.z = z;
		return velocity;
	}

	public final void free() {
		Velocity.pool.release(this);
	}

	public float x;
	public float y;
	public float z;
	/**
	 * Optional clamps; null leaves that axis unbounded, and a set limit is applied after every
	 * add, set and update.
	 */
	public Range xLimit;
	public Range yLimit;
	public Range zLimit;
	/**
	 * Multiplier per frame at Engine.frameTime: 1 turns decay off, and 0.9 keeps 90 percent of
	 * each component per frame.
	 */
	public float decay;
	/**
	 * Child velocity, added to this one times dt on every update.
	 */
	public Velocity velocity;
	public Tween tween;
	
	private Velocity(float x) {
		this.x = x;
		this.y = 0;
		this.z = 0;
		this.xLimit = null;
		this.yLimit = null;
		this.zLimit = null;
		this.decay = 1.0f;
		this.velocity = null;
		this.tween = new Tween();
	}

	private Velocity(float x, float y) {
		this.x = x;
		this.y = y;
		this.z = 0;
		this.xLimit = null;
		this.yLimit = null;
		this.zLimit = null;
		this.decay = 1.0f;
		this.velocity = null;
		this.tween = new Tween();
	}

	private Velocity(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.xLimit = null;
		this.yLimit = null;
		this.zLimit = null;
		this.decay = 1.0f;
		this.velocity = null;
		this.tween = new Tween();
	}
	
	private void applyLimits() {
		if (this.xLimit != null) this.x = this.xLimit.clamp(this.x);
		if (this.yLimit != null) this.y = this.yLimit.clamp(this.y);
		if (this.zLimit != null) this.z = this.zLimit.clamp(this.z);
	}
	
	public final float getX() {
		return this.x;
	}
	
	public final float getY() {
		return this.y;
	}

	private float getZ() {
		return this.z;
	}
	
	/**
	 * True only when this velocity and every nested child are zero, checked recursively down the
	 * chain.
	 */
	public final boolean isZero() {
		if (this.velocity == null)
			return (this.x == 0.0f && this.y == 0.0f && this.z == 0.0f);
		else {
			return (this.x == 0.0f && this.y == 0.0f && this.z == 0.0f && this.velocity.isZero());
		}
	}
	
	public final void addX(float x) {
		this.x += x;
		this.applyLimits();
	}

	public final void addXY(float x, float y) {
		this.x += x;
		this.y += y;
		this.applyLimits();
	}

	public final void add(float x, float y) { addXY(x, y); }
	
	private void addXYZ(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
		this.applyLimits();
	}
	
	public final void setX(float x) {
		this.x = x;
		this.applyLimits();
	}

	public final void setXY(float x, float y) {
		this.x = x;
		this.y = y;
		this.applyLimits();
	}

	public final void set(float x, float y) { setXY(x, y); }

	public final void setXYZ(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.applyLimits();
	}
	
	private void setChildX(float x) {
		if (this.velocity == null)
			this.velocity = new Velocity(x);
		else
			this.velocity.setX(x);
	}

	/** Keeps x within -x..x and y within -y..y. */
	public final void setLimit(float x, float y) {
		// For example setLimit(5, 3) bounds x to -5..5 and y to -3..3 and clamps the current
		// values at once; z keeps its earlier limit.
		this.xLimit = Range.of(-x, x);
		this.yLimit = Range.of(-y, y);
		this.applyLimits();
	}

	/**
	 * Creates the child with a plain constructor, outside the pool, on first use; later calls
	 * reuse it, and its own limits then apply.
	 */
	public final void setChildXY(float x, float y) {
		if (this.velocity == null)
			this.velocity = new Velocity(x,y);
		else
			this.velocity.setXY(x,y);
	}
	
	private void setChildXYZ(float x, float y, float z) {
		if (this.velocity == null)
			this.velocity = new Velocity(x,y,z);
		else
			this.velocity.setXYZ(x, y, z);
	}
	
	public final void update(float dt) {
		if (this.velocity != null) {
			// The child's values are applied before the child is updated, so this step uses the
			// values the child had after the previous step.
			this.x = this.x+this.velocity.x*dt;
			this.y = this.y+this.velocity.y*dt;
			this.z = this.z+this.velocity.z*dt;
			this.velocity.update(dt);
		}
		if (this.decay != 1.0f) {
			final float millidecay = 1.0f-this.decay;
			float decayAmount;
			// Exact float comparison, so only a step equal to frameTime takes this branch; for
			// decay 0.9, decayAmount is 0.1 and x 10 becomes 9.
			if (dt == Engine.frameTime) {
				decayAmount = millidecay;
				this.x = this.x * (1.0f - decayAmount);
				this.y = this.y * (1.0f - decayAmount);
				this.z = this.z * (1.0f - decayAmount);
			} else {
				// e.g. frameTime 0.016 and dt 0.008 give 0.5; a dt above frameTime gives more
				// than 1.
				float decayPercent = dt/Engine.frameTime; //percentage of frametime to decay
				decayAmount = Geometry.clamp(millidecay*decayPercent, 0.0f, 1.0f); //scale decay to step length, at most full decay
				this.x = this.x * (1.0f - decayAmount); //decay x to max decay amount
				this.y = this.y * (1.0f - decayAmount); //decay y to max decay amount
				this.z = this.z * (1.0f - decayAmount); //decay z to max decay amount
			}
		}
		// Limits come last, after integration and decay have changed the components.
		this.applyLimits();
	}
	
	/**
	 * Writes x, y and z, then each limit and the child only when set, then decay; tween is not
	 * written, and parse accepts the fields in any order.
	 */
	public final void write(DataWriter writer) {
		writer.begin("Velocity");
		writer.write("x", this.x);
		writer.write("y", this.y);
		writer.write("z", this.z);
		if (this.xLimit != null) {
			writer.writeKey("x_limit");
			this.xLimit.serialize(writer);
		}
		if (this.yLimit != null) {
			writer.writeKey("y_limit");
			this.yLimit.serialize(writer);
		}
		if (this.zLimit != null) {
			writer.writeKey("z_limit");
			this.zLimit.serialize(writer);
		}
		if (this.velocity != null) {
			writer.writeKey("velocity");
			this.velocity.write(writer);
		}
		writer.write("decay", this.decay);
		writer.end();
	}
	
	public static Velocity parse(String data) {
		final DataReader reader = new DataReader(data);
		// A wrong header raises an ERROR event but parsing goes on, so the result holds whatever
		// named fields the data contains.
		if (!reader.header().equals("<Velocity>")) {
			final ErrorReport error = ErrorReport.create("data_cast_fail");
			error.setMessage(reader.header()+" =/= <Velocity>"); 
			Event.raise(null, EventType.ERROR, "data_cast_fail", error);
		}
		String name;
		// Fields missing from the data keep the values obtain leaves on the pooled object.
		Velocity velocity = Velocity.obtain(0.0f, 0.0f, 0.0f);
		while (reader.hasNext()) {
			name = reader.next();
			// Limit and child values are read with next and parsed on their own; names that
			// match nothing change nothing.
			if (name.equals("x")) velocity.x = reader.nextFloat();
			else if (name.equals("y")) velocity.y = reader.nextFloat();
			else if (name.equals("z")) velocity.z = reader.nextFloat();
			else if (name.equals("x_limit")) velocity.xLimit = Range.parse(reader.next());
			else if (name.equals("y_limit")) velocity.yLimit = Range.parse(reader.next());
			else if (name.equals("z_limit")) velocity.zLimit = Range.parse(reader.next());
			else if (name.equals("decay")) velocity.decay = reader.nextFloat();
			else if (name.equals("velocity")) velocity.velocity = Velocity.parse(reader.next());
		}
		return velocity;
	}
	
	@Override
	public final Copyable copy() {
		// The pooled object receives x, y and z first, and copyInto then fills in the child,
		// limits and decay.
		return this.copyInto(Velocity.obtain(this.x,this.y,this.z));
	}
	
	@Override
	public final Copyable copyInto(Copyable dest) {
		if (dest == null) dest = new Velocity(this.x,this.y,this.z);
		final Velocity dest_velocity = (Velocity) dest;
		
		// Child and limit objects already in the destination are reused by copying into them;
		// missing ones are created, the child from the pool and limits through Range.create, and a
		// null in the source clears the destination's field.
		if (this.velocity != null) {
			if (dest_velocity.velocity == null) {
				dest_velocity.velocity = (Velocity) this.velocity.copyInto((Velocity) Velocity.pool.acquire());
			} else this.velocity.copyInto(dest_velocity.velocity);
		} else {
			dest_velocity.velocity = null;
		}
		
		dest_velocity.x = this.x;
		dest_velocity.y = this.y;
		dest_velocity.z = this.z;
		
		if (this.xLimit != null) {
			if (dest_velocity.xLimit == null) dest_velocity.xLimit = Range.create(this.xLimit.min, this.xLimit.max);
			else this.xLimit.copyInto(dest_velocity.xLimit);
		} else dest_velocity.xLimit = null;
		if (this.yLimit != null) {
			if (dest_velocity.yLimit == null) dest_velocity.yLimit = Range.create(this.yLimit.min, this.yLimit.max);
			else this.yLimit.copyInto(dest_velocity.yLimit);
		} else dest_velocity.yLimit = null;
		if (this.zLimit != null) {
			if (dest_velocity.zLimit == null) dest_velocity.zLimit = Range.create(this.zLimit.min, this.zLimit.max);
			else this.zLimit.copyInto(dest_velocity.zLimit);
		} else dest_velocity.zLimit = null;

		// tween is not copied, so the destination keeps its own.
		dest_velocity.decay = this.decay;

		return dest_velocity;
	}
	
	@Override
	public final Object clone() {
		return this.copy();
	}

}
