/*
 * Keeps its parent drawable placed at a target drawable's location: each axis is optionally
 * negated and then shifted by an offset held in a Value child. The position is recomputed both on
 * the GAME event named draw_start and on every tick, so the parent follows the target between
 * frames and again right before drawing. The parent is cast to DrawableObject, so this component
 * must sit under one. A null target leaves the parent where it is.
 */
package com.dranotec.engine;

public final class Follow extends GameObject {

    private DrawableObject target;
    
    //the offset from the target that should be followed
    private Value offsetX;
    private Value offsetY;

    //flip the (local) x/y coordinates with negation
    private boolean flipX = false;
    private boolean flipY = false;

    public Follow(DrawableObject target) {
        this("CFollow", target);
    }

    private Follow(String name, DrawableObject target) {
        this(name, target, 0.0f, 0.0f);
    }

    public Follow(String name, DrawableObject target, float xOffset, float yOffset) {
        super(name);

        this.target = target;

        // Offsets are stored as named Value children registered with addChild and read through
        // getWrappedValue each time the position is computed.
        this.offsetX = new Value("offset_x", xOffset, null);
        this.addChild(this.offsetX);

        this.offsetY = new Value("offset_y", yOffset, null);
        this.addChild(this.offsetY);
    }

    private Follow(String name, DrawableObject target, float xOffset, float yOffset, boolean flipX, boolean flipY) {
        this(name, target, xOffset, yOffset);

        this.flipX = flipX;
        this.flipY = flipY;
    }

    @Override
    public final void update() {
        super.update();
        // Sets the parent's throwSuppressed flag on every update; nothing here ever clears it.
        this.parent.throwSuppressed = true;
    }

    @Override
    public final void handleEvent(Event event) {
        if (event.type == EventType.GAME) {
            if (event.name.equals("draw_start")) {
                if (this.target != null) {
                    // Example: a target at (10, 4) with flipX on and offsets (2, 0) puts the
                    // parent at (-1*10+2, 4+0) = (-8, 4).
                    float[] p = this.target.location.toArray();
                    ((DrawableObject)this.parent).location.setPosition((flipX ? -1.0f:1.0f) * p[0] + offsetX.getWrappedValue(),
                                                                       (flipY ? -1.0f:1.0f) * p[1] + offsetY.getWrappedValue());
                }
            }
        }

        // Only events still unconsumed reach the base handler.
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }

    @Override
    public final void tick(float delta) {
        super.tick(delta);
        // Same formula as the draw_start branch, so the two paths always agree on the position.
        if (this.target != null) {
            float[] p = this.target.location.toArray();
            ((DrawableObject)this.parent).location.setPosition((flipX ? -1.0f:1.0f) * p[0] + offsetX.getWrappedValue(),
                                                               (flipY ? -1.0f:1.0f) * p[1] + offsetY.getWrappedValue());
        }
    }

}
