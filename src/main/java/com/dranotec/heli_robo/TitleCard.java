/*
 * Builds a level title card: a name and a subtitle, each with a shadow child behind it, and a
 * divider bar that widens between them. Unless instant, the pieces slide into place over 3 s;
 * handleEvent then holds the card for 3 s once it reaches full opacity, fades and moves it away
 * over another 3 s, and removes it when that fade ends.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Text;
import com.dranotec.engine.Timer;

//title card thingie. simple.
/**
 * Title card view for levels. Typically shows for three seconds before fading.
 */
public final class TitleCard extends DrawableObject {
    private Text levelNameText;
    private Text subtitleText;
    private DrawableObject divider;
    /**
     * When true, every tween takes zero time and handleEvent passes all events straight to the
     * superclass.
     */
    private boolean instant;
    /**
     * Constructs a title card with the given level name and subtitle.
     *
     * @param levelName the level's title
     * @param subtitle the level's subtitle
     * @param instant true to show immediately with no tweening
     */
    protected TitleCard(String levelName, String subtitle, boolean instant) {
        super("title_card");
        this.instant = instant;
        float tweenDuration = 3.0f;
        if (instant) {
            tweenDuration = 0.0f;
        }
        
        //level name text
        levelNameText = new Text("level_name_text", Asset.get("fnt/mr_pixel_64"));
        levelNameText.setText(levelName);
        levelNameText.color.setRgba(255.0f, 247.0f, 232.0f, 1.0f);
        this.addChild(levelNameText);
        
        //the level name's shadow.
        Text levelNameTextShadow = new Text("level_name_text_shadow", Asset.get("fnt/mr_pixel_64"));
        levelNameTextShadow.setText(levelName);
        levelNameTextShadow.color.setRgba(95.0f, 0.0f, 192.0f, 1.0f);
        // Shadows sit at z -1 behind their parent and drift only a few pixels (4 for the name, 2
        // for the subtitle, 0.5 for the divider) to open their offset.
        levelNameTextShadow.location.set(0.0f, 0.0f, -1.0f);
        levelNameTextShadow.location.tweenTo(0.0f, 4.0f, -1.0f, tweenDuration, EaseType.EASEOUT);
        levelNameText.addChild(levelNameTextShadow);
        
        //level subtitle text
        subtitleText = new Text("level_subtitle_text", Asset.get("fnt/mr_pixel_32"));
        subtitleText.setText(subtitle);
        subtitleText.color.setRgba(255.0f, 247.0f, 232.0f, 1.0f);
        // The subtitle rises from y 150 to 100 while the divider rises from 100 to 50 and widens
        // from 200 to 800, so the divider stays between name and subtitle.
        subtitleText.location.set(0.0f, 150.0f);
        subtitleText.location.tweenTo(0.0f, 100.0f, 0.0f, tweenDuration, EaseType.EXPOOUT);
        this.addChild(subtitleText);
        
        //shadow
        Text subtitleTextShadow = new Text("level_subtitle_text_shadow", Asset.get("fnt/mr_pixel_32"));
        subtitleTextShadow.setText(subtitle);
        subtitleTextShadow.color.setRgba(95.0f, 0.0f, 192.0f, 1.0f);
        subtitleTextShadow.location.set(0.0f, 0.0f, -1.0f);
        subtitleTextShadow.location.tweenTo(0.0f, 2.0f, -1.0f, tweenDuration, EaseType.EASEOUT);
        subtitleText.addChild(subtitleTextShadow);
        
        //The divider
        divider = DrawableObject.create("divider");
        divider.graphics.setImage(Asset.get("gfx/pixel"));
        divider.color.setRgba(255.0f, 247.0f, 232.0f, 1.0f);
        divider.location.set(0.0f, 100.0f);
        divider.location.tweenTo(0.0f, 50.0f, 0.0f, tweenDuration, EaseType.EXPOOUT);
        divider.scale.set(200.0f, 8.0f);
        divider.scale.tweenTo(800.0f, 8.0f, tweenDuration, EaseType.EASEOUT);
        this.addChild(divider);
        DrawableObject dividerShadow = DrawableObject.create("divider_shadow");
        dividerShadow.graphics.setImage(Asset.get("gfx/pixel"));
        dividerShadow.color.setRgba(95.0f, 0.0f, 192.0f, 1.0f);
        dividerShadow.location.set(0.0f, 0.0f, -1.0f);
        dividerShadow.location.tweenTo(0.0f, 0.5f, -1.0f, tweenDuration, EaseType.EASEOUT);
        divider.addChild(dividerShadow);
    }
    @Override
    public final void handleEvent(Event e) {
        // When a colour tween ends at alpha exactly 1 the 3 s hold starts; an end at any other
        // alpha, such as the fade to 0 below, removes the card.
        if (e.type == EventType.GAME && !instant) {
            if (e.name.equals("reached_target_color")) {
                if (color.alpha == 1.0f) {
                    // The timer is named wait, matching the wait_timer_finish case below.
                    Timer t = new Timer("wait");
                    t.start(3.0f);
                    this.addChild(t);
                } else {
                    this.removeFromParent();
                }
                
                e.consume();
            } else
            if (e.name.equals("wait_timer_finish")) {
                // Fades to alpha 0 while moving to y -350 and z 9000 over the same 3 s; the end of
                // this colour tween leads back to the removal branch above.
                this.color.tweenTo(0, 0, 0, 0, 3.0f, EaseType.EASEIN);
                location.tweenTo(0.0f, -350.0f, 9000.0f, 3.0f, EaseType.EASEIN);
                
                e.consume();
            }
        }
        if (!e.isConsumed()) {
            super.handleEvent(e);
        }
    }
}
