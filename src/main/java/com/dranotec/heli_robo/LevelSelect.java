package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.ControllerState;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Text;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.AssetLoadThread;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A DrawableObject representing the level select screen.
 */
public final class LevelSelect extends DrawableObject
{

    /**
     * The list of LevelSelectHex instances belonging to this level select
     * screen.
     */
    public ArrayList levels;

    /**
     * The currently selected hex.
     */
    public LevelSelectHex current;

    /**
     * An ArrayList of overlay objects (the title cards) associated with
     * the level select screen.
     */
    private ArrayList overlays;

    /**
     * The Mocopter shown over the selected hex.
     */
    private Mocopter helicopter;

    /**
     * The container DrawableObject that holds the mini level select scene
     * (the Mocopter).
     */
    private DrawableObject container;

    /**
     * Convenience flag, set to true when the user is currently trying
     * to play a level.
     */
    private boolean launching;

    /**
     * Negated x position of the hex the container was centred on.
     */
    private float offsetX;

    /**
     * Negated y position of the hex the container was centred on.
     */
    private float offsetY;

    /**
     * Set once the left stick is back near its centre, so that a held
     * stick moves the selection only once.
     */
    private boolean stickReleased = false;

    /**
     * Constructor that takes only a name parameter.
     *
     * @param name  the LevelSelect's name
     */
    protected LevelSelect(String name) {
        super(name);

        overlays = new ArrayList();
        launching = false;
    }

    /**
     * Builds the screen; does nothing once the object is initialized.
     */
    @Override
    public final void update() {
        // Builds the scene only while initialized is false. Levels must hold at least one hex by
        // then, or the get(0) fallback below throws.
        if (initialized) return;

        super.update();
        sortEmbedded = true;

        // Default to the first hex in the list.
        if (current == null)
            current = (LevelSelectHex) levels.get(0);

        // The container stays pinned to this starting hex, so helicopter coordinates are relative
        // to it: a hex at location L is reached at L + offset. E.g. start hex (300, 0) and
        // selected hex (500, 0) put the helicopter at (200, 0).
        offsetX = -current.location.getX();
        offsetY = -current.location.getY();

        // Tiny recreation of the gameplay scene, holding the Mocopter.
        container = DrawableObject.create("player_container_object");
        // Zero-duration tween: places the container at the starting hex at once, with z 999.
        container.location.tweenTo(-offsetX, -offsetY, 999.0f, 0.0f,
                EaseType.CONSTANT);
        container.origin.setXYZ(0.0f, 100.0f, 0.0f);
        // The origin moves from 100 to 130 over 0.7 s. The REVERSE policy is set on the tween this
        // call just started, so it must follow tweenTo.
        container.origin.tweenTo(0.0f, 130.0f, 0.0f, 0.7f,
                EaseType.HERMITE);
        container.origin.tween.finishPolicy = FinishPolicy2.REVERSE;
        // Starts at zero scale and grows to full size over 1.5 s.
        container.scale.setXY(0.0f, 0.0f);
        container.scale.scaleTo(1.0f, 1.0f, 1.5f, EaseType.EXPOINOUT);
        container.sortEmbedded = true;
        addChild(container);

        // These static settings apply only while the helicopter is built and first updated. They
        // are reset right after, so later Mocopters do not pick up this container.
        Mocopter.sceneGroup = container;
        Mocopter.usesGroupLayer = true;
        helicopter = new Mocopter(MocopterType.ATMOCOPTER);
        helicopter.isAutoPiloting = true;
        helicopter.update();
        container.addChild(helicopter);
        Mocopter.usesGroupLayer = false;
        Mocopter.sceneGroup = null;

        initialized = true;

        // Highlight the selected hex.
        current.graphics.playAnimation("selected");

        // Uses the helicopter, so it must run after the Mocopter is created, and each hex's
        // "selected" overlay, made by the hex's first update.
        for (Iterator i = levels.iterator(); i.hasNext(); )
            ((LevelSelectHex) i.next()).update();
        refreshSelection();

        // Register for input events.
        Event.listen(this, EventType.KEYBOARD);
        Event.listen(this, EventType.CONTROLLER);
    }

