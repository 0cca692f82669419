package com.dranotec.a.collision;

import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Shape;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.Vector2;

import java.util.ArrayList;

/**
 * Narrow phase: keeps the pairs whose shapes really overlap, by a separating-axis test on the
 * edge normals of both hulls, and sets contactNormal to the push that moves the first body out of
 * the second (its normalized flag is the validCollisionAxis of the edge it came from). Both bodies
 * record the contact. Last in a DETECT chain it sends the collision events; in RESOLVE or FULL mode
 * it moves the owners whose side resolves, then sends them, to the owners and then to the current
 * scene. Pairs with a sensor send no collision events.
 */
public final class CollisionGate extends CollisionPhase
{
	/** Only valid collision axes give the push direction. */
	public boolean active = false;

	public CollisionGate(PhaseMode m)
	{
		super(m);
	}

	@Override
	public final ArrayList computePairs(ArrayList firstList, ArrayList secondList, ArrayList previousPairs)
	{
		// The gate only tests pairs found by the phases before it.
		ArrayList pairs = new ArrayList();
		if (previousPairs == null)
			return pairs;

		for (Object item : previousPairs)
		{
			CollisionPair pair = (CollisionPair) item;
			if (pair.first == pair.second || !pair.first.isEnabled() || !pair.second.isEnabled()
					|| pair.first.getOwner() == null || pair.second.getOwner() == null)
				continue;

			CollisionSystem.checkCount++;
			Vector2 push = overlap(pair.first.getShape(), pair.second.getShape());
			if (push == null)
				continue;

			pair.contactNormal = push;
			pair.userData = contacts(pair);
			pairs.add(pair);

			if (next == null && mode == PhaseMode.DETECT)
				notify(pair);
		}
		return pairs;
	}

	@Override
	public final void resolvePairs(ArrayList pairList, ResolutionMode aMode, ResolutionMode bMode)
	{
		for (Object item : pairList)
		{
			CollisionPair pair = (CollisionPair) item;
			if (pair.contactNormal == null)
				continue;

			CollisionSystem.hitCount++;
			DrawableObject o1 = (DrawableObject) pair.first.getOwner();
			DrawableObject o2 = (DrawableObject) pair.second.getOwner();
			float x = pair.contactNormal.getX();
			float y = pair.contactNormal.getY();

			boolean solid = pair.first.solid && pair.second.solid
					&& !pair.first.sensor && !pair.second.sensor;
			boolean moveA = solid && aMode == ResolutionMode.RESOLVE && !pair.first.isStatic;
			boolean moveB = solid && bMode == ResolutionMode.RESOLVE && !pair.second.isStatic;
			// Two moving bodies share the push.
			if (moveA && moveB)
			{
				o1.location.translate(x / 2f, y / 2f);
				o2.location.translate(-x / 2f, -y / 2f);
			}
			else if (moveA)
			{
				o1.location.translate(x, y);
			}
			else if (moveB)
			{
				o2.location.translate(-x, -y);
			}

			if (!(pair.userData instanceof ContactPair[]))
				pair.userData = contacts(pair);
			notify(pair);
		}
	}

	// The contact seen from each side, recorded on both bodies.
	private static ContactPair[] contacts(CollisionPair pair)
	{
		DrawableObject o1 = (DrawableObject) pair.first.getOwner();
		DrawableObject o2 = (DrawableObject) pair.second.getOwner();
		ContactPair c1 = new ContactPair(o1, o2, pair.first, pair.second);
		c1.contactNormal = pair.contactNormal.copy();
		ContactPair c2 = new ContactPair(o2, o1, pair.second, pair.first);
		c2.contactNormal = pair.contactNormal.copy();
		c2.contactNormal.negate();
		pair.first.addContact(c1);
		pair.second.addContact(c2);
		return new ContactPair[] { c1, c2 };
	}

