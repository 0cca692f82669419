package com.dranotec.a.collision;

import com.dranotec.engine.Body;

import java.util.ArrayList;

// Collisions happen sequentially, this handles one part.
// Phases are chained through next, each accepting the pairs found by the previous one
//
public abstract class CollisionPhase
{
	public CollisionPhase prev = null; 
	public CollisionPhase next = null;
	
	protected PhaseMode mode; // Detect, Resolve, or Both
	private boolean enabledFlag;
	
	public boolean flagged;
	public boolean ignored;
	public boolean disabled; 
	
	protected String firstGroup;
	protected String secondGroup;
	
	// Constructor
	//
	public CollisionPhase(PhaseMode m)
	{
		mode = m;
		flagged = false;
		ignored = false;
		disabled = false;
	}
	
	private PhaseMode getMode()
	{
		return mode;
	}
	
	private void setMode(PhaseMode mode2)
	{
		mode = mode2;
	}
	
	public abstract ArrayList computePairs (ArrayList firstList, ArrayList secondList, ArrayList previousPairs);
	
	public abstract void resolvePairs (ArrayList pairList, ResolutionMode aMode, ResolutionMode bMode);
	
	/**
	 * Runs this phase and then every phase reached through next, feeding each one the previous
	 * result. The input starts null from CollisionSystem, so a resolve-only first phase does
	 * nothing. When detection is skipped, the earlier pairs pass through unchanged.
	 */
	public final void run (ArrayList firstList, ArrayList secondList, ArrayList input,
			ResolutionMode aMode, ResolutionMode bMode, String aType, String bType)
	{
		ArrayList overage = input;
		
		// First run detection.
		//
		CollisionPhase current = this;
		while (true)
		{
			// Set on each phase before it runs, so implementations can read the current pair's
			// group names.
			current.firstGroup = aType;
			current.secondGroup = bType;
		
			// If both lists are not empty and if we should be detecting, then detect.
			//
			if (firstList != null && secondList != null && 
					firstList.size() > 0 && secondList.size() > 0 &&
					(current.mode == PhaseMode.DETECT 
					|| current.mode == PhaseMode.FULL))
			{
				overage = current.computePairs(firstList, secondList, overage);
				
				// If there are no collisions found, we're done.
				//
				if(overage.size() == 0)
					return;
			}
			
			// If there's data to process and we should be resolving, then resolve.
			//
			if(overage != null && 
					(current.mode == PhaseMode.RESOLVE 
					|| current.mode == PhaseMode.FULL))
			{
				current.resolvePairs(overage, aMode, bMode);
			}
			
			// Process next item or break if it doesn't exist
			if (current.next == null)
				break;
			current = current.next;
		}
	}
	
	/**
	 * The base forwards to next so every phase in the chain sees registrations. Overrides must
	 * call super.
	 */
	public void addObject (Body bounds)
	{
		if (next != null)
			next.addObject(bounds);
	}
	
	public void removeObject (Body bounds)
	{
		if (next != null)
			next.removeObject(bounds);
	}
}
