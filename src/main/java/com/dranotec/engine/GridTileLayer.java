/*
 * Bakes grid-placed symbols into sprite caches, one per chunk of chunkSize by chunkSize cells, so
 * draw issues one cache draw per visible chunk rather than one per tile. The constructor places
 * square, aligned symbols of the given tile size in tileGrid. When none qualify, it instead maps
 * every symbol onto irregularGrid by the cells it covers. Either way it then bakes the grid and
 * stores each cell symbol's chunk slot in its parent field. draw walks the cells under the camera
 * and draws each touched chunk once per frame; on the tileGrid path it also draws the unplaced
 * symbols one by one.
 */
package com.dranotec.engine;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.Iterator;

public final class GridTileLayer extends Layer {
	private static boolean enabled = false;
	/**
	 * Shared by all instances and rewritten per symbol before each individual draw.
	 */
	private static float[] tintColor = new float[] {1, 1, 1, 1};
	
	private int tileSize;
	private Symbol[][] tileGrid;
	private int gridWidth;
	private int gridHeight;
	private int originX;
	private int originY;
	/**
	 * Symbols not placed in tileGrid; they are never added to a cache and are drawn individually
	 * with culling.
	 */
	private ArrayList batchedTiles;
	/**
	 * Built only when no symbol qualifies for tileGrid; each cell points to the symbol covering
	 * it.
	 */
	private Symbol[][] irregularGrid;
	private boolean assignFailed = false;
	/**
	 * Margin added to each side of the camera rectangle, 0 or 64.
	 */
	private int viewPadding = 0;
	private int frameOffset = 0;

