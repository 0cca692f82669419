package com.dranotec.window;

/**
 * A look for windows. Window only checks whether one is applied: a skinned panel drops its
 * plain background texture and frame shadow.
 */
public final class Skin {
}