    /**
     * Moves the highlight, this screen's origin and the helicopter to the current hex. Rebuilds
     * the single title card with that level's saved nut and bolt counts.
     */
    private void refreshSelection() {
        DrawableObject stats, selector;
        TitleCard titleCard;
        LevelSelectHex levelItem;
        float pushUnits, titleOffset;
        ArrayList gobs;
        String nutsText, boltsText;
        LevelSaveStatus flag;
        GameObject abstractFlag, gob;
        Text text;
        boolean stateFound;

        // Hexes with y > 0 put the title card 200 units and the origin 100 units along +y. All
        // others, including y == 0, use -420 and -100.
        pushUnits = -420.0f;
        titleOffset = -100.0f;

        if (current.location.getY() > 0.0f) {
            pushUnits = 200.0f;
            titleOffset = 100.0f;
        }

        // Fade out the selected overlay on every hex.
        for (Iterator i = levels.iterator(); i.hasNext(); ) {
            levelItem = (LevelSelectHex) i.next();

            selector = levelItem.getChildByName("selected");
            selector.color.fadeTo(1.0f, 1.0f, 1.0f, 0.0f, 0.5f,
                EaseType.CONSTANT);
            selector.color.tween.finishPolicy = FinishPolicy2.NONE;
        }

        // Must follow the loop, which also fades out the current hex. Its alpha is reset to 0 at
        // once and raised to 1 over 0.2 s, replacing the 0.5 s fade-out.
        selector = current.getChildByName("selected");
        selector.color.fadeTo(1.0f, 1.0f, 1.0f, 0.0f, 0.0f,
            EaseType.CONSTANT);
        selector.color.fadeTo(1.0f, 1.0f, 1.0f, 1.0f, 0.2f, EaseType.HERMITE);
        selector.color.tween.finishPolicy = FinishPolicy2.REVERSE;

        origin.tweenTo(current.location.getX(), current.location.getY() +
            titleOffset, 0.0f, 0.35f, EaseType.HERMITE);

        helicopter.location.tweenTo(current.location.getX() + offsetX,
            current.location.getY() + offsetY, helicopter.location.getZ(),
            0.35f, EaseType.HERMITE);

        // Clean up old title cards.
        for (Iterator o = overlays.iterator(); o.hasNext(); ) {
            // Only one title card exists at a time; earlier ones are removed before the new one is
            // added.
            removeChild((DrawableObject) o.next());
        }
        overlays.clear();

        titleCard = new TitleCard(current.levelData.getTitle(), "", true);
        titleCard.location.setXY(current.location.getX(), current.location.getY() +
            pushUnits);
        addChild(titleCard);
        overlays.add(titleCard);

        stats = DrawableObject.create("level_stats");
        stats.inheritFrom(Asset.get("dat/level_stats"));
        // The stats block sits 100 units from the card and moves with it.
        stats.location.setXY(0.0f, 100.0f);
        titleCard.addChild(stats);

        // Look for the saved state of the selected level.
        abstractFlag = null;
        stateFound = false;
        // Linear scan of every root object; the first LevelSaveStatus whose levelId matches wins.
        gobs = Engine.getSaveData().getChildren();
        for (Iterator i = gobs.iterator(); i.hasNext(); ) {
            gob = (GameObject) i.next();

            if (!(gob instanceof LevelSaveStatus))
                continue;

            flag = (LevelSaveStatus) gob;
            if (current.levelData.getAsset().equals(flag.levelId)) {
                // Okay, this is the level save data we care about...
                abstractFlag = (GameObject) flag;
                stateFound = true;
                break;
            }
        }

        // Without a save object the stats keep whatever dat/level_stats supplies.
        if (!stateFound) {
            // Works for levels that do not have saved data yet.
            titleCard.isInvisible = false;
            return;
        }

        flag = (LevelSaveStatus) abstractFlag;
        // A zero totalNuts marks both totals as unknown; totalBolts is not checked. E.g. 3 nuts
        // collected shows "3 / ?", or "3 / 12" once the total is 12.
        if (flag.totalNuts == 0) {
            // Totals are not known yet.
            nutsText = flag.nutsCollected + " / ?";
            boltsText = flag.boltsCollected + " / ?";

            text = (Text) stats.getChildByName("nuts_text");
            text.setText(nutsText);
            text = (Text) stats.getChildByName("bolts_text");
            text.setText(boltsText);
        } else {
            nutsText = flag.nutsCollected + " / " + flag.totalNuts;
            boltsText = flag.boltsCollected + " / " + flag.totalBolts;

            text = (Text) stats.getChildByName("nuts_text");
            text.setText(nutsText);
            text = (Text) stats.getChildByName("bolts_text");
            text.setText(boltsText);
        }
    }

