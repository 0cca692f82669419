/*
 * Wraps a libGDX Matrix4 so it can be recycled through a shared ObjectPool. obtain creates the
 * pool on first use and registers it with Links, and free hands the instance back and flags it
 * released.
 */
package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;

public class PooledMatrix extends Copyable {
	private static ObjectPool pool = null;
	
	public static PooledMatrix obtain() {
		if (PooledMatrix.pool == null) {
			PooledMatrix.pool = new ObjectPool(new PooledMatrix());
			Links.register(PooledMatrix.class, PooledMatrix.pool);
		}
		return (PooledMatrix) PooledMatrix.pool.acquire();
	}
	
	public final void free() {
		PooledMatrix.pool.release(this);
		this.released = true;
	}
	
	public Matrix4 matrix;
	
	private PooledMatrix() {
		this.matrix = new Matrix4();
	}

	@Override
	public final Copyable copy() {
		return this.copyInto(null); 
	}
	
	@Override
	public final Copyable copyInto(Copyable dest) {
		// Values are copied with Matrix4.set, so source and destination never share a matrix; a
		// null destination gets a new instance outside the pool.
		if (dest == null) dest = new PooledMatrix();
		final PooledMatrix matrix = (PooledMatrix)dest;
		matrix.matrix.set(this.matrix);
		return matrix;
	}

	@Override
	public Object clone() {
		return this.copyInto(null);
	}
	
}
