package com.dranotec.engine;

/**
 * A cubic Bezier curve from start to end with two control points, sampled into steps + 1 points
 * (the first is start, the last is end).
 */
public final class CurvePath
{
	public final Point[] points;

	public CurvePath(float[] start, float[] end, float[] control1, float[] control2, int steps)
	{
		points = new Point[steps + 1];
		for (int i = 0; i <= steps; i++)
		{
			float t = (float)i / steps;
			float u = 1f - t;
			float a = u * u * u;
			float b = 3f * u * u * t;
			float c = 3f * u * t * t;
			float d = t * t * t;
			points[i] = Point.create(a * start[0] + b * control1[0] + c * control2[0] + d * end[0],
					a * start[1] + b * control1[1] + c * control2[1] + d * end[1]);
		}
	}
}
