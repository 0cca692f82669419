/*
 * Builds a menu entry from a UI template asset, writes the caption into its name and shadow texts,
 * and shows an energy value from 0 to 100 as a frame of the meter sprite on each tick.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.Range;
import com.dranotec.engine.Text;
import com.dranotec.engine.Value;

public final class CopterMenuItem extends DrawableObject {
    private String label;
    private DrawableObject meter;

    public Value energy; // 0-100

    public CopterMenuItem(String strCaption) {
        super("copter_menu_item");
        this.label = strCaption;
        DrawableObject template = (DrawableObject) Asset.load("dat/ui/copter_menu_item").get(0);
        // The template's contents are copied into this object, which supplies the copter_meter and
        // both name text children looked up next.
        template.copyInto(this);
        this.meter = this.getChildByName("copter_meter");
        Text nameText = (Text) this.getChildByName("copter_name_text");
        nameText.setText(strCaption);
        Text shadowText = (Text) this.getChildByName("copter_name_text_shadow");
        shadowText.setText(strCaption);

        this.energy = new Value("energy", 100f, Range.of(0f, 100f));
        this.addChild(this.energy);
    }

    public final String getLabel() {
        return this.label;
    }

    @Override
    public final void handleEvent(Event event) {
        // Only events that are not yet consumed are passed on to the parent class.
        if(!event.isConsumed()) super.handleEvent(event);
    }

    @Override
    public final void tick(float deltaTime) {
        super.tick(deltaTime);

        // The energy fraction picks a frame from 0 to frames minus 1, rounded up: with 11 frames,
        // energy 45 gives 0.45 * 10 = 4.5, so frame 5; energy 100 gives frame 10.
        int val = (int) Math.ceil(this.energy.getValue() / this.energy.getMaximum() * (this.meter.graphics.currentSprite.getFrameCount() - 1));
        this.meter.graphics.currentSprite.jumpToFrame(val);
    }
}
