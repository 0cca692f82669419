/*
 * Orders drawable items top to bottom, then left to right: a smaller y comes first, and on equal y
 * a smaller x comes first. LevelSelectMap sorts its newly loaded sequence items with it.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.DrawableObject;

import java.util.Comparator;

///////////////////////////////////////////////////////////////////////////////////////////////////
// Comparator class to sort sector items in order
///////////////////////////////////////////////////////////////////////////////////////////////////
final class SectorOrderComparator implements Comparator
{
    private LevelSelectMap owner;
    
    SectorOrderComparator( LevelSelectMap owner ) { }

    // Orders by vertical position, then by horizontal position
    private static final int compareByPosition( DrawableObject i1, DrawableObject i2 )
    {
        // For items at (5, 10) and (2, 10) the y values tie, so x decides and the result is 1;
        // identical positions give 0.
        if      ( i1.location.getY() < i2.location.getY() ) { return -1; }
        else if ( i1.location.getY() == i2.location.getY() )
        {
            if ( i1.location.getX() == i2.location.getX() ) { return 0; }
            else if ( i1.location.getX() < i2.location.getX() ) { return -1; }
            else                                        { return 1;  }
        }
        return 1;
    }

    @Override
    public final int compare( Object o1, Object o2 )
    {
        DrawableObject i1 = (DrawableObject)o1;
        DrawableObject i2 = (DrawableObject)o2;
        return compareByPosition( i1, i2 );
    }    
}
