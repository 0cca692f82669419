package com.dranotec.engine;

/**
 * The type of link an ObjectLink has to its target.
 */
public enum LinkType{
	/**
	 * How ObjectLink.resolve combines the target and the path.
	 */
	SELF,
	PARENT,
	RELATIVE,
	WORLD
}
