/*
 * Draws a layer of symbols by visiting only the grid cells under the camera each frame. The
 * constructor looks for symbols exactly 64 units square whose coordinates are multiples of 64. If
 * any exist, it builds tileGrid by position and leaves every symbol it did not place in tiles.
 * Otherwise it sets assignFailed and builds occupancyGrid, where each cell points to the symbol
 * covering it. draw chooses its path from assignFailed, and handleMessage sets the view padding
 * and frame-stamp offset that draw reads.
 */
package com.dranotec.engine;

import java.util.ArrayList;
import java.util.Iterator;

public final class FixedGridTileLayer extends Layer {
	private static boolean enabled = false;
	/**
	 * Shared by every instance and overwritten before each symbol is drawn, so it only ever holds
	 * the last tint used.
	 */
	private static float[] tintColor = new float[] {1, 1, 1, 1};
	
	private int tileSize;
	/**
	 * Indexed [column][row], counted in 64-unit steps from originX and originY; a null cell holds
	 * no symbol.
	 */
	private Symbol[][] tileGrid;
	private int gridWidth;
	private int gridHeight;
	private int originX;
	private int originY;
	/**
	 * Starts as a copy of all symbols; the grid fill removes each one it places, and draw culls
	 * and draws the rest one by one.
	 */
	private ArrayList tiles;
	private Symbol[][] occupancyGrid;
	private boolean assignFailed = false;
	public int drawOffset = 0;
	/**
	 * Added to the engine frame count to make the stamp compared with Symbol.lastFrame.
	 */
	private int frameOffset = 0;

	public FixedGridTileLayer(World world, ArrayList symbols, int offset, int chunkSize) {
		super(world, symbols);
		
		tileSize = 64;
		tiles = new ArrayList(symbols);
		
		Symbol s, leftmost = null, rightmost = null, top = null, bottom = null;
		for (Iterator it = symbols.iterator(); it.hasNext();) {
			s = (Symbol) it.next();
			DrawableObject d = world.find(s.id);
			// Only symbols whose scaled size is exactly 64 by 64 and whose coordinates are
			// multiples of 64 take part in the extremes.
			if (d.getWidth()*s.sx != tileSize ||
					d.getHeight()*s.sy != tileSize ||
					Math.abs(s.x) % tileSize != 0 ||
					Math.abs(s.y - 0) % tileSize != 0) continue;
			if (leftmost == null) leftmost = s;
			if (rightmost == null) rightmost = s;
			if (bottom == null) bottom = s;
			if (top == null) top = s;
			if (s.x < leftmost.x) leftmost = s;
			if (s.x > rightmost.x) rightmost = s;
			if (s.y < bottom.y) bottom = s;
			if (s.y > top.y) top = s;
		}
		
		boolean hasXBounds = leftmost != null && rightmost != null;
		boolean hasYBounds = bottom != null && top != null;
		// The first qualifying symbol sets all four extremes at once, so canAssign is true exactly
		// when at least one symbol qualified.
		boolean canAssign = hasXBounds && hasYBounds;
		if (!canAssign) {
			canAssign = false;
			assignFailed = true;
			Logger.log("Cannot assign tiles!");
		}
		
		Symbol temp;
		
		if (canAssign) {
			// initialize tile grid matrix
			gridWidth = (Math.round(rightmost.x - leftmost.x)/tileSize) + 1;
			// Counts are the spans between extreme centres in 64-unit steps plus one: x from 128
			// to 448 gives 320/64 + 1 = 6 columns.
			gridHeight = (Math.round(top.y - bottom.y)/tileSize) + 1;
			originX = Math.round(leftmost.x);
			originY = Math.round(bottom.y);
			tileGrid = new Symbol[gridWidth][gridHeight];
			
			// fill grid
			for (int y = 0; y < gridHeight; y++) {
				for (int x = 0; x < gridWidth; x++) {
					// Scans all symbols, not just qualifying ones, for the first whose rounded
					// position equals this cell (x<<6 is x*64); later symbols at the same spot
					// stay in tiles.
					for (Iterator it = symbols.iterator(); it.hasNext();) {
						temp = (Symbol) it.next();
						if (Math.round(temp.x) != (x<<6) + originX) continue;
						if (Math.round(temp.y) != (y<<6) + originY) continue;
						tileGrid[x][y] = temp;
						tiles.remove(temp);
						break;
					}
				}
			}
		}
		else {
			float leftmostX = (float) 9999999.0;
			float rightmostX = (float) -9999999.0;
			float bottomY = (float) 9999999.0;
			float topY = (float) -9999999.0;
			
			// find the outermost edges and the symbols at them
			for (Iterator it = tiles.iterator(); it.hasNext();) {
				temp = (Symbol) it.next();
				DrawableObject d = world.find(temp.id);
				// Edges use the unscaled graphic size, half on each side of the centre.
				float l = temp.x - d.graphics.getWidth()/2;
				float r = temp.x + d.graphics.getWidth()/2;
				float b = temp.y - d.graphics.getHeight()/2;
				float t = temp.y + d.graphics.getHeight()/2;
				if (l < leftmostX) {
					leftmostX = l;
					leftmost = temp;
				}
				if (r > rightmostX) {
					rightmostX = r;
					rightmost = temp;
				}
				if (b < bottomY) {
					bottomY = b;
					bottom = temp;
				}
				if (t > topY) {
					topY = t;
					top = temp;
				}
			}
			
			float xShift = -leftmostX;
			float yShift = -bottomY;
			// The shift puts the leftmost edge at 0; originX keeps that edge, truncated to an int,
			// for draw.
			originX = -(int) xShift;
			originY = -(int) yShift;
			
			// initialize tile grid matrix
			int gridRight = Math.round((xShift + rightmost.x + world.find(rightmost.id).graphics.getWidth()/2)/64.0f);
			int gridLeft = Math.round((xShift + leftmost.x - world.find(leftmost.id).graphics.getWidth()/2)/64.0f);
			int gridTop = Math.round((yShift + top.y + world.find(top.id).graphics.getHeight()/2)/64.0f);
			int gridBottom = Math.round((yShift + bottom.y - world.find(bottom.id).graphics.getHeight()/2)/64.0f);
			// gridLeft is round(0/64) = 0, so the width is the edge-to-edge span in cells: edges
			// at -100 and 540 give round(640/64) = 10 columns.
			gridWidth = gridRight - gridLeft;
			gridHeight = gridTop - gridBottom;
			occupancyGrid = new Symbol[gridWidth][gridHeight];

			System.err.println("Array for " + ((Symbol) tiles.get(0)).z + " is " + gridWidth + ", " + gridHeight);
			
			// fill grid; every cell covered by a symbol points to it
			for (Iterator it = tiles.iterator(); it.hasNext();) {
				temp = (Symbol) it.next();
				DrawableObject d = world.find(temp.id);
				float l = d.graphics.getWidth();
				float r = d.graphics.getHeight();
				int x = Math.round((xShift + temp.x - (l / 2)) / 64.0f);
				int y = Math.round((yShift + temp.y - (r / 2)) / 64.0f);
				// A symbol covers its graphic size in whole cells from its left and bottom edges,
				// clamped to the cells left in the grid.
				int w = Math.min(Math.round(l / 64.0f), gridWidth - x);
				int h = Math.min(Math.round(r / 64.0f), gridHeight - y);
				// parentId and loopCount record the first column and the column count, so draw can
				// jump past a drawn symbol within a row.
				temp.parentId = x;
				temp.loopCount = w;
				for (int i = x; i < x + w; i++) {
					for (int j = y; j < y + h; j++) {
						// Where symbols overlap, the later one in list order owns the cell.
						occupancyGrid[i][j] = temp;
					}
				}
			}
		}
	}

