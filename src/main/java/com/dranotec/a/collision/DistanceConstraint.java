/*
 * Moves two drawable objects, or one object and a fixed point, so that their distance respects a
 * threshold. Three entry points share one rule: the static applyPointConstraint and
 * applyConstraint take every setting as an argument, and solve uses an instance's stored settings
 * and is called by CollisionSystem.update each pass. Each one measures the separation, decides
 * whether the mode is violated, and scales the offset vector by (distance - threshold) / distance.
 * The result is then applied to velocity or position for the chosen sides.
 */
package com.dranotec.a.collision;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Point;
import com.dranotec.engine.Vector2;

public final class DistanceConstraint extends GameObject
{
	/**
	 * The private constructor sets POINT and the public one sets OBJECT; solve reads point or
	 * second according to this value.
	 */
	private ConstraintTarget targetType;
	private ConstraintMode mode;
	private ConstraintSide positionTargets;
	public ConstraintSide velocityTargets;
	public DrawableObject first;
	public DrawableObject second;
	private Point point;
	
	/**
	 * Distance the constraint aims for; the constructors derive it from average sizes, and it
	 * stays 0 when a needed object is null.
	 */
	public float threshold;
	/**
	 * Multiplies the correction in solve only; the static methods take strength instead.
	 */
	public float stiffness;
	/**
	 * Fraction of the scaled offset that solve applies to position, halved for each side when
	 * positionTargets is BOTH.
	 */
	public float positionRate;
	/**
	 * Fraction of the scaled offset that solve adds to velocity, halved for each side when
	 * velocityTargets is BOTH.
	 */
	public float velocityRate;
	private float scaleX;
	private float scaleY;
	public boolean useVectorPoints; // Read positions through toArray() instead of getX()/getY()
	
	// constructor
	//
	private DistanceConstraint(String name, ConstraintMode m, ConstraintSide s, ConstraintSide s2,
			DrawableObject objectA, Point p)
	{
		super(name);
		
		enabled = true;
		targetType = ConstraintTarget.POINT;
		mode = m;
		positionTargets = s;
		velocityTargets = s2;
		first = objectA;
		point = p;
		
		// For a point target the default threshold is the object's whole average size; for
		// example, an average size of 12 makes the constraint act around 12 units from the point.
		if (objectA != null)
			threshold = first.getAverageSize();
		
		stiffness = 1f;
		positionRate = 1f;
		velocityRate = 0.1f;
		scaleX = 1f;
		scaleY = 1f;
		useVectorPoints = false;
	}
	
	public DistanceConstraint(String name, ConstraintMode m, ConstraintSide s, ConstraintSide s2,
			DrawableObject objectA, DrawableObject objectB)
	{
		super(name);
		
		enabled = true;
		targetType = ConstraintTarget.OBJECT;
		mode = m;
		positionTargets = s;
		velocityTargets = s2;
		first = objectA;
		second = objectB;
		
		// The default threshold is the sum of the two half sizes; for example, average sizes 10
		// and 6 give 5 + 3 = 8.
		if (objectA != null && objectB != null)
			threshold = first.getAverageSize() / 2f + second.getAverageSize() / 2f;

		stiffness = 1f;
		positionRate = 1f;
		velocityRate = 0.1f;
		scaleX = 1f;
		scaleY = 1f;
		useVectorPoints = false;
	}
	
