package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The transform record of one object, shared by its location, rotation, scale and origin (their
 * owner). point, rotation, scale and origin are the parent's parts and parentLinks the parent's
 * record, all null for an object with no parent. getMatrix composes the world transform down the
 * parent chain and caches it until notifyChanged reports a change here or above.
 */
public final class Links
{
	/** Pools of the objects Links works with, by class; PooledMatrix registers its own. */
	private static final HashMap<Class, ObjectPool> pools = new HashMap<Class, ObjectPool>();

	public static void register(Class type, ObjectPool pool)
	{
		pools.put(type, pool);
	}

	public GameObject gameObject;
	public Point point;
	public Rotation rotation;
	public Rotation2 scale;
	public Point origin;
	public Links parentLinks;

	private final ArrayList<Links> children;
	private final PooledMatrix world;
	private boolean matrixValid;

	public Links(GameObject gameObject, Point point, Rotation rotation, Rotation2 scale, Point origin)
	{
		this.gameObject = gameObject;
		this.point = point;
		this.rotation = rotation;
		this.scale = scale;
		this.origin = origin;
		this.parentLinks = null;

		children = new ArrayList<Links>();
		world = PooledMatrix.obtain();
		matrixValid = false;
	}

	public void addChild(Links child)
	{
		if (child != null && !children.contains(child))
		{
			children.add(child);
		}
	}

	public void removeChild(Links child)
	{
		children.remove(child);
	}

	public void clear()
	{
		children.clear();
	}

	/**
	 * Drops the cached matrix here and in every child record, marks the objects' corners, bounds
	 * and summed rotations stale, and the bounds of every parent, which include this object.
	 */
	public void notifyChanged(ChangeFlags flags)
	{
		matrixValid = false;

		if (gameObject instanceof DrawableObject)
		{
			DrawableObject object = (DrawableObject)gameObject;
			// vertexCacheValid == true means the cached corners are current.
			object.vertexCacheValid = false;
			object.boundsValid = false;

			if (object.location != null)
			{
				object.location.fixed = false;
			}

			if (object.rotation != null)
			{
				object.rotation.clearCache();
			}
		}

		for (int i = 0; i < children.size(); i++)
		{
			children.get(i).notifyChanged(flags);
		}

		for (Links up = parentLinks; up != null; up = up.parentLinks)
		{
			if (up.gameObject instanceof DrawableObject)
			{
				((DrawableObject)up.gameObject).boundsValid = false;
			}
		}
	}

	public void markChanged(ChangeFlags flags) { notifyChanged(flags); }

	/**
	 * The object's world transform: the parent's, then the location (rounded when location.dirty
	 * is set), the rotation in radians, the scale and the origin taken away. The returned matrix
	 * is the cache itself; a caller that changes it must put it back.
	 */
	public Matrix4 getMatrix()
	{
		if (matrixValid)
		{
			return world.matrix;
		}

		Matrix4 m = world.matrix;

		if (parentLinks != null)
		{
			m.set(parentLinks.getMatrix());
		}
		else
		{
			m.idt();
		}

		if (gameObject instanceof DrawableObject)
		{
			DrawableObject object = (DrawableObject)gameObject;

			if (object.location != null)
			{
				float x = object.location.getX();
				float y = object.location.getY();

				if (object.location.dirty)
				{
					x = Math.round(x);
					y = Math.round(y);
				}

				m.translate(x, y, 0f);
			}

			if (object.rotation != null && object.rotation.getRotation() != 0f)
			{
				m.rotateRad(0f, 0f, 1f, object.rotation.getRotation());
			}

			if (object.scale != null)
			{
				m.scale(object.scale.getX(), object.scale.getY(), 1f);
			}

			if (object.origin != null)
			{
				m.translate(-object.origin.getX(), -object.origin.getY(), 0f);
			}
		}

		matrixValid = true;

		return m;
	}
}
