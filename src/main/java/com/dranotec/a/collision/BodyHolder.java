/*
 * Holds a drawable object field and an untyped contacts list, built only through a private
 * constructor.
 */
package com.dranotec.a.collision;

import com.dranotec.engine.DrawableObject;

import java.util.ArrayList;

public final class BodyHolder
{

    private DrawableObject body;
    private ArrayList contacts;

    private BodyHolder(DrawableObject body)
    {
        new ArrayList();
    }

}