    /**
     * Re-centres on the current hex and replays the container's intro
     * animation.
     */
    public final void recenter() {
        // Get new offset data, positions happen automatically.
        offsetX = -current.location.getX();
        offsetY = -current.location.getY();

        // Each zero-duration tween jumps to the start value, so the following tween replays the
        // intro: origin 100 to 130, scale 0 to 1.
        container.origin.tweenTo(0.0f, 100.0f, 0.0f, 0.0f, EaseType.CONSTANT);
        container.origin.tweenTo(0.0f, 130.0f, 0.0f, 0.7f,
            EaseType.HERMITE);
        container.origin.tween.finishPolicy = FinishPolicy2.REVERSE;
        container.scale.scaleTo(0.0f, 0.0f, 0.0f, EaseType.CONSTANT);
        container.scale.scaleTo(1.0f, 1.0f, 1.5f, EaseType.EXPOINOUT);
    }

    /**
     * Helper function to see if the level select screen has finished its
     * initial fade-in.
     *
     * @return True if fade-in sequence has completed.
     */
    private boolean isFadedIn() {
        // Input is ignored until the screen's alpha passes 0.9.
        if (color.toArray()[3] > 0.9f)
            return true;
        else return false;
    }

    /**
     * Rejects a move toward a locked hex: plays the wrong sound, snaps the helicopter 100 units
     * along (deltaX, deltaY), then springs it back over 2 s. E.g. (0, -1) jumps 100 units toward
     * -y.
     */
    private void bounceBack(float deltaX, float deltaY) {
        SoundPlayer.play2(SoundPlayer.create("wrong",
            Asset.get("snd/sfx/wrong")));

        // Jump aside, then spring back.
        helicopter.location.tweenTo(current.location.getX() + offsetX +
            (deltaX * 100.0f), current.location.getY() + offsetY +
            (deltaY * 100.0f), helicopter.location.getZ(), 0.0f,
            EaseType.CONSTANT);
        helicopter.location.tweenTo(current.location.getX() + offsetX,
            current.location.getY() + offsetY, helicopter.location.getZ(),
            2.0f, EaseType.ELASTICOUT);
    }

    private static boolean isLocked(LevelSelectHex levelItem) {
        LevelSaveStatus flag;

        // findLevelState must return a state for every hex's level; a null here throws.
        flag = LevelManager.findLevelState(levelItem.levelData.getAsset());

        return flag.locked && !flag.cleared && !levelItem.forceUnlocked;
    }

    /**
     * Before fade-in every move is consumed and dropped. With no neighbour the event stays
     * unconsumed and reaches the base handler. A locked neighbour keeps the selection and bounces.
     */
    private void moveRight(Event event) {
        if (!isFadedIn()) {
            event.consume();
            return;
        }

        if (current.rightNeighbor != null) {
            if (!isLocked(current.rightNeighbor)) {
                current = current.rightNeighbor;
                refreshSelection();
            } else bounceBack(1.0f, 0.0f);
            event.consume();
        }
    }

