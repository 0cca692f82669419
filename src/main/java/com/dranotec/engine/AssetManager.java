/*
 * Keeps named assets in a registry with a separate load state for each name, and frees their
 * native resources when they are removed. Callers store an Asset with setResource and record its
 * progress with setLoadState; the two maps are independent, so storing an asset does not change
 * its state. unload disposes the asset's first element according to its type and then clears both
 * entries, and disposeAll runs unload over every stored name.
 */
package com.dranotec.engine;

import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.HashMap;

public class AssetManager {
	private String name;
	/**
	 * Holds one Asset per name; replacing an entry with setResource does not dispose the asset it
	 * replaces.
	 */
	private HashMap resources;
	private HashMap loadStates;
	
	public AssetManager(String name) {
		this.name = name;
		this.resources = new HashMap();
		this.loadStates = new HashMap();
	}
	
	public final String getName() {
		return this.name;
	}
	
	/**
	 * A name that was never given a state reads as UNLOADED rather than null.
	 */
	public final LoadState getLoadState(String name) {
		if (this.loadStates.containsKey(name)) return (LoadState) this.loadStates.get(name);
		else return LoadState.UNLOADED;
	} 
	
	public final void setLoadState(String name, LoadState state) {
		this.loadStates.put(name, state);
	}
	
	public final Asset getResource(String name) {
		return (Asset) this.resources.get(name);
	}
	
	public final void setResource(String name, Asset resource) {
		this.resources.put(name, resource);
	}
	
	public final boolean hasResource(String name) {
		return this.resources.containsKey(name);
	}
	
	public final void unload(String name) {
		Asset resource = (Asset) this.resources.get(name);
		if (resource == null) return;
		// Textures release the Frame at index 0 and sounds their player; other types are just
		// dropped from the maps.
		if (resource.getType() == AssetType.TEXTURE) ((Frame) resource.get(0)).dispose();
		else if (resource.getType() == AssetType.MUSIC || resource.getType() == AssetType.SFX) ((Disposable) resource.get(0)).dispose();
		//TODO: Add more resources as you add their types
		
		this.resources.remove(name);
		this.loadStates.remove(name);
	}
	
	public final void disposeAll() {
		// The keys are copied first because unload removes entries from resources during the loop,
		// and iterating keySet directly would throw ConcurrentModificationException. Names that
		// have a load state but no asset stay in loadStates.
		ArrayList keys = new ArrayList(this.resources.keySet());
		for (Object key : keys) this.unload((String) key);
	}
	
	public final ArrayList getResourceNames() {
		// Returns a new list, so changing it does not change the registry.
		return new ArrayList(this.resources.keySet());
	}
	
	public AssetManager() {
		this(null);
	}
	
	/**
	 * Wraps a value in the GameObject adapter for its type so it can answer events; the first
	 * matching instanceof wins, a GameObject is returned as is, and any other type gives null.
	 */
	private static GameObject adapt(Object object) {
		if (object instanceof GameObject) return (GameObject) object;
		if (object instanceof Point) return new ScalerEventAdapter((Point)object);
		if (object instanceof Rotation) return new RotationEventAdapter((Rotation)object);
		if (object instanceof Rotation2) return new RotationEventAdapter2((Rotation2)object);
		if (object instanceof Color2) return new EmissionEventAdapter((Color2)object);
		if (object instanceof Velocity) return new VelocityEventAdapter((Velocity)object);
		if (object instanceof Tween) return new TweenEventAdapter((Tween)object);
		if (object instanceof GraphicsHolder) return new GraphicsHolderEventAdapter((GraphicsHolder)object);
		if (object instanceof Sprite2) return new SpriteEventHandler((Sprite2)object);
		//add more as you add more asset types
		return null;
	}

}
