package com.dranotec.engine;

import com.badlogic.gdx.math.Interpolation;

/**
 * The eases behind Tween and Path (one per EaseType): each gives a at t = 0 and b at t = 1. Also
 * the 3D distance and dot product behind Vector2.
 */
public final class MathUtils {

	public static float lerp(float a, float b, float t) {
		return Interpolation.linear.apply(a, b, t);
	}

	public static float easeIn(float a, float b, float t) {
		return Interpolation.pow2In.apply(a, b, t);
	}

	public static float easeOut(float a, float b, float t) {
		return Interpolation.pow2Out.apply(a, b, t);
	}

	/** Smoothstep: 3t^2 - 2t^3. */
	public static float hermite(float a, float b, float t) {
		return Interpolation.smooth.apply(a, b, t);
	}

	public static float expoIn(float a, float b, float t) {
		return Interpolation.exp10In.apply(a, b, t);
	}

	public static float expoOut(float a, float b, float t) {
		return Interpolation.exp10Out.apply(a, b, t);
	}

	public static float expoInOut(float a, float b, float t) {
		return Interpolation.exp10.apply(a, b, t);
	}

	public static float elasticOut(float a, float b, float t) {
		return Interpolation.elasticOut.apply(a, b, t);
	}

	public static float bounceOut(float a, float b, float t) {
		return Interpolation.bounceOut.apply(a, b, t);
	}

	public static float distance(float x1, float y1, float z1, float x2, float y2, float z2) {
		final float dx = x2 - x1;
		final float dy = y2 - y1;
		final float dz = z2 - z1;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static float dot(Vector2 v1, Vector2 v2) {
		return v1.getX() * v2.getX() + v1.getY() * v2.getY() + v1.getZ() * v2.getZ();
	}
}
