package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

/**
 * A camera's model-matrix stack while it draws (Camera.renderer). matrix is the current
 * transform; push() saves it before drawing children, flush() puts back the last saved value
 * after a draw, and end() drops the saved value and flushes.
 */
public final class RenderContext
{
	/** The current transform. */
	public final Matrix4 matrix = new Matrix4();
	private final ArrayList<Matrix4> saved = new ArrayList<Matrix4>();

	/** Saves the current transform. */
	public void push()
	{
		saved.add(new Matrix4(matrix));
	}

	/** Puts back the last saved transform (identity when none is saved). */
	public void flush()
	{
		if (saved.isEmpty())
		{
			matrix.idt();
		}
		else
		{
			matrix.set(saved.get(saved.size() - 1));
		}
	}

	/** Drops the last saved transform and puts back the one before it. */
	public void end()
	{
		if (!saved.isEmpty())
		{
			saved.remove(saved.size() - 1);
		}
		flush();
	}
}
