/*
 * Keeps an ordered list of game objects in which each object appears at most once, with add,
 * remove, membership test and walking the list by index.
 */
package com.dranotec.engine;

import java.util.ArrayList;
import java.util.Iterator;

/** A group of game objects
*
**/
public final class EntityGroup extends GameObject
{
	private ArrayList children;
	
	private EntityGroup(String name)
	{
		super(name);
		
		children = new ArrayList();
	}
	
	public void addChild(GameObject child)
	{
		// The contains check scans the list with equals, so adding an object twice still leaves
		// one entry.
		if (!children.contains(child))
			children.add(child);
	}

	public void removeChild(GameObject child)
	{
		children.remove(child);
	}
	
	public final boolean containsChild(GameObject child)
    {
        return children.contains(child);
    }

    private boolean hasChildNamed(String name)
	{
		GameObject child;
		Iterator it = children.iterator();
		while (it.hasNext())
		{
			child = (GameObject) it.next();
			if (child.name.equals(name))
				return true;
		}
		
		return false;
	}
	
	public final int getChildCount()
    {
        return children.size();
    }

    /**
     * Valid indexes run from 0 to getChildCount() minus one; ArrayList.get throws
     * IndexOutOfBoundsException outside that range.
     */
    public final GameObject getChild(int i)
    {
        return (GameObject)children.get(i);
    }
}