	// Sends "collision" to both owners (and to listening bodies) unless a sensor is involved.
	private static void notify(CollisionPair pair)
	{
		if (pair.first.sensor || pair.second.sensor)
			return;

		ContactPair[] c = (ContactPair[]) pair.userData;
		Event e1 = new Event(c[0].bodyB, EventType.GAME, "collision", c[0]);
		c[0].bodyA.handleEvent(e1);
		if (pair.first.listening)
			pair.first.handleEvent(e1);
		Event e2 = new Event(c[1].bodyB, EventType.GAME, "collision", c[1]);
		c[1].bodyA.handleEvent(e2);
		if (pair.second.listening)
			pair.second.handleEvent(e2);
		// The current scene hears what the owners leave unconsumed (the title's hint areas).
		Sprite scene = Engine.getCurrentScene();
		if (scene != null && !e1.isConsumed())
			scene.handleEvent(e1);
		if (scene != null && !e2.isConsumed())
			scene.handleEvent(e2);
	}

	/**
	 * The push that moves shape a out of shape b, or null when they do not overlap.
	 */
	private Vector2 overlap(Shape a, Shape b)
	{
		ArrayList<float[]> va = new ArrayList<float[]>();
		ArrayList<Boolean> ea = new ArrayList<Boolean>();
		ArrayList<float[]> vb = new ArrayList<float[]>();
		ArrayList<Boolean> eb = new ArrayList<Boolean>();
		outline(a, va, ea);
		outline(b, vb, eb);
		if (va.size() < 2 || vb.size() < 2)
			return null;

		float[] ca = centre(va);
		float[] cb = centre(vb);
		float bestDepth = Float.MAX_VALUE;
		float bestX = 0, bestY = 0;
		boolean bestValid = true;
		boolean found = false;

		for (int side = 0; side < 2; side++)
		{
			ArrayList<float[]> v = side == 0 ? va : vb;
			ArrayList<Boolean> valid = side == 0 ? ea : eb;
			for (int i = 0; i < v.size(); i++)
			{
				float[] p = v.get(i);
				float[] q = v.get((i + 1) % v.size());
				float nx = q[1] - p[1];
				float ny = p[0] - q[0];
				float len = (float) Math.sqrt(nx * nx + ny * ny);
				if (len == 0)
					continue;
				nx /= len;
				ny /= len;

				float[] pa = project(va, nx, ny);
				float[] pb = project(vb, nx, ny);
				float depth = Math.min(pa[1], pb[1]) - Math.max(pa[0], pb[0]);
				if (depth <= 0)
					return null;

				boolean axisValid = valid.get(i);
				boolean better = depth < bestDepth;
				// With active, an axis marked invalid gives the push only while no valid one has.
				if (active && found && bestValid != axisValid)
					better = axisValid;
				if (better || !found)
				{
					found = true;
					bestDepth = depth;
					bestX = nx;
					bestY = ny;
					bestValid = axisValid;
				}
			}
		}

		// Point the push from b's centre towards a's.
		if ((ca[0] - cb[0]) * bestX + (ca[1] - cb[1]) * bestY < 0)
		{
			bestX = -bestX;
			bestY = -bestY;
		}
		Vector2 push = new Vector2(bestX * bestDepth, bestY * bestDepth);
		push.normalized = bestValid;
		return push;
	}

	// World-space corners of a shape, each with the validity of the edge that starts there. A
	// shape that is not a hull uses its bounding box.
	private static void outline(Shape shape, ArrayList<float[]> vertices, ArrayList<Boolean> valid)
	{
		if (shape instanceof ConvexHull)
		{
			ConvexHull hull = (ConvexHull) shape;
			float[] world = hull.getVertices();
			for (int i = 0; i < hull.lines.size(); i++)
			{
				vertices.add(new float[] { world[i * 2], world[i * 2 + 1] });
				valid.add(hull.lines.get(i).validCollisionAxis);
			}
			return;
		}
		vertices.add(new float[] { shape.getMinX(), shape.getMinY() });
		vertices.add(new float[] { shape.getMaxX(), shape.getMinY() });
		vertices.add(new float[] { shape.getMaxX(), shape.getMaxY() });
		vertices.add(new float[] { shape.getMinX(), shape.getMaxY() });
		for (int i = 0; i < 4; i++)
			valid.add(true);
	}

	private static float[] centre(ArrayList<float[]> vertices)
	{
		float x = 0, y = 0;
		for (float[] v : vertices)
		{
			x += v[0];
			y += v[1];
		}
		return new float[] { x / vertices.size(), y / vertices.size() };
	}

	private static float[] project(ArrayList<float[]> vertices, float nx, float ny)
	{
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (float[] v : vertices)
		{
			float d = v[0] * nx + v[1] * ny;
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		return new float[] { min, max };
	}
}
