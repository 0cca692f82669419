/*
 * Runs the title screen as a persistent sprite scene: onLoad sets up units and an FPS counter and
 * either adds the logo scene or calls buildScene at once, and a later delayed_init event also
 * calls buildScene. buildScene places the background, logo, music, tutorial instruction text and
 * version and website texts, then runs a one-time update check and demo notice. onEvent rewrites
 * the instruction text as the player flies through tutorial areas and starts gameplay on request.
 * onUpdate keeps that text beside the player and plays a random replay once the screen sits idle,
 * with uiReady gating input handling and replays.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.AssetLoadThread;
import com.dranotec.engine.ReleaseStage;
import com.dranotec.engine.Camera;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FileUtil;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.FrameStats;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.HorizontalAlign;
import com.dranotec.engine.LogLevel;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Menu;
import com.dranotec.engine.Replay;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Segment;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.SourceMatch;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.UntiedLogoScene;
import com.dranotec.engine.Text;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Units;
import com.dranotec.engine.VerticalAlign;
import com.dranotec.a.collision.ContactPair;

public final class TitleScene extends Sprite {

  public static boolean debugFlag = false;

  private DrawableObject   titleRoot;
  /**
   * uiReady turns true only in buildScene; titleActive drops to false once a switch to gameplay
   * starts, which stops idle replays.
   */
  private boolean uiReady, introPlayed, titleActive = true;
  /**
   * Static so the next TitleScene instance still avoids repeating the replay shown last; -1 means
   * none has played yet.
   */
  private static int lastReplayIndex = -1;
  private Text instructionsText;
  private boolean showHomepageLink = true, replayRequested;
  /**
   * idleTimer collects update deltas while replays are allowed; reaching idleThreshold (25) starts
   * a replay.
   */
  private float idleTimer = 0, idleThreshold = 25f;
  /**
   * Both flags are static, so the update check and the demo notice happen at most once per
   * process, however often the title scene is rebuilt.
   */
  private static boolean noticeShown = false;
  private static boolean updateChecked = false;

  public TitleScene() {
    super("SceneTitle");
    persistent = true;

    uiReady = false;

    clearColor.set(0f, 0f, 0f, 1f);
  }

  @Override
  public final void onEnter() {
    super.onEnter();

    // add hud cam
    Camera hud_cam = new Camera("hud_cam", 1920f, 1080f);
    // The HUD camera is registered at index 1, the index later given to layer 999 and the website
    // text.
    Engine.addCamera(1, hud_cam);

    // A new PreloadThread is registered as a JVM shutdown hook each time the scene is entered.
    Runtime.getRuntime().addShutdownHook(new PreloadThread());
    // see if we have a manual level flag
    if (Engine.args.indexOf("-map") != -1) {
      // With -map the title is skipped: the argument after -map, which must be present, becomes
      // the current level, loads on its own thread and gameplay starts at once, with the FPS
      // counter shown.
      Engine.scene.find("fps_counter").isInvisible = false;
      LevelManager.init();
      Logger.log("Manual level flag detected.");
      LevelManager.manualLevel = Engine.args.get(Engine.args.indexOf("-map") + 1);
      Logger.log("Manual level is set, will load " + LevelManager.manualLevel);

      LevelManager.currentLevel = LevelManager.manualLevel;
      AssetLoadThread loadThread = new AssetLoadThread(LevelManager.manualLevel);
      loadThread.start();

      LevelManager.startTransition(new GameplayScene(), true, false);
    }
  }

  @Override
  public final void onLoad() {

    Logger.level = LogLevel.MINOR;

    // set up screen units
    Units.init(1920, 1080, true);

    // make sure these are around
    if (Engine.scene.find("fps_counter") == null) {
      // Created only when missing, so reloading the title does not stack counters; it starts
      // hidden and -map reveals it.
      FrameStats fps_counter = new FrameStats(Asset.load("fnt/default_ui"));
      fps_counter.scale.set(0.35f, 0.35f);
      Engine.scene.add(fps_counter);
      fps_counter.isInvisible = true;
    }

    if (!UntiedLogoScene.started) {

      // On the first load the logo scene plays instead, and buildScene then runs only through the
      // delayed_init event.
      UntiedLogoScene logo = new UntiedLogoScene("utglogo");

      Engine.scene.add(logo);

    }
    else buildScene();
  }

  @Override
  public final void onUnload() {
  }

  // used to include stuff that only loads up if the logo doesnt.
  private void buildScene() {

    // Setting uiReady first lets input and replay handling start as soon as the scene is built.
    uiReady = true;
    Engine.camera.location.moveTo(0, 0, 1, 0, EaseType.CONSTANT);

    SoundPlayer.stopAll();

    // make sure flags are in proper state.
    LevelManager.init();

    DrawableObject bg = DrawableObject.create("bg");
    bg.graphics.setImage(Asset.load("gfx/ui/logo/bg"));
    bg.location.set(0, 0, -100);
    bg.color.set(1, 1, 1, 0);
    bg.color.tweenTo(1, 1, 1, 1, 5, EaseType.EXPOOUT);
    Engine.scene.add(bg);

    DrawableObject logo = DrawableObject.create("logo");
    logo.graphics.setImage(Asset.load("gfx/ui/atmocopter_logo_with_bg"));
    logo.location.set(0, 2, 3000);
    Engine.scene.add(logo);
    // Layer 3000 holds the logo and is kept out of the glow pass.
    Engine.scene.getLayer(3000).addTag("no_glow");

    addChild(new TitleSceneObject());
    // preload shit we're gonna need
    Asset.load("gfx/tilesets/alpha_packed.txt");
    // Packed sheets and the current level are loaded now so gameplay finds them ready.
    Asset.load("gfx/packed/objects_packed.txt");
    Asset.load("gfx/packed/player_packed.txt");
    Asset.load("gfx/packed/effect_packed.txt");
    Asset.load(LevelManager.getCurrentLevel());

    // resetLevelState runs with manualLevel cleared and the saved value is put back afterwards, so
    // the -map choice outlives the reset.
    String manualLevel = LevelManager.manualLevel;
    LevelManager.manualLevel = null;
    LevelManager.resetLevelState();
    LevelManager.manualLevel = manualLevel;

    // make sure we're where we need to be;
    Engine.camera.snap();

    // A manual level, or else the first level while it is not cleared, starts loading in the
    // background.
    if (LevelManager.manualLevel != null) {
      Logger.log("Manual level is set, will load " + LevelManager.manualLevel);
      AssetLoadThread loadThread = new AssetLoadThread(LevelManager.manualLevel);
      loadThread.start();
    }
    else if (!LevelManager.findLevelState("dat/lvl/awakening").cleared) {
      AssetLoadThread loadThread = new AssetLoadThread("dat/lvl/awakening");
      loadThread.start();
    }


    // hook up some sound
    SoundPlayer music = SoundPlayer.create("main", Asset.load("snd/music/main"));
    music.setVolume2(1);
    SoundPlayer.play2(music);

    // create the controls interface
    Engine.scene.getLayer(8000).addTag("no_glow");
    // The scene's existing object named text becomes the instruction text; removing it, flushing,
    // setting z to 8000 and adding it back moves it onto the no_glow layer 8000, each flush
    // applying the change at once.
    instructionsText = (Text)Engine.scene.find("text");
    instructionsText.color.set(1, 1, 1, 1);
    instructionsText.active = false;
    Engine.scene.remove(instructionsText);
    Engine.scene.flush();
    instructionsText.location.set(instructionsText.location.getX(), instructionsText.location.getY(), 8000);
    instructionsText.name = "instructions_text";
    Engine.scene.add(instructionsText);
    Engine.scene.flush();
    instructionsText.active = true;
    instructionsText.scale.tweenTo(1.2f, 1.2f, 0.5f, EaseType.HERMITE);
    // REVERSE makes the 1.2x scale tween play back, so the text pulses.
    instructionsText.scale.tween.finishPolicy = FinishPolicy2.REVERSE;


    // It stays hidden and inactive until any source fires save_meter_done; the local show trigger
    // then re-enables stepping and visibility.
    instructionsText.active = false;
    instructionsText.isInvisible = true;
    instructionsText.addTrigger(new Trigger("show", new Event(null, EventType.GAME, "save_meter_done"), new Event[] {
        new Event(instructionsText, EventType.GAME, "set_step_enabled", true),
        new Event(instructionsText, EventType.GAME, "set_is_invisible", false)
    }, Scope.LOCAL));
    instructionsText.getTrigger("show").source = SourceMatch.ANY;
    // Registering for GAME events lets the trigger receive save_meter_done.
    Event.register(instructionsText, EventType.GAME);

    // The start object stays transparent until the second tutorial area fades it in.
    Engine.scene.find("start").color.set(1, 1, 1, 0);

    Engine.scene.getLayer(999).addTag("no_glow");
    // The version and homepage texts are drawn with the HUD camera, whose 1920x1080 view stays put
    // while the main camera follows the copter.
    Engine.scene.getLayer(999).layerIndex = 1;

    // version info
    Text version = new Text("version", Asset.load("fnt/default_sys"));
    // Release builds show only the version; other stages add the stage name, with underscores
    // turned into hyphens, and the build number.
    if (FileUtil.buildInfo.getBuildType() == ReleaseStage.RELEASE) {
      version.setText("Version " + FileUtil.buildInfo.getVersion());
    } else {
      version.setText("Version " + FileUtil.buildInfo.getVersion() + " " + FileUtil.buildInfo.getBuildType().toString().replace("_", "-") + " Build " + FileUtil.buildInfo.getBuildNumber());
    }

    version.setAlign(HorizontalAlign.LEFT, VerticalAlign.BOTTOM);
    // Half the camera width and height place the text at a corner of the view; the website text
    // below uses the opposite horizontal sign.
    version.location.set(-Engine.camera.getWidth() / 2f, Engine.camera.getHeight() / 2f, 999);
    version.scale.set(0.75f, 0.75f);
    Engine.scene.add(version);

    Text text2 = new Text("website", Asset.load("fnt/default_sys"));
    text2.setAlign(HorizontalAlign.RIGHT, VerticalAlign.BOTTOM);
    text2.setText("Steam Greenlight Public Demo Build\nPress HOME or START to go to the Atmocopter homepage.");
    text2.scale.set(0.75f, 0.75f);
    text2.location.set(Engine.camera.getWidth() / 2f, Engine.camera.getHeight() / 2f, 999);
    // Its button reads the mouse through the HUD camera too.
    text2.layerIndex = 1;
    // GUI events whose source is named website are handled in onEvent once uiReady is set.
    Menu websiteButton = Menu.create();
    websiteButton.throwGlobalEvents = true;
    text2.addChild(websiteButton);
    Engine.scene.add(text2);

    // DEMO NOTICE
   boolean safeToDisplay = true;
    // If an update is already downloaded, an update event is sent at once; otherwise a check runs,
    // and when it finds one the notice is held back and a yes/no dialog appears whose cancel fires
    // show_notice, so the notice follows it.
    if (!updateChecked) {
      updateChecked = true;

      if (!Engine.updateReady) {
        Engine.checking = false;
        Engine.awaitingUpdate = true;
        Engine.checkUpdates();
        if (Engine.updateAvailable) {
          safeToDisplay = false;
          Engine.awaitingUpdate = false;
          DialogYesNo temp = new DialogYesNo("update_dialog");
          temp.fading = false;
          temp.setText("An update is available!\nUpdate now?");
          temp.setListener(new Event(temp, EventType.NETWORK, "update"));
          temp.setCancelListener(new Event(null, EventType.GAME, "show_notice"));
          Engine.scene.add(temp);
          Engine.scene.flush();
        }
      } else {
        Event.send(new Event(null, EventType.NETWORK, "update"));
      }
    }

    // The notice is skipped with -controller, while the update dialog is up, or once shown; it is
    // stacked with a control selection dialog.
    if (!Engine.args.contains("-controller") && safeToDisplay && !noticeShown) {
      noticeShown = true;
      DialogOk dok = new DialogOk("dialog");
      dok.setText("NOTICE:\nThis is a demo, not a finished product.\nMany things will change before the final release.");
      Engine.scene.add(dok);
      dok.stackOn(new ControlSelectDialog("dialog"));
    }
  }

  private static void resetStatics() {
  }

  @Override
  public final void onEvent(Event event) {

    if (event.name.equals("mouse_move")) {
      // mouse_move carries a Segment; an object named tester is moved to its first point and its
      // position and bounds are printed to stderr.
      Segment line = (Segment)event.data;
      DrawableObject obj;
      if ((obj = Engine.scene.find("tester")) != null) {
        obj.location.set(line.first.getX(), line.first.getY());

        System.err.println("TESTER LOC: " + obj.location.getX() + ", " + obj.location.getY());
        System.err.println("TESTER BOUNDS: " + obj.getMinY() + ", " + obj.getMaxY() + ", " + obj.getMinX() + ", " + obj.getMaxX());
      }
    }

    if (event.type == EventType.GAME) {
      if (event.name.equals("delayed_init")) {
        // delayed_init builds the scene when the logo scene ran first.
        buildScene();
        event.consume();
      }
      else if (event.name.equals("game_preload")) {
        // game_preload zooms into a fresh TitleScene.
        LevelManager.startZoomTransition(new TitleScene(), true);
      }
      else if (event.name.equals("show_notice")) {
        // show_notice, sent when the update dialog is cancelled, shows the notice only if it has
        // not been shown yet.
        if (!noticeShown) {
          noticeShown = true;
          DialogOk dok = new DialogOk("dialog");
          dok.setText("NOTICE:\nThis is a demo, not a finished product.\nMany things will change before the final release.");
          Engine.scene.add(dok);
          dok.stackOn(new ControlSelectDialog("dialog"));
          event.consume();
        }
      }
      else if (event.name.equals("collision")) {
        ContactPair contact = (ContactPair)event.data;
        // Only collisions whose first body is the player count; each trigger area is removed on
        // contact, so its text changes just once.
        if (contact.bodyA == Engine.scene.find("player")) {
          if (contact.bodyB.name.equals("text_change_area_1")) {
            contact.bodyB.removeFromParent();

            switch (LevelManager.controlScheme) {
              case KEYBOARD:
                instructionsText.setText("Use left/right arrows while holding up\nto steer.");
              break;
              case CONTROLLER:
                instructionsText.setText("Use left stick while holding R2 to steer.");
              break;
              case MOUSE:
                instructionsText.setText("Click and hold to the left or right\nof your robot to steer.");
              break;
              case TOUCH:
                instructionsText.setText("Tap + hold to the left or right\nof your robot to steer.");
              break;
            }
            event.consume();
          } else if (contact.bodyB.name.equals("text_change_area_2")) {
            contact.bodyB.removeFromParent();

            switch (LevelManager.controlScheme) {
              case KEYBOARD:
                instructionsText.setText("Hold spacebar to open your arms, release to close.\nYou can pick things up.");
              break;
              case CONTROLLER:
                instructionsText.setText("Hold X to open your arms, release to close.\nYou can pick things up.");
              break;
              case MOUSE:
                instructionsText.setText("Click below your robot to open the arms, click again to close.\nYou can pick things up.");
              break;
              case TOUCH:
                instructionsText.setText("Tap below your robot to open the arms, tap again to close.\nYou can pick things up.");
              break;
            }

            // After the second area the instructions fade out over 15 and the start object fades
            // in over 10.
            instructionsText.color.tweenTo(instructionsText.color.red, instructionsText.color.green, instructionsText.color.blue, 0, 15.0f, EaseType.EASEIN);
            Engine.scene.find("start").color.tweenTo(1, 1, 1, 1, 10, EaseType.EASEIN);
            event.consume();
          }
        }
      }
    }

    // The names here differ from those above, so each GAME event matches one branch at most.
    if (event.type == EventType.GAME) {

      if (event.name.equals("show_stuff")) {
        event.consume();
      }
      else if (event.name.equals("goto_gameplay")) {
        titleActive = false;
        // The third argument passes whether the first level is cleared.
        LevelManager.startTransition(new GameplayScene(), true, LevelManager.findLevelState("dat/lvl/awakening").cleared);
        event.consume();
      }
      else if (event.name.equals("logo_animation_finish")) {
        // make prompt visible
        Engine.scene.find("press_enter").isInvisible = false;
        event.consume();
      }
      else if (event.name.equals("switch_press")) {
        titleActive = false;
        // switch_press also fades the main music to silence over 2.
        SoundPlayer.get("main").fadeTo(0, 2, EaseType.CONSTANT);
        LevelManager.startTransition(new GameplayScene(), true, LevelManager.findLevelState("dat/lvl/awakening").cleared);
        event.consume();
      }
      else if (event.name.equals("set_control_type")) {
        // set_control_type carries an InputType and sets the first instruction; mouse and touch
        // also switch Units to that input.
        LevelManager.controlScheme = (InputType)event.data;

        switch (LevelManager.controlScheme) {
          case KEYBOARD: instructionsText.setText("Use up arrow to fly."); break;
          case CONTROLLER: instructionsText.setText("Use R2 to fly."); break;
          case MOUSE: instructionsText.setText("Click and hold above your robot to fly up."); Units.useMouse(); break;
          case TOUCH: instructionsText.setText("Tap + hold above your robot to fly up."); Units.useTouch(); break;
        }

        event.consume();
      }
    }

    // Pointer, key and controller handling only starts after buildScene has run.
    if (uiReady) {
      if (event.type == EventType.GUI) {

        if (event.source.name.equals("website")) {
          if (event.name.equals("press")) {
            Engine.browser.openBrowser("http://studio.example");
            event.consume();
          } else if (event.name.equals("rollover")) {
            ((DrawableObject)event.source).color.set(1, 1, 0, 1);
            event.consume();
          }
          else if (event.name.equals("rollout")) {
            ((DrawableObject)event.source).color.set(1, 1, 1, 1);
            event.consume();
          }
        }
      }

      if (event.type == EventType.KEYBOARD) {
        // Any key event restarts the idle count; f1_up instead sets the timer to 100, past the
        // threshold, so the next update starts a replay.
        replayRequested = false;
        idleTimer = 0;
        if (event.name.equals("escape_up")) {
          Engine.quit();
        } else if (event.name.equals("f1_up")) {
          replayRequested = true;
          idleTimer = idleThreshold + 75;
        }
        else if (event.name.equals("home_up")) {
          // go to homepage
          if (showHomepageLink) {
            Engine.browser.openBrowser("http://studio.example/atmocopter");
            event.consume();
          }
        }
      }
      if (event.type == EventType.CONTROLLER) {
        if (!(event.name.equals("stick_l_move") || event.name.equals("stick_r_move"))) {
          // Stick moves alone do not reset the idle count; other controller events do.
          replayRequested = false;
          idleTimer = 0;
          System.err.println("CONTROLLER EVENT " + event.name);
        }
        if (event.name.equals("start_up")) {
          // START switches to controller input and opens the homepage.
          LevelManager.controlScheme = InputType.CONTROLLER;
          System.err.println("SWITCHED TO CONTROLLER");
          // go to homepage
          if (showHomepageLink) {
            Engine.browser.openBrowser("http://studio.example/atmocopter");
          }
          event.consume();
        }
      }
    }
  }

  @Override
  public final void onUpdate(float delta) {
    super.onUpdate(delta);

    // Starting lives are reset to the default every frame while the title runs.
    LevelManager.startingLives = LevelManager.defaultLives;

    // show replay
    if (replayRequested && uiReady && !LevelManager.skipIntro && titleActive) {
      // Idle time builds only while replays are allowed, the intro is not skipped and no switch to
      // gameplay has begun.
      idleTimer += delta;
      // shuffle through replay files; one that is missing is passed over
      int nextIndex = lastReplayIndex;
      // Draws from Geometry.randomInt(0, 3) until the index differs from the last replay; if that
      // file loads bad, nothing starts and a new pick is made next frame, since idleTimer stays
      // over the threshold.
      if (idleTimer >= idleThreshold) while (nextIndex == lastReplayIndex) nextIndex = Geometry.randomInt(0, 3);
      if (idleTimer >= idleThreshold && !Asset.load("dat/replay/replay_" + nextIndex).isBad()) {

        // skipIntro also blocks further idle replays, since the check above requires it false.
        LevelManager.skipIntro = true;

        lastReplayIndex = nextIndex;

        // The replay names its level, which becomes current and loads on its own thread before
        // gameplay is restored from the replay.
        Replay replay = (Replay)Asset.load("dat/replay/replay_" + nextIndex).get(0);
        LevelManager.currentLevel = replay.levelId;
        AssetLoadThread loadThread = new AssetLoadThread(LevelManager.currentLevel);
        loadThread.start();

        // restore
        Engine.playReplay(replay);
        GameplayScene.restoring = true;
        LevelManager.startZoomTransition(new GameplayScene(), true);
      }
    }

    // Set every frame, so a key or controller event that clears it pauses idle counting for just
    // that frame, with the timer already zeroed.
    replayRequested = true;

    DrawableObject obj;
    if ((obj = Engine.scene.find("player")) != null && instructionsText != null) {

      float[] a = Engine.scene.find("player").location.toArray();
      // The text sits 80 units off the player's y, centred on the player's x.
      float x = a[0], y = a[1] - 80;
      float width = instructionsText.getRawWidth() * instructionsText.scale.getX();
      float height = instructionsText.getRawHeight() * instructionsText.scale.getY();
      // Each edge is kept 20 units inside the camera: with camera maxX 960, a 300-wide text and
      // player x 900, the right edge 1050 passes 940, so x becomes 960 - 150 - 20 = 790.
      if (x - (width / 2f) < Engine.camera.getMinX() + 20) {
        x = Engine.camera.getMinX() + (width / 2f) + 20;
      }
      if (x + (width / 2f) > Engine.camera.getMaxX() - 20) {
        x = Engine.camera.getMaxX() - (width / 2f) - 20;
      }
      if (y - (height / 2f) < Engine.camera.getMinY() + 20) {
        y = Engine.camera.getMinY() + (height / 2f) + 20;
      }
      if (y + (height / 2f) > Engine.camera.getMaxY() - 20) {
        y = Engine.camera.getMaxY() - (height / 2f) - 20;
      }
      instructionsText.location.set(x, y);
    }
  }
}
