/*
 * Orders bodies by the left edge (minimum x) of their shapes, smallest first, so CollisionResolver
 * can sort bodies before its sweep along x.
 */
package com.dranotec.a.collision;

import com.dranotec.engine.Body;

import java.util.Comparator;

final class BodyZComparator implements Comparator
{

    private CollisionResolver owner;

    BodyZComparator(final CollisionResolver owner)
    {
    }

    /**
     * Float.compare gives a negative result when the left body starts further left, for example -1
     * for 1.5 against 3.0.
     */
    private static int compareZ(final Body left, final Body right)
    {
        final float z1 = left.getShape().getMinX();
        final float z2 = right.getShape().getMinX();
        return Float.compare(z1, z2);
    }

    /*
     * Orders two bodies by the left edge of their shapes
     * @see java.util.Comparator#compare(java.lang.Object,
     * java.lang.Object)
     */
    @Override
    public final int compare(final Object o1, final Object o2)
    {
        int diff = 0;

        // Both arguments must be Body instances, or these casts throw ClassCastException.
        final Body left = (Body) o1;
        final Body right = (Body) o2;

        diff = compareZ(left, right);
        return diff;
    }
}
