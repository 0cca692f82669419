package com.dranotec.a.collision;

import com.dranotec.engine.Body;
import com.dranotec.engine.CacheSlot;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.FrameStats;
import com.dranotec.engine.LogLevel;
import com.dranotec.engine.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Pair data lives in parallel static CacheSlot lists. pairTypes and pairModes hold two entries per
 * pair (side A at 2k, side B at 2k+1), while pairEnabled and pairPhases hold one entry at k. For
 * example, pair 2 uses pairTypes 4 and 5 and pairPhases 2.
 */
public final class CollisionSystem 
{
	private static ArrayList phaseList;
	private static HashMap groupLookup;
	
	private static ArrayList scratchList;
	private static ArrayList scratchListB;
	private static ArrayList scratchListC;
	private static ArrayList pendingList;
	private static ArrayList pendingPairs;
	
	private static boolean updating;
	
	private static int stepCount;
	private static int frameCount;
	
	/**
	 * Replaces every registration list with a fresh empty one and zeroes the frame counters,
	 * dropping all phases, groups, pairs and constraints.
	 */
	public static void clear()
	{
		CacheSlot.phases = new ArrayList();
		CacheSlot.groupLookup = new HashMap();
		CacheSlot.pairTypes = new ArrayList();
		CacheSlot.pairPhases = new ArrayList();
		CacheSlot.pairModes = new ArrayList();
		CacheSlot.pairEnabled = new ArrayList();
		CacheSlot.constraints = new ArrayList();
		CacheSlot.checkCount = 0;
		CacheSlot.pairCount = 0;
	}
	
	// Add phase
	//
	public static void addPhase (CollisionPhase cp)
	{
		CacheSlot.phases.add(cp);
	}
	
	// Get phase
	//
	private static CollisionPhase getPhase (int index)
	{
		// An out-of-range index gives null instead of throwing.
		if (index < 0 | index >= CacheSlot.phases.size())
			return null;
		return (CollisionPhase) CacheSlot.phases.get(index);
	}
	
	// Enable
	//
	private static void enablePair (int index)
	{
		// The index is the pair number k, not the even pairTypes index.
		CacheSlot.pairEnabled.set(index, true);
	}
	
	// Disable
	//
	private static void disablePair (int index)
	{
		CacheSlot.pairEnabled.set(index, false);
	}
	
	// Register group
	//
	public static void registerGroup (String name)
	{
		// A duplicate name is logged and ignored, so the existing body list is kept.
		if (CacheSlot.groupLookup.containsKey(name))
		{
			Logger.log(LogLevel.MINOR, "Collision type " + name + " is already registered.");
			return;
		}
		
		Logger.log(LogLevel.VERBOSE, "Registered collision type: " + name);
		CacheSlot.groupLookup.put(name, new ArrayList());
	}
	
	// Add group pair
	//
	public static void addGroupPair (String typeA, String typeB, ResolutionMode modeA, ResolutionMode modeB, int phase)
	{
		// Both names are checked before anything is appended, so the parallel lists never get half
		// a pair. The phase index is not checked here; a bad value throws later, when bodies are
		// added or update runs.
		if (!CacheSlot.groupLookup.containsKey(typeA))
		{
			Logger.log(LogLevel.MAJOR, "Warning: Unknown collison type " + typeA);
			return;
		}
		if (!CacheSlot.groupLookup.containsKey(typeB))
		{
			Logger.log(LogLevel.MAJOR, "Warning: Unknown collison type " + typeB);
			return;
		}
		
		CacheSlot.pairTypes.add(typeA);
		CacheSlot.pairTypes.add(typeB);
		CacheSlot.pairModes.add(modeA);
		CacheSlot.pairModes.add(modeB);
		CacheSlot.pairEnabled.add(true);
		CacheSlot.pairPhases.add(phase);
	}
	
	// Register body in a group
	//
	public static void addToGroup (String type, Body body)
	{
		// Only pairs registered before this call pass the body to their phase chain. Pairs added
		// afterwards never receive bodies that are already in a group.
		if (!CacheSlot.groupLookup.containsKey(type))
		{
			Logger.log(LogLevel.MAJOR, "Warning: Unknown collision type " + type);
			return;
		}
		
		ArrayList group = (ArrayList) CacheSlot.groupLookup.get(type);
		if (group.contains(body))
		{
			Logger.log(LogLevel.MINOR, "Warning: Object " + body.name + " is already registered for collision.");
			return;
		}
		
		Logger.log(LogLevel.VERBOSE, "Registered " + body.describe() + " for collision.");
		DrawableObject parent = (DrawableObject) body.getParent();
		if (parent != null)
		{
			// A body without a parent is kept out of the group and out of every phase.
			group.add(body);
			// A group used by several pairs on the same phase calls addObject once per pair, so
			// phases must tolerate repeats.
			for (int i = 0; i < CacheSlot.pairTypes.size(); i += 2)
			{
				if (((String) CacheSlot.pairTypes.get(i)).equals(type) || ((String) CacheSlot.pairTypes.get(i + 1)).equals(type))
					((CollisionPhase) CacheSlot.phases.get(
							((Integer) CacheSlot.pairPhases.get(i / 2))
							)
					).addObject(body);
			}
		}
		else 
		{
			Logger.log(LogLevel.MAJOR, "Cannot register bounding box for collision if it has no parent. (" + body.name + ")");
		}
	}
	
