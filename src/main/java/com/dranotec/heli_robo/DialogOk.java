package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.Copyable;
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

/**
 * A dialog with a text label and a single OK button. It is dismissed by releasing enter or escape,
 * by pressing OK, or by releasing start or a face button on a controller.
 */
public final class DialogOk extends DialogScreen {
	private DrawableObject okButton;
	private Text label;
	private Event listener = null;
	private ConvexHull box;
	private int frame;
	/** Makes the dialog fade out automatically when dismissed. */
	private boolean fading = true;
	
	public DialogOk(final String name) {
		super(name);
		
		label = new Text("text", Asset.get("fnt/default_ui"));
		addChild(label);
		
		okButton = DrawableObject.create("ok_btn");
		okButton.graphics.setImage(Asset.get("gfx/ui/ok_btn"));
		okButton.location.set(0.0f, 0.0f);
		okButton.addChild(Menu.create());
		okButton.addChild(new PressableButton());
		addChild(okButton);
		children3.add(okButton);
	}
	
	/** {@inheritDoc} */
	@Override
	public void update() {
		// While locked, neither this class nor the superclass updates. Each call builds a fresh
		// highlight box, adds it as a child and resets frame to 0.
		if (initialized)
			return;
		super.update();
		
		box = (ConvexHull) Shape.create(ShapeType.BOX, 0.5f);
		// The box is 32 units larger than the button on each axis. For example, a 128x48 button
		// gives a 160x80 box.
		box.scale.set(okButton.graphics.getWidth() + 32, okButton.graphics.getHeight() + 32);
		box.color.set(0.5f, 1.0f, 0.5f, 1.0f);
		// Pulses red and blue between 0.5 and 0.8 over 0.2 s. The animation's finish policy is set
		// to REVERSE right after.
		box.color.tweenTo(0.8f, 1.0f, 0.8f, 1.0f, 0.2f, EaseType.HERMITE);
		box.color.tween.finishPolicy = FinishPolicy2.REVERSE;
		
		box.setLineStyle(4.0f, true);
		addChild(box);
		frame = 0;
		// The position is copied once. Moving the button later leaves the box where it was.
		box.location.set(okButton.location.getX(), okButton.location.getY());
	}
	
	/**
	 * Sets the dialog's listener.  When the dialog is dismissed, the listener
	 * will be sent.
	 * 
	 * @param	y
	 * 			the dialog's listener.
	 */
	public void setListener(final Event y) {
		this.listener   = y;
	}
	
	/**
	 * Sets the position of the dialog's text.  The components of the text's
	 * location will be relative to the dialog's local origin.
	 * 
	 * @param	x
	 * 			the x component of the text's location.
	 * @param	y
	 * 			the y component of the text's location.
	 */
	private void setTextPosition(final float x, final float y) {
		// Relies on the label having been added under the name "text" in the constructor.
		DrawableObject i = getChildByName("text");
		i.location.set(x, y);
	}
	
	/**
	 * Sets the position of the dialog's OK button.  The components of the
	 * button's location will be relative to the dialog's local origin.
	 * 
	 * @param	x
	 * 			the x component of the button's location.
	 * @param	y
	 * 			the y component of the button's location.
	 */
	private void setOkPosition(final float x, final float y) {
		okButton.location.set(x, y);
	}
	
	/** {@inheritDoc} */
	@Override
	public void disableButtons() {
		// Called first during dismissal, so the OK button's CButton component is deactivated
		// before the listener is sent.
		Menu s = (Menu) okButton.getComponent("CButton");
		s.disable();
	}
	
	/**
	 * Dismissal steps, in order: deactivate the button, fade alpha to 0 over 0.5 s if fading is
	 * set, send the listener if one is set, then call close.
	 */
	private void dismiss () {
		disableButtons();
		if (fading)
			color.tweenTo(1, 1, 1, 0, 0.5f, EaseType.CONSTANT);
		if (listener != null)
			Event.send(listener);
		close();
	}
	
	/** {@inheritDoc} */
	@Override
	public void handleEvent(final Event event) {
		
		// Enter and escape both dismiss. Only the release is acted on.
		if (event.type == EventType.KEYBOARD) {
			if (event.name.equals("enter_up")
				|| event.name.equals("escape_up")) {
				dismiss();
				event.consume();
			}
		}
		
		// Handle presses of the OK button.
		if (event.type == EventType.GUI) {
			if (event.source == okButton && event.name.equals("press")) {
				dismiss();
				event.consume();
			}
		}
		
		// Press the OK button whenever start or a face button is released
		if (event.type == EventType.CONTROLLER) {
			// Controller buttons only press CButton. The event is not consumed, so it still
			// reaches super.handleEvent.
			if (event.name.equals("start_up")
				|| event.name.equals("north_up")
				|| event.name.equals("south_up")
				|| event.name.equals("east_up")
				|| event.name.equals("west_up"))
				((Menu) okButton.getComponent("CButton")).press();
		}
		
		// Events consumed above never reach the DialogScreen handler.
		if (!event.isConsumed())
			super.handleEvent(event);
	}
	
	/** {@inheritDoc} */
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * If the type does not match, an error event is raised but parsing still goes on. Only the
	 * "base" and "deserialize_action" keys have an effect.
	 */
	private static DialogOk createFromData(final String t) {
		final DataReader s = new DataReader(t);
		
		if (!s.getType().equals("<DialogOk>")) {
			final ErrorReport e = ErrorReport.create("data_cast_fail");
			e.setMessage(s.getType() + " =/= <DialogOk>");
			Event.raise(null, EventType.ERROR, "data_cast_fail", e);
		}
		
		final DialogOk r = new DialogOk("obj");
		while (s.hasNext()) {
			final String             p = s.next();
			
			
			if      (p.equals("base"))
				DialogScreen.parse(s.next(), r);
			else if (p.equals("deserialize_action"))
				r.addDeserializeAction("<DialogOk>", s.next());
			
		}
		
		return r;
	}
	
	/**
	 * Reads the same format as createFromData and returns a new DialogOk named "obj". The
	 * passed-in instance is not written to.
	 */
	private static DialogOk loadInto(final String t, final DialogOk m) {
		final DataReader s = new DataReader(t);
		
		if (!s.getType().equals("<DialogOk>")) {
			final ErrorReport e = ErrorReport.create("data_cast_fail");
			e.setMessage(s.getType() + " =/= <DialogOk>");
			Event.raise(null, EventType.ERROR, "data_cast_fail", e);
		}
		
		final DialogOk r = new DialogOk("obj");
		while (s.hasNext()) {
			final String             p = s.next();
			
			if      (p.equals("base"))
				DialogScreen.parse(s.next(), r);
			else if (p.equals("deserialize_action"))
				r.addDeserializeAction("<DialogOk>", s.next());
			
		}
		
		return r;
	}
	
	/** {@inheritDoc} */
	@Override
	public Copyable copy() {
		return copyInto(new DialogOk(name));
	}
	
	/** {@inheritDoc} */
	@Override
	public Copyable copyInto(final Copyable source) {
		// A null argument gets a fresh dialog. Any other type throws ClassCastException. Only
		// state copied by super.copyInto carries over, so listener and fading keep their
		// constructor values.
		DialogOk s = (DialogOk) source;
		if (s == null)
			s = new DialogOk(new String(name));
		
		super.copyInto(s);
		
		return s;
	}
}
