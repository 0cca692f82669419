/*
 * Holds a 2D vector whose z component is kept at zero by the constructors and set, and caches its
 * length and unit components. Mutators that go through updateLength recompute the cache; scale and
 * negate adjust the cached values directly, and normalize copies the cache into the coordinates.
 * The public normalized flag is set by the constructors and carried over by copy, but nothing else
 * in this class reads it.
 */
package com.dranotec.engine;

public final class Vector2 {

	private float x, y, z;
	private float normX, normY, normZ;
	private float length;
	public boolean normalized;
	
	/**
	 * The byte argument only selects this overload; it behaves like the two-argument constructor.
	 */
	public Vector2(final float x, final float y, final byte trash) {
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		this.normalized = true;
		this.updateLength();
	}
	
	public Vector2(final float x, final float y) {
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		this.normalized = true;
		this.updateLength();
	}
	
	private void updateLength() {
		this.length = MathUtils.distance(0f, 0f, 0f, this.x, this.y, this.z);
		// A zero-length vector gets zero unit components instead of a division by zero.
		if ( this.length != 0.0f ) {
			this.normX = this.x/this.length;
			this.normY = this.y/this.length;
			this.normZ = this.z/this.length;
		} else {
			this.normX = 0.0f;
			this.normY = 0.0f;
			this.normZ = 0.0f;
		}
	}
	
	public final float getX() {
		return this.x;
	}

	public final float x() { return getX(); }
	
	private void setX( final float x ) {
		this.x = x;
		this.updateLength();
	}
	
	public final float getY() {
		return this.y;
	}

	public final float y() { return getY(); }
	
	private void setY( final float y ) {
		this.y = y;
		this.updateLength();
	}
	
	public final float getZ() {
		return this.z;
	}
	
	private void setZ( final float z ) {
		this.z = z;
		this.updateLength();
	}
	
	public final void set( final float x, final float y, final float z ) {
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		this.updateLength();
	}
	
	private void add( final Vector2 v ) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
		this.updateLength();
	}
	
	private void subtract( final Vector2 v ) {
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
		this.updateLength();
	}
	
	public final void scale( final float f ) {
		this.x *= f;
		this.y *= f;
		this.z *= f;
		// Example: (3, 4) scaled by -2 becomes (-6, -8), the unit components flip from (0.6, 0.8)
		// to (-0.6, -0.8), and the length goes from 5 to 10.
		if ( f < 0f ) {
			// symetrics are lesser ops than normalization
			this.normX = -this.normX;
			this.normY = -this.normY;
			this.normZ = -this.normZ;
		}
		this.length *= Math.abs(f);
		if ( f == 0f ) { // if scaled to 0 then v is at the origin
			this.normX = 0f;
			this.normY = 0f;
			this.normZ = 0f;
		}
	}
	
	/**
	 * The cached unit components stay as they are, since a unit vector is its own normalization.
	 */
	public final void normalize() {
		if ( this.length == 0.0f ) {
			this.x = 0.0f;
			this.y = 0.0f;
			this.z = 0.0f;
		} else {
			this.x = this.normX;
			this.y = this.normY;
			this.z = this.normZ;
			this.length = 1.0f;
		}
	}
	
	public final Vector2 getNormalized() {
		return new Vector2( this.normX, this.normY, (byte) 0 );
	}
	
	public final float getNormX() {
		return this.normX;
	}
	
	public final float getNormY() {
		return this.normY;
	}
	
	private float getNormZ() {
		return this.normZ;
	}
	
	public final float getLength() {
		return this.length;
	}
	
	public final void negate() { // symetrics
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
		this.normX = -this.normX;
		this.normY = -this.normY;
		this.normZ = -this.normZ;
	}
	
	// Generates a normalized vector perpendicular to the direction from p1 to p2
	// Z component will always be zero
	public static Vector2 fromDirection( final float x1, final float y1, final float x2, final float y2 ) {
		Vector2 v;
		// Rotates the direction (dx, dy) to (dy, -dx); from (0, 0) to (1, 0) the result is (0,
		// -1).
		v = new Vector2( y2-y1, -(x2-x1) ); // perpendicular!
		v.normalize();
		return v;
	}
	
	/**
	 * Scales v2 by MathUtils.dot(v1, v2) / |v2|^2; if dot returns 2 and v2 = (1, 0), the result is
	 * (2, 0).
	 */
	public static Vector2 project( final Vector2 v1, final Vector2 v2 ) {
		final float dot = MathUtils.dot( v1, v2 );
		final float len = v2.length;
		final float f = dot / ( len * len );
		final float x = f*v2.x;
		final float y = f*v2.y;
		Vector2 ret;
		ret = new Vector2( x, y );
		
		return ret;
	}
	
	private static Vector2 sum( final Vector2 v1, final Vector2 v2 ) {
		return new Vector2( v1.x+v2.x, v1.y+v2.y, (byte) 0 );
	}
	
	private static Vector2 difference( final Vector2 v1, final Vector2 v2 ) {
		return new Vector2( v1.x-v2.x, v1.y-v2.y, (byte) 0 );
	}
	
	public final Vector2 copy() {
		Vector2 ret;
		ret = new Vector2( this.x, this.y, (byte) 0 );
		ret.normalized = this.normalized;
		
		return ret;
	}
	
	@Override
	public final Object clone() {
		return this.copy();
	}
	
}