	private GridTileLayer(World world, ArrayList symbols, int tsize, int offset, int chunkSize) {
		super(world, symbols);
		
		tileSize = tsize;
		batchedTiles = new ArrayList(symbols);
		
		Symbol s, leftmost = null, rightmost = null, top = null, bottom = null;
		for (Iterator it = symbols.iterator(); it.hasNext();) {
			s = (Symbol) it.next();
			DrawableObject d = world.find(s.id);
			// Qualifying needs an exact tileSize by tileSize scaled size and coordinates that are
			// multiples of tileSize once offset is added: with tsize 32 and offset 16, x = 48
			// passes since 64 % 32 = 0.
			if (d.getWidth()*s.sx != tileSize ||
					d.getHeight()*s.sy != tileSize ||
					Math.abs(s.x + offset) % tileSize != 0 ||
					Math.abs(s.y + offset) % tileSize != 0) continue;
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
			gridHeight = (Math.round(top.y - bottom.y)/tileSize) + 1;
			originX = Math.round(leftmost.x);
			originY = Math.round(bottom.y);
			tileGrid = new Symbol[gridWidth][gridHeight];
			
			// fill grid
			for (int y = 0; y < gridHeight; y++) {
				for (int x = 0; x < gridWidth; x++) {
					for (Iterator it = symbols.iterator(); it.hasNext();) {
						temp = (Symbol) it.next();
						// The first symbol in list order at this exact cell position fills it;
						// this check uses originX without offset.
						if (Math.round(temp.x) != (x*tileSize) + originX) continue;
						if (Math.round(temp.y) != (y*tileSize) + originY) continue;
						tileGrid[x][y] = temp;
						batchedTiles.remove(temp);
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
			for (Iterator it = batchedTiles.iterator(); it.hasNext();) {
				temp = (Symbol) it.next();
				DrawableObject d = world.find(temp.id);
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
			originX = -(int) xShift;
			originY = -(int) yShift;
			
			// initialize tile grid matrix
			int gridRight = Math.round((xShift + rightmost.x + world.find(rightmost.id).graphics.getWidth()/2)/tileSize);
			int gridLeft = Math.round((xShift + leftmost.x - world.find(leftmost.id).graphics.getWidth()/2)/tileSize);
			int gridTop = Math.round((yShift + top.y + world.find(top.id).graphics.getHeight()/2)/tileSize);
			int gridBottom = Math.round((yShift + bottom.y - world.find(bottom.id).graphics.getHeight()/2)/tileSize);
			gridWidth = gridRight - gridLeft;
			gridHeight = gridTop - gridBottom;
			irregularGrid = new Symbol[gridWidth][gridHeight];

			System.err.println("Array for " + ((Symbol) batchedTiles.get(0)).z + " is " + gridWidth + ", " + gridHeight);
			
			// fill grid; every cell covered by a symbol points to it
			for (Iterator it = batchedTiles.iterator(); it.hasNext();) {
				temp = (Symbol) it.next();
				DrawableObject d = world.find(temp.id);
				float l = d.graphics.getWidth();
				float r = d.graphics.getHeight();
				int x = Math.round((xShift + temp.x - (l / 2)) / tileSize);
				int y = Math.round((yShift + temp.y - (r / 2)) / tileSize);
				// Covered width and height are the graphic size rounded to whole cells.
				int w = Math.round(l / tileSize);
				int h = Math.round(r / tileSize);
				temp.parentId = x;
				for (int i = x; i < x + w; i++) {
					for (int j = y; j < y + h; j++) {
						irregularGrid[i][j] = temp;
					}
				}
			}
		}

		// build one sprite cache per chunk of chunkSize x chunkSize cells
		int rows, cols;
		// Both counts round up to whole chunks: gridWidth 10 with chunkSize 4 gives 12, so chunks
		// start at columns 0, 4 and 8, and columns 10 and 11 are skipped below.
		rows = (int) (Math.ceil((float) gridWidth/chunkSize) * chunkSize);
		cols = (int) (Math.ceil((float) gridHeight/chunkSize) * chunkSize);

		for (int xpos = 0; xpos < rows; xpos += chunkSize) {
			for (int ypos = 0; ypos < cols; ypos += chunkSize) {
				Engine.cache.beginCache();
				
				for (int x = xpos; x < xpos + chunkSize; x++) {
					if (x >= gridWidth) continue;
					for (int y = ypos; y < ypos + chunkSize; y++) {
						if (y >= gridHeight) continue;
						
						// Pass 0 reads tileGrid when it exists and otherwise irregularGrid; pass 1
						// reads irregularGrid. Only one grid is built, so a cell yields at most
						// one symbol.
						for (int r = 0; r < 2; r++) {
							s = null;
							if (r == 0 && tileGrid != null) {
								s = tileGrid[x][y];
							}
							else if (irregularGrid != null) {
								s = irregularGrid[x][y];
							}
							// visible marks a symbol already baked, so one spanning several cells
							// or chunks goes only into the first chunk cache that reaches it.
							if (s == null || s.visible) continue;
							s.visible = true;
							
							Frame f = world.find(s.id).graphics.currentSprite.getCurrentFrameData();
							Texture texture = f.getTexture();
							final float sourceTileScale = Units.scale;
							int sourceWidth = f.getWidth();
							int sourceHeight = f.getHeight();
							// These are half the source size times Units.scale; dividing by the
							// scale again below gives a corner at source size 64 → s.x - 32 and an
							// origin of 32, the sprite centre.
							float width = sourceWidth*0.5f*sourceTileScale;
							float height = sourceHeight*0.5f*sourceTileScale;
							float originX = sourceTileScale;
							float originY = sourceTileScale;
							float scale = sourceTileScale;
							// ignore pixel sizing when dimension is 1px
							if (sourceWidth == 1) {
								width = 1.0f*0.5f;
								originX = 1;
								scale = 1;
								if (sourceHeight != 1) height /= sourceTileScale;

							}
							if (sourceHeight == 1) {
								height = 1.0f*0.5f;
								originY = 1;
								scale = 1;
								if (sourceWidth != 1) width /= sourceTileScale;
							}
							// The y position and rotation are negated; rz is turned from radians
							// to degrees, and a negative srcX is clamped to 0.
							Engine.cache.add(texture, s.x - width / sourceTileScale, -s.y - height / sourceTileScale, width/originX, height/originY, sourceWidth, sourceHeight, s.sx * scale, s.sy * scale, -s.rz * 180 / 3.1415927f, Math.max(f.srcX, 0), f.srcY, sourceWidth, sourceHeight, false, false);
						}
					}
				}
				// endCache returns the id that draw later passes to Engine.cache.draw.
				int cacheId = Engine.cache.endCache();
				// One slot per chunk; frameId -1 means it has not been drawn in any frame yet.
				CacheSlot parent = new CacheSlot(new Symbol());
				parent.cacheId = cacheId;
				parent.frameId = -1;
				// Each symbol found in the chunk's cells gets this slot as parent, which is how
				// draw finds the cache for a cell.
				for (int x = xpos; x < xpos + chunkSize; x++) {
					if (x >= gridWidth) continue;
					for (int y = ypos; y < ypos + chunkSize; y++) {
						if (y >= gridHeight) continue;
						for (int r = 0; r < 2; r++) {
							s = null;
							if (r == 0 && tileGrid != null) {
								s = tileGrid[x][y];
							}
							else if (irregularGrid != null) {
								s = irregularGrid[x][y];
							}
							if (s == null) continue;
							s.parent = parent;
						}
					}
				}
			}
		}
	}

	/**
	 * The two named GAME events switch between padding 64 with stamp offset -20 and neither;
	 * handled events are consumed, and only unconsumed events reach the superclass.
	 */
	@Override
	public final void handleMessage(Event e) {
		if (e.type == EventType.GAME) {
			if (e.name.equals("change_draw_frame_offset")) {
				frameOffset = -20;
				viewPadding = 64;
				e.consume();
			} else if (e.name.equals("reset_draw_frame_offset")) {
				frameOffset = 0;
				viewPadding = 0;
				e.consume();
			}
		}
		if (!e.isConsumed()) super.handleMessage(e);
	}
	
	@Override
	public final void draw(Camera camera) {
		tick(0.016666668f);
		Engine.beginFrame();
		// The batch gets the engine camera's projection for the loose symbols drawn below.
		Engine.batch.setProjectionMatrix(Engine.camera.getProjectionMatrix());
		
		float camX = camera.location.getX();
		float camY = camera.location.getY();
		float zoom = camera.location.getZoom();
		float minX = camera.getMinX() - viewPadding;
		float maxX = camera.getMaxX() + viewPadding;
		float minY = camera.getMinY() - viewPadding;
		float maxY = camera.getMaxY() + viewPadding;
		DrawableObject go = (DrawableObject) getParent();
		float targetX = go.location.getX() + location.getX();
		float targetY = go.location.getY() + location.getY();
		int currentId = -1;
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
		// Integer division maps the padded rectangle to cell indices, with one extra cell at the
		// high end; indices outside the grid are skipped in the loops.
		minTileX = (Math.round(minX - originX) / tileSize);
		maxTileX = (Math.round(maxX - originX) / tileSize) + 1;
		minTileY = (Math.round(minY - originY) / tileSize);
		maxTileY = (Math.round(maxY - originY) / tileSize) + 1;

		// Compared with each slot's frameId and each symbol's lastFrame, so a chunk or symbol is
		// handled once per frame however many of its cells are visible.
		int cFrameId = Engine.getFrameCount() + frameOffset;
		
		if (!assignFailed) {
			if (tileGrid != null) {
				for (int y = minTileY; y <= maxTileY; y++) {
					if (y < 0 || y >= gridHeight) continue;
					for (int x = minTileX; x <= maxTileX; x++) {
						if (x < 0 || x >= gridWidth) continue;
						s = tileGrid[x][y];
						if (s == null || s.frameIndex <= 0) continue;
						
						// each chunk cache is drawn at most once per frame
						if (s.parent.cacheId == -1) continue;
						if (s.parent.frameId == cFrameId) continue;
						
						// The cache is begun with the camera projection when the first chunk is
						// drawn, unless it is already drawing.
						if (!Engine.cache.isDrawing()) {
							Engine.cache.begin();
							Engine.cache.setProjectionMatrix(Engine.camera.getProjectionMatrix());
						}
						Engine.cache.draw(s.parent.cacheId);
						s.parent.frameId = cFrameId;
					}
				}
			}
				
			// currentId is still -1 here because the cache loop never sets it, so the first loose
			// symbol loads its sprite and half size.
			for (Iterator i = batchedTiles.iterator(); i.hasNext();) {
				s = (Symbol) i.next();
				if (s.frameIndex <= 0) continue;
				
				if (s.id != currentId) {
					currentId = s.id;
					Sprite2 spr = world.find(currentId).graphics.currentSprite;
					a = spr.getAsset();
					index = spr.getFrameIndex();
					width = spr.getWidth()/2.0f;
					height = spr.getHeight()/2.0f;
				}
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
			for (int y = minTileY; y <= maxTileY; y++) {
				if (y < 0 || y >= gridHeight) continue;
				for (int x = minTileX; x <= maxTileX; x++) {
					if (x < 0 || x >= gridWidth) continue;
					s = irregularGrid[x][y];
					if (s == null || s.frameIndex <= 0) continue;
					
					// A symbol stamped earlier this frame was already handled from another cell.
					if (s.lastFrame == cFrameId) {
						// skip the remaining cells covered by this symbol
						if (x == s.parentId) {
							x += s.loopCount-1;
						}
						continue;
					}
					else {
						s.lastFrame = cFrameId;
					}
					
					if (s.id != currentId) {
						currentId = s.id;
						Sprite2 spr = world.find(currentId).graphics.currentSprite;
						a = spr.getAsset();
						index = spr.getFrameIndex();
					}
					
					// The chunk cache is drawn unless its cacheId is -1 or it was already drawn
					// this frame.
					if (s.parent.cacheId != -1 && s.parent.frameId != cFrameId) {
						if (!Engine.cache.isDrawing()) {
							Engine.cache.begin();
							Engine.cache.setProjectionMatrix(Engine.camera.getProjectionMatrix());
						}
						Engine.cache.draw(s.parent.cacheId);
						s.parent.frameId = cFrameId;
					}
					// At the symbol's first column the scan jumps ahead by loopCount - 1 cells.
					if (x == s.parentId) {
						x += s.loopCount-1;
					}
					
				}
			}
		}
	}
	
}
