package com.dranotec.engine;

import java.util.HashMap;

/**
 * The tile set of a level, an item of the level asset: the template object of each tile id. The
 * tile layers and the level loader look templates up by the id their symbols carry. Its record
 * lists pairs of "id" (the tile number) and "tile" (the template's own record).
 */
public class World extends GameObject
{
	private final HashMap<Integer, DrawableObject> tiles = new HashMap<Integer, DrawableObject>();

	public World(String name)
	{
		super(name);
	}

	/** The template of tile id, or null. */
	public DrawableObject find(int id)
	{
		return tiles.get(id);
	}

	/** Reads a World record. */
	public static World deserialize(String data)
	{
		DataReader reader = new DataReader(data);
		reader.header();
		World world = new World("world");
		int id = -1;
		while (reader.hasNext())
		{
			String key = reader.next();
			if (key.equals("id"))
			{
				id = reader.nextInt();
			}
			else if (key.equals("tile"))
			{
				Object tile = FileUtil.load(reader.next());
				if (tile instanceof DrawableObject)
				{
					world.tiles.put(id, (DrawableObject)tile);
				}
			}
			else
			{
				reader.next();
			}
		}
		return world;
	}
}
