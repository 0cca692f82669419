package com.dranotec.engine;

import java.util.Random;

/**
 * Static math helpers: distances and angles between points, the nearest point on a segment,
 * lerp/clamp/sign, and the game's one random source. Angles are in radians. The random source is
 * seeded by setSeed, so a replay that restores its seed repeats the same random values.
 */
public final class Geometry {
	private static final Random generator = new Random();

	public static float distance(float x1, float y1, float x2, float y2) {
		final float dx = x2 - x1;
		final float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Degrees to radians as a float, so a rotation set to e.g. (float) Math.PI / 2 compares equal
	 * to toRadians(90).
	 */
	public static float toRadians(float degrees) {
		return (float) Math.toRadians(degrees);
	}

	/** Direction from (x1, y1) to (x2, y2), in radians; e.g. (0, 0) to (0, 1) gives PI / 2. */
	public static float angleBetween(float x1, float y1, float x2, float y2) {
		return (float) Math.atan2(y2 - y1, x2 - x1);
	}

	/** The point of segment (x1, y1)-(x2, y2) nearest to (px, py), as a new {x, y} array. */
	public static float[] closestPoint(float px, float py, float x1, float y1, float x2, float y2) {
		final float dx = x2 - x1;
		final float dy = y2 - y1;
		final float lengthSquared = dx * dx + dy * dy;
		// A zero-length segment is its start point.
		float t = 0.0f;
		if (lengthSquared != 0.0f) t = clamp(((px - x1) * dx + (py - y1) * dy) / lengthSquared, 0.0f, 1.0f);
		return new float[] { x1 + t * dx, y1 + t * dy };
	}

	public static float distanceToSegment(float px, float py, float x1, float y1, float x2, float y2) {
		final float[] point = closestPoint(px, py, x1, y1, x2, y2);
		return distance(px, py, point[0], point[1]);
	}

	/** Projections of two points onto the axis (axisX, axisY), as {smaller, larger}. */
	public static float[] rotatedExtent(float x1, float y1, float x2, float y2, float axisX, float axisY) {
		final float a = x1 * axisX + y1 * axisY;
		final float b = x2 * axisX + y2 * axisY;
		return new float[] { Math.min(a, b), Math.max(a, b) };
	}

	/** Shortens v in place so that it is no longer than max. */
	public static void limit(Vector2 v, Vector2 max) {
		if (v.getLength() > max.getLength()) v.scale(max.getLength() / v.getLength());
	}

	/** a at t = 0, b at t = 1. */
	public static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	public static float clamp(float value, float min, float max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	/** -1, 0 or 1. */
	public static float sign(float value) {
		return Math.signum(value);
	}

	/** The sine of a random angle: a value from -1 to 1, most often near the ends. */
	public static float getSine() {
		return (float) Math.sin(random() * 2.0 * Math.PI);
	}

	public static void setSeed(long seed) {
		generator.setSeed(seed);
	}

	/** Wall-clock milliseconds, used as a fresh seed. */
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/** From 0 (inclusive) to 1 (exclusive). */
	public static float random() {
		return generator.nextFloat();
	}

	public static float randomFloat() { return random(); }
	public static float randomUnit() { return random(); }
	public static float randomPositive() { return random(); }

	/** From -1 (inclusive) to 1 (exclusive). */
	public static float randomSigned() {
		return generator.nextFloat() * 2.0f - 1.0f;
	}

	public static float randomOffset() { return randomSigned(); }

	/** From min to max, both inclusive; e.g. randomInt(0, 3) gives 0, 1, 2 or 3. */
	public static int randomInt(int min, int max) {
		return min + generator.nextInt(max - min + 1);
	}

	public static boolean randomBoolean() {
		return generator.nextBoolean();
	}
}
