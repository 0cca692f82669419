/*
 * Orders Point objects by ascending weight alone, returning -1, 0 or 1 from direct comparisons of
 * the two weights.
 */
package com.dranotec.engine;

import java.util.Comparator;

final class WeightComparator implements Comparator
{
    private static int compareWeights(final Point a, final Point b)
    {
        float aWeight = a.weight();
        float bWeight = b.weight();
        if (aWeight < bWeight)
        {
            return -1;
        }
        else if (aWeight > bWeight)
        {
            return 1;
        }
        return 0;
    }
    
    @Override
    public final int compare(Object objectA, Object objectB)
    {
        Point a = (Point)objectA;
        Point b = (Point)objectB;
        float aWeight = a.weight();
        float bWeight = b.weight();
        if (aWeight < bWeight)
        {
            return -1;
        }
        else if (aWeight > bWeight)
        {
            return 1;
        }
        // Equal weights land here, and so does any pair where either weight is NaN, since both
        // tests are then false.
        return 0;
    }
}
