package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.SoundPlayer;

/**
 * Button component that plays a press sound and a bounce animation
 * when its button is pressed.
 *
 */
public final class PressableButton extends GameObject{
	public PressableButton(){
		super("CFunButton");
	}
	
	public final void update(){
		if (this.skipUpdate==true) return;
		super.update();
		parent.active=true;
	}
	
	public final void handleEvent(final Event ev){
		if (ev.type==EventType.GUI){
			// Only events whose source is the attached object are handled; others pass through.
			if (ev.source==this.parent){
				if (ev.name.equals("press")){
					this.handlingEvents=false; //not handling the event sent to the attached object here
						parent.handleEvent(new Event(parent,EventType.GUI,"disable_buttons"));
					this.handlingEvents=true;
					DrawableObject drawable=(DrawableObject)parent;
					SoundPlayer.play2(SoundPlayer.create("button_press",Asset.load("snd/sfx/gui_button_press")));
					// The origin is shifted by -64, then tweened over 0.5 with an elastic ease to
					// give the bounce.
					drawable.origin.translate(0.0f,-64.0f);
					drawable.origin.tweenTo(0.0f,64.0f,0.0f,0.5f,EaseType.ELASTICOUT);
					ev.consume();
				}
			}
		}
		if (ev.type==EventType.GAME){
			if (ev.source==this.parent){
				// Reaching the target origin becomes a press on the attached object; this
				// component is switched off around it so that press does not replay the sound and
				// bounce here.
				if (ev.name.equals("reached_target_origin")){
					this.handlingEvents=false; //not handling the event sent to the attached object here
						parent.handleEvent(new Event(parent,EventType.GUI,"press"));
					this.handlingEvents=true;
					ev.consume();
				}
			}
		}
		if (ev.isConsumed()==false) super.handleEvent(ev);
	}
}
