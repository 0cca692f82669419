package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.BitmapFontData;
import com.badlogic.gdx.graphics.g2d.BitmapFont.Glyph;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.IdentityHashMap;

/**
 * A bitmap font (libGDX BitmapFont) held by a font asset. Text is measured from the font data
 * alone, so it can be laid out while assets load off the GL thread, or with no GL at all; the
 * glyph pages become textures on the first draw. Callers hold Font.lock while they measure and
 * draw, since the layout is shared.
 */
public final class Font implements Disposable
{
	public static final Object lock = new Object();

	private final BitmapFontData data;
	/** The same font without textures, used only for measuring. */
	private final BitmapFont measurer;
	private final GlyphLayout layout = new GlyphLayout();
	/** The drawing font, made on the first draw. */
	private BitmapFont font;
	private boolean smooth;
	/** Kerning tables taken from the glyphs while kerning is off. */
	private IdentityHashMap<Glyph, byte[][]> kerning;

	/** Reads the font from an AngelCode .fnt file; its page images load on the first draw. */
	Font(FileHandle fontFile)
	{
		data = new BitmapFontData(fontFile, false);
		Array<TextureRegion> pages = new Array<TextureRegion>();
		for (int i = 0; i < data.imagePaths.length; i++)
		{
			pages.add(new TextureRegion());
		}
		measurer = new BitmapFont(data, pages, false)
		{
			@Override
			protected void load(BitmapFontData fontData)
			{
				// No textures: glyph regions are set by the drawing font.
			}
		};
	}

	/** Distance from one line to the next. */
	public float getLineSpacing()
	{
		return data.lineHeight;
	}

	/** Height of the capital letters. */
	public float getLineHeight()
	{
		return data.capHeight;
	}

	public float getWidth(String text)
	{
		layout.setText(measurer, text);
		return layout.width;
	}

	/** Draws text into Engine.batch with its top left at (x, y), in the colour rgba. */
	public void draw(String text, float x, float y, float[] rgba)
	{
		BitmapFont drawing = getFont();
		if (drawing == null)
		{
			return;
		}
		drawing.setColor(rgba[0], rgba[1], rgba[2], rgba[3]);
		drawing.draw(Engine.batch, text, x, y);
	}

	/** Like draw, breaking lines at words to fit width. */
	public void drawWrapped(String text, float x, float y, float[] rgba, float width)
	{
		BitmapFont drawing = getFont();
		if (drawing == null)
		{
			return;
		}
		drawing.setColor(rgba[0], rgba[1], rgba[2], rgba[3]);
		drawing.draw(Engine.batch, text, x, y, width, Align.left, true);
	}

	/** Linear filtering of the glyph textures when on, nearest pixels when off (the default). */
	public void setSmooth(boolean smooth)
	{
		this.smooth = smooth;
		if (font != null)
		{
			applyFilter();
		}
	}

	/** Kerning (pair spacing from the font file) is on by default. */
	public void setKerning(boolean enabled)
	{
		if (enabled && kerning != null)
		{
			for (Glyph glyph : kerning.keySet())
			{
				glyph.kerning = kerning.get(glyph);
			}
			kerning = null;
		}
		else if (!enabled && kerning == null)
		{
			kerning = new IdentityHashMap<Glyph, byte[][]>();
			for (Glyph[] page : data.glyphs)
			{
				if (page == null)
				{
					continue;
				}
				for (Glyph glyph : page)
				{
					if (glyph != null && glyph.kerning != null)
					{
						kerning.put(glyph, glyph.kerning);
						glyph.kerning = null;
					}
				}
			}
		}
	}

	/** Frees the drawing font's page textures. */
	public void dispose()
	{
		if (font != null)
		{
			font.dispose();
			font = null;
		}
	}

	/** The drawing font; null while there is no GL context. */
	private BitmapFont getFont()
	{
		if (font == null && Gdx.gl != null)
		{
			font = new BitmapFont(data, (Array<TextureRegion>) null, false);
			applyFilter();
		}
		return font;
	}

	private void applyFilter()
	{
		Texture.TextureFilter filter = smooth ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest;
		for (TextureRegion page : font.getRegions())
		{
			page.getTexture().setFilter(filter, filter);
		}
	}
}
