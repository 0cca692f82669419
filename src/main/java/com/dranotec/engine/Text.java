/*
 * Displays a string drawn with a font asset, kept both as the whole contents and as a list of
 * lines split on newlines. setText rebuilds the lines, then autosize sizes the object from the
 * font metrics, so the font must be set before the text for the size to be measured. Font metrics
 * are read while holding Font.lock. draw places each line using the camera, location, rotation,
 * scale and alignment, or draws the whole contents wrapped. Properties are also reachable through
 * GETTER and SETTER events, and objects round-trip through serialize/deserialize and copyInto.
 */
package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;
import com.dranotec.a.util.Tokenizer;

import java.util.ArrayList;

/**
 * A drawable object that renders text with a font asset.
 */

public class Text extends DrawableObject {
	protected Asset font;
	
	protected int charWidth;
	/**
	 * charWidth and lineHeight stay -1 until a font is set; they are then cached as truncated
	 * ints.
	 */
	protected int lineHeight;
	
	protected String contents;
	/**
	 * Holds one String per line. setText rebuilds it, and autosize, getLinesBox and draw read it.
	 */
	private ArrayList lines;
	
	protected HorizontalAlign alignX;
	protected VerticalAlign alignY;

	public boolean useAutosize;
	public boolean throwAutosizeEvent; // raise a "text_autosize" event after
										// autosizing
	private float verticalSpacing;
	
	/**
	 * -1 means no limit. draw checks both limits only when wrapping is off.
	 */
	private int maxVisibleChars;
	private int maxVisibleLines;
	
	// Wrap text if it gets too long
	public boolean wrapEnabled = false;
	/**
	 * wrapWidth is used only when wrapEnabled is true. It then replaces the per-line width when
	 * centring and is passed to drawWrapped.
	 */
	public float wrapWidth = -1.0f;
	
	
	/**
	 * Initialize a new Text
	 * 
	 * @param name name
	 * @param fontAsset font asset
	 */
	public Text(String name, Asset fontAsset) {
		super(name);
		this.font = fontAsset;
		this.lineHeight = -1;
		this.charWidth = -1;
		this.cullable = false;
		this.contents = "";
		this.lines = new ArrayList();
		this.alignX = HorizontalAlign.CENTER;
		this.alignY = VerticalAlign.CENTER;
		this.useAutosize = true;
		this.throwAutosizeEvent = false;
		this.verticalSpacing = 0;
		this.maxVisibleChars = -1;
		this.maxVisibleLines = -1;

		this.sizeScalesWithScale = true;

		// With a null font, the metrics keep their -1 defaults and verticalSpacing stays 0 until
		// setFont is called.
		if (fontAsset != null) {
			this.verticalSpacing = ((Font) fontAsset.getData(0)).getLineSpacing();
			Font font = ((Font) fontAsset.getData(0));
			
			synchronized (Font.lock) {
				// The width of "X" serves as the cached character width.
				this.charWidth = (int) font.getWidth("X");
				this.lineHeight = (int) font.getLineHeight();
			}
		}
	}

	public Text(String string, Asset font, String contents) {
		this(string, font);

		this.setText(contents);
	}


	/**
	 * Load a static string into the text body
	 * 
	 * @param contents text to show
	 */
	public synchronized void setText(String contents) {
		// Null contents are rejected
		if (contents == null) {
			// The null value is logged only in verbose mode or on desktop. Either way the previous
			// contents and lines are kept unchanged.
			if (Logger.verbose || Engine.platform == Platform.DESKTOP) {
				Logger.log(LogLevel.MAJOR, new StringBuilder("Text contents for ").
						append(this.getName()).append(" were set to null!")
						.toString());
			}
			return;
		}
		
		// Clearing boundsValid makes the base class recompute bounds for the new size.
		this.boundsValid = false;
		// Windows line endings are normalised so the tokenizer can split on "\n" alone.
		this.contents = new String(contents).replace("\r\n", "\n");
		this.lines.clear();
		
		Tokenizer t = new Tokenizer(this.contents);
		t.setDelimiter("\n");
		while (t.hasMore()) {
			lines.add(t.next());
		}
				
		this.autosize();
	}

