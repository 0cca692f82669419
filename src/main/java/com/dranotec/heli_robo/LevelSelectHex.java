package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Text;

/**
 * A hex on the level select map.
 */
public final class LevelSelectHex extends DrawableObject {
    /**
     * The level's number.
     */
    public int levelNumber;
    
    /**
     * Hex above
     */
    public LevelSelectHex upNeighbor;
    /**
     * Hex below
     */
    public LevelSelectHex downNeighbor;
    /**
     * Hex to the left
     */
    public LevelSelectHex leftNeighbor;
    /**
     * Hex to the right
     */
    public LevelSelectHex rightNeighbor;
    
    private boolean highlighted;
    /**
     * Data descriptor for this hex.
     */
    public LevelDescriptor levelData;
    /**
     * Whether or not to force this hex to display unlocked.
     */
    public boolean forceUnlocked = false;
    /**
     * Constructor.
     * 
     * @param name the object name
     */
    protected LevelSelectHex(String name) {
        super(name);
        rightNeighbor = null;
        leftNeighbor = null;
        downNeighbor = null;
        upNeighbor = null;
        levelData = null;
    }
    /**
     * Updates the LevelSelect Hex.
     */
    @Override
    public final void update() {
        // Built once: LevelSelect sets its hexes up before it first refreshes the selection.
        if (destroyed || initialized) {
            return;
        }
        super.update();
        
        // levelData must be set before the first update, because its asset path is used to look up
        // the saved state. That state may be null, and the code below handles it.
        LevelSaveStatus p = LevelManager.findLevelState(levelData.getAsset());
        
        DrawableObject selected = DrawableObject.create("selected");
        this.addChild(selected);
        
        // For unlocked art, boss takes precedence over secret, and secret takes precedence over
        // the plain hex.
        if (forceUnlocked || (p != null &&
            (p.locked == false || p.cleared == true))) {
            if (levelData.isBoss()) {
                graphics.setImage(Asset.get("gfx/ui/level_select/boss_hex"));
                selected.graphics.setImage(Asset.get("gfx/ui/level_select/boss_hex_selected"));
            } else
            if (levelData.isSecret()) {
                graphics.setImage(Asset.get("gfx/ui/level_select/secret_hex"));
                selected.graphics.setImage(Asset.get("gfx/ui/level_select/secret_hex_selected"));
            } else {
                graphics.setImage(Asset.get("gfx/ui/level_select/hex"));
                selected.graphics.setImage(Asset.get("gfx/ui/level_select/hex_selected"));
            }
        }
        Text label = new Text("level_text", Asset.get("fnt/pixfont32"));
        label.scale.set(1.75f, 1.75f);
        // The label reads levelNumber-id, for example 3-2; secret levels show 3-X instead.
        label.setText("" + levelNumber + "-" + levelData.getId());
        label.location.set(8.0f, -8.0f, 1.0f);
        this.addChild(label);
        
        // This runs after the unlocked art, so a missing save state, or one that is locked and not
        // cleared, shows the locked hex and hides the label, unless forceUnlocked is set.
        if (!forceUnlocked && (p == null || (p != null && p.locked && !p.cleared))) {
            graphics.setImage(Asset.get("gfx/ui/level_select/locked_hex"));
            selected.graphics.setImage(Asset.get("gfx/ui/level_select/locked_hex_selected"));
            label.isInvisible = true;
        }
        
        if (levelData.isSecret()) {
            label.setText("" + levelNumber + "-X");
        }
        initialize();
    }
}
