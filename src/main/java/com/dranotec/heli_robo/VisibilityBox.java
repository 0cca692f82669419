package com.dranotec.heli_robo;

import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.Symbol;
import com.dranotec.engine.VisibilityListener;
import com.dranotec.engine.World;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Culling mechanism. Level objects completely enclosed within this box
 * are counted up when the box becomes visible and down again when it
 * becomes invisible.
 */
public final class VisibilityBox extends DrawableObject {
    private static boolean wasVisible = false;
    /**
     * Symbols enclosed by this box, filled by collectVisible.
     */
    private ArrayList visibleHits;
    /**
     * Constructs a VisibilityBox.
     */
    protected VisibilityBox() {
        super("visibility_box");
        cullable = true;
        isOnScreen = false;
        visibleHits = new ArrayList();
        color.setRgba(0.5f + Geometry.randomFloat()*0.5f,
                0.5f + Geometry.randomFloat()*0.5f,
                0.5f + Geometry.randomFloat()*0.5f,
                1.0f);
        usesAabb = true;
        this.addChild(new VisibilityListener());
    }
    /**
     * Returns the number of level objects enclosed by this box.
     *
     * @return hits
     */
    public final int getHitCount() {
        return visibleHits.size();
    }
    /**
     * Collects the visible objects for this box in terms of level objects.
     * 
     * @param w the gameworld containing the level
     * @param level symbols to cull
     */
    public final void collectVisible(World w, ArrayList level) {
        ConvexHull ourShape = (ConvexHull)Shape.create(ShapeType.BOX, 0.5f);
        ourShape.scale.set(getWidth(), getHeight());
        ourShape.location.set(location.getX(), location.getY());
        ourShape.updateBounds();
        
        ConvexHull refShape = (ConvexHull)Shape.create(ShapeType.BOX, 0.5f);
        refShape.enableEdge(0);
        refShape.enableEdge(1);
        refShape.enableEdge(2);
        refShape.enableEdge(3);
        
        Iterator i2 = level.iterator();
        while (i2.hasNext()) {
            Symbol sObj = (Symbol)i2.next();
            if (sObj.id == 155) {
                System.err.println("blah!");
            }
            // Each symbol id must resolve to an object in the world, since that object's image
            // size is read.
            DrawableObject obj = w.find(sObj.id);
            boolean inside = false;
            // An object counts as inside when a square with side max(scaled width, scaled height),
            // centred on its symbol's position, fits within the box. Example: a 64 by 32 image at
            // scale 2 gives dim 64, so a symbol at x 100 needs getMinX() <= 36 and getMaxX() >=
            // 164.
            float dim = Math.max(obj.graphics.getWidth()*obj.scale.getX(),
                    obj.graphics.getHeight()*obj.scale.getY());
            dim /= 2.0f;
            if (sObj.x-dim >= getMinX() &&
                    sObj.x+dim <= getMaxX() &&
                    sObj.y-dim >= getMinY() &&
                    sObj.y+dim <= getMaxY()) {
                inside = true;
            }
            if (inside) {
                // Hits accumulate. Calling this again adds the same symbols again, and each copy
                // is counted on every visibility change.
                visibleHits.add(sObj);
            }
        }
    }
    @Override
    public final void handleEvent(Event e) {
        if (e.source == this) {
            if (e.name.equals("became_visible")) {
                //then turn on all our objects.
                Iterator i = visibleHits.iterator();
                while (i.hasNext()) {
                    Symbol obj = (Symbol) i.next();
                    // frameIndex works as a count of visible boxes enclosing the symbol, so an
                    // object shared by overlapping boxes stays counted while any one of them is
                    // visible.
                    obj.frameIndex++;
                }
                e.consume();
            } else
            if (e.name.equals("became_invisible")) {
                //then turn off all our objects.
                Iterator i = visibleHits.iterator();
                while (i.hasNext()) {
                    Symbol obj = (Symbol) i.next();
                    // The count never goes below zero.
                    if (obj.frameIndex > 0) {
                        obj.frameIndex--;
                    }
                }
                e.consume();
            }
        }
    }
}