	/**
	 * @return contents of the text object
	 */
	public final String getText() {
		return this.contents;
	}


	/**
	 * Does nothing without a font or with useAutosize off; in that case the size set earlier
	 * stays.
	 */
	private synchronized void autosize() {
		// No font yet - nothing to measure
		if (this.font == null) {
			return;
		}
		
		if (this.useAutosize) {
			Font font = ((Font) this.font.getData(0));

			synchronized (Font.lock) {
				float heightPerLine = font.getLineHeight();
				if (this.lines.size() <= 1) {
					this.setSize(font.getWidth(this.contents), heightPerLine);
				} else {
					// Height is one line height per line, plus half the gap between spacing and
					// height for each break. For example, height 20, spacing 24 and 3 lines give
					// 60 + 2 × 2 = 64.
					this.setSize(font.getWidth(this.contents), (heightPerLine * this.lines
							.size()) + ((this.verticalSpacing - heightPerLine) / 2.0f)
							* (this.lines.size() - 1));
				}
				// The event is raised while Font.lock is still held.
				if (this.throwAutosizeEvent) {
					this.handleEvent(new Event(this, EventType.GUI, "text_autosize"));
				}
			}
		}
	}
	

	/**
	 * fontRef must not be null, because its data is read right away. The metrics are cached before
	 * autosize so the new size uses them.
	 */
	private void setFont(Asset fontRef) {
		// Store the ref
		this.font = fontRef;
		
		// Cache the vertical spacing, character width and line height
		Font font = ((Font) this.font.getData(0));
		synchronized (Font.lock) {
			this.verticalSpacing = font.getLineSpacing();
			this.charWidth = (int) font.getWidth("X");
			this.lineHeight = (int) font.getLineHeight();
		}
	
		this.autosize();
	}
	
	public final Asset getFont() {
		return this.font;
	}


	/**
	 * @param horizAlign horizontal alignment
	 * @param vertAlign vertical alignment
	 */
	public void setAlign(HorizontalAlign horizAlign, VerticalAlign vertAlign) {
		// Only the fields change. The size and the cached lines are not recomputed.
		this.alignX = horizAlign;
		this.alignY = vertAlign;
	}

	private HorizontalAlign getAlignX() {
		return this.alignX;
	}


	private VerticalAlign getAlignY() {
		return this.alignY;
	}

	/**
	 * The box the lines are drawn in, from the location before scale (y down): {centre x, centre y,
	 * width, height}. It is as wide as the widest line; each line takes a line spacing with its
	 * capitals in the middle, placed by the alignment as draw places them.
	 */
	public final float[] getLinesBox() {
		Font font = (Font) this.font.getData(0);
		// gaps is half the extra spacing added by the line breaks. With verticalSpacing equal to
		// the font's spacing, the height spacing + 2·gaps equals the number of lines times
		// spacing.
		float spacing = font.getLineSpacing(), gaps = (this.lines.size() - 1) * this.verticalSpacing / 2f;
		float x = this.alignX == HorizontalAlign.LEFT ? 0.5f : this.alignX == HorizontalAlign.RIGHT ? -0.5f : 0f;
		// For example, with spacing 24 and 3 lines centred, y = (24 − 72)/2 = −24, gaps = 24, so
		// the box has centre y 0 and height 72.
		float y = this.alignY == VerticalAlign.TOP ? spacing - font.getLineHeight() / 2f
				: this.alignY == VerticalAlign.BOTTOM ? font.getLineHeight() / 2f - spacing * this.lines.size()
				: (spacing - spacing * this.lines.size()) / 2f;
		return new float[] {x * this.getRawWidth(), y + gaps, this.getRawWidth(), spacing + 2f * gaps};
	}

