/*
 * Modal overlay that takes a scene layer of its own and, on update, puts a dark full-screen
 * backdrop behind its contents, animates them in and disables other enabled scene objects. The
 * constructor reserves z 50000 or the next free 10-step slot above it. update moves the existing
 * children into a dialog_contents container and tags each object it disables. stackOn chains
 * dialogs 10 apart, close hands over to the next dialog or fades out, tick removes a faded dialog,
 * and destroy re-enables either the layer just below or, for the lowest dialog, everything that
 * was tagged. parse builds one from text data with a <Dialog> header.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Menu;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Text;

import java.util.ArrayList;

public class DialogScreen extends DrawableObject {

	/**
	 * Created in update to hold every child except the backdrop; setText falls back to searching
	 * it for the "text" child.
	 */
	protected DrawableObject dialogContents;
	/**
	 * Objects that setText places below the text and that disableButtons scans for a CButton
	 * component.
	 */
	protected ArrayList children3;
	private DrawableObject background;
	/**
	 * Set by stackOn on every dialog after the first; a chained dialog skips the whole-object
	 * fade-in in update.
	 */
	private boolean chained;
	public boolean animateIn;
	
	/**
	 * Successor that close brings up instead of fading out; stackOn links these into a chain.
	 */
	private DialogScreen nextDialog;
	
	public DialogScreen(String name) {
		super(name);
		animateIn = true;
		// find the first free layer slot at or above 50000
		float z = 50000;
		// Example: if layers 50000 and 50010 already exist, z ends at 50020; stackOn and destroy
		// both rely on this 10-step spacing.
		while (Engine.scene.findLayer(z) != null) {
			z += 10;
		}
		Engine.scene.getOrCreateLayer(z).layerIndex = 1;
		location.set(0, 0, z);
		children3 = new ArrayList();
		chained = false;
		nextDialog = null;
	}

	@Override
	public void update() {
		// A disposed dialog returns early, so it neither rebuilds the backdrop nor disables layers
		// again.
		if (disposed) {
			return;
		}
		addTag("no_glow");
		SoundPlayer.pauseLoopingSfx();
		// The backdrop is a pixel asset scaled to 1920x1080, tinted black at 0.85 alpha and given
		// z -1 so it sits behind the contents.
		background = DrawableObject.create("bg");
		background.graphics.setAsset(Asset.load("gfx/pixel"));
		background.color.set(0, 0, 0, 0.85f);
		background.scale.setXY(1920, 1080);
		background.location.set(0, 0, -1);
		addChild(background);
		Menu menu = Menu.create();
		background.addChild(menu);
		dialogContents = DrawableObject.create("dialog_contents");
		// Iterates over a copy because removeChild changes children during the loop; the backdrop
		// is skipped by name so only the other children move into dialogContents.
		ArrayList copy = new ArrayList(children);
		for (Object child : copy) {
			DrawableObject child2 = (DrawableObject) child;
			if (!child2.name.equals("bg")) {
				child2.handlingEvents = false;
				removeChild(child2);
				dialogContents.addChild(child2);
				child2.handlingEvents = true;
			}
		}
		addChild(dialogContents);
		if (animateIn) {
			dialogContents.scale.setXY(0, 0);
			dialogContents.scale.tweenTo(1, 1, 1, EaseType.ELASTICOUT);
		}
		// The first dialog of a chain fades the whole object, backdrop included, in from alpha 0;
		// a chained one keeps its backdrop at full alpha and fades only the contents, so the
		// backdrop stays visible across the handover.
		if (!chained) {
			color.alpha = 0;
			color.tweenTo(1, 1, 1, 1, 0.5f, EaseType.CONSTANT);
		} else if (animateIn) {
			dialogContents.color.alpha = 0;
			dialogContents.color.tweenTo(1, 1, 1, 1, 0.5f, EaseType.CONSTANT);
		}
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.KEYBOARD);
		Event.register(this, EventType.CONTROLLER);
		super.update();
		// Only a dialog placed directly on a layer disables other objects; one nested inside
		// another object leaves the scene as it is.
		if (((DrawableObject) parent).isLayer) {
			// disable every other layer while this dialog is shown
			float z = location.getZ();
			for (Object child : Engine.scene.getAll()) {
				DrawableObject obj = (DrawableObject) child;
				float otherZ = obj.location.getZ();
				// Objects at z 999999 and 10000000000 are always left alone, and only objects that
				// were enabled get the tag, so destroy re-enables exactly the ones turned off
				// here.
				if (otherZ != z && otherZ != 999999 && otherZ != 10000000000f && obj.enabled) {
					obj.enabled = false;
					obj.addTag("dialog_disabled_step");
				}
				if (otherZ == z) {
					obj.enabled = true;
				}
			}
		}
	}
	
	@Override
	public void destroy() {
		System.err.println("Disposed dialog, z = " + location.getZ());
		if (((DrawableObject) parent).isLayer) {
			// With no layer 10 below, this is the lowest dialog, so paused sfx resume and every
			// tagged object is re-enabled and untagged; otherwise only the layer directly below is
			// re-enabled, as each stacked dialog sits 10 above the previous one.
			if (Engine.scene.findLayer(location.getZ() - 10) == null) {
				SoundPlayer.resumePausedSfx();
				for (Object child : Engine.scene.getAll()) {
					DrawableObject obj = (DrawableObject) child;
					System.err.println("Enabling " + obj.location.getZ());
					if (obj.hasTag("dialog_disabled_step")) {
						obj.enabled = true;
						obj.removeTag("dialog_disabled_step");
					}
				}
			} else {
				DrawableObject enableObj = Engine.scene.findLayer(location.getZ() - 10);
				if (enableObj != null) {
					enableObj.enabled = true;
				}
				
			}
			// Frees this z slot so a later DialogScreen constructor can take it again.
			Engine.scene.unregister(location.getZ());
		}
		super.destroy();
	}
	
	/**
	 * Walks the chain from this dialog: each link gets next as its successor, and next is marked
	 * chained and moved 10 above that link, continuing through next's own successors. Example: A
	 * at 50000 stacking B, which already leads to C, puts B at 50010 and C at 50020. Any earlier
	 * successor of this dialog is replaced.
	 */
	public final void stackOn(DialogScreen next) {
		DialogScreen first = this;
		while (true) {
			first.nextDialog = next;
			next.chained = true;
			next.location.set(0, 0, first.location.getZ() + 10);
			if (next.nextDialog == null) {
				break;
			}
			first = next;
			next = next.nextDialog;
		}
	}
	
	private DialogScreen getNextDialog() {
		return nextDialog;
	}

	/**
	 * Looks for the "text" child on the dialog first, then inside dialogContents once update has
	 * moved it there; if neither exists the call does nothing.
	 */
	public final void setText(String string) {
		Text text = (Text) getChildByName("text");
		if (text == null && dialogContents != null) {
			text = (Text) dialogContents.getChildByName("text");
		}
		if (text != null) {
			text.setText(string);
			// Shrinks the text in 0.01 scale steps until it is at most 1900 wide, just under the
			// 1920 backdrop width.
			while (text.getWidth() > 1900) {
				text.scale.addXY(-0.01f, -0.01f);
			}
			// Each children3 entry keeps its x and gets y = text y + half the text height + its
			// own height.
			for (Object obj : children3) {
				DrawableObject child = (DrawableObject) obj;
				child.location.setXY(child.location.getX(), text.location.getY() + (text.getHeight() / 2) + child.getHeight());
			}
		}
	}
	
	public void disableButtons() {
		for (Object obj : children3) {
			DrawableObject child = (DrawableObject) obj;
			if (child.hasComponent("CButton")) {
				Menu button = (Menu) child.getComponent("CButton");
				button.disable();
			}
		}
	}
	
	/**
	 * Stops event handling, then either fades out over 0.5 or, when a successor exists, hides at
	 * once and shows that successor; tick removes the dialog after the fade reaches alpha 0.
	 */
	protected void close() {
		handlingEvents = false;
		if (nextDialog == null) {
			color.tweenTo(1, 1, 1, 0, 0.5f, EaseType.CONSTANT);
		} else {
			// With a successor the fade takes zero time and the dialog is made invisible, so the
			// next dialog replaces it without overlapping it.
			color.tweenTo(1, 1, 1, 0, 0, EaseType.CONSTANT);
			isInvisible = true;
			// On a layer the successor joins the scene at the z stackOn gave it; inside another
			// object it is added to the same parent 100 above this dialog, and it, its descendants
			// and their child objects are all set active.
			if (((DrawableObject) parent).isLayer) {
				Engine.scene.add(nextDialog);
				Engine.scene.flush();
			} else {
				nextDialog.location.set(0, 0, location.getZ() + 100);
				((DrawableObject) parent).addChild(nextDialog);
				nextDialog.active = true;
				ArrayList descendants = nextDialog.getAllDescendants();
				for (Object child : descendants) {
					DrawableObject child2 = (DrawableObject) child;
					child2.active = true;
					ArrayList components = child2.getChildObjects();
					for (Object component : components) {
						GameObject component2 = (GameObject) component;
						component2.active = true;
					}
				}
			}
		}
	}
	
	@Override
	public void handleEvent(Event event) {
		// A GUI disable_buttons event is handled and consumed here; any event still unconsumed
		// goes on to the superclass.
		if (event.type == EventType.GUI && event.name.equals("disable_buttons")) {
			disableButtons();
			event.consume();
		}
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	@Override
	public void tick(float timePassed) {
		 super.tick(timePassed);
		 // remove once fully faded out
		 if (color.alpha <= 0 && !color.tween.isRunning() && parent.enabled ) {
			 removeFromParent();
		 }
	 }
	
	@Override
	public Object clone() {
		return copy();
	}
	
	@Override
	public Copyable copy() {
		// copy and clone both build a fresh DialogScreen, which reserves a new layer slot in its
		// constructor, and let DrawableObject copy the inherited state; chain links and flags keep
		// their constructor defaults.
		return copyInto(new DialogScreen(name));
	}
	
	@Override
	public Copyable copyInto(Copyable obj) {
		if (obj == null) {
			obj = new DialogScreen(new String(name));
		}
		DialogScreen copy = (DialogScreen) obj;
		super.copyInto(obj);
		return copy;
	}
	
	/**
	 * Parses into a new DialogScreen named "obj".
	 */
	private static DialogScreen createFromData(String string) {
		return parse(string, null);
	}
	
	/**
	 * Reads a <Dialog> header, then deserializes each "base" entry as DrawableObject data and
	 * registers each "deserialize_action" entry; other keys are skipped without reading a value. A
	 * wrong header sends a data_cast_fail error event but parsing goes on. A non-null parent is
	 * filled in place and returned.
	 */
	public static DialogScreen parse(String string, DialogScreen parent) {
		DataReader reader = new DataReader(string);
		String rootContext = reader.readHeader();
		if (!rootContext.equals("<Dialog>")) {
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(reader.readHeader() + " =/= " + "<Dialog>");
			Event.send(null, EventType.ERROR, "data_cast_fail", report);
		}
		DialogScreen obj = (parent == null) ? new DialogScreen("obj") : parent;
		while (reader.hasNext()) {
			String key = reader.next();
			if (key.equals("base")) {
				DrawableObject.deserialize(reader.next(), obj);
			} else if (key.equals("deserialize_action")) {
				obj.addDeserializeAction("<Dialog>", reader.next());
			}
		}
		return obj;
	}
	
}
