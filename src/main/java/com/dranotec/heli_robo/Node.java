/*
 * Holds four Node links, a DrawableObject and a size, with no methods.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.DrawableObject;

final class Node {
	private Node left, right, parent, next;
	private DrawableObject actor;
	private int size;
}
