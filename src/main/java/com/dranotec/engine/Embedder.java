/*
 * A one-shot component: on its first update it hands its stored drawable, or each drawable in its
 * array, to its parent through addChild, then takes itself off that parent with removeFromParent.
 */
package com.dranotec.engine;

public final class Embedder extends GameObject {


    private DrawableObject child;
    private DrawableObject[] children;

    public Embedder(DrawableObject child) {
        super("CEmbedder");

        this.child = child;
        this.children = null;
    }

    private Embedder(DrawableObject[] children) {
        super("CEmbedder");

        this.child = null;
        this.children = children;
    }

    @Override
    public final void update() {
        if (disposed) return;

        super.update();

        // The array, when set, is used instead of the single child; only the private constructor
        // sets it.
        if (this.children != null) {
            for (int i = 0; i < this.children.length; i += 1) {
                ((DrawableObject)parent).addChild(children[i]);
            }
        } else if (this.child != null) {
            ((DrawableObject)parent).addChild(child);
        }

        removeFromParent();
    }

}