    private void moveLeft(Event event) {
        if (!isFadedIn()) {
            event.consume();
            return;
        }

        if (current.leftNeighbor != null) {
            if (!isLocked(current.leftNeighbor)) {
                current = current.leftNeighbor;
                refreshSelection();
            } else bounceBack(-1.0f, 0.0f);
            event.consume();
        }
    }

    private void moveUp(Event event) {
        if (!isFadedIn()) {
            event.consume();
            return;
        }

        if (current.upNeighbor != null) {
            if (!isLocked(current.upNeighbor)) {
                current = current.upNeighbor;
                refreshSelection();
            } else bounceBack(0.0f, -1.0f);
            event.consume();
        }
    }

    private void moveDown(Event event) {
        if (!isFadedIn()) {
            event.consume();
            return;
        }

        if (current.downNeighbor != null) {
            if (!isLocked(current.downNeighbor)) {
                current = current.downNeighbor;
                refreshSelection();
            } else bounceBack(0.0f, 1.0f);
            event.consume();
        }
    }

    private void confirm(Event event) {
        DrawableObject child;
        LevelSaveStatus flag;
        AssetLoadThread loader;

        // Checked before the fade-in test, so the recording flag is set even when the launch is
        // refused.
        if (event.data instanceof Boolean) {
            if (((Boolean) event.data).booleanValue()) {
                GameplayScene.recording = true;
            }
        }

        if (!isFadedIn()) {
            event.consume();
            return;
        }

        // Confirm what they are hovering over is unlocked a second time.
        flag = LevelManager.findLevelState(current.levelData.getAsset());
        // A cleared or force-unlocked level launches even if its locked flag is set.
        if (flag.cleared || !flag.locked || current.forceUnlocked) {
            // Okay, it's cool, load the level.
            handlingEvents = false;

            // Set as current level.
            LevelManager.currentLevel = flag.levelId;
            // A -map level has been started first; from here on the map's choice is the level.
            LevelManager.manualLevel = null;

            // Asynchronous loading of the level.
            loader = new AssetLoadThread(flag.levelId);
            // Loading runs on its own thread while the exit animation below plays.
            loader.start();

            // handleEvent reports the map disappearing only once this is set.
            launching = true;
            // Start hex (300, 0) and selected hex (500, 0) move the container's children to (-200,
            // 0) and the dummy nodes to (-800, 0), both instantly.
            container.location.setXY(current.location.getX(), current.location.getY());
            for (Iterator j = container.getChildren().iterator(); j.hasNext(); ) {
                child = (DrawableObject) j.next();

                child.location.moveTo(-current.location.getX() -
                    offsetX, -current.location.getY() - offsetY,
                    0.0f, 0.0f, EaseType.CONSTANT);
            }

            for (Iterator j = helicopter.getDummyNodes().iterator(); j.hasNext(); ) {
                child = (DrawableObject) j.next();

                child.location.moveTo(-(current.location.getX() -
                    offsetX), -(current.location.getY() - offsetY),
                    0.0f, 0.0f, EaseType.CONSTANT);
            }
            // Shrinking to zero ends in the container's reached_target_scale event, which leads to
            // level_select_map_disappear. This screen no longer handles events, so the container's
            // trigger sends it.
            container.scale.scaleTo(0.0f, 0.0f, 1.5f, EaseType.EXPOINOUT);
            container.addTrigger(new Trigger("disappear", new Event(container, EventType.GAME,
                "reached_target_scale"), new Event(this, EventType.GAME,
                "level_select_map_disappear"), Scope.GLOBAL));

            container.origin.tweenTo(0.0f, 0.0f, 0.0f, 1.5f,
                EaseType.HERMITE);
            // NONE replaces the REVERSE policy from the intro, so the origin settles at 0.
            container.origin.tween.finishPolicy = FinishPolicy2.NONE;

            SoundPlayer.play2(SoundPlayer.create("level_select",
                Asset.get("snd/sfx/level_select")));
        } else {
            // The level is locked.
            SoundPlayer.play2(SoundPlayer.create("wrong",
                Asset.get("snd/sfx/wrong")));
        }

        // Consumed whether the level launched or not.
        event.consume();
    }

