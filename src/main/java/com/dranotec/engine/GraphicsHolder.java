package com.dranotec.engine;

import java.util.LinkedHashMap;

/**
 * The images of a DrawableObject (its graphics): named sprites (Sprite2), one of which is shown,
 * currentSprite. setAsset shows an image or animation asset as the sprite "default"; addAnimation
 * adds others by name, and setAnimation or showSprite switches between them. Saved as a
 * &lt;GraphicsHolder&gt; record of &lt;Sprite&gt; records and the name of the shown one.
 */
public final class GraphicsHolder
{
	/** The object these graphics belong to; it receives the sprites' animation events. */
	public DrawableObject scene;
	/** The sprite shown, or null. */
	public Sprite2 currentSprite;
	private final LinkedHashMap<String, Sprite2> sprites = new LinkedHashMap<String, Sprite2>();

	public GraphicsHolder()
	{
	}

	public void setScene(DrawableObject scene)
	{
		this.scene = scene;
		for (Sprite2 sprite : sprites.values())
		{
			sprite.owner = scene;
		}
	}

	/** Shows the asset (an image or an animation) as the sprite "default"; null shows nothing. */
	public void setAsset(Asset asset)
	{
		if (asset == null)
		{
			currentSprite = null;
			return;
		}
		addAnimation("default", asset);
		currentSprite = sprites.get("default");
	}

	public void setImage(Asset asset) { setAsset(asset); }
	public void setTexture(Asset asset) { setAsset(asset); }
	public void setSprite(Asset asset) { setAsset(asset); }
	public void set(Asset asset) { setAsset(asset); }

	/** Adds (or replaces) the sprite called name, made from the asset, without showing it. */
	public void addAnimation(String name, Asset asset)
	{
		Sprite2 sprite = Sprite2.create(name, asset);
		if (sprite == null)
		{
			return;
		}
		sprite.owner = scene;
		Sprite2 replaced = sprites.put(name, sprite);
		if (replaced != null && replaced == currentSprite)
		{
			currentSprite = sprite;
		}
	}

	/** Shows the sprite called name, as it stands. Unknown names are ignored. */
	public void showSprite(String name)
	{
		Sprite2 sprite = sprites.get(name);
		if (sprite != null)
		{
			currentSprite = sprite;
		}
	}

	/**
	 * Shows the sprite called name and plays it from its first frame. The sprite already shown
	 * keeps playing where it is.
	 */
	public void setAnimation(String name)
	{
		Sprite2 sprite = sprites.get(name);
		if (sprite == null || sprite == currentSprite)
		{
			return;
		}
		currentSprite = sprite;
		sprite.seekFrame(0);
	}

	public void playAnimation(String name) { setAnimation(name); }
	public void play(String name) { setAnimation(name); }

	/** Removes every sprite. */
	public void reset()
	{
		sprites.clear();
		currentSprite = null;
	}

	/** Width of the shown sprite, 0 when none is shown. */
	public int getWidth()
	{
		return currentSprite != null ? currentSprite.getWidth() : 0;
	}

	public int getHeight()
	{
		return currentSprite != null ? currentSprite.getHeight() : 0;
	}

	/** Copies the sprites into other, owned by other's object. */
	public void copyInto(GraphicsHolder other)
	{
		other.reset();
		for (Sprite2 sprite : sprites.values())
		{
			Sprite2 copy = (Sprite2) sprite.copy();
			copy.owner = other.scene;
			other.sprites.put(copy.name, copy);
			if (sprite == currentSprite)
			{
				other.currentSprite = copy;
			}
		}
	}

	public void write(DataWriter writer)
	{
		writer.begin("GraphicsHolder");
		for (Sprite2 sprite : sprites.values())
		{
			writer.writeKey("sprite");
			sprite.serialize(writer);
		}
		if (currentSprite != null)
		{
			writer.write("current", currentSprite.name);
		}
		writer.end();
	}

	/** Reads a &lt;GraphicsHolder&gt; record; the owner is set afterwards with setScene. */
	public static GraphicsHolder load(String text)
	{
		DataReader reader = new DataReader(text);
		if (!reader.header().equals("<GraphicsHolder>"))
		{
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(reader.header() + " =/= <GraphicsHolder>");
			Event.send(null, EventType.ERROR, "data_cast_fail", report);
		}
		GraphicsHolder holder = new GraphicsHolder();
		String current = null;
		while (reader.hasNext())
		{
			String key = reader.next();
			if (key.equals("sprite"))
			{
				Sprite2 sprite = Sprite2.deserialize(reader.next());
				holder.sprites.put(sprite.name, sprite);
			}
			else if (key.equals("current"))
			{
				current = reader.next();
			}
			else
			{
				reader.next();
			}
		}
		if (current != null)
		{
			holder.currentSprite = holder.sprites.get(current);
		}
		return holder;
	}
}