	/**
	 * The two named GAME events switch between padding 64 with stamp offset -20 and no padding or
	 * offset; handled events are consumed, and only unconsumed events reach the superclass.
	 */
	@Override
	public final void handleMessage(Event e) {
		if (e.type == EventType.GAME) {
			if (e.name.equals("change_draw_frame_offset")) {
				frameOffset = -20;
				drawOffset = 64;
				e.consume();
			} else if (e.name.equals("reset_draw_frame_offset")) {
				frameOffset = 0;
				drawOffset = 0;
				e.consume();
			}
		}
		if (!e.isConsumed()) super.handleMessage(e);
	}
	
	@Override
	public final void draw(Camera camera) {
		// Advances by a fixed 1/60 s on every draw call.
		tick(0.016666668f);
		Engine.beginFrame();
		
		float camX = camera.location.getX();
		float camY = camera.location.getY();
		float zoom = camera.location.getZoom();
		float minX = camera.getMinX() - drawOffset;
		float maxX = camera.getMaxX() + drawOffset;
		float minY = camera.getMinY() - drawOffset;
		float maxY = camera.getMaxY() + drawOffset;
		DrawableObject go = (DrawableObject) getParent();
		float targetX = go.location.getX() + location.getX();
		float targetY = go.location.getY() + location.getY();
		int curId = -1;
		Asset a = null;
		int index = 0;
		float width = 0;
		float height = 0;
		tintColor[0] = color.red;
		tintColor[1] = color.green;
		tintColor[2] = color.blue;
		tintColor[3] = color.alpha;
		Symbol s = null;
		
		int minTileX, maxTileX, minTileY, maxTileY;
		minTileX = Math.round(minX - originX);
		maxTileX = Math.round(maxX - originX);
		minTileY = Math.round(minY - originY);
		maxTileY = Math.round(maxY - originY);
		// Integer division turns the padded rectangle into cell indices: minX 300, maxX 900 and
		// originX 128 give columns 172/64 = 2 to 772/64 + 1 = 13; the loops skip indices outside
		// the grid.
		minTileX = minTileX / tileSize;
		maxTileX = (maxTileX / tileSize) + 1;
		minTileY = minTileY / tileSize;
		maxTileY = (maxTileY / tileSize) + 1;
		
		if (!assignFailed) {
			if (tileGrid != null) {
				for (int y = minTileY; y <= maxTileY; y++) {
					if (y < 0 || y >= gridHeight) continue;
					for (int x = minTileX; x <= maxTileX; x++) {
						if (x < 0 || x >= gridWidth) continue;
						s = tileGrid[x][y];
						if (s == null || s.frameIndex <= 0) continue;
						
						// Sprite data is reloaded only when the id changes, so runs of one id
						// reuse it.
						if (s.id != curId) {
							curId = s.id;
							Sprite2 spr = world.find(curId).graphics.currentSprite;
							a = spr.getAsset();
							index = spr.getFrameIndex();
						}
						tintColor[0] = color.red * s.r;
						tintColor[1] = color.green * s.g;
						tintColor[2] = color.blue * s.b;
						tintColor[3] = color.alpha * s.a;
						if (a != null) {
							// Position is the symbol's offset from the camera divided by zoom,
							// added to the target; scale is also divided by zoom.
							Sprite2.drawAsset(a, index, targetX + ((s.x - camX) / zoom), targetY + ((s.y - camY) / zoom), s.rz, s.sx / zoom, s.sy / zoom, 0.0f, 0.0f, tintColor);
						}
					}
				}
			}
				
			// Reset so the first loose symbol loads its sprite, including the half width and
			// height that the grid loop never sets.
			curId = -1;
			for (Iterator i = tiles.iterator(); i.hasNext();) {
				s = (Symbol) i.next();
				if (s.frameIndex <= 0) continue;
				
				if (s.id != curId) {
					curId = s.id;
					Sprite2 spr = world.find(curId).graphics.currentSprite;
					a = spr.getAsset();
					index = spr.getFrameIndex();
					width = spr.getWidth()/2.0f;
					height = spr.getHeight()/2.0f;
				}
				// Culls by half the sprite size around the centre against the padded camera
				// rectangle.
				if (s.x + width < minX) continue;
				if (s.x - width > maxX) continue;
				if (s.y + height < minY) continue;
				if (s.y - height > maxY) continue;
				tintColor[0] = color.red * s.r;
				tintColor[1] = color.green * s.g;
				tintColor[2] = color.blue * s.b;
				tintColor[3] = color.alpha * s.a;
				if (a != null) {
					Sprite2.drawAsset(a, index, targetX + ((s.x - camX) / zoom), targetY + ((s.y - camY) / zoom), s.rz, s.sx / zoom, s.sy / zoom, 0.0f, 0.0f, tintColor);
				}
			}
		}
		else {
			// A symbol whose lastFrame already equals this stamp was drawn earlier in this frame.
			int cFrameId = Engine.getFrameCount() + frameOffset;
			for (int y = minTileY; y <= maxTileY; y++) {
				if (y < 0 || y >= gridHeight) continue;
				for (int x = minTileX; x <= maxTileX; x++) {
					if (x < 0 || x >= gridWidth) continue;
					s = occupancyGrid[x][y];
					if (s == null || s.frameIndex <= 0) continue;
					
					// a symbol spanning several cells is drawn once per frame
					if (s.lastFrame == cFrameId) {
						// Only at the symbol's first column does the scan jump: parentId 3 with
						// loopCount 3 sets x to 5, so the loop continues at 6.
						if (x == s.parentId) {
							x += s.loopCount-1;
						}
						continue;
					}
					else {
						s.lastFrame = cFrameId;
					}
					
					if (s.id != curId) {
						curId = s.id;
						Sprite2 spr = world.find(curId).graphics.currentSprite;
						a = spr.getAsset();
						index = spr.getFrameIndex();
					}
					
					tintColor[0] = color.red * s.r;
					tintColor[1] = color.green * s.g;
					tintColor[2] = color.blue * s.b;
					tintColor[3] = color.alpha * s.a;
					if (a != null) {
						float drawX = targetX + ((s.x - camX) / zoom);
						float drawY = targetY + ((s.y - camY) / zoom);
						if (alwaysDrawAtInt) {
							drawX = Math.round(drawX);
							drawY = Math.round(drawY);
						}
						Sprite2.drawAsset(a, index, drawX, drawY, s.rz, s.sx / zoom, s.sy / zoom, 0.0f, 0.0f, tintColor);
					}
					
					// skip the remaining cells covered by this symbol
					if (x == s.parentId) {
						x += s.loopCount-1;
					}
					
				}
			}
		}
	}
	
}