	// Static forces 
	//
	public static void applyPointConstraint(ConstraintTarget constraintType, DrawableObject firstPoint, DrawableObject secondPoint,
			Point constraintPoint, ConstraintMode mode, ConstraintSide positionTargets, ConstraintSide velocityTargets, float threshold, float strength)
	{
		// Returns without effect when a needed object is missing; a POINT call reads
		// constraintPoint and needs it to be non-null.
		if (firstPoint == null)
			return;
		if (constraintType == ConstraintTarget.OBJECT && secondPoint == null)
			return;
		
		float distance;
		if (constraintType == ConstraintTarget.OBJECT)
			distance = Geometry.distance(firstPoint.location.getX(), firstPoint.location.getY(), 
					secondPoint.location.getX(), secondPoint.location.getY());
		else
			distance = Geometry.distance(firstPoint.location.getX(), firstPoint.location.getY(), 
					constraintPoint.getX(), constraintPoint.getY());

		
		// A zero distance becomes 1 so the factor below never divides by zero; coincident
		// positions still give a zero offset because gX and gY are 0.
		if (distance == 0f)
			distance = 1f;
		
		// Check distance
		//
		boolean isConstraintOperating = false;
		float mFactor = 0f;
		// PUSH acts only when the objects are closer than the threshold, PULL only when they are
		// farther, and EXACT every time; mFactor is 1 in all three.
		if (mode == ConstraintMode.PUSH)
		{
			isConstraintOperating = distance < threshold;
			mFactor = 1f;
		}
		else if (mode == ConstraintMode.PULL)
		{
			isConstraintOperating = distance > threshold;
			mFactor = 1f;
		}
		else if (mode == ConstraintMode.EXACT)
		{
			isConstraintOperating = true;
			mFactor = 1f;
		}
		
		// Calculate the forces
		//
		if (isConstraintOperating)
		{
			// For updating positions
			float gX;
			float gY;
			
			if (constraintType == ConstraintTarget.OBJECT)
			{
				gX = firstPoint.location.getX() - secondPoint.location.getX();
				gY = firstPoint.location.getY() - secondPoint.location.getY();
			}
			else
			{
				gX = firstPoint.location.getX() - constraintPoint.getX();
				gY = firstPoint.location.getY() - constraintPoint.getY();
			}
			
			// Example, PULL with threshold 8, first at (0,0) and second at (6,8): the distance is
			// 10, the factor is 0.2 and the offset is (-1.2,-1.6), so moving FIRST by (1.2,1.6)
			// leaves it exactly 8 away. Under PUSH the factor is negative, so the objects move
			// apart.
			float factor = (distance - threshold) / distance;			
			gX *= factor * mFactor;
			gY *= factor * mFactor;
							
			// When velocityTargets is FIRST or BOTH only velocity changes and the method returns;
			// positions are adjusted only when velocityTargets is SECOND or NONE.
			if (velocityTargets == ConstraintSide.FIRST || velocityTargets == ConstraintSide.BOTH)
			{
				// Adjust velocity
				//
				if (Math.abs(Math.round(gX)) != 0)
				{
					firstPoint.location.velocity.addXY(-0.1f * gX, 0f);
					if (velocityTargets == ConstraintSide.BOTH)
						secondPoint.location.velocity.addXY(0.1f * gX, 0f);
					else
						firstPoint.location.velocity.addXY(-0.1f * gX, 0f);
				}
				
				if (Math.abs(Math.round(gY)) != 0)
				{
					firstPoint.location.velocity.addXY(0f, -0.1f * gY);
					if (velocityTargets == ConstraintSide.BOTH)
						secondPoint.location.velocity.addXY(0f, 0.1f * gY);
					else
						firstPoint.location.velocity.addXY(0f, -0.1f * gY);
				}
				return;
			}
			else
			{
				// Adjust position
				//
				if (Math.abs(Math.round(gX)) != 0)
				{
					if (positionTargets == ConstraintSide.BOTH)
					{
						firstPoint.location.translate(-gX / 2, 0f, 0f);
						secondPoint.location.translate(gX / 2, 0f, 0f);
					}
					else if (positionTargets == ConstraintSide.FIRST)
					{
						firstPoint.location.translate(-gX, 0f, 0f);
					}
					else if (positionTargets == ConstraintSide.SECOND)
					{
						secondPoint.location.translate(gX, 0f, 0f);
					}
				}
				
				if (Math.abs(Math.round(gY)) != 0)
				{
					if (positionTargets == ConstraintSide.BOTH)
					{
						firstPoint.location.translate(0f, -gY / 2, 0f);
						secondPoint.location.translate(0f, gY / 2, 0f);
					}
					else if (positionTargets == ConstraintSide.FIRST)
					{
						firstPoint.location.translate(0f, -gY, 0f);
					}
					else if (positionTargets == ConstraintSide.SECOND)
					{
						secondPoint.location.translate(0f, gY, 0f);
					}
				}
			}
		}
	}
	
