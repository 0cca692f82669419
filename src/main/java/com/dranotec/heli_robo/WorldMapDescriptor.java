package com.dranotec.heli_robo;

import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Describes a world map as a list of sectors.
 */
public final class WorldMapDescriptor extends GameObject {
    private ArrayList sectors;
    /**
     * Constructs a WorldMapDescriptor.
     */
    protected WorldMapDescriptor() {
        super("WorldMapDescriptor");
        sectors = new ArrayList();
    }
    /**
     * Returns the number of sectors described in this descriptor.
     *
     * @return the number of sectors carried by this descriptor
     */
    public final int getSectorCount() {
        return sectors.size();
    }
    /**
     * Returns the given sector.
     *
     * @param index the index of the sector to return
     * @return the indicated sector
     */
    public final SectorDescriptor getSector(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index < 0 || index >= sectors.size()) {
            return null;
        }
        return (SectorDescriptor)sectors.get(index);
    }
    /**
     * Attempts to find the indicated level in this descriptor. Returns null on fail.
     *
     * @param asset the level path to resolve
     * @return the indicated level's descriptor
     */
    public final LevelDescriptor findLevel(String asset) {
        // Linear search in sector order; the first level whose asset path matches is returned.
        Iterator i = sectors.iterator();
        while (i.hasNext()) {
            SectorDescriptor sd = (SectorDescriptor) i.next();
            Iterator i2 = sd.getLevelList().iterator();
            while (i2.hasNext()) {
                LevelDescriptor ld = (LevelDescriptor) i2.next();
                if (ld.getAsset().equals(asset)) {
                    return ld;
                }
            }
        }
        return null;
    }
    private static WorldMapDescriptor parseDescriptor(String data) {
        return parseInto(data, null);
    }
    /**
     * Parses the given data into the <code>id</code> descriptor, or into a new one if it is null.
     *
     * @param data the descriptor data to parse
     * @param id the reference descriptor
     * @return the result of the parse
     */
    public static WorldMapDescriptor parseInto(String data, WorldMapDescriptor id) {
        DataReader db = new DataReader(data);
        
        String tag = db.getHeader();
        // A wrong header dispatches an error report, but parsing still goes on with the rest of
        // the data.
        if (!tag.equals("<WorldMapDescriptor>")) {
            ErrorReport report = ErrorReport.create("data_cast_fail");
            report.setMessage("" + db.getHeader() + " =/= <WorldMapDescriptor>");
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", report);
        }
        
        // Parsing into an existing descriptor appends the new sectors to the ones it already
        // holds.
        WorldMapDescriptor d = id;
        if (d == null) {
            d = new WorldMapDescriptor();
        }
        while (db.hasNext()) {
            // Only sector tags are used, and the value after each one is read as that sector's
            // data.
            tag = db.next();
            if (tag.equals("sector")) {
                d.sectors.add(SectorDescriptor.fromData(db.next()));
            }
        }
        
        return d;
    }
    /**
     * Returns a copy of this object.
     * 
     * @return a copy of this object
     */
    @Override
    public final Copyable copy() {
        Copyable d = new WorldMapDescriptor();
        return this.copyInto(d);
    }
    @Override
    public final Copyable copyInto(Copyable d) {
        // A null target gets a fresh descriptor, so copyInto(null) behaves like copy.
        if (d == null) {
            d = new WorldMapDescriptor();
        }
        WorldMapDescriptor d0 = (WorldMapDescriptor) d;
        super.copyInto(d);
        
        //copy the sector list
        d0.sectors.clear();
        // Both descriptors then share the same SectorDescriptor objects, so a change to a sector
        // shows in both.
        d0.sectors.addAll(sectors); //deep copy not necessary
        
        return d;
    }
    /**
     * Returns a copy of this object.
     *
     * @return a copy of this object
     */
    @Override
    public final Object clone() {
        return this.copy();
    }
}
