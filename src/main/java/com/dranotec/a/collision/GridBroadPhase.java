/*
 * Detection-only phase that finds candidate pairs between two body lists with a spatial grid.
 * Bodies reach the grid through addObject, which also passes them down the chain. computePairs
 * tags each list's bodies with a sweep number, compares bodies that share a grid cell, and keeps
 * each cross-list pair once, with the first-list body first.
 */
package com.dranotec.a.collision;

import com.dranotec.engine.Body;

import java.util.ArrayList;
import java.util.Iterator;

public final class GridBroadPhase extends CollisionPhase
{
	private float tolerance;
	private SpatialGrid spatialGrid;
	/**
	 * Shared by all instances; each computePairs call uses up two values, so marks left from
	 * earlier calls do not match the current ones.
	 */
	private static int sweepId = 0;
	
	// Constructor
	//
	public GridBroadPhase (PhaseMode m, float t)
	{
		super(m);
		spatialGrid = new SpatialGrid(t);		
	}
	
	// Overridden methods
	//

	@Override
	public final void addObject (Body bounds)
	{	
		// The contains check keeps a body that several rules route here from being stored twice.
		if(!spatialGrid.contains(bounds))
			spatialGrid.add(bounds);
			
		super.addObject(bounds);
	}
	
	@Override
	public final void removeObject (Body bounds)
	{
		spatialGrid.remove(bounds);
		super.removeObject(bounds);
	}
		
	// Compute pairs
	//
	@Override
	public final ArrayList computePairs (ArrayList firstList, ArrayList secondList, ArrayList previous)
	{
		ArrayList pairs = new ArrayList();

		// Check if we're worth processing
		if (firstList.size() == 0 || secondList.size() == 0)
			return pairs;
		
		// Sweep the lists
		int firstVal = sweepId;
		for(Iterator iter = firstList.iterator(); iter.hasNext();)
		{
			Body b = (Body) iter.next();
			b.sweepMark = sweepId;
		}
		// A body in both lists ends up with secondVal, because the second loop runs last.
		int secondVal = ++sweepId;
		for(Iterator iter = secondList.iterator(); iter.hasNext();)
		{
			Body b = (Body) iter.next();
			b.sweepMark = sweepId;
		}
		
		// Prepare for cell compare
		++sweepId;
		spatialGrid.refresh();
		
		for (int i = 0; i < spatialGrid.getCols(); i++)
			for (int j = 0; j < spatialGrid.getRows(); j++)
			{
				ArrayList cell = spatialGrid.getCell(i, j);
				
				// Compare each object
				for (int m = 0; m < cell.size(); m++)
				{
					Body bodyM = (Body) cell.get(m);
					
					// Optimization - check if sweep value was swept
					int bmCheck = bodyM.sweepMark;
					// Bodies in the grid that belong to neither list of this rule are skipped.
					if(!(bmCheck == firstVal || bmCheck == secondVal))
						continue;
					
					// Starting at m + 1 tests each unordered pair within a cell only once.
					for (int n = m + 1; n < cell.size(); n++)
					{
						Body bodyN = (Body) cell.get(n);
						
						// Ignore same body
						if (bodyM == bodyN)
							continue;
						
						// Ignore same parent
						if (bodyM.getParent() == bodyN.getParent())
							continue;

						// Ignore linked bodies
						if (bodyM.exclusions != null && bodyM.exclusions.contains(bodyN.getParent()))
							continue;
						if (bodyN.exclusions != null && bodyN.exclusions.contains(bodyM.getParent()))
							continue;
						
						// Ignore same type
						int bnCheck = bodyN.sweepMark;
						// Equal marks mean both bodies came from the same list, so they do not
						// form a cross-group pair.
						if (bmCheck == bnCheck)
							continue;
						if (!(bnCheck == firstVal || bnCheck == secondVal))
							continue;
						
						// If the pair isn't already processed, process it!
						CollisionPair pair;
						boolean processed = true;
						if (bmCheck == firstVal)
							pair = new CollisionPair(bodyM, bodyN);
						else
							pair = new CollisionPair(bodyN, bodyM);
						
						// A pair that shares several cells is met again in each one; this linear
						// scan keeps only the first, and pairCount counts only kept pairs.
						for (Object item : pairs)
						{
							CollisionPair p = (CollisionPair) item;
							if (p.isSamePair(pair))
							{
								processed = false;
								break;
							}
						}
						
						if (processed)
						{
							pairs.add(pair);
							CollisionSystem.pairCount++;
						}
					}
				}
			}
		
		// Done
		//
		return pairs;
	}
	
	@Override
	public final void resolvePairs (ArrayList pairList,
		ResolutionMode firstMode, ResolutionMode secondMode)
	{
		// The broad phase only detects pairs
	}
}