	// Shift the mins and maxes when values are not centered
	@Override
	public final float getMinX() {
		if (this.alignX == HorizontalAlign.CENTER) {
			return super.getMinX();
		} else if (this.alignX == HorizontalAlign.LEFT) {
			// draw cancels the centring for LEFT so a line starts at the location. The bounds
			// therefore shift by half the raw width, and RIGHT shifts them the other way.
			return super.getMinX() + (this.getRawWidth() / 2.0f);
		} else {
			return super.getMinX() - (this.getRawWidth() / 2.0f);
		}
	}


	@Override
	public final float getMaxX() {
		if (this.alignX == HorizontalAlign.CENTER) {
			return super.getMaxX();
		} else if (this.alignX == HorizontalAlign.LEFT) {
			return super.getMaxX() + (this.getRawWidth() / 2.0f);
		} else {
			return super.getMaxX() - (this.getRawWidth() / 2.0f);
		}
	}


	@Override
	public final float getMinY() {
		if (this.alignY == VerticalAlign.CENTER) {
			return super.getMinY();
		} else if (this.alignY == VerticalAlign.TOP) {
			// TOP moves both vertical bounds by +half the raw height and BOTTOM by −half, matching
			// the vertical shift draw applies.
			return super.getMinY() + (this.getRawHeight() / 2.0f);
		} else {
			return super.getMinY() - (this.getRawHeight() / 2.0f);
		}
	}


	@Override
	public final float getMaxY() {
		if (this.alignY == VerticalAlign.CENTER) {
			return super.getMaxY();
		} else if (this.alignY == VerticalAlign.TOP) {
			return super.getMaxY() + (this.getRawHeight() / 2.0f);
		} else {
			return super.getMaxY() - (this.getRawHeight() / 2.0f);
		}
	}

	@Override
	public void handleEvent(Event e) {
		if (e.type == EventType.GETTER) {
			if (e.name.equals("get_font_asset")) {
				e.data = this.font;
				e.markHandled();
			} else if (e.name.equals("get_align_x")) {
				e.data = this.alignX;
				e.markHandled();
			} else if (e.name.equals("get_align_y")) {
				e.data = this.alignY;
				e.markHandled();
			} else if (e.name.equals("get_contents")) {
				e.data = this.contents;
				e.markHandled();
			} else if (e.name.equals("get_use_autosize")) {
				e.data = this.useAutosize;
				e.markHandled();
			} else if (e.name.equals("get_vertical_spacing")) {
				e.data = this.verticalSpacing;
				e.markHandled();
			} else if (e.name.equals("get_max_visible_chars")) {
				e.data = this.maxVisibleChars;
				e.markHandled();
			} else if (e.name.equals("get_max_visible_lines")) {
				e.data = this.maxVisibleLines;
				e.markHandled();
			}
		} else if (e.type == EventType.SETTER) {
			if (e.name.equals("set_font_asset")) {
				if (e.data instanceof Asset) {
					this.setFont((Asset) e.data);
				} else {
					// A non-Asset value is treated as an asset name and loaded by it.
					this.setFont(Asset.load((String) e.data));
				}
				e.markHandled();
			} else if (e.name.equals("set_align_x")) {
				if (e.data instanceof HorizontalAlign) {
					this.setAlign((HorizontalAlign) e.data, this.alignY);
				} else {
					// valueOf needs the exact constant name, such as "LEFT"; any other string
					// throws IllegalArgumentException.
					this.setAlign(HorizontalAlign.valueOf((String) e.data),
							this.alignY);
				}
				e.markHandled();
			} else if (e.name.equals("set_align_y")) {
				if (e.data instanceof VerticalAlign) {
					this.setAlign(this.alignX, (VerticalAlign) e.data);
				} else {
					this.setAlign(this.alignX,
							VerticalAlign.valueOf((String) e.data));
				}
				e.markHandled();
			} else if (e.name.equals("set_contents")) {
				this.setText((String) e.data);
				e.markHandled();
			} else if (e.name.equals("set_use_autosize")) {
				// Turning autosize off keeps the current size; turning it on remeasures right
				// away.
				this.useAutosize = (Boolean) e.data;
				if (this.useAutosize) {
					this.autosize();
				}
				e.markHandled();
			} else if (e.name.equals("set_vertical_spacing")) {
				// A new spacing changes drawing only. The size is not recomputed until the next
				// autosize.
				this.verticalSpacing = (Float) e.data;
				e.markHandled();
			} else if (e.name.equals("set_max_visible_chars")) {
				this.maxVisibleChars = (Integer) e.data;
				e.markHandled();
			} else if (e.name.equals("set_max_visible_lines")) {
				this.maxVisibleLines = (Integer) e.data;
				e.markHandled();
			}
		}
		
		// Anything not recognised here, including unmatched getter or setter names, falls through
		// to the base class.
		if (!e.isHandled()) {
			super.handleEvent(e);
		}
	}