	/**
	 * Same rule as applyPointConstraint for two bare points, except the offset is also multiplied
	 * by strength before the rounding checks, so a strength of 0.5 halves each correction.
	 */
	public static void applyConstraint(Point firstPoint, Point secondPoint, ConstraintMode mode, 
			ConstraintSide positionTargets, ConstraintSide velocityTargets, float threshold, float strength)
	{
		if (firstPoint == null || secondPoint == null)
			return;
		
		float distance =  Geometry.distance(firstPoint.getX(), firstPoint.getY(), 
				secondPoint.getX(), secondPoint.getY());
		
		if (distance == 0f)
			distance = 1f;
		
		// Check distance
		//
		boolean isConstraintOperating = false;
		float mFactor = 0f;
		if (mode == ConstraintMode.PUSH)
		{
			isConstraintOperating = distance < threshold;
			mFactor = 1f;
		}
		else if (mode == ConstraintMode.PULL)
		{
			isConstraintOperating = distance > threshold;
			mFactor = 1f;
		}
		else if (mode == ConstraintMode.EXACT)
		{
			isConstraintOperating = true;
			mFactor = 1f;
		}
		
		// Calculate the forces
		//
		if (isConstraintOperating)
		{
			// For updating positions
			
			float gX = firstPoint.getX() - secondPoint.getX();
			float gY = firstPoint.getY() - secondPoint.getY();
			
			float factor = (distance - threshold) / distance;			
			gX = gX * strength * factor * mFactor;
			gY = gY * strength * factor * mFactor;
							
			if (velocityTargets == ConstraintSide.FIRST || velocityTargets == ConstraintSide.BOTH)
			{
				// Adjust velocity
				//
				if (Math.abs(Math.round(gX)) != 0)
				{
					firstPoint.velocity.addXY(-0.1f * gX, 0f);
					if (velocityTargets == ConstraintSide.BOTH)
						secondPoint.velocity.addXY(0.1f * gX, 0f);
					else
						firstPoint.velocity.addXY(-0.1f * gX, 0f);
				}
				
				if (Math.abs(Math.round(gY)) != 0)
				{
					firstPoint.velocity.addXY(0f, -0.1f * gY);
					if (velocityTargets == ConstraintSide.BOTH)
						secondPoint.velocity.addXY(0f, 0.1f * gY);
					else
						firstPoint.velocity.addXY(0f, -0.1f * gY);
				}
				return;
			}
			else
			{
				// Adjust position
				//
				if (Math.abs(Math.round(gX)) != 0)
				{
					if (positionTargets == ConstraintSide.BOTH)
					{
						firstPoint.translate(-gX / 2, 0f, 0f);
						secondPoint.translate(gX / 2, 0f, 0f);
					}
					else if (positionTargets == ConstraintSide.FIRST)
					{
						firstPoint.translate(-gX, 0f, 0f);
					}
					else if (positionTargets == ConstraintSide.SECOND)
					{
						secondPoint.translate(gX, 0f, 0f);
					}
				}
				
				if (Math.abs(Math.round(gY)) != 0)
				{
					if (positionTargets == ConstraintSide.BOTH)
					{
						firstPoint.translate(0f, -gY / 2, 0f);
						secondPoint.translate(0f, gY / 2, 0f);
					}
					else if (positionTargets == ConstraintSide.FIRST)
					{
						firstPoint.translate(0f, -gY, 0f);
					}
					else if (positionTargets == ConstraintSide.SECOND)
					{
						secondPoint.translate(0f, gY, 0f);
					}
				}
			}
		}
	}

	// Overridden methods
	//
	
