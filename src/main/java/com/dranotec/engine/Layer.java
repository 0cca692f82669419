package com.dranotec.engine;

import java.util.ArrayList;

/**
 * Base of the tile layers: an object in a scene layer that draws the symbols (tile instances) of
 * one level layer, taking their images from the World's tile templates. Its events go to
 * handleMessage.
 */
public abstract class Layer extends DrawableObject
{
	protected World world;

	public Layer(World world, ArrayList symbols)
	{
		super("tile_layer");
		this.world = world;
	}

	@Override
	public void handleEvent(Event e)
	{
		handleMessage(e);
	}

	/** The layer's event handler; the default is DrawableObject's. */
	public void handleMessage(Event e)
	{
		super.handleEvent(e);
	}
}
