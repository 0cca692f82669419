package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;

/**
 * Screen metrics. The world is laid out for a view of getWidth() x getHeight() units (init), which
 * the cameras stretch over the window; scale is how many world units one image pixel covers. Also
 * the window title, the mouse cursor and whether input comes from a mouse or touch.
 */
public final class Units
{
	/** World units per image pixel. */
	public static float scale = 1f;

	private static int width = 1920;
	private static int height = 1080;
	/** Input comes from touch rather than a mouse (useTouch). */
	private static boolean touch = false;
	/** The custom cursor now shown, if any. */
	private static Cursor cursor;

	private Units()
	{
	}

	/**
	 * Lays the world out for a view of w x h units. The window is opened at the view's ratio, so
	 * keepAspectRatio holds by itself.
	 */
	public static void init(int w, int h, boolean keepAspectRatio)
	{
		width = w;
		height = h;
	}

	public static int getWidth()
	{
		return width;
	}

	public static int getHeight()
	{
		return height;
	}

	/** The size in pixels of a render target covering the window. */
	public static int getFrameWidth()
	{
		return Gdx.graphics == null ? width : Gdx.graphics.getBackBufferWidth();
	}

	public static int getFrameHeight()
	{
		return Gdx.graphics == null ? height : Gdx.graphics.getBackBufferHeight();
	}

	/** The window size in pixels. */
	public static int screenWidth()
	{
		return Gdx.graphics == null ? width : Gdx.graphics.getWidth();
	}

	public static int screenHeight()
	{
		return Gdx.graphics == null ? height : Gdx.graphics.getHeight();
	}

	/** Window pixels per world unit across. */
	public static float worldWidth()
	{
		return (float)screenWidth() / width;
	}

	/** Window pixels per world unit down. */
	public static float worldHeight()
	{
		return (float)screenHeight() / height;
	}

	/** The width in pixels the view's width is shown at. */
	public static float getScale()
	{
		return screenWidth();
	}

	public static Orientation getOrientation()
	{
		return screenHeight() > screenWidth() ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
	}

	public static void setTitle(String title)
	{
		if (Gdx.graphics != null)
		{
			Gdx.graphics.setTitle(title);
		}
	}

	/** Input comes from a mouse: the cursor is shown. */
	public static void useMouse()
	{
		touch = false;
		if (Gdx.input != null)
		{
			Gdx.input.setCursorCatched(false);
		}
	}

	/** Input comes from touch: no cursor is shown. */
	public static void useTouch()
	{
		touch = true;
		if (Gdx.input != null)
		{
			Gdx.input.setCursorCatched(true);
		}
	}

	public static void setCursor(Asset image)
	{
		setCursor(image, false);
	}

	/**
	 * Shows image as the mouse cursor, its hot spot in the middle when centered, else at the top
	 * left. An image that cannot be a cursor (not a power-of-two size, bad asset) gives the
	 * system arrow.
	 */
	public static void setCursor(Asset image, boolean centered)
	{
		if (Gdx.graphics == null || touch)
		{
			return;
		}
		Object item = image.isBad() || image.isEmpty() ? null : image.get(0);
		Frame frame = item instanceof Frame ? (Frame)item : null;
		if (frame == null || frame.getTexture() == null || !isPowerOfTwo(frame.getWidth()) || !isPowerOfTwo(frame.getHeight()))
		{
			Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
			if (cursor != null)
			{
				cursor.dispose();
				cursor = null;
			}
			return;
		}
		TextureData data = frame.getTexture().getTextureData();
		if (!data.isPrepared())
		{
			data.prepare();
		}
		Pixmap pixels = data.consumePixmap();
		int x = centered ? frame.getWidth() / 2 : 0;
		int y = centered ? frame.getHeight() / 2 : 0;
		Cursor next = Gdx.graphics.newCursor(pixels, x, y);
		Gdx.graphics.setCursor(next);
		if (cursor != null)
		{
			cursor.dispose();
		}
		cursor = next;
		if (data.disposePixmap())
		{
			pixels.dispose();
		}
	}

	private static boolean isPowerOfTwo(int n)
	{
		return n > 0 && (n & (n - 1)) == 0;
	}
}
