/*
 * A message box that types its text out and waits for confirmation. The constructor builds a black
 * background, a wrapped text label and a pulsing "continue" prompt whose button label depends on
 * the control scheme and the first controller's type, then slides the box in. Each position-tween
 * arrival either starts typing, where a Value child tweens from 0 to the text length and tick
 * shows that many characters, or, after the exit slide, sends "message_end" and removes the
 * dialog. When typing ends the prompt appears, or, for a dialog told to close after typing, a
 * 3-second timer stands in for the player. Enter or the controller south button skips typing or
 * confirms. A static count tracks how many dialogs are live.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.ControllerState;
import com.dranotec.engine.ControllerType;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.HorizontalAlign;
import com.dranotec.engine.InputManager;
import com.dranotec.engine.Range;
import com.dranotec.engine.Text;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Value;
import com.dranotec.engine.VerticalAlign;

public final class TypewriterDialog extends DrawableObject {
   // State Variables ---------------------------------------------------------
   private static int activeCount = 0;

   private DrawableObject background;
   private Text textLabel;
   private Text nextPrompt;
   private String text;
   /**
    * Characters currently shown, ranging from 0 to the length of the text after control names are
    * replaced.
    */
   private Value progress;

   private float margin = 16.0f;
   private float speed = 0.35f;
   /**
    * Set once the exit slide starts; from then on, the next arrival ends the dialog instead of
    * starting typing.
    */
   private boolean scrolled;
   /**
    * When set, typing ends with a 3-second timer instead of the prompt.
    */
   private boolean closing;

   // Construction/Destruction ------------------------------------------------

   protected TypewriterDialog(final String name, final String text) {
      super(name);

      closing = false;
      activeCount++;
      this.text = text;

      // Create background.
      background = DrawableObject.create("bg");
      background.graphics.setAsset(Asset.get("gfx/pixel"));
      background.color.set(0.0f, 0.0f, 0.0f, 1.0f);
      background.scale.setXY(1920.0f, 240.0f);
      addChild(background);

      // Starts at y 640 and slides to 440 over 1 second; that arrival starts typing in
      // handleEvent.
      location.setXYZ(0.0f, 640.0f, 40000.0f);
      location.tweenTo(0.0f, 440.0f, 40000.0f, 1.0f, EaseType.EXPOOUT);

      Engine.scene.getLayer(40000.0f).layerIndex = 1;
      Engine.scene.getOrCreateLayer(40000.0f).addTag("no_glow");

      // Create text label.
      textLabel = new Text("text", Asset.get("fnt/terminal_12"));
      textLabel.setAlign(HorizontalAlign.LEFT, VerticalAlign.TOP);
      textLabel.location.setXYZ(-960.0f + margin, -150.0f + margin, 1.0f);
      textLabel.wrapWidth = 1920.0f - margin;
      textLabel.wrapEnabled = true;
      addChild(textLabel);

      // Create text roller animation.
      this.text = LevelManager.replaceControlNames(this.text);
      progress = new Value("contents_value", 0.0f, Range.of(0.0f, this.text.length()));
      addChild(progress);

      // Create "next message" prompt.
      String item = "[ENTER]";
      // Falls back to "[ENTER]" when the scheme is not controller or no controller 0 exists;
      // unrecognised pad types get "BUTTON".
      if (LevelManager.controlScheme == InputType.CONTROLLER) {
         ControllerState pad = InputManager.getController(0);
         if (pad != null) {
            if (pad.type == ControllerType.XBOX360) {
               item = "[A]";
            }
            else if (pad.type == ControllerType.PS4) {
               item = "[X]";
            }
            else {
               item = "BUTTON";
            }
         }
      }

      nextPrompt = new Text("next_text", Asset.get("fnt/pixfont16"));
      nextPrompt.setAlign(HorizontalAlign.RIGHT, VerticalAlign.BOTTOM);
      nextPrompt.setText("PRESS " + item + " TO CONTINUE >>");
      nextPrompt.location.setXYZ(960.0f - margin, 100.0f - margin, 1.0f);
      // Hidden and fully transparent until endTyping shows it and resumes the paused pulse.
      nextPrompt.isInvisible = true;
      nextPrompt.color.set(1.0f, 1.0f, 1.0f, 0.0f);
      nextPrompt.color.tween(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, EaseType.HERMITE);
      nextPrompt.color.tween.finishPolicy = FinishPolicy2.REVERSE;
      nextPrompt.color.tween.pause();
      addChild(nextPrompt);

      scrolled = false;
   }

   private static boolean isAnyActive() {
      return (activeCount > 0);
   }

   @Override
   public final void update() {
      if (initialized) return;
      super.update();
      // Input only reaches the dialog after this first update.
      Event.subscribe(this, EventType.KEYBOARD);
      Event.subscribe(this, EventType.CONTROLLER);
   }

   @Override
   public final void destroy() {
      // Balances the increment in the constructor.
      activeCount--;
      super.destroy();
   }

   // Accessors ---------------------------------------------------------------

   @Override
   public final void setSize(float width, float height) {
      // Resizes the background, jumps the box to 540 plus half the height with a zero-length
      // tween, then eases it to 540 minus half over speed seconds; height 240 gives 660 to 420.
      // The label and prompt move to the box's corners, inset by margin.
      super.setSize(width, height);
      background.scale.setXY(width, height);

      location.tweenTo(0.0f, 540.0f + height / 2.0f, 9999.0f, 0.0f, EaseType.CONSTANT);
      location.tweenTo(0.0f, 540.0f - height / 2.0f, 9999.0f, speed, EaseType.EASEOUT);

      textLabel.location.setXYZ(-width / 2.0f + margin, -height / 2.0f + margin, 1.0f);
      nextPrompt.location.setXYZ(width / 2.0f - margin, height / 2.0f - margin, 1.0f);
   }

   public final void closeAfterTyping() {
      // Dims the background to half alpha and marks the dialog so endTyping starts the timer
      // instead of showing the prompt.
      background.color.alpha = 0.5f;
      closing = true;
   }

   // Simulation --------------------------------------------------------------

   private void endTyping() {
      // The hasChild check keeps a single "next" timer if endTyping runs twice, once from a skip
      // and once from the finished tween.
      if (!closing) {
         nextPrompt.isInvisible = false;
         nextPrompt.color.tween.play();
      }
      else {
         if (!hasChild("next")) {
            addChild(new Timer("next").start(3.0f));
         }
      }
   }

   private void advance() {
      // While the prompt is hidden, confirming skips typing by jumping progress to its maximum at
      // once; before typing starts, while progress is still 0, it does nothing. Once the prompt is
      // visible, the first confirm starts the exit slide and later ones are ignored.
      if (nextPrompt.isInvisible) {
         if (progress.getValue() != 0.0f) {
            progress.tweenTo(progress.getMaximum(), 0.0f, EaseType.CONSTANT);

            endTyping();
         }
      }
      else {
         if (!scrolled) {
            scrolled = true;
            // The arrival of this slide takes the message_end branch in handleEvent.
            location.tweenTo(0.0f, 540.0f + background.scale.getX() / 2.0f, 9999.0f, speed, EaseType.EASEIN);
         }
      }
   }

   @Override
   public final void handleEvent(final Event event) {
      if (event.type == EventType.GAME) {
         if (event.name.equals("reached_target_location")) {
            if (!scrolled) {
               // Typing lasts text.length / 64 seconds, so 128 characters take 2 seconds.
               progress.tweenTo(progress.getMaximum(), text.length() / 64.0f, EaseType.CONSTANT);
            }
            else {
               // message_end is first offered to this dialog's own handler and goes to
               // Event.dispatch only if nothing consumed it; the dialog then leaves its parent.
               Event ending = new Event(this, EventType.GAME, "message_end");
               handleEvent(ending);
               if (!ending.isConsumed()) {
                  Event.dispatch(ending);
               }
               removeFromParent();
            }

            event.consume();
         }

         if (event.name.equals("contents_value_reached_target_value")) {
            endTyping();
            event.consume();
         }
         else if (event.name.equals("next_timer_finish")) {
            // The timer is removed so a later endTyping could start a new one.
            removeChild("next");
            // Making the prompt visible sends advance into the exit branch, so a closing
            // dialog leaves without input.
            nextPrompt.isInvisible = false;
            advance();
            event.consume();
         }
      }

      if (event.type == EventType.KEYBOARD && event.name.equals("enter_up")) {
         advance();
         event.consume();
      }
      if (event.type == EventType.CONTROLLER && event.name.equals("south_up")) {
         advance();
         event.consume();
      }

      if (!event.isConsumed()) {
         super.handleEvent(event);
      }
   }

   @Override
   public final void tick(final float delta) {
      super.tick(delta);

      // Replaces unrendered characters with fill glyphs, so that the letters stay in the same place.
      String characters = "";
      // For "hi there" with progress 1.4, index is 1: "h" is shown, the loop adds one fill for the
      // 'i', and it stops at the space, so the word holds its final width while it is typed.
      int index = Math.round(progress.getWrappedValue());
      int end = index;
      if (index < text.length()) {
         char c = text.charAt(index);
         while (c != ' ' && c != '\n' && end < text.length() - 1) {
            end++;
            characters += 'È';
            c = text.charAt(end);
         }
      }

      // Keeps substring inside the text if the rounded value exceeds its length.
      if (index > text.length()) {
         index = text.length();
      }
      textLabel.setText(text.substring(0, index) + characters);
   }
}
