/*
 * Orders Point objects by ascending position, breaking exact position ties by ascending weight,
 * and returns only -1, 0 or 1 from the sign of the chosen difference.
 */
package com.dranotec.engine;

import java.util.Comparator;

final class PositionThenWeightComparator implements Comparator
{
    private static int comparePositions(final Point a, final Point b)
    {
        float aPosition = a.position();
        float bPosition = b.position();
        float diff;
        if (aPosition == bPosition)
        {
            diff = a.weight() - b.weight();
        }
        else
        {
            diff = aPosition - bPosition;
        }
        if (diff < 0.0f)
        {
            return -1;
        }
        else if (diff > 0.0f)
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
        float aPosition = a.position();
        float bPosition = b.position();
        float diff;
        // Positions 2.0 and 2.0 with weights 1.5 and 3.0 give diff -1.5, so the result is -1.
        if (aPosition == bPosition)
        {
            diff = a.weight() - b.weight();
        }
        else
        {
            diff = aPosition - bPosition;
        }
        if (diff < 0.0f)
        {
            return -1;
        }
        else if (diff > 0.0f)
        {
            return 1;
        }
        // Reached for a zero diff and also for NaN, since both tests above are false then.
        return 0;
    }
}
