/*
 * A two-button confirmation dialog, with No placed left of the origin and Yes to the right, and a
 * pulsing highlight box showing which one is selected. Keyboard, d-pad or left-stick events move
 * the selection and slide the box, and Enter, start or a face button presses the selected button's
 * CButton component. A GUI "press" from Yes runs answerYes, which sends listener; a press from No,
 * or Escape, runs answerNo, which sends cancelListener. The box is created in the first update, so
 * navigation events need update to have run first.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.ControllerState;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Menu;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.Text;

public final class DialogYesNo extends DialogScreen {
	private Event listener;
	private Event cancelListener = null;
	private ConvexHull box;
	private DrawableObject yesButton;
	private DrawableObject noButton;
	private Text label;
	/**
	 * 0 means No is highlighted and 1 means Yes; the first update sets it to 1 to match where the
	 * box starts.
	 */
	private int selection;
	/** Makes the dialog fade out and close automatically when Yes is chosen. */
	public  boolean fading;
	
	public DialogYesNo(final String name) {
		super(name);
		
		listener   = null;
		fading     = true;
		label      = new Text("text", Asset.get("fnt/default_ui"));
		label.location.set(0.0f, 0.0f);
		addChild(label);
		
		yesButton = DrawableObject.create("yes_btn");
		yesButton.graphics.setImage(Asset.get("gfx/ui/yes_btn"));
		// Yes sits 300 right of the dialog's origin and No 300 left; the highlight box copies
		// these coordinates when it moves, so changing them here also changes where the box lands.
		yesButton.location.set(300.0f, 0.0f);
		yesButton.addChild(Menu.create());
		yesButton.addChild(new PressableButton());
		addChild(yesButton);
		children3.add(yesButton);
		
		noButton = DrawableObject.create("no_btn");
		noButton.graphics.setImage(Asset.get("gfx/ui/no_btn"));
		noButton.location.set(-300.0f, 0.0f);
		noButton.addChild(Menu.create());
		noButton.addChild(new PressableButton());
		addChild(noButton);
		children3.add(noButton);
	}
	
	/** {@inheritDoc} */
	@Override
	public void update() {
		// Once initialized is true the method returns without calling super.update, so the box
		// below is built only by a call made before that.
		if (initialized)
			return;
		super.update();
		
		box = (ConvexHull) Shape.create(ShapeType.BOX, 0.5f);
		// The box is 32 larger than the Yes image in each dimension, e.g. a 200×60 image gives a
		// 232×92 box, a 16 margin per side; only Yes is measured, so the same box also frames No.
		box.scale.set(yesButton.graphics.getWidth() + 32, yesButton.graphics.getHeight() + 32);
		box.color.set(0.5f, 1.0f, 0.5f, 1.0f);
		// The outline tweens from (0.5, 1, 0.5) toward (0.8, 1, 0.8) over 0.2 s, and its finish
		// policy is set to REVERSE.
		box.color.tweenTo(0.8f, 1.0f, 0.8f, 1.0f, 0.2f, EaseType.HERMITE);
		box.color.tween.finishPolicy = FinishPolicy2.REVERSE;
		
		box.setLineStyle(4.0f, true);
		addChild(box);
		
		selection = 1;
		box.location.set(yesButton.location.getX(), yesButton.location.getY());
	}
	
	/**
	 * Sets the dialog's listener.  When the dialog is dismissed with "yes",
	 * the listener will be sent.
	 * 
	 * @param	y
	 * 			the dialog's listener.
	 */
	public void setListener(final Event y) {
		this.listener = y;
	}
	
	/**
	 * Sets the dialog's cancel listener.  When the dialog is dismissed with
	 * "no" or escape, the cancel listener will be sent.
	 * 
	 * @param	y
	 * 			the dialog's cancel listener.
	 */
	public void setCancelListener(final Event y) {
		this.cancelListener = y;
	}
	
	/**
	 * When fading is false, the dialog neither fades nor calls close, but the listener is
	 * still sent.
	 */
	private void answerYes() {
		disableButtons();
		// With fading set, close runs right after the 0.5 s alpha tween is started and before the
		// listener is sent.
		if (fading) {
			color.tweenTo(1, 1, 1, 0, 0.5f, EaseType.CONSTANT);
			close();
		}
		if (listener != null)
			Event.send(listener);
	}
	
	/**
	 * The No path always fades and calls close, whatever fading is set to. The cancel
	 * listener is sent before close.
	 */
	private void answerNo() {
		disableButtons();
		// The No path ignores fading.
		color.tweenTo(1, 1, 1, 0, 0.5f, EaseType.CONSTANT);
		if (cancelListener != null)
			Event.send(cancelListener);
		close();
	}
	
	/** {@inheritDoc} */
	@Override
	public void handleEvent(final Event event) {
		
		if (event.type == EventType.KEYBOARD) {
			// Escape always answers No, even while Yes is selected.
			if (event.name.equals("escape_up")) {
				answerNo();
				event.consume();
			}
		}
		
		if (event.type == EventType.GUI) {
			if (event.source == yesButton && event.name.equals("press")) {
				answerYes();
				event.consume();
			} else
			if (event.source == noButton && event.name.equals("press")) {
				answerNo();
				event.consume();
			}
		}
		
		// Left selects No and right selects Yes; the box moves only when the selection changes,
		// but the event is consumed either way.
		if (event.type == EventType.KEYBOARD) {
			if (event.name.equals("left_up")) {
				if (selection != 0) {
					selection = 0;
					// The box keeps its z and eases over 0.5 s with EXPOOUT.
					box.location.moveTo(noButton.location.getX(),
								   noButton.location.getY(),
								   box.location.getZ(),
								   0.5f,
								   EaseType.EXPOOUT
								  );
				}
				event.consume();
			} else
			if (event.name.equals("right_up")) {
				if (selection != 1) {
					selection = 1;
					box.location.moveTo(yesButton.location.getX(),
								   yesButton.location.getY(),
								   box.location.getZ(),
								   0.5f,
								   EaseType.EXPOOUT
								  );
				}
				event.consume();
			} else
			if (event.name.equals("enter_up")) {
				// Enter is not consumed here; it presses the selected button's CButton component
				// rather than calling answerYes or answerNo directly.
				if (selection == 0)
					((Menu) noButton.getComponent("CButton")).press();
				else 
					((Menu) yesButton.getComponent("CButton")).press();
			}
		}
		
		if (event.type == EventType.CONTROLLER) {
			// The cast runs for every CONTROLLER event before its name is checked, so each
			// controller event must carry a ControllerState in data.
			final ControllerState v = (ControllerState) event.data;
			if (event.name.equals("dpad_left_up")
				|| (event.name.equals("stick_l_move") && v.stickX < -0.3f)) {
				if (selection != 0) {
					selection = 0;
					box.location.moveTo(noButton.location.getX(),
								   noButton.location.getY(),
								   box.location.getZ(),
								   0.5f,
								   EaseType.EXPOOUT
								  );
				}
				event.consume();
			}
			else
				if (event.name.equals("dpad_right_up")
						|| (event.name.equals("stick_l_move") && v.stickX > 0.3f)) {
					if (selection != 1) {
						selection = 1;
						box.location.moveTo(yesButton.location.getX(),
									   yesButton.location.getY(),
									   box.location.getZ(),
									   0.5f,
									   EaseType.EXPOOUT
									  );
					}
					event.consume();
				}
				else
					if (event.name.equals("start_up")
							|| event.name.equals("north_up")
							|| event.name.equals("south_up")
							|| event.name.equals("east_up")
							|| event.name.equals("west_up")) {
						if (selection == 0)
							((Menu) noButton.getComponent("CButton")).press();
						else 
							((Menu) yesButton.getComponent("CButton")).press();
					}
		}
		
		// Every event reaches the base handler, whether consumed or not.
		super.handleEvent(event);
	}
	
	/** {@inheritDoc} */
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * A type other than <DialogYesNo> raises a data_cast_fail error event, but parsing still
	 * continues. The key "base" passes the next token to DialogScreen.parse and
	 * "deserialize_action" registers the next token; for any other key only the key itself is
	 * read. The result is a new dialog named "obj".
	 */
	private static DialogYesNo createFromData(final String t) {
		final DataReader s = new DataReader(t);
		
		if (!s.getType().equals("<DialogYesNo>")) {
			final ErrorReport e = ErrorReport.create("data_cast_fail");
			e.setMessage(s.getType() + " =/= <DialogYesNo>");
			Event.raise(null, EventType.ERROR, "data_cast_fail", e);
		}
		
		final DialogYesNo r = new DialogYesNo("obj");
		while (s.hasNext()) {
			final String             p = s.next();
			
			if      (p.equals("base"))
				DialogScreen.parse(s.next(), r);
			else if (p.equals("deserialize_action"))
				r.addDeserializeAction("<DialogYesNo>", s.next());
			
		}
		
		return r;
	}
	
	/**
	 * Follows the same steps as createFromData and returns the dialog it builds.
	 */
	private static DialogYesNo loadInto(final String t, final DialogYesNo m) {
		final DataReader s = new DataReader(t);
		
		if (!s.getType().equals("<DialogYesNo>")) {
			final ErrorReport e = ErrorReport.create("data_cast_fail");
			e.setMessage(s.getType() + " =/= <DialogYesNo>");
			Event.raise(null, EventType.ERROR, "data_cast_fail", e);
		}
		
		final DialogYesNo r = new DialogYesNo("obj");
		while (s.hasNext()) {
			final String             p = s.next();
			
			if      (p.equals("base"))
				DialogScreen.parse(s.next(), r);
			else if (p.equals("deserialize_action"))
				r.addDeserializeAction("<DialogYesNo>", s.next());
			
		}
		
		return r;
	}
	
	/** {@inheritDoc} */
	@Override
	public Copyable copy() {
		return copyInto(new DialogYesNo(name));
	}
	
	/** {@inheritDoc} */
	@Override
	public Copyable copyInto(final Copyable source) {
		// The cast throws for a source that is not a DialogYesNo, and a null source gets a new
		// dialog with a copy of this name; only super.copyInto carries state across.
		DialogYesNo s = (DialogYesNo) source;
		if (s == null)
			s = new DialogYesNo(new String(name));
		
		super.copyInto(s);
		
		return s;
	}
}
