package com.dranotec.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers for lists of {x, y} points.
 */
public final class PointUtil
{
	private PointUtil()
	{
	}

	/** The points as an array, in list order. */
	public static float[][] toArray(ArrayList<float[]> points)
	{
		return points.toArray(new float[points.size()][]);
	}

	/**
	 * The points ordered around a closed loop: by angle around their centroid, counter-clockwise
	 * from the negative x axis, so joining them in order (and the last back to the first) traces
	 * the outline.
	 */
	public static float[][] orderPoints(ArrayList points)
	{
		float[][] ordered = new float[points.size()][];
		float centerX = 0f;
		float centerY = 0f;

		for (int i = 0; i < ordered.length; i++)
		{
			ordered[i] = (float[])points.get(i);
			centerX += ordered[i][0];
			centerY += ordered[i][1];
		}

		if (ordered.length == 0)
		{
			return ordered;
		}

		final float cx = centerX / ordered.length;
		final float cy = centerY / ordered.length;

		Arrays.sort(ordered, new Comparator<float[]>()
		{
			@Override
			public int compare(float[] a, float[] b)
			{
				return Double.compare(Math.atan2(a[1] - cy, a[0] - cx),
									  Math.atan2(b[1] - cy, b[0] - cx));
			}
		});

		return ordered;
	}
}