	/**
	 * Draw the text
	 * 
	 * @param camera
	 */
	@Override
	public final void draw(Camera camera) {
		// Execute pre-frame stuff
		if (this.children.size() > 0 || this.graphics.currentSprite != null) {
			// The base draw runs only when there are children or a sprite to draw.
			super.draw(camera);
		}
		
		if ((camera == null) || !this.isVisible() || this.wasCulled ||
				(this.isMask) || (this.color.alpha == 0.0f)) {
			return;
		}
		
		if (this.font == null) {
			System.err.println("NULL FONT ASSET FOR " + this.getName());
			return;
		}

		// The batch is started on demand so text can be drawn outside an open batch.
		if (!Engine.batch.isDrawing()) {
			Engine.beginBatch();
		}
		
		float[] loc = this.location.toArray();
		float rot = this.rotation.getRotation();
		float[] sca = this.scale.getValues();
		
		Font font = ((Font) this.font.getData(0));
	
		synchronized (Font.lock) {
			// Calculate location and spacing
			int linesDrawn = 0;
			
			// Starting vertical offset depends on the vertical alignment
			float verticalOffset = font.getLineSpacing();
			// For example, with spacing 24 and 3 lines: CENTER starts at −36 + 12 = −24, TOP stays
			// at 24 and BOTTOM at −72. Each drawn line then adds verticalSpacing.
			if (this.alignY == VerticalAlign.CENTER) {
				verticalOffset = -(font.getLineSpacing() * this.lines.size()) / 2.0f + 
					font.getLineSpacing() / 2.0f;
			} else if (this.alignY == VerticalAlign.BOTTOM) {
				verticalOffset = -font.getLineSpacing() * this.lines.size();
			}
			
			float[] clr = this.color.toArray();

			// Draw each line
			if (!this.wrapEnabled) {
				for (int i = 0; i < this.lines.size() && 
				(maxVisibleLines == -1 || i < maxVisibleLines); i++) {
					String line = (String) this.lines.get(i);
				
					// If we've exceeded the max visible chars, don't draw anything
					if (this.maxVisibleChars != -1) {
						if (linesDrawn >= this.maxVisibleChars) {
							break;
						} else {
							int len = line.length();
							
							if (linesDrawn + len >= this.maxVisibleChars) {
								line = line.substring(0, this.maxVisibleChars - linesDrawn);
							}
							
							linesDrawn += len;
						}
					}
					
					// Move to the left so we're in the center
					float textLen = font.getWidth(line); 
					float centerX = textLen / 2.0f;
					float centerY = font.getLineHeight() / 2.0f;
				
					Matrix4 mat = null;
					// The plain camera view matrix is used only when none of the three flags is
					// set. Otherwise the camera zoom, translation and rotation are each added only
					// when their flag is clear.
					if (!this.isCached && !this.wasCulled && !this.hasPendingDraw) {
						mat = new Matrix4(camera.getViewMatrix());
					} else {
						mat = new Matrix4();
						mat.idt();
						
						if (!this.isCached) {
							mat.scale(1f / camera.location.getZ(), 1f / camera.location.getZ(), 0f);
						}
						if (!this.wasCulled) {
							mat.translate(-camera.location.getX(), -camera.location.getY(), 0);
						}
						if (!this.hasPendingDraw) {
							mat.rotate(0f, 0f, 1f, camera.rotation.getValue() * 180.0f / 3.14159265f);
						}
					}
					
					mat.translate(loc[0], loc[1], 0f);
					// Rotation is stored in radians and converted to the degrees Matrix4.rotate
					// expects. The negated y scale flips text for the y-down coordinates.
					mat.rotate(0f, 0f, 1f, -rot * 180.0f / 3.14159265f);
					mat.scale(sca[0], -sca[1], 0f);
					// Moving back by half the line width centres each line on the location before
					// alignment shifts it.
					mat.translate(-centerX, centerY, 0f);
					mat.translate(origin.getX(), origin.getY(), 0f);
					Engine.batch.setTransformMatrix(mat);
					
					// Now we shift based on the alignment --- relative to the upper left
					// corner
					float alignX = 0.0f;
					float alignY = 0.0f;
				
					if (this.alignX == HorizontalAlign.LEFT) {
						alignX = textLen / 2.0f;
					} else if (this.alignX == HorizontalAlign.RIGHT) {
						alignX = -textLen / 2.0f;
					}
					
					if (this.alignY == VerticalAlign.TOP) {
						alignY = centerY;
					} else if (this.alignY == VerticalAlign.BOTTOM) {
						alignY = -centerY;
					}
				
					float drawX = alignX;
					float drawY = alignY - verticalOffset;
					
					// Align all characters to pixel boundaries, if applicable
					if (this.alwaysDrawAtInt) {
						drawX = (int) drawX;
						drawY = (int) drawY;
					}
					
					// Draw the text
					font.draw(line, drawX + this.pixelOffsetX, drawY + this.pixelOffsetY,
							clr);
					verticalOffset += this.verticalSpacing;
				}
			
				// Reset the batch transform to identity
				Matrix4 mat = new Matrix4();
				mat.idt();
				Engine.batch.setTransformMatrix(mat);
			} else {
				// In wrap mode the whole contents are drawn once, centred on wrapWidth, and the
				// visible-line and visible-character limits are not applied.
				float centerX = this.wrapWidth / 2.0f;
				float centerY = font.getLineHeight() / 2.0f - font.getLineSpacing() / 2.0f;
			
				Matrix4 mat = null;
				if (!this.isCached && !this.wasCulled && !this.hasPendingDraw) {
					mat = new Matrix4(camera.getViewMatrix());
				} else {
					mat = new Matrix4();
					mat.idt();
					
					if (!this.isCached) {
						mat.scale(1f / camera.location.getZ(), 1f / camera.location.getZ(), 0f);
					}
					if (!this.wasCulled) {
						mat.translate(-camera.location.getX(), -camera.location.getY(), 0);
					}
					if (!this.hasPendingDraw) {
						mat.rotate(0f, 0f, 1f, camera.rotation.getValue() * 180.0f / 3.14159265f);
					}
				}
				
				mat.translate(loc[0], loc[1], 0f);
				mat.rotate(0f, 0f, 1f, -rot * 180.0f / 3.14159265f);
				mat.scale(sca[0], -sca[1], 0f);
				mat.translate(-centerX, centerY, 0f);
				mat.translate(origin.getX(), origin.getY(), 0f);
				Engine.batch.setTransformMatrix(mat);
				
				// Now we shift based on the alignment --- relative to the upper left
				// corner
				float alignX = 0.0f;
				float alignY = 0.0f;
			
				if (this.alignX == HorizontalAlign.LEFT) {
					alignX = this.wrapWidth / 2.0f;
				} else if (this.alignX == HorizontalAlign.RIGHT) {
					alignX = -this.wrapWidth / 2.0f;
				}
				
				if (this.alignY == VerticalAlign.TOP) {
					alignY = centerY;
				} else if (this.alignY == VerticalAlign.BOTTOM) {
					alignY = -centerY;
				}
			
				float drawX = alignX;
				float drawY = alignY - verticalOffset;
				
				// Align all characters to pixel boundaries, if applicable
				if (this.alwaysDrawAtInt) {
					drawX = (int) drawX;
					drawY = (int) drawY;
				}
				
				// Draw the text
				font.drawWrapped(this.contents, drawX + this.pixelOffsetX, drawY + this.pixelOffsetY,
						clr, this.wrapWidth);
				
				// Reset the matrix to identity
				mat.idt();
				Engine.batch.setTransformMatrix(mat);
			}
		}
	}
	

