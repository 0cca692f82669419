/*
 * Shows a game-over screen over a grayscale still of the last gameplay frame, with two red GAME
 * OVER banners scrolling in opposite directions and a prompt that fades in. The caller builds the
 * drawable holding that still and passes it to the constructor; onLoad adds it to the scene and
 * attaches a tint shader that fades from transparent to opaque grayscale over one second. onEvent
 * relies on mainText and leaving, which onLoad and the first accepted release set, so onLoad has
 * to run before input is handled. A release accepted after the prompt is fully opaque starts a
 * transition to a fresh GameplayScene.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.Text;
import com.dranotec.engine.TintShader;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.EaseType;

public final class GameOverScene extends Sprite {
    @Override
    protected void onLoad() {
        LevelManager.levelStarted = true;
        Engine.camera.unfollow();
        // Each tweenTo takes x, y, z and then a duration, as the 3 second banner tweens below
        // show, so a duration of 0 snaps both cameras to the origin at once.
        Engine.camera.location.tweenTo(0f, 0f, 1f, 0f, EaseType.CONSTANT);
        Engine.getCamera(1).location.tweenTo(0f, 0f, 1f, 0f, EaseType.CONSTANT);
        root.location.tweenTo(0f, 0f, 4939f, 0f, EaseType.CONSTANT);
        Engine.scene.add(root);
        Engine.scene.flush();

        // Starts at alpha 0 and tweens to alpha 1 over 1 second, so the grayscale tint fades in
        // over the captured frame.
        TintShader ts = new TintShader(1f, 1f, 1f, 0f);
        ts.tint.tweenTo(1f, 1f, 1f, 1f, 1f, EaseType.CONSTANT);
        ts.grayscale = true;
        root.addChild(ts);
        root.isInvisible = false;
        ts.active = true;

        DrawableObject press_start_container = DrawableObject.create("press_start_container");
        // Texts are spaced 1920/3 = 640 apart from -710, at x = -710, -70, 570 and 1210.
        for (int i = 0; i < 4; i++) {
            Text txt = new Text("press_start", Asset.load("fnt/mr_pixel_64"));
            txt.location.setPosition(-710f + i * 1920f/3f, 0f, 23000f);
            txt.setText("GAME OVER");
            txt.color.set(1f, 0f, 0f, 1f);
            press_start_container.addChild(txt);
        }
        // The height is read after all four texts are added, so it covers the whole row; both
        // banners and both backgrounds are sized from it.
        float h = press_start_container.getHeight();
        // Starting the origin 2h away and easing it to 0 over 1 second slides the banner in from
        // beyond the edge.
        press_start_container.origin.set(0f, -h * 2f);
        press_start_container.origin.tweenTo(0f, 0f, 0f, 1f, EaseType.EASEOUT);
        press_start_container.location.setPosition(0f, 540f - h, 23000f);
        // The banner travels exactly one text spacing (0 to -640) every 3 seconds, and REPEAT
        // restarts the tween. On each restart every text lands where its neighbour was, so the
        // scroll looks continuous.
        press_start_container.location.tweenTo(-640f, press_start_container.location.getY(), 23000f, 3f, EaseType.CONSTANT);
        press_start_container.location.tween.finishPolicy = FinishPolicy2.REPEAT;

        DrawableObject press_start_bg = DrawableObject.create("press_start_bg");
        press_start_bg.graphics.setAsset(Asset.load("gfx/pixel"));
        press_start_bg.color.set(0f, 0f, 0f, 0.6f);
        // The background is a child of the container, so it scrolls and slides in with the text;
        // 4000 units wide keeps it covering the view across the 640 unit travel.
        press_start_bg.scale.set(4000f, h * 2f);
        press_start_container.addChild(press_start_bg);

        DrawableObject press_start_container2 = DrawableObject.create("press_start_container2");
        // Starting at i = -1 gives x = -1350, -710, -70 and 570. This banner moves right by 640,
        // so the extra text on the left fills the gap it opens.
        for (int i = -1; i < 3; i++) {
            Text txt = new Text("press_start", Asset.load("fnt/mr_pixel_64"));
            txt.location.setPosition(-710f + i * 1920f/3f, 0f, 23000f);
            txt.setText("GAME OVER");
            txt.color.set(1f, 0f, 0f, 1f);
            press_start_container2.addChild(txt);
        }
        // Mirrors the top banner: a +2h origin offset eases to 0, so this one slides in from the
        // other side.
        press_start_container2.origin.set(0f, h * 2f);
        press_start_container2.origin.tweenTo(0f, 0f, 0f, 1f, EaseType.EASEOUT);
        press_start_container2.location.setPosition(0f, -540f + h, 23000f);
        press_start_container2.location.tweenTo(640f, press_start_container2.location.getY(), 23000f, 3f, EaseType.CONSTANT);
        press_start_container2.location.tween.finishPolicy = FinishPolicy2.REPEAT;

        DrawableObject press_start_bg2 = DrawableObject.create("press_start_bg2");
        press_start_bg2.graphics.setAsset(Asset.load("gfx/pixel"));
        press_start_bg2.color.set(0f, 0f, 0f, 0.6f);
        press_start_bg2.scale.set(4000f, h * 2f);
        press_start_container2.addChild(press_start_bg2);

        Engine.scene.add(press_start_container);
        Engine.scene.add(press_start_container2);

        Engine.scene.getLayerAt(23000f).setTag("no_glow");
        // The layers at z 23000 and 22999 are tagged no_glow and given layerIndex 1.
        Engine.scene.getLayerAt(23000f).layerIndex = 1;
        Engine.scene.getLayerAt(press_start_container.location.getZ() - 1f).setTag("no_glow");
        Engine.scene.getLayerAt(press_start_container.location.getZ() - 1f).layerIndex = 1;

        mainText = new Text("main_text", Asset.load("fnt/mr_pixel_64"), "Press any button to return to the world map.");
        // The prompt starts fully transparent and reaches alpha 1 after 0.5 seconds; onEvent waits
        // for exactly that alpha.
        mainText.color.set(1f, 1f, 0f, 0f);
        mainText.color.tweenTo(1f, 1f, 0f, 1f, 0.5f, EaseType.CONSTANT);
        mainText.location.setPosition(0f, 0f, 23000f);
        Engine.scene.add(mainText);
    }

    @Override
    protected void onUnload() {
    }

    @Override
    public void onEvent(Event ev) {
        // Matches any event whose name contains "_up", so a key release and a controller release
        // both count.
        if (ev.name.indexOf("_up") != -1) {
            // Input is ignored until the prompt's 0.5 second fade-in has reached full alpha, so a
            // release left over from play cannot skip the screen.
            // One transition only: later releases reach this scene while the map is shown.
            if (mainText.color.alpha == 1f && !leaving) {
                leaving = true;
                LevelManager.startTransition(new GameplayScene(), false, true);
                root.active = true;
                root.findChild("CTintShader").active = true;
            }
        }
    }

    /**
     * root holds the captured frame; GameplayScene.showGameOver creates it.
     */
    public GameOverScene(DrawableObject root) {
        super("SceneGameOver");
        this.root = root;
    }

    private DrawableObject root;
    private Text mainText;
    private boolean leaving;
}