	public final void solve (float interval)
	{
		// Skips a disabled constraint and one whose needed target is null.
		if (!enabled)
			return;
		if (first == null)
			return;
		if (targetType == ConstraintTarget.OBJECT && second == null)
			return;
		
		float tX, tY, oX, oY;
		// t holds the first object's coordinates and o holds the other object's or the point's,
		// whichever read path is used.
		if (useVectorPoints)
		{
			float[] oPos = first.location.toArray();
			tX = oPos[0];
			tY = oPos[1];
			float[] tPos;
			if (targetType == ConstraintTarget.OBJECT)
				tPos = second.location.toArray();
			else
				tPos = point.toArray();
			
			oX = tPos[0];
			oY = tPos[1];
		}
		else
		{
			tX = first.location.getX();
			tY = first.location.getY();
			if (targetType == ConstraintTarget.OBJECT)
			{
				oX = second.location.getX();
				oY = second.location.getY();
			}
			else
			{
				oX = point.getX();
				oY = point.getY();
			}
		}
		
		float distance = Geometry.distance(tX, tY, oX, oY);
		
		if (distance == 0f)
			distance = 1f;
		
		// Check distance
		//
		boolean isConstraintOperating = false;
		float mFactor = 0f;
		if (mode == ConstraintMode.PUSH)
		{
			isConstraintOperating = distance < threshold;
			mFactor = 1f;
		}
		else if (mode == ConstraintMode.PULL)
		{
			isConstraintOperating = distance > threshold;
			mFactor = 1f;
		}
		else if (mode == ConstraintMode.EXACT)
		{
			isConstraintOperating = true;
			mFactor = 1f;
		}

		// Example, PUSH with threshold 8 and stiffness 1, first at (0,0) and second at (3,4): the
		// distance is 5, the factor is -0.6 and the offset is (1.8,2.4). With positionTargets BOTH
		// the rate halves to 0.5, so first moves to (-0.9,-1.2) and second to (3.9,5.2), exactly 8
		// apart.
		if (isConstraintOperating)
		{
			// For updating positions
			
			float gX = tX - oX;
			float gY = tY - oY;
			
			float factor = (distance - threshold) / distance;	
			gX = gX * stiffness * factor * mFactor * scaleX;
			gY = gY * stiffness * factor * mFactor * scaleY;
			
			// Unlike the static methods, solve can change velocity and position in the same call
			// and has no rounding cutoff, so small offsets are still applied.
			if (velocityTargets != ConstraintSide.NONE)
			{
				// The rate is split between both sides without changing the stored value
				float rate = velocityRate;
				if (velocityTargets == ConstraintSide.BOTH) rate /= 2f;
				if (velocityTargets == ConstraintSide.FIRST || velocityTargets == ConstraintSide.BOTH)
				{
					Geometry.limit(new Vector2(-gX, -gY), new Vector2(first.location.velocity.x, first.location.velocity.y));
					// With the default velocityRate of 0.1 and BOTH, each side's velocity changes
					// by 0.05 times the offset, in opposite directions.
					first.location.velocity.addXY(-rate * gX, -rate * gY);
				}
				if(velocityTargets == ConstraintSide.SECOND || velocityTargets == ConstraintSide.BOTH)
				{
					Geometry.limit(new Vector2(gX, gY), new Vector2(second.location.velocity.x, second.location.velocity.y));
					second.location.velocity.addXY(rate * gX, rate * gY);
				}
			}
			if(positionTargets != ConstraintSide.NONE)
			{
				float rate = positionRate;
				if (positionTargets == ConstraintSide.BOTH) rate /= 2f;
				if(positionTargets == ConstraintSide.FIRST || positionTargets == ConstraintSide.BOTH)
					first.location.translate(-rate * gX, -rate * gY, 0f);
				if(positionTargets == ConstraintSide.SECOND || positionTargets == ConstraintSide.BOTH)
					second.location.translate(rate * gX, rate * gY, 0f);
			}
		}
	}
	
}