	// Deregister object
	//
	public static void removeFromGroups (Body body)
	{
		// Removes the body from every group and every phase chain. A body that was never
		// registered is simply not found.
		Logger.log(LogLevel.VERBOSE, "Deregistered " + body.describe() + " for collision.");
		for (ArrayList al : (Collection<ArrayList>) CacheSlot.groupLookup.values())
		{
			al.remove(body);
		}
		
		for (CollisionPhase cp : (ArrayList<CollisionPhase>) CacheSlot.phases)
		{
			cp.removeObject(body);
		}
	}
	
	// Add constraint
	//
	public static void addConstraint (DistanceConstraint dc)
	{
		CacheSlot.constraints.add(dc);
	}

	// Remove constraint
	//
	public static void removeConstraint (DistanceConstraint dc)
	{
		CacheSlot.constraints.remove(dc);
	}
	
	// Process pair
	//
	public static void processPair (int pair)
	{
		// pair is the even pairTypes index (2k), not the pair number, hence pair / 2 for
		// pairPhases.
		String aType = (String) CacheSlot.pairTypes.get(pair);
		String bType = (String) CacheSlot.pairTypes.get(pair + 1);
		ArrayList firstList = (ArrayList) CacheSlot.groupLookup.get(aType);
		ArrayList secondList = (ArrayList) CacheSlot.groupLookup.get(bType);
		ResolutionMode modeA = (ResolutionMode) CacheSlot.pairModes.get(pair);
		ResolutionMode modeB = (ResolutionMode) CacheSlot.pairModes.get(pair + 1);
		
		CollisionPhase start = (CollisionPhase) CacheSlot.phases.get(
				(Integer) CacheSlot.pairPhases.get(pair / 2));
		start.run (firstList, secondList, null, modeA, modeB, aType, bType);
	}

	// Update
	//
	public static void update()
	{
		// Constraints are solved with a zero interval before any pair detection in the same call.
		long start = System.nanoTime();
		
		for (int i = 0; i < CacheSlot.constraints.size(); i++)
		{
			((DistanceConstraint) CacheSlot.constraints.get(i)).solve(0f);
		}
		
		// Phases increment these counters while they run, so they must be reset before the pair
		// loop.
		CacheSlot.pairCount = 0;
		CacheSlot.checkCount = 0;
		
		for(int i = 0; i < CacheSlot.pairTypes.size(); i += 2)
		{
			// This is the pair number k, which indexes pairEnabled and pairPhases.
			int phase = i/2;
			if(!((Boolean) CacheSlot.pairEnabled.get(phase)))
				continue;
			
			String aType = (String) CacheSlot.pairTypes.get(i);
			String bType = (String) CacheSlot.pairTypes.get(i + 1);
			ArrayList firstList = (ArrayList) CacheSlot.groupLookup.get(aType);
			ArrayList secondList = (ArrayList) CacheSlot.groupLookup.get(bType);
			ResolutionMode modeA = (ResolutionMode) CacheSlot.pairModes.get(i);
			ResolutionMode modeB = (ResolutionMode) CacheSlot.pairModes.get(i + 1);

			CollisionPhase startPhase = (CollisionPhase) CacheSlot.phases.get((Integer) CacheSlot.pairPhases.get(phase));
			// A disabled start phase skips its whole chain for this pair.
			if(!startPhase.disabled)
				startPhase.run (firstList, secondList, null, modeA, modeB, aType, bType);
		}
		
		// Report the time it took to finish
		//
		if(CacheSlot.constraints.size() > 0 || CacheSlot.pairTypes.size() > 0)
		{
			int n = CacheSlot.pairCount;
			int c = CacheSlot.checkCount;
			long timeInterval = System.nanoTime() - start;
			// Without an "fps_counter" registry entry, the timing is measured but not recorded.
			FrameStats frm = (FrameStats) Engine.registry.get("fps_counter");
			if(frm != null)
			{
				frm.record(timeInterval, n, c);
			}
		}
	}
	
	// Dump system state
	//
	public static void dumpState()
	{	
		Logger.info("Printing all collision info.");
		Logger.info("======Phases====== (Count: "  + CacheSlot.phases.size() + ")");
		for(CollisionPhase cp : (ArrayList<CollisionPhase>) CacheSlot.phases)
		{
			Logger.info(cp.toString());
		}
		
		Logger.info("======Groups====== (Count: "  + CacheSlot.groupLookup.size() + ")");
		for(String s : (Set<String>) CacheSlot.groupLookup.keySet())
		{
			Logger.info(s + ": " + ((ArrayList) CacheSlot.groupLookup.get(s)).size());
		}
		
		Logger.info("======Constraints====== (Count: "  + CacheSlot.constraints.size() + ")");
		for(DistanceConstraint con : (ArrayList<DistanceConstraint>) CacheSlot.constraints)
		{
			Logger.info(con.toString());
		}
	}
}
