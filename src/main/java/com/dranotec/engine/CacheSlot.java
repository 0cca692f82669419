package com.dranotec.engine;

/**
 * One chunk of a GridTileLayer held in the sprite cache. The chunk's symbols point at it through
 * Symbol.parent, so the chunk is drawn once per frame however many of its symbols are visible.
 */
public final class CacheSlot
{
	/** The symbol the slot was made for. */
	public final Symbol symbol;
	/** Id of the cached sprites, -1 when none. */
	public int cacheId = -1;
	/** Engine frame in which the chunk was last drawn, -1 before the first. */
	public int frameId = -1;

	public CacheSlot(Symbol symbol)
	{
		this.symbol = symbol;
	}
}
