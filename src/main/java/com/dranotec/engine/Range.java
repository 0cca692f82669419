package com.dranotec.engine;

/**
 * A pooled closed interval of floats, used as the limit of a Value, Rotation or Velocity.
 * Range.of takes one from the pool and release() gives it back, so a released range must no
 * longer be used.
 */
public final class Range extends Copyable {
	private static ObjectPool pool = null;

	public float min;
	public float max;

	private Range(float min, float max) {
		this.min = min;
		this.max = max;
	}

	public static Range of(float min, float max) {
		// The pool is built on first use from a zeroed prototype.
		if (Range.pool == null) Range.pool = new ObjectPool(new Range(0, 0));
		final Range range = (Range) Range.pool.acquire();
		range.min = min;
		range.max = max;
		return range;
	}

	public static Range create(float min, float max) { return of(min, max); }

	/** A random value from min (inclusive) to max, from Geometry's seeded source. */
	public static float randomBetween(float min, float max) {
		return min + Geometry.random() * (max - min);
	}

	/** The value moved into [min, max]; e.g. 15 in 0..10 gives 10. */
	public final float clamp(float value) {
		if (value < this.min) return this.min;
		if (value > this.max) return this.max;
		return value;
	}

	public final void release() {
		Range.pool.release(this);
	}

	public final void serialize(DataWriter writer) {
		writer.begin("Range");
		writer.write("min", this.min);
		writer.write("max", this.max);
		writer.end();
	}

	public static Range parse(String data) {
		final DataReader reader = new DataReader(data);
		// A wrong header raises an error event, but the keys are still read.
		if (!reader.header().equals("<Range>")) {
			final ErrorReport error = ErrorReport.create("data_cast_fail");
			error.setMessage(reader.header() + " =/= <Range>");
			Event.send(null, EventType.ERROR, "data_cast_fail", error);
		}
		final Range range = Range.of(0.0f, 0.0f);
		while (reader.hasNext()) {
			final String name = reader.next();
			if (name.equals("min")) range.min = reader.nextFloat();
			else if (name.equals("max")) range.max = reader.nextFloat();
		}
		return range;
	}

	@Override
	public final Copyable copy() {
		return Range.of(this.min, this.max);
	}

	@Override
	public final Copyable copyInto(Copyable dest) {
		// With no destination a new instance is made; the pool fills itself this way.
		if (dest == null) dest = new Range(this.min, this.max);
		final Range range = (Range) dest;
		range.min = this.min;
		range.max = this.max;
		return range;
	}
}
