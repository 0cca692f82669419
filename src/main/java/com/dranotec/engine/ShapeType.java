/*
 * Selects which primitive Shape.create builds: a circle or a box.
 */
package com.dranotec.engine;

public enum ShapeType
{
    CIRCLE,
    BOX
}
