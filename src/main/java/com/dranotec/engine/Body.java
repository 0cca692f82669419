package com.dranotec.engine;

import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.a.collision.ContactPair;

import java.util.ArrayList;

/**
 * A collision body: a component of the object it collides for (its owner, the parent) that holds
 * a Shape and is registered in collision groups through CollisionSystem. A shape that is not in
 * the scene yet is embedded in the owner, hidden and left out of saves and copies, so it moves with
 * the owner; with sizeToOwner it is also sized to the owner's image (or, with none, its size; a
 * Text's box is where its lines are drawn). The phases send
 * "collision" events with a ContactPair to the owner. A sensor body sends none; it raises
 * "sensor_on" and "sensor_off" (source this body) when another body starts or stops touching it.
 */
public class Body extends GameObject
{
	public Shape shape;
	/** Reports touches through sensor_on/sensor_off instead of collision events. */
	public boolean sensor = false;
	/** The shape takes the owner's image size. */
	public boolean sizeToOwner = false;
	/** Never moved by collision response. */
	public boolean isStatic = false;
	/** A body that is not solid is reported but never pushes or is pushed. */
	public boolean solid = true;
	/** An unrenderable body's shape is never drawn. */
	public boolean renderable = true;
	/** Collision events found for the body are also offered to its own triggers. */
	public boolean listening = false;
	/** Owners this body never collides with. */
	public ArrayList exclusions;
	/** Groups this body never collides with. */
	public ArrayList excludedGroups;
	/** ContactPairs (this body as colliderA) found in the current collision pass. */
	public ArrayList contacts = new ArrayList();
	/** Side mark set by the sweep phase. */
	public int group;
	/** Sweep id set by the grid phase. */
	public int sweepMark;

	private ArrayList touching = new ArrayList();
	private boolean embeddedShape = false;

	public Body(String name)
	{
		super(name);
		typeName += ":Body";
		// A copy would not know its new owner's shapes; owners build their bodies again.
		addFlag("uncloneable");
	}

	public Shape getShape()
	{
		return shape;
	}

	public Shape getDrawable() { return getShape(); }
	public Shape getRoot() { return getShape(); }

	public GameObject getObject() { return getParent(); }

	public void setShape(Shape newShape)
	{
		shape = newShape;
		embeddedShape = false;
		syncTransform();
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void enable()
	{
		enabled = true;
	}

	public void disable()
	{
		enabled = false;
	}

	/** True while the last collision pass found another body touching this one. */
	public boolean isTouching()
	{
		return !touching.isEmpty();
	}

	/** Marks the shape's bounds stale so that they are measured again. */
	public void invalidate()
	{
		if(shape != null)
		{
			shape.boundsValid = false;
		}
	}

	/**
	 * Puts a shape that is in no scene yet into the owner, sizes it with sizeToOwner, and sets
	 * its visibility.
	 */
	public void syncTransform()
	{
		if(shape == null || !(parent instanceof DrawableObject) || shape == parent)
		{
			return;
		}
		DrawableObject owner = (DrawableObject)parent;
		if(shape.parent == null)
		{
			shape.addFlag("unserializable");
			shape.addFlag("uncloneable");
			owner.addChild(shape);
			embeddedShape = true;
		}
		if(sizeToOwner && owner.graphics.getWidth() > 0 && owner.graphics.getHeight() > 0)
		{
			shape.scale.set(owner.graphics.getWidth(), owner.graphics.getHeight());
		}
		else if(sizeToOwner && owner instanceof Text && owner.getRawWidth() > 0)
		{
			// A Text gives the box its lines are drawn in, which its alignment places about its location.
			float[] box = ((Text)owner).getLinesBox();
			shape.location.set(box[0], box[1]);
			shape.scale.set(box[2], box[3]);
		}
		else if(sizeToOwner && owner.getRawWidth() > 0 && owner.getRawHeight() > 0)
		{
			// Another owner with no image gives its size.
			shape.scale.set(owner.getRawWidth(), owner.getRawHeight());
		}
		if(embeddedShape || !renderable)
		{
			shape.isInvisible = !(DrawableObject.debugDraw && renderable);
		}
		invalidate();
	}

	@Override
	public void update()
	{
		super.update();
		syncTransform();
	}

	/** Records a contact of this body found by a collision phase, once per other body. */
	public void addContact(ContactPair pair)
	{
		if(!hasContact(contacts, pair.colliderB))
		{
			contacts.add(pair);
		}
	}

	/**
	 * Ends a collision pass. A sensor raises sensor_on for each body it touches now and did not
	 * before, and sensor_off for each one it no longer touches.
	 */
	public void finishContacts()
	{
		ArrayList current = contacts;
		if(sensor && parent != null)
		{
			for(Object pair : current)
			{
				if(!hasContact(touching, ((ContactPair)pair).colliderB))
				{
					parent.handleEvent(new Event(this, EventType.GAME, "sensor_on", pair));
				}
			}
			for(Object pair : touching)
			{
				if(!hasContact(current, ((ContactPair)pair).colliderB))
				{
					parent.handleEvent(new Event(this, EventType.GAME, "sensor_off", pair));
				}
			}
		}
		touching = current;
		contacts = new ArrayList();
	}

	private static boolean hasContact(ArrayList pairs, Body other)
	{
		for(Object pair : pairs)
		{
			if(((ContactPair)pair).colliderB == other)
			{
				return true;
			}
		}
		return false;
	}

	/** A destroyed body leaves every collision group. */
	@Override
	public void destroy()
	{
		if(destroyed)
		{
			return;
		}
		super.destroy();
		CollisionSystem.removeFromGroups(this);
	}
}
