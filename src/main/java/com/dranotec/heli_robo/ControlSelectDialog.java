/*
 * Asks whether the player uses a keyboard or a controller and reports the answer as a
 * "set_control_type" game event. Two buttons with a pulsing selection box are built in the
 * constructor. handleEvent moves the box with left/right input and presses the highlighted
 * button's Menu component on confirm input. When a button's GUI "press" event comes back, the
 * dialog fires the game event and removes itself. Serialization helpers read "base" and
 * "deserialize_action" fields into a dialog.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.ControllerState;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Menu;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.Text;

public final class ControlSelectDialog extends DialogScreen
{
    private Text promptText;
    private DrawableObject keyboardButton;
    private DrawableObject controllerButton;
    private ConvexHull selectionBox;
    /**
     * 0 selects the keyboard button and 1 the controller button; input only changes it to the
     * other value.
     */
    private int selectedIndex;

    public ControlSelectDialog(String nameIn)
    {
        super(nameIn);

        // The prompt sits 300 units above the buttons, which are placed 300 units left and right
        // of centre.
        promptText = new Text("text", Asset.load("fnt/default_ui"));
        promptText.location.setXY(0, -300);
        promptText.setText("How are you playing today?");
        addChild(promptText);

        keyboardButton = DrawableObject.create("keyboard_btn");
        keyboardButton.graphics.setTexture(Asset.load("gfx/ui/controls_menu/keyboard_btn"));
        keyboardButton.location.setXY(-300, 0.0f);
        // Each button gets a Menu component and a PressableButton child before being added.
        keyboardButton.addChild(Menu.create());
        keyboardButton.addChild(new PressableButton());
        addChild(keyboardButton);
        // Both buttons are also added to children3.
        children3.add(keyboardButton);

        controllerButton = DrawableObject.create("controller_btn");
        controllerButton.graphics.setTexture(Asset.load("gfx/ui/controls_menu/controller_btn"));
        controllerButton.location.setXY(300, 0.0f);
        controllerButton.addChild(Menu.create());
        controllerButton.addChild(new PressableButton());
        addChild(controllerButton);
        children3.add(controllerButton);

        // The box is the button's size plus 32 on each axis, so it frames the button with a
        // margin.
        selectionBox = (ConvexHull)Shape.create(ShapeType.BOX, 0.5f);
        selectionBox.scale.setXY(keyboardButton.graphics.getWidth() + 32, keyboardButton.graphics.getHeight() + 32);
        selectionBox.color.setColor(0.5f, 1.0f, 0.5f, 1.0f);
        // Color tweens from pale green toward a lighter green over 0.2 seconds; the REVERSE finish
        // policy is set on that same tween.
        selectionBox.color.tweenTo(0.8f, 1.0f, 0.8f, 1.0f, 0.2f, EaseType.HERMITE);
        selectionBox.color.tween.finishPolicy = FinishPolicy2.REVERSE;
        selectionBox.setLineStyle(4.0f, true);
        addChild(selectionBox);

        // Starts on the controller button, with the box already over it.
        selectedIndex = 1;
        selectionBox.location.setXY(controllerButton.location.getX(), controllerButton.location.getY());
    }

    @Override
    public void update()
    {
        // Nothing extra is built here; only the first base update runs before initialized is set.
        if(initialized)
        {
            return;
        }

        super.update();
    }

    @Override
    public void handleEvent(Event eventIn)
    {
        // GUI "press" events from either button decide the answer and close the dialog.
        if(eventIn.type == EventType.GUI)
        {
            // Matched by object identity with the stored button.
            if((eventIn.source == keyboardButton) && (eventIn.name.equals("press")))
            {
                // The choice is reported through a game event; this dialog does not store it.
                Event.fire(new Event(null, EventType.GAME, "set_control_type", InputType.KEYBOARD));
                removeFromParent();
                eventIn.consume();
            }
            else if((eventIn.source == controllerButton) && (eventIn.name.equals("press")))
            {
                Event.fire(new Event(null, EventType.GAME, "set_control_type", InputType.CONTROLLER));
                removeFromParent();
                eventIn.consume();
            }
        }

        if(eventIn.type == EventType.KEYBOARD)
        {
            // Left and right releases move the box with a 0.5-second ease-out tween, only when the
            // index actually changes.
            if(eventIn.name.equals("left_up"))
            {
                if(selectedIndex != 0)
                {
                    selectedIndex = 0;
                    selectionBox.location.tweenTo(keyboardButton.location.getX(), keyboardButton.location.getY(), selectionBox.location.getZ(), 0.5f, EaseType.EXPOOUT);
                }
                eventIn.consume();
            }
            else if(eventIn.name.equals("right_up"))
            {
                if(selectedIndex != 1)
                {
                    selectedIndex = 1;
                    selectionBox.location.tweenTo(controllerButton.location.getX(), controllerButton.location.getY(), selectionBox.location.getZ(), 0.5f, EaseType.EXPOOUT);
                }
                eventIn.consume();
            }
            else if(eventIn.name.equals("enter_up"))
            {
                // Enter presses the highlighted button's Menu component, found under the name
                // "CButton"; the event is not consumed.
                if(selectedIndex == 0)
                {
                    ((Menu)keyboardButton.getComponent("CButton")).press();
                }
                else
                {
                    ((Menu)controllerButton.getComponent("CButton")).press();
                }
            }
        }

        if(eventIn.type == EventType.CONTROLLER)
        {
            // Every controller event here is assumed to carry a ControllerState.
            ControllerState state = (ControllerState)eventIn.data;

            // Any stick move past 0.3 counts, with no latch; repeated events while held only
            // re-select the same index, so the tween does not restart.
            if(eventIn.name.equals("dpad_left_up") || (eventIn.name.equals("stick_l_move") && state.stickX < -0.3f))
            {
                if(selectedIndex != 0)
                {
                    selectedIndex = 0;
                    selectionBox.location.tweenTo(keyboardButton.location.getX(), keyboardButton.location.getY(), selectionBox.location.getZ(), 0.5f, EaseType.EXPOOUT);
                }
                eventIn.consume();
            }
            else if(eventIn.name.equals("dpad_right_up") || (eventIn.name.equals("stick_l_move") && state.stickX > 0.3f))
            {
                if(selectedIndex != 1)
                {
                    selectedIndex = 1;
                    selectionBox.location.tweenTo(controllerButton.location.getX(), controllerButton.location.getY(), selectionBox.location.getZ(), 0.5f, EaseType.EXPOOUT);
                }
                eventIn.consume();
            }
            else if(eventIn.name.equals("start_up") || eventIn.name.equals("north_up") || eventIn.name.equals("south_up") || eventIn.name.equals("east_up") || eventIn.name.equals("west_up"))
            {
                // Start and all four face-button releases confirm the highlighted button in the
                // same way as Enter.
                if(selectedIndex == 0)
                {
                    ((Menu)keyboardButton.getComponent("CButton")).press();
                }
                else
                {
                    ((Menu)controllerButton.getComponent("CButton")).press();
                }
            }
        }

        // Runs for every event, including ones consumed above.
        super.handleEvent(eventIn);
    }

    /**
     * Reads "<DialogYesNo>" data into a new dialog named "obj"; a wrong header fires an error
     * event and parsing still goes on.
     */
    private static ControlSelectDialog createFromData(String data)
    {
        ControlSelectDialog out = null;
        DataReader reader = new DataReader(data);
        if(!reader.readHeader().equals("<DialogYesNo>"))
        {
            ErrorReport error = ErrorReport.create("data_cast_fail");
            error.addMessage(reader.readHeader() + " =/= <DialogYesNo>");
            Event.fire(null, EventType.ERROR, "data_cast_fail", error);
        }
        // Built under the fixed name "obj", not a name taken from the data.
        out = new ControlSelectDialog("obj");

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
                out.deserializeAction("<DialogYesNo>", reader.next());
                continue;
            }
        }

        return out;
    }

    /**
     * Same parsing as createFromData into a given dialog; a new one is built only when out is
     * null.
     */
    private static ControlSelectDialog deserializeInto(String data, ControlSelectDialog out)
    {
        DataReader reader = new DataReader(data);
        if(!reader.readHeader().equals("<DialogYesNo>"))
        {
            ErrorReport error = ErrorReport.create("data_cast_fail");
            error.addMessage(reader.readHeader() + " =/= <DialogYesNo>");
            Event.fire(null, EventType.ERROR, "data_cast_fail", error);
        }
        if(out == null)
        {
            out = new ControlSelectDialog("obj");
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
                out.deserializeAction("<DialogYesNo>", reader.next());
                continue;
            }
        }

        return out;
    }

    /**
     * The copy gets this dialog's name plus the base-class state from copyInto.
     */
    @Override
    public Copyable copy()
    {
        ControlSelectDialog out = new ControlSelectDialog(name);
        copyInto(out);
        return out;
    }

    @Override
    public Copyable copyInto(Copyable otherIn)
    {
        if(otherIn == null)
        {
            // With a null target, a new dialog is built with a new String holding the same name.
            otherIn = new ControlSelectDialog(new String(name));
        }
        // Cast before the base copy; only base-class state is copied, so selection stays as the
        // target's constructor set it.
        ControlSelectDialog other = (ControlSelectDialog)otherIn;
        super.copyInto(otherIn);
        return other;
    }

    /**
     * Goes through copy.
     */
    @Override
    public Object clone()
    {
        return copy();
    }
}
