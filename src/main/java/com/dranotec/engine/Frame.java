package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.ScreenUtils;

/**
 * One image, or a region of one, and a render target. A frame read from a file keeps the decoded
 * pixels until load() makes its texture; load() runs on the GL thread (the draw paths and
 * getTexture() call it), so assets can be read on a background thread. Frame.create makes a frame
 * backed by a frame buffer, also built on first use. With no GL context (the headless backend) no
 * texture is made and getTexture() returns null, while the sizes still hold.
 */
public class Frame
{
	private final String name;
	protected Texture texture;
	/** Decoded pixels waiting for load(). */
	private TextureData pixels;
	/** Set by create(): load() builds a frame buffer of width x height. */
	private boolean target;
	private FrameBuffer buffer;
	private int width;
	private int height;

	/** Source region in the texture; srcX == -1 means the whole texture. */
	public int srcX = -1, srcY, srcWidth, srcHeight;
	/** Texture coordinates of the four corners, in the vertex order of DrawableObject. */
	public float u0 = 0, v0 = 0, u1 = 1, v1 = 0, u2 = 1, v2 = 1, u3 = 0, v3 = 1;

	public Frame(String name, Texture texture)
	{
		this.name = name;
		this.texture = texture;
	}

	/** A frame whose texture is made from data (already prepared) on first use. */
	static Frame fromData(String name, TextureData data)
	{
		Frame frame = new Frame(name, null);
		frame.pixels = data;
		frame.width = data.getWidth();
		frame.height = data.getHeight();
		return frame;
	}

	/** A render target of the given size. */
	public static Frame create(int width, int height)
	{
		Frame frame = new Frame("frame_buffer", null);
		frame.target = true;
		frame.width = width;
		frame.height = height;
		return frame;
	}

	/** Makes the texture (or frame buffer) if it is not made yet. GL thread only. */
	public void load()
	{
		if (texture != null || Gdx.gl == null)
		{
			return;
		}
		if (target)
		{
			buffer = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
			texture = buffer.getColorBufferTexture();
		}
		else if (pixels != null)
		{
			texture = new Texture(pixels);
			pixels = null;
		}
	}

	public Texture getTexture()
	{
		load();
		return texture;
	}

	/** The frame buffer of a frame made by create(), for binding it as the render target. */
	FrameBuffer getFrameBuffer()
	{
		load();
		return buffer;
	}

	public int getWidth()
	{
		if (srcX != -1)
		{
			return srcWidth;
		}
		return texture != null ? texture.getWidth() : width;
	}

	public int getHeight()
	{
		if (srcX != -1)
		{
			return srcHeight;
		}
		return texture != null ? texture.getHeight() : height;
	}

	/** Whether the texture has been made. */
	public boolean isReady()
	{
		return texture != null;
	}

	/** Writes pending pixel edits to the texture. A plain frame keeps none. */
	public void flush()
	{
	}

	/**
	 * Saves the image as a PNG file (".png" is added when missing), from the texture's data, or from
	 * the frame buffer for a frame made by create().
	 */
	public void saveToFile(String filename)
	{
		if (!filename.endsWith(".png"))
		{
			filename += ".png";
		}
		Texture tex = getTexture();
		if (target)
		{
			if (buffer == null)
			{
				return;
			}
			buffer.begin();
			Pixmap shot = ScreenUtils.getFrameBufferPixmap(0, 0, width, height);
			buffer.end();
			PixmapIO.writePNG(new FileHandle(filename), shot);
			shot.dispose();
			return;
		}
		TextureData data = tex != null ? tex.getTextureData() : pixels;
		if (data == null)
		{
			return;
		}
		if (!data.isPrepared())
		{
			data.prepare();
		}
		Pixmap image = data.consumePixmap();
		PixmapIO.writePNG(new FileHandle(filename), image);
		if (data.disposePixmap())
		{
			image.dispose();
		}
	}

	public void dispose()
	{
		if (buffer != null)
		{
			buffer.dispose();
		}
		else if (texture != null)
		{
			texture.dispose();
		}
		buffer = null;
		texture = null;
		pixels = null;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
