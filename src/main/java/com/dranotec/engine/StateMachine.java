package com.dranotec.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** A finite state machine
*
* EntityGroups contained in an FSM gateway between mutually exclusive sets of behavior
*
**/
public final class StateMachine extends GameObject
{
	/**
	 * States are keyed by group name, so adding a group with an existing name replaces the old
	 * one.
	 */
	private HashMap states;
	private EntityGroup currentState;

	private StateMachine(String name)
	{
		super(name);

		states = new HashMap();
		currentState = null;
	}

	private void addState(EntityGroup state)
	{
		states.put(state.name, state);
	}

	private void removeState(String name)
	{
		states.remove(name);
	}

	/**
	 * An unknown name is only logged, and no switch takes place. Active objects of the current
	 * state leave the scene, and the new state's children are added inactive. A "state_changed"
	 * event carrying the name follows.
	 */
	private void changeState(String name)
	{
		EntityGroup newState = (EntityGroup) states.get(name);
		if (newState == null)
		{
			Logger.log("No such state: " + name);
			System.err.println("No such state: " + name);
			return;
		}

		ArrayList activeObjects = scene.getActiveObjects();
		Iterator iterator = activeObjects.iterator();
		GameObject child;
		while (iterator.hasNext())
		{
			child = (GameObject) iterator.next();
			if (currentState != null && currentState.containsChild(child))
			{
				child.active = false;
				scene.removeObject(child);
			}
		}

		currentState = newState;
		for (int i = 0; i < currentState.getChildCount(); ++i)
		{
			child = currentState.getChild(i);
			child.active = false;
			scene.addObject(currentState.getChild(i));
		}

		scene.dispatchEvent(new Event(scene,
				EventType.GAME, "state_changed", name));
	}

	private String getCurrentStateName()
	{
		return currentState.name;
	}
}
