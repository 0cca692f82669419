/*
 * Keeps global static registries of named body groups, collision rules that pair two groups,
 * phases and distance constraints. Bodies join groups through addToGroup, which also hands them to
 * the start phase of each existing rule that names the group. Each update solves every constraint,
 * then runs each enabled rule's phase chain over its two group lists, then calls finishContacts
 * once per registered body, and finally sends timing and counters to a frame-stats object if the
 * scene has one. Rules refer to phases by index into phaseList, so that phase must exist before
 * update or addToGroup looks it up.
 */
package com.dranotec.a.collision;

import com.dranotec.engine.Body;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.FrameStats;
import com.dranotec.engine.LogLevel;
import com.dranotec.engine.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Pair data lives in parallel static lists. pairTypes and pairModes hold two entries per
 * pair (side A at 2k, side B at 2k+1), while pairEnabled and pairPhases hold one entry at k. For
 * example, pair 2 uses pairTypes 4 and 5 and pairPhases 2.
 */
public final class CollisionSystem 
{
	/**
	 * Phases in the order they were added; the int stored for each rule in pairPhases is an index
	 * into this list and names the first phase of that rule's chain.
	 */
	private static ArrayList phaseList;
	/**
	 * Maps each registered group name to its list of bodies; a name must be here before rules or
	 * bodies can use it.
	 */
	private static HashMap groupLookup;
	
	private static ArrayList scratchList;
	private static ArrayList scratchListB;
	private static ArrayList scratchListC;
	private static ArrayList pendingList;
	private static ArrayList pendingPairs;
	
	private static boolean updating;
	
	/**
	 * Pass count read and written through getPassCount and setPassCount.
	 */
	private static int stepCount;
	private static int frameCount;
	
	private static ArrayList pairTypes;
	private static ArrayList pairPhases;
	private static ArrayList pairModes;
	private static ArrayList pairEnabled;
	private static ArrayList constraints;
	
	// Counters the phases raise while update runs: pairs found, pair tests and hits.
	public static int pairCount;
	public static int checkCount;
	public static int hitCount;
	
	/**
	 * clear does not touch stepCount, so the starting pass count of 1 is set separately here.
	 */
	static
	{
		clear();
		stepCount = 1;
	}
	
	/**
	 * Replaces every registry with a new empty list or map and zeroes the counters while keeping
	 * the pass count; phases, groups, rules and constraints all have to be registered again
	 * afterward.
	 */
	public static void clear()
	{
		phaseList = new ArrayList();
		groupLookup = new HashMap();
		pairTypes = new ArrayList();
		pairPhases = new ArrayList();
		pairModes = new ArrayList();
		pairEnabled = new ArrayList();
		constraints = new ArrayList();
		checkCount = 0;
		pairCount = 0;
		hitCount = 0;
	}
	
	// Add phase
	//
	public static void addPhase (CollisionPhase cp)
	{
		phaseList.add(cp);
	}
	
	public static void addStage (CollisionPhase cp) { addPhase(cp); }
	
	// Get phase
	//
	private static CollisionPhase getPhase (int index)
	{
		// An out-of-range index returns null instead of throwing.
		if (index < 0 | index >= phaseList.size())
			return null;
		return (CollisionPhase) phaseList.get(index);
	}
	
	// Enable
	//
	public static void enablePair (int index)
	{
		// index is the rule number k, the pairEnabled slot, not the pairTypes index; an index past
		// the end is ignored.
		if (index < pairEnabled.size()) pairEnabled.set(index, true);
	}
	
	// Disable
	//
	private static void disablePair (int index)
	{
		pairEnabled.set(index, false);
	}
	
	// Register group
	//
	public static void registerGroup (String name)
	{
		// A duplicate name is logged and ignored, so the existing body list and its members are
		// kept.
		if (groupLookup.containsKey(name))
		{
			Logger.log(LogLevel.MINOR, "Collision type " + name + " is already registered.");
			return;
		}
		
		Logger.log(LogLevel.VERBOSE, "Registered collision type: " + name);
		groupLookup.put(name, new ArrayList());
	}
	
