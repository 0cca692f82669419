/*
 * Lets the player pick a copter type while normal control is paused, then replaces the player with
 * a new copter of that type. The constructor copies the pause-menu layout and creates tweened
 * Values. The first update builds the menu list, and refreshSelection runs on each selection
 * change to start the meter and description tweens. Every tick turns those tween values into meter
 * frames and typewriter-style description text. Confirm input calls swapCopter, which replaces and
 * destroys the old player and removes the dialog; destroy gives control back.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.ControllerState;
import com.dranotec.engine.ControllerType;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Font;
import com.dranotec.engine.InputManager;
import com.dranotec.engine.Range;
import com.dranotec.engine.TintShader;
import com.dranotec.engine.Text;
import com.dranotec.engine.Value;
import com.dranotec.window.Window;

import java.util.ArrayList;

public final class CharacterSelectDialog extends DialogScreen
{
    private Text placeholderText;
    private Text descriptionText;
    /**
     * Arms confirmation: while false, a confirm release only sets it; tick also sets it once more
     * than one second has passed.
     */
    private boolean confirmPressed = false;
    /** Seconds since the dialog opened. */
    private float elapsed = 0f;

    private Event pendingEvent;
    /**
     * Set by swapCopter and disableButtons; once true, swapCopter returns at once.
     */
    private boolean exiting;
    private boolean playTransition;

    /**
     * Indexed by selectedIndex to pick the type swapCopter creates; copterDescriptions and
     * copterUnlocked use the same order.
     */
    private MocopterType[] copterTypes = {
        MocopterType.ATMOCOPTER,
        MocopterType.QUICKMOCOPTER,
        MocopterType.SLOWMOCOPTER,
        MocopterType.FATMOCOPTER,
        MocopterType.JUNKMOCOPTER,
        MocopterType.HIVEMOCOPTER,
        MocopterType.HOTMOCOPTER,
        MocopterType.BLASTMOCOPTER,
        MocopterType.STORMOCOPTER,
    };

    /**
     * %BOOST%, %SHOOT% and %SPECIAL% are replaced with button labels for the current control
     * scheme in refreshSelection.
     */
    private String[] copterDescriptions = {
        "Default copter.\n \nAll-around average.\n \nSpecial: None\n \nEye beams: Normal",
        "Gotta go quick!\n \nSpecial: Continuous boost. Can change directions while boosting.\nHold %BOOST% to activate.\n \nEye beams: Rapid Burst\nHold %SHOOT% to fire.",
        "Slow and steady.\n \nSpecial: Slow down time. Time slow doesn't affect Slowmocopter.\nPress %SPECIAL% to toggle.\n \nEye beams: Weak\nPress %SHOOT% to fire.",
        "Larger than life.\n \nSpecial: Incoming damage reduced to 1, but costs energy. Boost into objects to destroy them.\n \nEye beams: Strong\nPress %SHOOT% to fire.",
        "More than just a hunk 'o junk.\n \nSpecial: Summon metal chunks to form a shield. Dismiss the shield to send it flying.\nPress %SPECIAL% to activate.\nEye beams: Junk Bomb\nPress %SHOOT% to fire.",
        "Defend the hive!\n \nSpecial: Call homing hornets to protect you. Release them to seek and destroy enemies.\nPress %SPECIAL% to activate.\nEye beams: Multi Sting\nPress %SHOOT% to fire.",
        "Out of the frying pan...\n \nSpecial: Become a fireball while boosting, and burn enemies.\nHold %BOOST% to activate.\n \nEye beams: Flamethrower\nHold %SHOOT% to fire.",
        "Boom, baby!\n \nSpecial: Fire powerful missiles in multiple directions.\nPress %SPECIAL% to activate.\n \nEye beams: Explosive Rounds\nPress %SHOOT% to fire.",
        "Storm's a-comin'.\n \nSpecial: Channel the power of lightning to shock all enemies.\nPress %SPECIAL% to activate.\n \nEye beams: Thundercloud\nPress %SHOOT% to activate.",
    };

    /**
     * Locked entries are drawn grayscale and skipped by selectPrevious/selectNext; entry 0 is
     * unlocked, which stops selectPrevious at 0.
     */
    private boolean[] copterUnlocked = {
        true,
        true,
        false,
        true,
        false,
        false,
        false,
        false,
        false,
    };

    private int selectedIndex = 0;

    private DrawableObject playerContainer;
    private Mocopter player;
    /**
     * Set when the left stick returns inside the 0.3 dead zone; one stick selection step needs it
     * to be true and clears it.
     */
    private boolean stickLatched = false;
    private ArrayList<DrawableObject> menuItems;

    private DrawableObject eyeBeamMeter;
    /**
     * Each stat meter has a matching Value in 0..1 that refreshSelection tweens and tick maps onto
     * the meter's sprite frames.
     */
    private Value eyeBeamFrame;

    private DrawableObject durabilityMeter;
    private Value durabilityFrame;

    private DrawableObject speedMeter;
    private Value speedFrame;

    private DrawableObject boostMeter;
    private Value boostFrame;

    private DrawableObject energyUseMeter;
    private Value energyUseFrame;

    private String currentDescription = "";
    /**
     * Number of description characters revealed so far; tick rounds it and cuts currentDescription
     * at that point.
     */
    private Value descriptionScroll;

    public CharacterSelectDialog(Mocopter playerIn)
    {
        super("DialogCharacterSelect");

        player = playerIn;
        // Stops player input for as long as the dialog is open; destroy sets it back to true.
        player.isControllable = false;
        pendingEvent = null;
        exiting = false;
        playTransition = true;
        animateIn = false;

        // copyInto below overwrites this object's state from the asset, so the depth is saved
        // first and only X/Y are reset to the origin.
        float depth = location.getZ();
        DrawableObject dialogLoader = (DrawableObject)Asset.load("dat/ui/pause_menu").get(0);
        dialogLoader.copyInto(this);
        location.setXYZ(0.0f, 0.0f, depth);

        getChildByName("extra_text");

        // Wraps the description at a fixed width, drawn at 0.7 scale on whole-pixel positions.
        descriptionText = (Text)getChildByName("description_text");
        ((Font)descriptionText.getFont().get(0)).setSmooth(true);
        ((Font)descriptionText.getFont().get(0)).setKerning(true);
        descriptionText.alwaysDrawAtInt = true;
        descriptionText.pixelOffsetX = 0.5f;
        descriptionText.scale.setXY(0.7f, 0.7f);
        descriptionText.wrapEnabled = true;
        descriptionText.wrapWidth = 671.4286f;

        Text nutsText = (Text)getChildByName("nuts_text");
        nutsText.setText(LevelManager.getNutCount()+"");
        Text nutsTotalText = (Text)getChildByName("nuts_total_text");
        nutsTotalText.setText(LevelManager.getNutTotal()+"");

        Text boltsText = (Text)getChildByName("bolts_text");
        boltsText.setText(LevelManager.getBoltCount()+"");
        Text boltsTotalText = (Text)getChildByName("bolts_total_text");
        boltsTotalText.setText(LevelManager.getBoltTotal()+"");

        Text livesText = (Text)getChildByName("lives_text");
        livesText.setText(LevelManager.startingLives+"");

        // Health as a rounded-up percentage, e.g. 45 of 60 gives ceil(75.0) = 75, shown as "75%".
        int hp = (int)Math.ceil((player.health.getWrappedValue() / player.health.getMaximum()) * 100.0f);
        Text hpText = (Text)getChildByName("hp_text");
        hpText.setText(hp+"%");

        eyeBeamMeter = getChildByName("eye_beam_meter");
        // Added as children so the values are updated and can be tweened like the dialog's other
        // parts.
        eyeBeamFrame = new Value("eye_beam_frame", 0.0f, Range.of(0.0f, 1.0f));
        addChild(eyeBeamFrame);

        durabilityMeter = getChildByName("durability_meter");
        durabilityFrame = new Value("durability_meter_frame", 0.0f, Range.of(0.0f, 1.0f));
        addChild(durabilityFrame);

        speedMeter = getChildByName("speed_meter");
        speedFrame = new Value("speed_meter_frame", 0.0f, Range.of(0.0f, 1.0f));
        addChild(speedFrame);

        boostMeter = getChildByName("boost_meter");
        boostFrame = new Value("boost_meter_frame", 0.0f, Range.of(0.0f, 1.0f));
        addChild(boostFrame);

        energyUseMeter = getChildByName("energy_use_meter");
        energyUseFrame = new Value("energy_use_meter_frame", 0.0f, Range.of(0.0f, 1.0f));
        addChild(energyUseFrame);

        // No range yet; refreshSelection sets it to 0..description length for each selection.
        descriptionScroll = new Value("copter_text_contents_value", 0.0f, null);
        addChild(descriptionScroll);
    }

    @Override
    public void update()
    {
        // Setup below runs only while initialized is false; the base update runs before
        // dialogContents is read.
        if(initialized)
        {
            return;
        }

        super.update();

        // Stays 0 if no entry label matches the player's current type.
        selectedIndex = 0;

        DrawableObject menuLoc = dialogContents.getChildByName("copter_menu_items_loc");

        Window window = new Window("panel");
        window.getChildByName("bg").isInvisible = true;
        window.setSize(384.0f, 968.0f);
        window.setAlignment("left", "top");
        window.location.setXY(menuLoc.location.getX(), menuLoc.location.getY());
        addChild(window);

        menuItems = new ArrayList();
        // copterUnlocked is indexed with the same i, so LevelManager.mocopterTypes may hold at
        // most nine entries.
        for(int i = 0; i < LevelManager.mocopterTypes.size(); i++)
        {
            CopterMenuItem entry = new CopterMenuItem(LevelManager.mocopterTypes.get(i).toString());
            // Each entry shows the energy cost from the list at the same index.
            entry.energy.setValue(LevelManager.mocopterCosts.get(i));

            window.addLayoutChild(entry);
            menuItems.add(entry);

            // Locked copters get a grayscale tint but stay in the list; navigation is what skips
            // them.
            if(!copterUnlocked[i])
            {
                TintShader tintWorld1 = new TintShader(1.0f, 1.0f, 1.0f, 1.0f);
                tintWorld1.grayscale = true;
                entry.addChild(tintWorld1);
            }
        }

        for(int i = 0; i < menuItems.size(); i++)
        {
            CopterMenuItem entry = (CopterMenuItem)menuItems.get(i);
            entry.graphics.setAnimation("default");

            // Starts the highlight on the player's current type, found by matching its string form
            // against the entry label.
            if(player.getMocopterType().toString().equals(entry.getLabel()))
            {
                entry.graphics.setAnimation("highlighted");
                selectedIndex = i;
            }
        }

        // Holds the preview copter; refreshSelection clears it and fills it for each selection.
        playerContainer = DrawableObject.create("player_container");
        playerContainer.sortEmbedded = true;
        addChild(playerContainer);

        // Needs menuItems and playerContainer, so it can only run after the setup above.
        refreshSelection();
    }

    @Override
    public void destroy()
    {
        // Gives back the control the constructor took away, whether or not a swap happened.
        player.isControllable = true;
        super.destroy();
    }

    private void setPendingEvent(Event eventIn)
    {
        pendingEvent = eventIn;
    }

    private void setTextPosition(float x, float y)
    {
        DrawableObject text = dialogContents.getChildByName("text");
        text.location.setXY(x, y);
    }

    @Override
    public void disableButtons()
    {
        // Sets only the flag, so later confirm input no longer swaps the copter.
        exiting = true;
    }

    // swaps the current player for a new copter of the selected type
    private void swapCopter()
    {
        // exiting is set below and by disableButtons, so the player is swapped at most once
        // per dialog.
        if(exiting)
        {
            return;
        }

        // Remembered as the default so copters created later use the chosen type.
        Mocopter.defaultType = copterTypes[selectedIndex];

        Mocopter actualPlayer = Mocopter.create(copterTypes[selectedIndex]);
        // The new copter takes over the old player's cameras before the old one is destroyed
        // below.
        actualPlayer.replaceCameras(player, player.getCameraController(), player.getTransitionCamera());
        // On the title scene the new copter is not added at this point.
        if(!Engine.getCurrentScene().name.equals("SceneTitle"))
        {
            Engine.scene.add(actualPlayer);
        }
        // One update before copying position and velocity; the new copter keeps its own Z depth.
        actualPlayer.update();
        actualPlayer.location.setXYZ(player.location.getX(), player.location.getY(), actualPlayer.location.getZ());

        // Loads the new copter into the same room as the old player.
        actualPlayer.deserializeNew(player.getRoomName());
        actualPlayer.location.velocity.setXY(player.location.velocity.x, player.location.velocity.y);
        actualPlayer.refreshArms();
        Engine.scene.add(actualPlayer);

        // keep the same health ratio on the new copter
        float newHealth = (float)Math.ceil((player.health.getWrappedValue() / player.health.getMaximum()) * actualPlayer.health.getMaximum());
        // Example: old health 30 of 60 and new maximum 80 give ceil(0.5 × 80) = 40.
        actualPlayer.health.setValue(newHealth);

        // The old player is taken out of the scene, the event subscriptions and the instance list
        // before it is destroyed and disposed.
        Engine.scene.remove(player);
        Event.unsubscribe(player);
        Mocopter.instances.remove(player);
        // destroy takes the copter's own scene parts (a type's energy meter) with it
        player.destroy();
        player.dispose();

        exiting = true;

        if(playTransition)
        {
            // Tweens the dialog's alpha to 0 over 0.5 seconds.
            color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.5f, EaseType.CONSTANT);
        }

        // Stays null unless setPendingEvent was called.
        if(pendingEvent != null)
        {
            Event.fire(pendingEvent);
        }

        removeFromParent();
    }

    // refreshes the highlighted entry, preview copter, stat meters and description
    private void refreshSelection()
    {
        // A zero-length tween back to 0 restarts the text reveal for the new selection.
        descriptionScroll.tweenTo(0.0f, 0.0f, EaseType.CONSTANT);

        // Every entry is reset to "default" and only the selected one is highlighted; the preview
        // and text work runs once, for that entry.
        for(int i = 0; i < menuItems.size(); i++)
        {
            CopterMenuItem entry = (CopterMenuItem)menuItems.get(i);
            entry.graphics.setAnimation("default");

            if(i != selectedIndex)
            {
                continue;
            }

            entry.graphics.setAnimation("highlighted");

            // Static flags mark creation as a preview placed in playerContainer; they are cleared
            // again right after, so copters created later, as in swapCopter, go into the level.
            Mocopter.usesGroupLayer = true;
            Mocopter.sceneGroup = playerContainer;
            DrawableObject copterLoc = dialogContents.getChildByName("copter_display_location");
            playerContainer.removeAllChildren();
            MocopterType type = LevelManager.mocopterTypes.get(i);
            // The preview type comes from LevelManager.mocopterTypes while swapCopter uses
            // copterTypes, so both lists must use the same order.
            Mocopter copterCopy = Mocopter.create(type);
            // set up now, while sceneGroup still marks it as a preview (no meter in the level)
            copterCopy.update();
            // Same health ratio as the player but not rounded, e.g. 30/60 on a maximum of 80 gives
            // 40.
            copterCopy.health.setValue(player.health.getWrappedValue() / player.health.getMaximum() * copterCopy.health.getMaximum());
            copterCopy.location.setXY(copterLoc.location.getX(), copterLoc.location.getY());
            copterCopy.isAutoPiloting = true;
            copterCopy.isControllable = false;
            playerContainer.addChild(copterCopy);
            Mocopter.sceneGroup = null;
            Mocopter.usesGroupLayer = false;

            // Trait slots 0..4 feed eye beam, durability, speed, boost and energy-use meters, each
            // tweened over 0.5 seconds.
            float[] traits = copterCopy.getTraits();
            eyeBeamFrame.tweenTo(traits[0], 0.5f, EaseType.CONSTANT);
            durabilityFrame.tweenTo(traits[1], 0.5f, EaseType.CONSTANT);
            speedFrame.tweenTo(traits[2], 0.5f, EaseType.CONSTANT);
            boostFrame.tweenTo(traits[3], 0.5f, EaseType.CONSTANT);
            energyUseFrame.tweenTo(traits[4], 0.5f, EaseType.CONSTANT);

            // These plain names stay in the text when no case below matches, e.g. a controller
            // type other than the two handled.
            String buttonBoost = "BOOST";
            String buttonShoot = "SHOOT";
            String buttonSpecial = "SPECIAL";

            currentDescription = copterDescriptions[selectedIndex];
            if(LevelManager.controlScheme == InputType.KEYBOARD)
            {
                buttonBoost = "[A]";
                buttonShoot = "[S]";
                buttonSpecial = "[C]";
            }
            else if(LevelManager.controlScheme == InputType.CONTROLLER)
            {
                // Only controller 0's type picks the labels.
                if(InputManager.getControllerType(0) == ControllerType.XBOX360)
                {
                    buttonBoost = "[A]";
                    buttonShoot = "[X]";
                    buttonSpecial = "[Y]";
                }
                else if(InputManager.getControllerType(0) == ControllerType.PS4)
                {
                    buttonBoost = "[X]";
                    buttonShoot = "[SQUARE]";
                    buttonSpecial = "[TRIANGLE]";
                }
            }

            currentDescription = currentDescription.replace("%BOOST%", buttonBoost);
            currentDescription = currentDescription.replace("%SHOOT%", buttonShoot);
            currentDescription = currentDescription.replace("%SPECIAL%", buttonSpecial);

            // The scroll range now equals the text length; it was created without a range.
            descriptionScroll.setLimit(Range.of(0.0f, currentDescription.length()));
            // Reveals about 64 characters per second, e.g. 128 characters take 2 seconds.
            descriptionScroll.tweenTo(descriptionScroll.getMaximum(), currentDescription.length() / 64.0f, EaseType.CONSTANT);
        }
    }

    // moves the selection up to the previous unlocked copter
    private void selectPrevious()
    {
        // At the top already: nothing changes and no refresh runs.
        if(selectedIndex <= 0)
        {
            return;
        }

        // Steps up until an unlocked entry; index 0 is unlocked, so this never goes below 0.
        do
        {
            selectedIndex--;
        }
        while(!copterUnlocked[selectedIndex]);

        refreshSelection();
    }

    // moves the selection down to the next unlocked copter
    private void selectNext()
    {
        // At the last entry already: nothing changes.
        if(selectedIndex >= copterTypes.length - 1)
        {
            return;
        }

        // Can stop at copterTypes.length when every entry below is locked, which the check below
        // handles.
        do
        {
            selectedIndex++;
        }
        while(selectedIndex < copterTypes.length && !copterUnlocked[selectedIndex]);

        // Nothing unlocked below: from 3, with 4..8 locked, the loop reaches 9 and steps back to
        // 8. selectPrevious then walks up to 3 and refreshes, and the refresh below runs a
        // second time.
        if(selectedIndex == copterTypes.length)
        {
            // Steps back to the last valid index so that selectPrevious can search upward from
            // there.
            selectedIndex--;
            selectPrevious();
        }

        // Runs even after selectPrevious refreshed, so the preview is rebuilt a second time in
        // that case.
        refreshSelection();
    }

    @Override
    public void handleEvent(Event eventIn)
    {
        if(eventIn.type == EventType.KEYBOARD)
        {
            // Enter, Escape and F10 releases all confirm; the first one only arms if
            // confirmPressed is still false, e.g. a release right after opening.
            if(eventIn.name.equals("enter_up") || eventIn.name.equals("escape_up") || eventIn.name.equals("f10_up"))
            {
                if(confirmPressed)
                {
                    swapCopter();
                }
                else
                {
                    confirmPressed = true;
                }
                eventIn.consume();
            }

            // Checked separately from the confirm keys; up and down releases move the selection.
            if(eventIn.name.equals("up_up"))
            {
                selectPrevious();
                eventIn.consume();
            }
            else if(eventIn.name.equals("down_up"))
            {
                selectNext();
                eventIn.consume();
            }
        }

        if(eventIn.type == EventType.CONTROLLER)
        {
            // Every controller event here is assumed to carry a ControllerState.
            ControllerState state = (ControllerState)eventIn.data;

            // Start, south and west releases confirm, using the same two-step arming as the
            // keyboard.
            if(eventIn.name.equals("start_up") || eventIn.name.equals("south_up") || eventIn.name.equals("west_up"))
            {
                if(confirmPressed)
                {
                    swapCopter();
                }
                else
                {
                    confirmPressed = true;
                }
                eventIn.consume();
            }

            if(eventIn.name.equals("dpad_up_up"))
            {
                selectPrevious();
                eventIn.consume();
            }
            else if(eventIn.name.equals("dpad_down_up"))
            {
                selectNext();
                eventIn.consume();
            }

            // only input for first controller
            if(eventIn.name.equals("stick_l_move") && state.index == 0)
            {
                // Inside the 0.3 dead zone on both axes the stick re-arms; past ±0.9 on Y it moves
                // one step and disarms, so holding the stick moves once.
                if(Math.abs(state.stickX) < 0.3f && Math.abs(state.stickY) < 0.3f)
                {
                    stickLatched = true;
                }
                else if(stickLatched)
                {
                    // Positive Y selects the next entry, negative Y the previous one.
                    if(state.stickY > 0.9f)
                    {
                        stickLatched = false;
                        selectNext();
                    }
                    else if(state.stickY < -0.9f)
                    {
                        stickLatched = false;
                        selectPrevious();
                    }
                }

                // Every stick event from controller 0 is consumed, even ones that do not move the
                // selection.
                eventIn.consume();
            }
        }

        // Only input not used above reaches the base dialog.
        if(!eventIn.isConsumed())
        {
            super.handleEvent(eventIn);
        }
    }

    @Override
    public void tick(float dt)
    {
        super.tick(dt);
        // Drives the automatic confirm arming one second after opening.
        elapsed += dt;

        if(elapsed > 1.0f)
        {
            confirmPressed = true;
        }

        // Frame = ceil(value / max × frame count), e.g. 0.5 of 1.0 with 10 frames gives frame 5; 0
        // gives frame 0.
        eyeBeamMeter.graphics.currentSprite.jumpToFrame((int)Math.ceil((eyeBeamFrame.getWrappedValue() / eyeBeamFrame.getMaximum()) * eyeBeamMeter.graphics.currentSprite.getFrameCount()));
        durabilityMeter.graphics.currentSprite.jumpToFrame((int)Math.ceil((durabilityFrame.getWrappedValue() / durabilityFrame.getMaximum()) * durabilityMeter.graphics.currentSprite.getFrameCount()));
        speedMeter.graphics.currentSprite.jumpToFrame((int)Math.ceil((speedFrame.getWrappedValue() / speedFrame.getMaximum()) * speedMeter.graphics.currentSprite.getFrameCount()));
        boostMeter.graphics.currentSprite.jumpToFrame((int)Math.ceil((boostFrame.getWrappedValue() / boostFrame.getMaximum()) * boostMeter.graphics.currentSprite.getFrameCount()));
        energyUseMeter.graphics.currentSprite.jumpToFrame((int)Math.ceil((energyUseFrame.getWrappedValue() / energyUseFrame.getMaximum()) * energyUseMeter.graphics.currentSprite.getFrameCount()));

        // Characters before this index are shown as real text.
        int round = Math.round(descriptionScroll.getWrappedValue());
        int index = round;
        String descSub = "";
        // Once the reveal reaches the end, no padding is added and the full text shows.
        if(round < currentDescription.length())
        {
            // Starts at the first hidden character; if that is a space or newline, nothing is
            // added.
            char c = currentDescription.charAt(index);
            // find next word break
            while(c != ' ' && c != '\n' && index < currentDescription.length() - 1)
            {
                index++;
                c = currentDescription.charAt(index);
                // Adds one placeholder for each remaining character of the word being revealed, so
                // the word takes its full length before its letters appear. In "Gotta go" at 2,
                // "tta" adds three.
                descSub += 'È';
            }
        }
        // The text shown is the revealed prefix plus the padding for the partial word.
        descriptionText.setText(currentDescription.substring(0, round) + descSub);
    }

    /**
     * Builds a dialog from serialized data: "base" goes to DialogScreen.parse and
     * "deserialize_action" to deserializeAction.
     */
    private static CharacterSelectDialog createFromData(String data)
    {
        CharacterSelectDialog out = null;
        DataReader reader = new DataReader(data);
        // A wrong header fires an error event, but parsing still goes on.
        if(!reader.readHeader().equals("<DialogCharacterSelect>"))
        {
            ErrorReport error = ErrorReport.create("data_cast_fail");
            error.addMessage(reader.readHeader() + " =/= <DialogCharacterSelect>");
            Event.fire(null, EventType.ERROR, "data_cast_fail", error);
        }
        // Built with a null player.
        out = new CharacterSelectDialog(null);

        String field;
        while(reader.hasNext())
        {
            field = reader.next();
            if(field.equals("base"))
            {
                DialogScreen.parse(reader.next(), out);
                continue;
            }

            if(field.equals("deserialize_action"))
            {
                out.deserializeAction("<DialogCharacterSelect>", reader.next());
                continue;
            }
        }

        return out;
    }

    /**
     * Same parsing as createFromData, but fills a given dialog and only creates one when out is
     * null.
     */
    private static CharacterSelectDialog deserializeInto(String data, CharacterSelectDialog out)
    {
        DataReader reader = new DataReader(data);
        if(!reader.readHeader().equals("<DialogCharacterSelect>"))
        {
            ErrorReport error = ErrorReport.create("data_cast_fail");
            error.addMessage(reader.readHeader() + " =/= <DialogCharacterSelect>");
            Event.fire(null, EventType.ERROR, "data_cast_fail", error);
        }
        if(out == null)
        {
            out = new CharacterSelectDialog(null);
        }

        String field;
        while(reader.hasNext())
        {
            field = reader.next();
            if(field.equals("base"))
            {
                DialogScreen.parse(reader.next(), out);
                continue;
            }

            if(field.equals("deserialize_action"))
            {
                out.deserializeAction("<DialogCharacterSelect>", reader.next());
                continue;
            }
        }

        return out;
    }

    /**
     * The copy shares this dialog's player object.
     */
    @Override
    public Copyable copy()
    {
        CharacterSelectDialog out = new CharacterSelectDialog(player);
        copyInto(out);
        return out;
    }

    @Override
    public Copyable copyInto(Copyable otherIn)
    {
        // With a null target, a new dialog on the same player is created first.
        if(otherIn == null)
        {
            otherIn = new CharacterSelectDialog(player);
        }
        // current instance can only be a character select dialog
        CharacterSelectDialog other = (CharacterSelectDialog)otherIn;
        // Only base-class state is copied; selection, flags and tween values are left as they are
        // on the target.
        super.copyInto(otherIn);
        return other;
    }

    /**
     * Goes through copy, so the clone also shares the player.
     */
    @Override
    public Object clone()
    {
        return copy();
    }
}
