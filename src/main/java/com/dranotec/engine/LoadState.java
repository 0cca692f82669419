package com.dranotec.engine;

/** Whether an asset path is in the Asset cache (see Asset.getState). */
public enum LoadState
{
	UNLOADED, LOADED
}
