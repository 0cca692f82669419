/*
 * Runs a level. On entry it resets the engine, waits for the level asset, seeds the shared random
 * source, records or replays a replay, and starts the music. In attract mode
 * (LevelManager.skipIntro) it also shows scrolling PRESS START banners and plays random attract
 * sounds from onUpdate. onEvent sends system, controller, keyboard and game events to debug resets
 * that need -allowreset, to the F5/F6 record and replay toggles, and to the pause menu, level end
 * and game over flows. The static recording and restoring flags outlive an instance: a handler
 * sets them before a transition, and the new GameplayScene reads them in onEnter and onLoad.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.ScreenUtils;
import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FileUtil;
import com.dranotec.engine.Frame;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.InputManager;
import com.dranotec.engine.LoadState;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Units;
import com.dranotec.engine.Replay;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.AssetType;
import com.dranotec.engine.Text;
import com.dranotec.engine.AssetLoadThread;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.EaseType;
import com.dranotec.actor.HitData;

public final class GameplayScene extends Sprite {
    @Override
    protected void onLoad() {
        // While replaying, the replay is rewound and restarted, so playback begins from its first
        // recorded input.
        if (restoring) {
            Engine.getReplay().rewind();
            Engine.restartReplay();
        }
    }

    @Override
    protected void onUnload() {
    }

    public GameplayScene() {
        super("SceneGameplay");
        clearColor.set(0f, 0f, 0f, 1f);
        paused = false;

        GlowDraw glowdraw = new GlowDraw();
        addChild(glowdraw);
    }

    @Override
    public void onEnter() {
        // Engine.reset runs before super.onEnter, so the entry logic below starts from a reset
        // engine.
        Engine.reset();
        super.onEnter();
        Engine.camera.location.tweenTo(0f, 0f, 1f, 0f, EaseType.CONSTANT);
        Engine.camera.unfollow();

        // Title levels are replaced by the first level
        if (LevelManager.getCurrentLevel().indexOf("title_") != -1) {
            LevelManager.currentLevel = "dat/lvl/awakening";
        }

        String levelName = LevelManager.getCurrentLevel();

        // Wait for the level asset to finish loading
        while (Asset.getState(levelName) != LoadState.LOADED) {
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                System.err.println("Thread sleep interrupted");
                e.printStackTrace();
            }
        }

        Asset.processQueue();

        // Now check if load was successful
        Asset levelAsset = Asset.load(levelName);
        // A level asset that loaded but is bad quits the engine instead of starting the level.
        if (levelAsset.isBad()) {
            Logger.log("Bad level asset.");
            Engine.quit();
        }

        Engine.camera.location.pathStart = null;
        Engine.camera.location.pathEnd = null;
        Engine.camera.unfollow();
        Engine.camera.cameraDistance = 300f;

        // A fresh seed is used by default; replay playback swaps in the recorded seed, so
        // Geometry's random values match the recording.
        long seed = System.nanoTime();

        if (restoring) {
            // The copter form comes from the player_form property written when the replay was
            // recorded. Enum.valueOf throws IllegalArgumentException if the stored name matches no
            // MocopterType.
            LevelManager.startMocopter = MocopterType.valueOf((String)Engine.getReplay().getProperty("player_form"));
            seed = Engine.getReplay().initialRandomSeed;
            Engine.getReplay().enabled = false;
        }

        // Start new replay
        if (recording) {
            // A new replay stores the level and the seed before the level is built, so playback
            // can rebuild the same start.
            Replay replay = new Replay("replay");
            replay.levelId = LevelManager.currentLevel;
            Engine.setReplay(replay);
            replay.initialRandomSeed = seed;
        }

        // Seeding has to come before resetLevelState, so the level is set up from this seed.
        Geometry.setSeed(seed);

        LevelManager.resetLevelState();

        // The copter of the new replay is made now, so its form is stored and recording starts.
        if (recording) {
            Replay replay = Engine.getReplay();
            replay.setProperty("player_form", Mocopter.instances.get(0).getMocopterType().toString());
            Engine.startRecording();
        }

        // The timing overlay GlowDraw hides while it draws; shown with -map, as on the title.
        if (Engine.scene.find("fps_counter") == null) {
            com.dranotec.engine.FrameStats fpsCounter = new com.dranotec.engine.FrameStats(Asset.load("fnt/default_ui"));
            fpsCounter.scale.set(0.35f, 0.35f);
            fpsCounter.isInvisible = !Engine.args.contains("-map");
            Engine.scene.add(fpsCounter);
        }

        SoundPlayer.stopByName("main");
        // Any running "main" music is stopped, then recreated at volume 0 and faded to full over 2
        // seconds.
        SoundPlayer mainPlayer = SoundPlayer.create("main", Asset.load("snd/music/main"));
        mainPlayer.setVolume2(0f);
        mainPlayer.fadeTo(1.0f, 2.0f, EaseType.CONSTANT);
        SoundPlayer.play2(mainPlayer);

        if (LevelManager.skipIntro) {
            // Attract mode forces the controller scheme; returnToMenu restores the saved scheme.
            savedInput = LevelManager.controlScheme;
            LevelManager.controlScheme = InputType.CONTROLLER;
            DrawableObject press_start_container = DrawableObject.create("press_start_container");
            for (int i = 0; i < 4; i++) {
                Text txt = new Text("press_start", Asset.load("fnt/mr_pixel_64"));
                txt.location.setPosition(-710f + i * 1920f/3f, 0f, 23000f);
                txt.setText("PRESS START");
                txt.color.set(1f, 1f, 0f, 1f);
                press_start_container.addChild(txt);
            }
            // getHeight() * 2 / 2 is just the height, so the banner sits at y = 540 - height, as
            // in GameOverScene.
            press_start_container.location.setPosition(0f, 540f - press_start_container.getHeight() * 2f / 2f, 23000f);
            press_start_container.location.tweenTo(-640f, press_start_container.location.getY(), 23000f, 3f, EaseType.CONSTANT);
            press_start_container.location.tween.finishPolicy = FinishPolicy2.REPEAT;

            DrawableObject press_start_container2 = DrawableObject.create("press_start_container2");
            // i runs from -1 because this banner scrolls right by 640 each cycle; see the matching
            // loop in GameOverScene.
            for (int i = -1; i < 3; i++) {
                Text txt = new Text("press_start", Asset.load("fnt/mr_pixel_64"));
                txt.location.setPosition(-710f + i * 1920f/3f, 0f, 23000f);
                txt.setText("PRESS START");
                txt.color.set(1f, 1f, 0f, 1f);
                press_start_container2.addChild(txt);
            }
            press_start_container2.location.setPosition(0f, -540f + press_start_container.getHeight() * 2f / 2f, 23000f);
            press_start_container2.location.tweenTo(640f, press_start_container2.location.getY(), 23000f, 3f, EaseType.CONSTANT);
            press_start_container2.location.tween.finishPolicy = FinishPolicy2.REPEAT;


            Engine.scene.add(press_start_container);
            Engine.scene.add(press_start_container2);
            Engine.scene.getLayerAt(23000f).setTag("no_glow");
            Engine.scene.getLayerAt(23000f).layerIndex = 1;

            DrawableObject press_start_bg = DrawableObject.create("press_start_bg");
            // Unlike in GameOverScene, the backgrounds are added to the scene, not to the
            // containers. They stay fixed at x 0, 1920 wide, one z unit below the scrolling text.
            press_start_bg.location.setPosition(0f, press_start_container.location.getY(), press_start_container.location.getZ() - 1f);
            press_start_bg.graphics.setAsset(Asset.load("gfx/pixel"));
            press_start_bg.color.set(0f, 0f, 0f, 0.6f);
            press_start_bg.scale.set(1920f, press_start_container.getHeight() * 2f);
            Engine.scene.add(press_start_bg);

            DrawableObject press_start_bg2 = DrawableObject.create("press_start_bg2");
            press_start_bg2.location.setPosition(0f, press_start_container2.location.getY(), press_start_container2.location.getZ() - 1f);
            press_start_bg2.graphics.setAsset(Asset.load("gfx/pixel"));
            press_start_bg2.color.set(0f, 0f, 0f, 0.6f);
            press_start_bg2.scale.set(1920f, press_start_container2.getHeight() * 2f);
            Engine.scene.add(press_start_bg2);

            Engine.scene.getLayerAt(press_start_container.location.getZ() - 1f).setTag("no_glow");
            Engine.scene.getLayerAt(press_start_container.location.getZ() - 1f).layerIndex = 1;
        }
    }

    @Override
    public void onExit() {
        super.onExit();
    }

    @Override
    public void onEvent(Event ev) {
        if (ev.type == EventType.SYSTEM) {
            // The end of a camera follow enables collision pair 0.
            if (ev.name.equals("camera_follow_finish")) {
                CollisionSystem.enablePair(0);
                ev.markHandled();
            }
            else if (ev.name.equals("replay_end")) {
                returnToMenu();
                ev.consume();
            }
        }

        if (ev.type == EventType.CONTROLLER) {
            if (ev.name.equals("start_up")) {
                // Start resets to the title only if controller 0 reports pressed and -allowreset
                // was given; otherwise, in attract mode, Start leaves to the title. Either way,
                // start_up is consumed.
                if (InputManager.getController(0).pressed && Engine.args.contains("-allowreset")) {
                    Engine.camera.unfollow();
                    Engine.camera.location.pathStart = Engine.camera.location.pathEnd = null;
                    Engine.camera.location.tweenTo(0f, 0f, 1f, 0f, EaseType.CONSTANT);
                    LevelManager.cleanup();
                    LevelManager.startTransition(new TitleScene(), false, false);
                    ev.consume();
                }
                else if (LevelManager.skipIntro) {
                    SoundPlayer sound = SoundPlayer.create("start", Asset.load("snd/sfx/level_select"));
                    SoundPlayer.play2(sound);
                    returnToMenu();
                }

                ev.consume();
            }
            else if (ev.name.equals("r1_up")) {
                // R1 with the same conditions restarts the current level instead of going to the
                // title.
                if (InputManager.getController(0).pressed && Engine.args.contains("-allowreset")) {
                    Engine.camera.unfollow();
                    Engine.camera.location.pathStart = Engine.camera.location.pathEnd = null;
                    Engine.camera.location.tweenTo(0f, 0f, 1f, 0f, EaseType.CONSTANT);

                    LevelManager.cleanup();
                    LevelManager.startTransition(new GameplayScene(), false, false);
                    ev.consume();
                }
            }
            else if (ev.name.equals("east_up")) {
            }
        }

        if (ev.type == EventType.KEYBOARD) {
            // The keyboard reset needs only -allowreset, with no controller check.
            if (ev.name.equals("r_up")) {
                if (Engine.args.contains("-allowreset")) {
                    Engine.camera.unfollow();
                    Engine.camera.location.pathStart = Engine.camera.location.pathEnd = null;
                    Engine.camera.location.tweenTo(0f, 0f, 1f, 0f, EaseType.CONSTANT);

                    LevelManager.cleanup();
                    LevelManager.startTransition(new TitleScene(), false, false);
                    ev.consume();
                }
            }
            else if (ev.name.equals("k_up")) {
                if (Mocopter.instances.size() > 0) {
                    Mocopter m = Mocopter.instances.get(0);
                    // Deals 999 damage to the first copter.
                    m.takeDamage(new HitData(999f));
                }
            }
            else if (ev.name.equals("g_up")) {
                ev.consume();
                showGameOver();
            }

            if (ev.name.equals("f5_up")) {
                if (!Engine.isReplaying()) {
                    // A recording begins with a restarted level. The flag is static, so the new
                    // scene's onEnter reads it and creates the replay.
                    if (!Engine.isRecording()) {
                        // A recording starts with its level: the restarted level's onEnter makes it.
                        recording = true;
                        LevelManager.startTransition(new GameplayScene(), false, false);
                    }
                    else {
                        Engine.stopRecording();
                        recording = false;

                        Replay replay = Engine.getReplay();
                        // The stopped recording is saved as "replay_" + timestamp + ".dat".
                        replay.name = "replay_" + Logger.timestamp();
                        FileUtil.save(replay.name + ".dat", replay);
                    }
                }
                ev.consume();
            }

            if (ev.name.equals("f6_up")) {
                // F6 works only while not recording and once a replay exists. It starts playback
                // by restarting the level with restoring set, or stops a playback already running.
                if (!Engine.isRecording() && Engine.getReplay() != null) {
                    if (!Engine.isReplaying()) {
                        LevelManager.startTransition(new GameplayScene(), false, false);
                        // Set after startTransition is requested; the new scene's onEnter reads it
                        // later.
                        restoring = true;
                    }
                    else {
                        Engine.stopReplaying();
                        restoring = false;
                    }
                }
                ev.consume();
            }

            // Only from play: over a dialog (the pause menu, the copter select) ESC is the dialog's.
            if (ev.name.equals("escape_up") && Engine.scene.findLayer(50000f) == null) {
                openPauseMenu();
                ev.consume();
            }
            else if (ev.name.equals("f10_up") && !Mocopter.instances.isEmpty() && Mocopter.instances.get(0).isControllable) {
                // the copter select dialog; it takes control until it closes
                Engine.scene.add(new CharacterSelectDialog(Mocopter.instances.get(0)));
                ev.consume();
            }
            else if (ev.name.equals("enter_up")) {
                if (LevelManager.skipIntro) {
                    SoundPlayer sound = SoundPlayer.create("start", Asset.load("snd/sfx/level_select"));
                    SoundPlayer.play2(sound);
                    returnToMenu();
                    ev.consume();
                }
            }
        }

        if (ev.type == EventType.GAME) {
            if (ev.name.equals("sound_stop")) {
                SoundPlayer sound = (SoundPlayer)ev.data;
                // Only the end-of-level sound moves on. One named level goes back to the title;
                // every other level fades the music out over 2 seconds and transitions to a new
                // GameplayScene.
                if (sound.getName().equals("level_end_sound")) {
                    if (LevelManager.currentLevel.equals("dat/lvl/experimental_robotics_1a")) {
                        LevelManager.startTransition(new TitleScene(), false, false);
                    } else {
                        SoundPlayer.get("main").fadeTo(0.0f, 2f, EaseType.CONSTANT);

                        // Load next level asset
                        if (Asset.getState(LevelManager.getCurrentLevel()) != LoadState.LOADED) {
                            // Loading starts on a separate thread, so the next scene's onEnter
                            // wait loop can finish.
                            AssetLoadThread levelLoadThread = new AssetLoadThread(LevelManager.getCurrentLevel());
                            levelLoadThread.start();
                        }

                        LevelManager.startTransition(new GameplayScene(), false, true);
                    }
                    ev.consume();
                }
            }
            else if (ev.name.equals("grabbed_floppy")) {
                // The floppy ends the level: the warp grows over the player, and its last crash
                // plays level_end_sound.
                WarpEffect warp = new WarpEffect();
                warp.target = Mocopter.instances.get(0);
                // The warp starts at the player's x and y at z 2000 and grows from scale 0 to 1
                // over 0.5 seconds.
                warp.location.set(warp.target.location.getX(), warp.target.location.getY(), 2000f);
                warp.scale.set(0f, 0f);
                warp.scale.tweenTo(1f, 1f, 0.5f, EaseType.EXPOOUT);
                Engine.scene.add(warp);
                ev.consume();
            }
            else if (ev.name.equals("player_respawn")) {
                // In attract mode a respawn ends the demo and returns to the title.
                if (LevelManager.skipIntro) {
                    returnToMenu();
                    ev.consume();
                }
            }
            else if (ev.name.equals("game_over")) {
                showGameOver();
                ev.consume();
            }
        }

        // Events no branch consumed go to the base Sprite handling.
        if (!ev.isConsumed()) {
            super.onEvent(ev);
        }
    }

    @Override
    public void onUpdate(float dt) {
        super.onUpdate(dt);
        if (LevelManager.skipIntro) {
            // In attract mode the starting lives are reset to the default on every frame.
            LevelManager.startingLives = LevelManager.defaultLives;
            if (!SoundPlayer.isPlaying("attract_sound")) {
                // Play a random attract sound, never the same one twice in a row
                attractTimer -= dt;
                if (attractTimer <= 0f) {
                    // On the first pick lastAttract is -1, so next = 1, the loop does not run, and
                    // attract_1 plays. Later, next starts equal to lastAttract, so the loop
                    // redraws from 0 to 9 until it differs.
                    int next = lastAttract == -1 ? 1 : lastAttract;
                    while (next == lastAttract) {
                        next = 0 + (int)Math.floor(Math.random() * 10);
                    }
                    SoundPlayer sound = SoundPlayer.create("attract_sound", Asset.load("snd/sfx/attract/attract_" + next));

                    if (Engine.args.contains("-high_volume_attract")) {
                        sound.setVolume2(1f);
                    }
                    else {
                        sound.setVolume2(0.5f);
                    }

                    SoundPlayer.play2(sound);
                    // The next sound comes 4 + [0, 2) seconds later, so 4 to 6 seconds after this
                    // one; the first waits the initial 7 seconds.
                    attractTimer = attractMinDelay + (float)Math.random() * attractDelayRange;
                    lastAttract = next;
                }
            }
        }
    }

    private static void pause() {
        Engine.scene.setState("paused");
    }

    private static void openPauseMenu() {
        PauseMenu pauseMenu = new PauseMenu();
        Engine.scene.add(pauseMenu);
        // The scene is flushed right after the menu is added.
        Engine.scene.flush();
    }

    /**
     * Leaves a level or attract mode for the title. It restores the control scheme, stops any
     * replay, clears attract mode and the restoring flag, and resets input so a held key does not
     * carry into the title. Any attract sound fades out over 1.5 seconds.
     */
    private void returnToMenu() {
        if (savedInput != null) {
            LevelManager.controlScheme = savedInput;
        }
        Engine.stopReplaying();
        LevelManager.skipIntro = false;
        restoring = false;
        Engine.camera.unfollow();
        LevelManager.startMocopter = null;
        LevelManager.startZoomTransition(new TitleScene(), true);
        InputManager.clearKeys();
        InputManager.updateControllers();
        if (SoundPlayer.get("attract_sound") != null) {
            SoundPlayer.get("attract_sound").fadeTo(0.f, 1.5f, EaseType.CONSTANT);
        }
    }

    private static void showGameOver() {
        // Reads the current framebuffer into a texture. The pixmap is only needed to build the
        // texture and is freed right after.
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, Units.screenWidth(), Units.screenHeight());
        Texture lastTexture = new Texture(pixmap);
        pixmap.dispose();
        DrawableObject root = DrawableObject.create("screen");
        root.graphics.setAsset(Asset.create("tex", AssetType.TEXTURE, new Frame("tex", lastTexture)));
        // Scaling by 1 over the world size turns the screen-sized texture into world units; the
        // negative y flips the image vertically.
        root.scale.set(1f/Units.worldWidth(), -1f/Units.worldHeight());
        Engine.pushScene(new GameOverScene(root));
    }

    /**
     * Static so the flags survive the transitions that create new GameplayScene instances.
     */
    public static boolean recording = false;
    public static boolean restoring = false;
    public boolean paused;

    /**
     * Attract mode waits 7 seconds before the first sound; later gaps use the min delay plus a
     * random range.
     */
    private float attractTimer = 7f;
    private float attractMinDelay = 4f;
    private float attractDelayRange = 2f;
    private int lastAttract = -1;
    /**
     * The control scheme attract mode replaced; it stays null outside attract mode.
     */
    private InputType savedInput;
}