    /**
     * Event handler for GAME, KEYBOARD and CONTROLLER events.
     *
     * @param event  the passed Event
     */
    @Override
    public final void handleEvent(Event event) {
        ControllerState cs;

        // The intro's scale-up also reaches its target; the launching flag keeps that from ending
        // the screen.
        if (event.type == EventType.GAME && event.name.equals("reached_target_scale") &&
                event.source == container && launching) {
            Event.post(new Event(this, EventType.GAME,
                "level_select_map_disappear"));
            event.consume();
        }

        if (event.type == EventType.KEYBOARD) {
            // Only names ending in _up are handled; other keyboard events fall through to the base
            // handler.
            if (event.name.equals("right_up")) {
                moveRight(event);
            } else if (event.name.equals("left_up")) {
                moveLeft(event);
            } else if (event.name.equals("up_up")) {
                moveUp(event);
            } else if (event.name.equals("down_up")) {
                moveDown(event);
            } else if (event.name.equals("enter_up")) {
                confirm(event);
            }
        } else if (event.type == EventType.CONTROLLER) {
            if (event.name.equals("dpad_right_up")) {
                moveRight(event);
            } else if (event.name.equals("dpad_left_up")) {
                moveLeft(event);
            } else if (event.name.equals("dpad_up_up")) {
                moveUp(event);
            } else if (event.name.equals("dpad_down_up")) {
                moveDown(event);
            } else if (event.name.equals("start_up") ||
                       event.name.equals("south_up") ||
                       event.name.equals("west_up")) {
                // Start, south and west all confirm. With a trigger held, data becomes Boolean
                // true so confirm turns on recording. The left trigger takes precedence over the
                // right. startMocopter is set even if the launch is then refused.
                cs = (ControllerState) event.data;

                // A held trigger marks the launch for recording.
                if (cs.triggerHeld) {
                    event.data = (Boolean) (true);

                    // Iff desired, apply alternate starting Mocopters.
                    if (cs.buttonL2Down)
                        LevelManager.startMocopter = MocopterType.FATMOCOPTER;
                    else if (cs.buttonR2Down)
                        LevelManager.startMocopter = MocopterType.QUICKMOCOPTER;
                }

                confirm(event);
            }

            if (event.name.equals("stick_l_move")) {
                cs = (ControllerState) event.data;

                // Only controller 0 steers. Below 0.3 on both axes re-arms the stick; beyond 0.9
                // moves once; between the two nothing happens. X is tested before Y, so a diagonal
                // moves sideways.
                if (cs.index == 0) {
                    // The stick has to return near its centre before the
                    // next move.
                    if (Math.abs(cs.stickX) < 0.3f &&
                            Math.abs(cs.stickY) < 0.3f) {
                        stickReleased = true;
                    } else if (stickReleased) {
                        if (cs.stickX > 0.9f) {
                            stickReleased = false;
                            moveRight(event);
                        } else if (cs.stickX < -0.9f) {
                            stickReleased = false;
                            moveLeft(event);
                        } else if (cs.stickY < -0.9f) {
                            stickReleased = false;
                            moveUp(event);
                        } else if (cs.stickY > 0.9f) {
                            stickReleased = false;
                            moveDown(event);
                        }
                    }

                    // Stick events from controller 0 are always consumed, whether or not they
                    // moved.
                    event.consume();
                }
            }
        }

        if (!event.isConsumed())
            super.handleEvent(event);
    }
}
/* LevelSelect.java */
