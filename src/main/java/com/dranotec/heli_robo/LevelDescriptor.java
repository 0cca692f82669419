/*
 * Holds the data for one level and builds it from a text block whose header should be
 * <LevelDescriptor>. parse reads key and value pairs with a DataReader into either a new
 * descriptor or one passed in. copyInto duplicates every level field into another instance after
 * the base state. getMapLinks hands out a fresh list, so callers cannot change the stored links
 * through it.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.DataReader;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FileUtil;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Copyable;

import java.util.ArrayList;

public final class LevelDescriptor extends GameObject
{
    // Level ID (numeric)
    private int       levelId;
    // Level asset name
    private String    asset;
    // Level name
    private String    title;
    // Level subtitle
    private String    subtitle;
    // The palette this level should use
    private int       palette;
    // An array of other LevelDescriptor IDs this level is linked to 
    //  (used to determine what to pull out if you beat this level)
    private ArrayList mapLinks;
    // If this is a boss level
    private boolean   boss;
    // If this is a secret level
    private boolean   secret;        
    
    /**
     * Fields that no parsed key sets keep these defaults: boss and secret false, an empty link
     * list, zero for levelId and palette, and null for the strings.
     */
    protected LevelDescriptor()
    {
        super( "LevelDescriptor" );
        
        mapLinks = new ArrayList();
        boss     = false;
        secret   = false;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
                
    public final int       getId()       { return levelId;         }
    public final String    getAsset()    { return asset;           }
    public final String    getTitle()    { return title;           }
    public final String    getSubtitle() { return subtitle;        }
    public final int       getPalette()  { return palette;         }
    public final ArrayList getMapLinks() { return new ArrayList(mapLinks); }
    public final boolean   isBoss()      { return boss;            }
    public final boolean   isSecret()    { return secret;          }
    /** The sector that lists this level becomes its parent (LevelSelectMap reads it back with getParent). */
    public final void      setSector(SectorDescriptor sector) { parent = sector; }
    
    ////////////////////////////////////////////////////////////////////////////////
    // SAAAAAVING AND LOOOOOADING! ~*~*~*~*~*~*~*~*~*~*~*~*
    ////////////////////////////////////////////////////////////////////////////////
        
    public static LevelDescriptor load( String data ) { return parse( data, 
                                                                      (LevelDescriptor)null ); }
    
    /** Parse the given data to initialize this LevelDescriptor. */
    public static LevelDescriptor parse( String         data, 
                                         LevelDescriptor existingLevel )
    {
        DataReader r = new DataReader( data );
        // A wrong header is reported as a data_cast_fail error event, but parsing still goes on
        // and a descriptor is still returned.
        if ( !r.getHeader().equals( "<LevelDescriptor>" ) )
        {
            ErrorReport re = ErrorReport.create( "data_cast_fail" );
            re.addMessage( r.getHeader() + " =/= <LevelDescriptor>" );
            Event.send( null, EventType.ERROR, "data_cast_fail", re );
        }
            
        LevelDescriptor l;
        // Passing an existing level refills it in place. Keys missing from the data leave its old
        // values, and map_link entries add to its links rather than replacing them.
        if ( existingLevel == null ) { l = new LevelDescriptor(); }
        else                         { l = existingLevel;         }
            
        while ( r.hasNext() )
        {
            String key = r.nextString(); 
            // Each recognised key is followed by one value of the type that key expects; for
            // example, the key id followed by 7 sets levelId to 7.
            if      ( key.equals( "id"        ) ) { l.levelId  = r.nextInt();     }
            else if ( key.equals( "asset"     ) ) { l.asset    = r.nextString(); }
            else if ( key.equals( "title"     ) ) 
            { 
                // Title and subtitle are decoded with FileUtil.unescape before they are stored, so
                // escaped text in the data is not kept in its escaped form.
                l.title = FileUtil.unescape(r.nextString());
            }
            else if ( key.equals( "subtitle"  ) ) 
            { 
                l.subtitle = FileUtil.unescape(r.nextString()); 
            }
            else if ( key.equals( "palette"   ) ) { l.palette  = r.nextInt();     }
            else if ( key.equals( "map_link"  ) ) { l.mapLinks.add( new Integer( r.nextInt() ) ); }
            else if ( key.equals( "is_boss"   ) ) { l.boss     = r.nextBoolean();  }
            else if ( key.equals( "is_secret" ) ) { l.secret   = r.nextBoolean();  }
        }
        return l;
    }
    
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public final Copyable copy() { return copyInto( new LevelDescriptor() ); }
    
    @Override
    public final Copyable copyInto( Copyable _target )
    {
        // A null target gets a fresh descriptor, so copyInto(null) gives the same result as
        // copy().
        if ( _target == null ) { _target = new LevelDescriptor(); }
        // A target of any other type throws ClassCastException here.
        LevelDescriptor target = (LevelDescriptor)_target;
        
        // Base GameObject state is copied before the level fields.
        super.copyInto( _target );
        
        target.levelId = levelId;
        target.asset   = asset;
        target.title   = title;
        target.subtitle= subtitle;
        target.palette = palette;
        // Clearing first makes the target's links equal the source's instead of adding to them;
        // both lists then hold the same Integer objects.
        target.mapLinks.clear();
        target.mapLinks.addAll( mapLinks );
        target.boss    = boss;
        target.secret  = secret;
        
        return target;
    }
    
    // Overrides

    @Override
    public final Object clone() { return copy(); }
}