	// Add group pair
	//
	public static void addGroupPair (String typeA, String typeB, ResolutionMode modeA, ResolutionMode modeB, int phase)
	{
		if (!groupLookup.containsKey(typeA))
		{
			Logger.log(LogLevel.MAJOR, "Warning: Unknown collison type " + typeA);
			return;
		}
		if (!groupLookup.containsKey(typeB))
		{
			Logger.log(LogLevel.MAJOR, "Warning: Unknown collison type " + typeB);
			return;
		}
		
		// Both names are checked before anything is added, so the four parallel lists always grow
		// together; the phase index is not checked here.
		pairTypes.add(typeA);
		pairTypes.add(typeB);
		pairModes.add(modeA);
		pairModes.add(modeB);
		pairEnabled.add(true);
		pairPhases.add(phase);
	}
	
	public static void addRule (String typeA, String typeB, ResolutionMode modeA, ResolutionMode modeB, int phase) { addGroupPair(typeA, typeB, modeA, modeB, phase); }
	
	// Register body in a group
	//
	public static void addToGroup (String type, Body body)
	{
		if (!groupLookup.containsKey(type))
		{
			Logger.log(LogLevel.MAJOR, "Warning: Unknown collision type " + type);
			return;
		}
		
		ArrayList group = (ArrayList) groupLookup.get(type);
		if (group.contains(body))
		{
			Logger.log(LogLevel.MINOR, "Warning: Object " + body.name + " is already registered for collision.");
			return;
		}
		
		Logger.log(LogLevel.VERBOSE, "Registered " + body.describe() + " for collision.");
		// A body is stored only when it has a parent; otherwise it is logged and neither the group
		// nor any phase receives it.
		DrawableObject parent = (DrawableObject) body.getParent();
		if (parent != null)
		{
			group.add(body);
			// Only rules that exist at this moment notify their phases, so a rule added later does
			// not pick up bodies registered before it. A rule naming this type on both sides still
			// calls addObject once, and addObject passes the body down that phase's next chain.
			for (int i = 0; i < pairTypes.size(); i += 2)
			{
				if (((String) pairTypes.get(i)).equals(type) || ((String) pairTypes.get(i + 1)).equals(type))
					((CollisionPhase) phaseList.get(
							((Integer) pairPhases.get(i / 2))
							)
					).addObject(body);
			}
		}
		else 
		{
			Logger.log(LogLevel.MAJOR, "Cannot register bounding box for collision if it has no parent. (" + body.name + ")");
		}
	}
	
	public static void register (String type, Body body) { addToGroup(type, body); }
	public static void put (String type, Body body) { addToGroup(type, body); }
	public static void store (String type, Body body) { addToGroup(type, body); }
	public static void addBody (String type, Body body) { addToGroup(type, body); }
	
	// Deregister object
	//
	public static void removeFromGroups (Body body)
	{
		Logger.log(LogLevel.VERBOSE, "Deregistered " + body.describe() + " for collision.");
		// Removes the body from every group and calls removeObject on every phase in phaseList,
		// not only on start phases.
		for (ArrayList al : (Collection<ArrayList>) groupLookup.values())
		{
			al.remove(body);
		}
		
		for (CollisionPhase cp : (ArrayList<CollisionPhase>) phaseList)
		{
			cp.removeObject(body);
		}
	}
	
	// Add constraint
	//
	public static void addConstraint (DistanceConstraint dc)
	{
		constraints.add(dc);
	}

	// Remove constraint
	//
	public static void removeConstraint (DistanceConstraint dc)
	{
		constraints.remove(dc);
	}
	
	// Process pair
	//
	public static void processPair (int pair)
	{
		// pair is the pairTypes index of side A, so rule k is processed with pair = 2k, and
		// pairPhases is read at pair / 2. Unlike update, this ignores pairEnabled and the start
		// phase's disabled flag.
		String aType = (String) pairTypes.get(pair);
		String bType = (String) pairTypes.get(pair + 1);
		ArrayList firstList = (ArrayList) groupLookup.get(aType);
		ArrayList secondList = (ArrayList) groupLookup.get(bType);
		ResolutionMode modeA = (ResolutionMode) pairModes.get(pair);
		ResolutionMode modeB = (ResolutionMode) pairModes.get(pair + 1);
		
		CollisionPhase start = (CollisionPhase) phaseList.get(
				(Integer) pairPhases.get(pair / 2));
		start.run (firstList, secondList, null, modeA, modeB, aType, bType);
	}

