package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * World map made of one node per sector of the world map descriptor.
 */
public final class WorldMap extends DrawableObject {
    private WorldMapDescriptor descriptor;
    private ArrayList sectorNodes;
    /**
     * Constructs a WorldMap.
     */
    protected WorldMap() {
        super("WorldMap");
        // The descriptor is entry 0 of the dat/worldmap asset, and the nodes follow its sector
        // order.
        descriptor = (WorldMapDescriptor) Asset.get("dat/worldmap").get(0);
        sectorNodes = new ArrayList();
        
        for (int i = 0; i < descriptor.getSectorCount(); ++i) {
            LevelSelect s = descriptor.getSector(i).buildNode();
            sectorNodes.add(s);
            this.addChild(s);
        }
    }
    /**
     * Updates the object.
     */
    @Override
    public final void update() {
        if (destroyed) {
            return;
        }
        super.update();
    }
    /**
     * Refreshes every sector node.
     */
    public final void refreshNodes() {
        // Refreshes the same nodes that were added as children in the constructor.
        Iterator i = sectorNodes.iterator();
        while (i.hasNext()) {
            ((LevelSelect)i.next()).recenter();
        }
    }
}