	@Override
	public void serialize(DataWriter file) {
		file.begin("Text");
		
		if (this.font != null) {
			// Only the asset's name is stored; deserialize reloads the asset by that name.
			file.writeString("font_asset", this.font.getName());
		}
		if (this.contents.length() > 0) {
			// Contents are escaped so newlines and other special characters survive the text
			// format, and an empty string is not written at all.
			file.writeString("contents", FileUtil.escape(this.contents));
		}
		
		file.writeString("align_x", this.alignX.toString());
		file.writeString("align_y", this.alignY.toString());
		
		file.writeBoolean("use_autosize", this.useAutosize);
		
		if (this.throwAutosizeEvent) {
			file.writeBoolean("throw_autosize_event", this.throwAutosizeEvent);
		}
		
		// Base-class state goes into a nested block, which deserialize hands back to
		// DrawableObject.deserialize.
		file.beginBlock("base");
		super.serialize(file);
		file.end();
	}
	
	private static Text fromString(String input) {
		return deserialize(input, (Text) null);
	}
	
	public static Text deserialize(String input, Text obj) {
		DataReader file = new DataReader(input);
		// A wrong header raises an error event, but parsing still continues.
		if (!file.getHeader().equals("<Text>")) {
			ErrorReport err = ErrorReport.create("data_cast_fail");
			err.addDetail(file.getHeader() + " =/= <Text>");
			Event.raise(null, EventType.ERROR, "data_cast_fail", err);
		}
		
		Text result;
		if (obj == null) {
			// A fresh object has no font, so its text cannot autosize until a font_asset tag has
			// been read.
			result = new Text("obj", null);
		} else {
			result = obj;
		}
		
		while (file.hasNext()) {
			String tag = file.next();
			
			if (tag.equals("font_asset")) {
				// Set through setFont so the metrics and spacing are cached. serialize writes the
				// font before the contents, so setText can still autosize with it.
				result.setFont(Asset.load(file.next()));
			} else if (tag.equals("contents")) {
				result.setText(FileUtil.unescape(file.next()));
			} else if (tag.equals("align_x")) {
				result.alignX = HorizontalAlign.valueOf(file.next());
			} else if (tag.equals("align_y")) {
				result.alignY = VerticalAlign.valueOf(file.next());
			} else if (tag.equals("use_autosize")) {
				// use_autosize comes after contents in serialize, so setText autosizes with the
				// value the object already had (true for a new one).
				result.useAutosize = file.nextBoolean();
			} else if (tag.equals("throw_autosize_event")) {
				result.throwAutosizeEvent = file.nextBoolean();
			} else if (tag.equals("base")) {
				DrawableObject.deserialize(file.next(), result);
			}
		}
		
		return result;
	}
	
	@Override
	public Copyable copy() {
		// Passing the font to the constructor caches its metrics before copyInto sets the text.
		return this.copyInto(new Text(new String(this.name), this.font));
	}
	
	@Override
	public Copyable copyInto(Copyable copy) {
		if (this.font != null) {
			this.font.getData(0);
		}
		
		synchronized (Font.lock) {
			if (copy == null) {
				// A copy made here has no font, so its metrics stay -1.
				copy = new Text(new String(this.name), null);
			}
			
			Text cast = (Text) copy;
			// Base state is copied first, so the fields below and the size set by setText take
			// precedence.
			super.copyInto(copy);
				
			// The font is set before setText so the copy's autosize measures with it.
			// Reloading builds the copy's own lines list.
			cast.font = this.font;
			cast.alignX = this.alignX;
			cast.alignY = this.alignY;
			cast.useAutosize = this.useAutosize;
			cast.throwAutosizeEvent = this.throwAutosizeEvent;
			
			cast.setText(this.contents);
			
			return cast;
		}
	}
	
	@Override
	public Object clone() {
		// clone returns a deep copy built through copy, not Object.clone.
		return this.copy();
	}
}