	// Update
	//
	public static void update()
	{
		long start = System.nanoTime();
		
		// Constraints run before any collision detection, each with interval 0, so the phases see
		// positions the constraints have already moved.
		for (int i = 0; i < constraints.size(); i++)
		{
			((DistanceConstraint) constraints.get(i)).solve(0f);
		}
		
		// Zeroed after constraints and before the phases run, so the totals cover only this pass's
		// detection.
		pairCount = 0;
		checkCount = 0;
		hitCount = 0;
		
		// i walks the side-A slots in pairTypes (0, 2, 4 ...), and i / 2 is the rule number; for
		// example i = 6 reads pairEnabled and pairPhases at 3.
		for(int i = 0; i < pairTypes.size(); i += 2)
		{
			int phase = i/2;
			if(!((Boolean) pairEnabled.get(phase)))
				continue;
			
			String aType = (String) pairTypes.get(i);
			String bType = (String) pairTypes.get(i + 1);
			ArrayList firstList = (ArrayList) groupLookup.get(aType);
			ArrayList secondList = (ArrayList) groupLookup.get(bType);
			ResolutionMode modeA = (ResolutionMode) pairModes.get(i);
			ResolutionMode modeB = (ResolutionMode) pairModes.get(i + 1);

			CollisionPhase startPhase = (CollisionPhase) phaseList.get((Integer) pairPhases.get(phase));
			// A disabled start phase skips the whole chain for this rule; run does not check
			// disabled on later phases in the chain.
			if(!startPhase.disabled)
				startPhase.run (firstList, secondList, null, modeA, modeB, aType, bType);
		}
		
		// Sensors compare this pass's contacts with the last pass's.
		HashSet bodies = new HashSet();
		// Gathering into a set means a body that belongs to several groups gets finishContacts
		// only once.
		for (ArrayList al : (Collection<ArrayList>) groupLookup.values())
		{
			bodies.addAll(al);
		}
		for (Object body : bodies)
		{
			((Body) body).finishContacts();
		}
		
		// Report the time it took to finish
		//
		if(constraints.size() > 0 || pairTypes.size() > 0)
		{
			// n and c are the pairCount and checkCount totals over all rules in this pass; the
			// timing covers constraints, every phase chain and finishContacts.
			int n = pairCount;
			int c = checkCount;
			long timeInterval = System.nanoTime() - start;
			// Without an "fps_counter" object in the scene, the timing is measured but not recorded.
			FrameStats frm = (FrameStats) Engine.scene.find("fps_counter");
			if(frm != null)
			{
				frm.record(timeInterval, n, c);
			}
		}
	}
	
	/**
	 * The number of times per frame the engine runs update.
	 */
	public static void setPassCount (int count)
	{
		stepCount = count;
	}
	
	public static int getPassCount ()
	{
		return stepCount;
	}
	
	// Dump system state
	//
	public static void dumpState()
	{	
		// Logs each phase's toString, then each group's body count, then each constraint.
		Logger.info("Printing all collision info.");
		Logger.info("======Phases====== (Count: "  + phaseList.size() + ")");
		for(CollisionPhase cp : (ArrayList<CollisionPhase>) phaseList)
		{
			Logger.info(cp.toString());
		}
		
		Logger.info("======Groups====== (Count: "  + groupLookup.size() + ")");
		for(String s : (Set<String>) groupLookup.keySet())
		{
			Logger.info(s + ": " + ((ArrayList) groupLookup.get(s)).size());
		}
		
		Logger.info("======Constraints====== (Count: "  + constraints.size() + ")");
		for(DistanceConstraint con : (ArrayList<DistanceConstraint>) constraints)
		{
			Logger.info(con.toString());
		}
	}
}
