package com.dranotec.engine;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The objects of a scene, kept in layers by z: add(obj) puts obj into the layer at its location's
 * z, a DrawableObject with isLayer set, made on first use. Layers tick unless disabled and draw
 * in z order, each with the camera of its layerIndex. Removal is deferred to flush(), so objects
 * can be removed while the layers tick. Engine.scene is the current scene's graph; Transition
 * objects (overlay) go to Engine.overlays instead.
 */
public final class SceneGraph
{
	private final TreeMap<Float, DrawableObject> layers = new TreeMap<Float, DrawableObject>();
	private final ArrayList<DrawableObject> removals = new ArrayList<DrawableObject>();

	/** Puts obj into the layer at its z, taking it out of the layer it was in. */
	public void add(DrawableObject obj)
	{
		if (obj == null)
		{
			return;
		}
		if (obj instanceof Transition && ((Transition)obj).overlay && this != Engine.overlays)
		{
			Engine.overlays.add(obj);
			return;
		}
		removals.remove(obj);
		if (obj.parent instanceof DrawableObject)
		{
			((DrawableObject)obj.parent).removeChild(obj);
		}
		DrawableObject layer = getOrCreateLayer(obj.location.getZ());
		layer.addChild(obj);
		layer.sortPending = true;
		if (obj instanceof Transition && ((Transition)obj).fixed)
		{
			layer.layerIndex = 1;
		}
	}

	public void addObject(DrawableObject obj) { add(obj); }

	/** Puts obj into the layer at z (its location's z becomes z). */
	public void addObject(DrawableObject obj, float z)
	{
		obj.location.setZ(z);
		add(obj);
	}

	/** Takes obj out of its layer (of this or any graph) at the next flush. */
	public void remove(DrawableObject obj)
	{
		if (obj != null && !removals.contains(obj))
		{
			removals.add(obj);
		}
	}

	/** Takes the first object with that name out of its layer at the next flush. */
	public void removeByName(String name)
	{
		remove(find(name));
	}

	/** Applies the pending removals. */
	public void flush()
	{
		if (removals.isEmpty())
		{
			return;
		}
		ArrayList<DrawableObject> pending = new ArrayList<DrawableObject>(removals);
		removals.clear();
		for (DrawableObject obj : pending)
		{
			if (obj.parent instanceof DrawableObject && ((DrawableObject)obj.parent).isLayer)
			{
				((DrawableObject)obj.parent).removeChild(obj);
			}
		}
	}

	public void applyChanges() { flush(); }

	/** The first object with that name: the layers' objects first, then their descendants. */
	public DrawableObject find(String name)
	{
		for (DrawableObject layer : layers.values())
		{
			DrawableObject found = layer.getChildByName(name);
			if (found != null)
			{
				return found;
			}
		}
		for (DrawableObject layer : layers.values())
		{
			for (DrawableObject obj : layer.getAllDescendants())
			{
				if (name.equals(obj.name))
				{
					return obj;
				}
			}
		}
		return null;
	}

	public DrawableObject findByName(String name) { return find(name); }

	/** The layers' objects whose names start with prefix. */
	public ArrayList findAll(String prefix)
	{
		ArrayList<DrawableObject> found = new ArrayList<DrawableObject>();
		for (DrawableObject layer : layers.values())
		{
			for (DrawableObject obj : layer.getChildren())
			{
				if (obj.name != null && obj.name.startsWith(prefix))
				{
					found.add(obj);
				}
			}
		}
		return found;
	}

	/**
	 * The layers' objects of a type named by its chain, e.g. "DrawableObject:Actor": those whose
	 * typeName holds its last type, or with exact only those whose own type it is.
	 */
	public ArrayList getObjectsOfType(String typeChain, boolean exact)
	{
		String type = typeChain.substring(typeChain.lastIndexOf(':') + 1);
		ArrayList<DrawableObject> found = new ArrayList<DrawableObject>();
		for (DrawableObject layer : layers.values())
		{
			for (DrawableObject obj : layer.getChildren())
			{
				String chain = obj.typeName == null ? "" : obj.typeName;
				String own = chain.substring(chain.lastIndexOf(':') + 1);
				boolean match = exact ? own.equals(type) : (":" + chain + ":").contains(":" + type + ":");
				if (match)
				{
					found.add(obj);
				}
			}
		}
		return found;
	}

	/** The layer at z, or null when there is none. */
	public DrawableObject findLayer(float z)
	{
		return layers.get(z);
	}

	/** The layer at z, made when there is none. */
	public DrawableObject getOrCreateLayer(float z)
	{
		DrawableObject layer = layers.get(z);
		if (layer == null)
		{
			layer = DrawableObject.create("layer_" + z);
			layer.isLayer = true;
			layer.location.set(0f, 0f, z);
			layers.put(z, layer);
		}
		return layer;
	}

	public DrawableObject getLayer(float z) { return getOrCreateLayer(z); }
	public DrawableObject getLayerAt(float z) { return getOrCreateLayer(z); }

	/** The layers in z order. */
	public ArrayList<DrawableObject> getAll()
	{
		return new ArrayList<DrawableObject>(layers.values());
	}

	/** Drops the layer at z with its objects. */
	public void unregister(float z)
	{
		DrawableObject layer = layers.remove(z);
		if (layer != null)
		{
			layer.dispose();
		}
	}

	/** "paused" stops every layer ticking; any other state lets them tick again. */
	public void setState(String state)
	{
		boolean run = !state.equals("paused");
		for (DrawableObject layer : layers.values())
		{
			layer.active = run;
		}
	}

	/** Ticks the active, enabled layers in z order. */
	public void tick(float dt)
	{
		for (DrawableObject layer : getAll())
		{
			if (layer.active && layer.enabled)
			{
				layer.tick(dt);
			}
		}
	}

	/** Disposes every layer and its objects and drops them. */
	public void dispose()
	{
		removals.clear();
		for (DrawableObject layer : getAll())
		{
			layer.dispose();
		}
		layers.clear();
	}
}
