/*
 * Acts as a region whose bounds are those of its parent, which must be a DrawableObject.
 * assignToRoom and room_register events collect the symbols and objects lying in those bounds.
 * disableRoom sets symbol frames to 0 and deactivates, hides and stops updating the objects.
 * enableRoom sets frames to 1 and undoes only what disableRoom changed. Events named room_disable,
 * room_deregister and object_die also change the lists.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Symbol;

import java.util.ArrayList;
import java.util.Iterator;

// Tracks the symbols and objects inside the owner's bounds and enables or disables them together.
public final class Room extends GameObject {
	private ArrayList symbols;
	private ArrayList objects;
	// the objects that disableRoom hid, the only ones enableRoom shows again
	private ArrayList hidden = new ArrayList();
	// the hulls that disableRoom deactivated, the only ones enableRoom activates again
	private ArrayList deactivatedHulls = new ArrayList();

	protected Room(final String s) {
		super(s);
		this.symbols = new ArrayList();
		this.objects = new ArrayList();
	}

	@Override
	public final void destroy() {
		// A second destroy returns at once; the first also unsubscribes from GAME events.
		if (this.destroyed) {
			return;
		}
		super.destroy();
		Event.unsubscribe(this, EventType.GAME);
	}

	/**
	 * Adds each object whose box overlaps the parent's box, and touching edges count: an object
	 * with maxX 0 joins a room spanning x 0 to 100. Unlike assignToRoom, this uses the cached
	 * bounds as they are.
	 */
	private void addObjectsInBounds(final ArrayList addMe) {
		final float minX = ((DrawableObject) this.parent).getMinX();
		final float maxX = ((DrawableObject) this.parent).getMaxX();
		final float minY = ((DrawableObject) this.parent).getMinY();
		final float maxY = ((DrawableObject) this.parent).getMaxY();
		for (final DrawableObject object : (ArrayList<DrawableObject>) addMe) {
			DrawableObject object_;
			if (((object_ = object).getMaxX() < minX) || (object_.getMinX() > maxX) || (object_.getMinY() > maxY) || (object_.getMaxY() < minY)) {
				continue;
			}

			this.objects.add(object_);
			System.err.println(object_.name + " is in " + this.parent.name);
		}
	}

	public final void assignToRoom(final ArrayList roomsIn, final ArrayList objectsIn) {
		final float minX = ((DrawableObject) this.parent).getMinX();
		final float maxX = ((DrawableObject) this.parent).getMaxX();
		final float minY = ((DrawableObject) this.parent).getMinY();
		final float maxY = ((DrawableObject) this.parent).getMaxY();
		for (final Symbol symbol : (ArrayList<Symbol>) roomsIn) {
			Symbol symbol_;
			// Symbols must lie strictly inside the bounds; one at exactly minX is left out.
			if (((symbol_ = symbol).x > minX) && (symbol_.x < maxX) && (symbol_.y > minY) && (symbol_.y < maxY)) {
				this.symbols.add(symbol_);
			}
		}
		
		for (final DrawableObject object : (ArrayList<DrawableObject>) objectsIn) {
			DrawableObject object_;
			// layoutFrozen is lifted and the bounds marked stale so updateBounds recomputes them
			// for the test. The object's own frozen flag is then put back.
			final boolean frozen = (object_ = object).layoutFrozen;
			object_.layoutFrozen = false;
			object_.boundsValid = false;
			object_.updateBounds();
			object_.layoutFrozen = frozen;
			
			if (((object_.getMaxX() < minX) || (object_.getMinX() > maxX) || (object_.getMinY() > maxY) || (object_.getMaxY() < minY))) {
				continue;
			}

			this.objects.add(object_);
		}
		System.err.println("Assigned " + this.symbols.size() + " symbols and " + this.objects.size() + " objects to " + this.parent.name);
	}

	/**
	 * Removes one occurrence per listed object; objects not in the room are ignored.
	 */
	private void removeObjects(final ArrayList removeMe) {
		for (final DrawableObject object : (ArrayList<DrawableObject>) removeMe) {
			this.objects.remove(object);
		}
	}

	/**
	 * No bounds test and no duplicate check is made here.
	 */
	public final void addObject(final DrawableObject object) {
		this.objects.add(object);
	}

	public final void removeObject(final DrawableObject object) {
		this.objects.remove(object);
	}

	public final void enableRoom() {
		System.err.println("Enabling room " + this.parent.name);
		for (final Symbol symbol : (ArrayList<Symbol>) this.symbols) {
			symbol.frameIndex = 1;
		}

		// ConvexHull objects are re-enabled here only if disableRoom deactivated them.
		for (final DrawableObject object : (ArrayList<DrawableObject>) this.objects) {
			DrawableObject object_;
			// Non-hull objects are always activated. Hulls are activated only while
			// deactivatedHulls still lists them, and remove clears that entry so each one is used
			// once.
			if (!((object_ = object) instanceof ConvexHull)) {
				object_.active = true;
			}
			if (this.deactivatedHulls.remove(object_)) object_.active = true;
			object_.needsUpdate = true;
			// Objects that were already invisible before disableRoom were never recorded, so they
			// stay hidden.
			if (this.hidden.remove(object_)) object_.isInvisible = false;
		}
	}

	public final void disableRoom() {
		System.err.println("Disabling room " + this.parent.name);
		final Iterator iterator;
		Symbol next;
		// The loop's update clause sets each symbol's frame to 0 after the symbol is fetched.
		for (iterator = this.symbols.iterator(); iterator.hasNext(); next.frameIndex = 0) {
			next = (Symbol) iterator.next();
		}

		final Iterator iterator2;
		DrawableObject getNext;
		for (iterator2 = this.objects.iterator(); iterator2.hasNext(); getNext.isInvisible = true) {
			getNext = (DrawableObject) iterator2.next();
			// These checks run before the update clause hides the object, so only active hulls and
			// visible objects are recorded. A second disableRoom finds nothing new to record.
			if (getNext instanceof ConvexHull && getNext.active) this.deactivatedHulls.add(getNext);
			getNext.active = false;
			if (!getNext.isInvisible) this.hidden.add(getNext);
			getNext.needsUpdate = false;
		}
	}

	@Override
	public final void handleEvent(final Event e) {
		if (e.type == EventType.GAME) {
			if (e.name.equals("room_disable")) {
				this.disableRoom();
				e.markHandled();
			} else if (e.name.equals("room_register")) {
				this.addObjectsInBounds((ArrayList) e.data);
				e.markHandled();
			} else if (e.name.equals("room_deregister")) {
				this.removeObjects((ArrayList) e.data);
				e.markHandled();
			} else if (e.name.equals("object_die")) {
				// The dying object leaves the room list, so later enable and disable calls skip
				// it.
				this.objects.remove(e.source);
				e.markHandled();
			}
		}
		// Every event, handled here or not, goes on to the GameObject handler unless isConsumed
		// reports true.
		if (!e.isConsumed()) {
			super.handleEvent(e);
		}
	}
}
