/*
 * Plays a save animation: a fill bar grows to full width over a seconds, then a blinking "saved"
 * sprite steps through frames taken from the savedFrame value. handleEvent chains the stages
 * through tween completion events. tick copies savedFrame into the sprite's frame, and draw
 * toggles the sprite's visibility. The meter removes itself from its parent once the fill bar's
 * colour fade completes.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Camera;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Range;
import com.dranotec.engine.Value;

public final class SaveMeter extends DrawableObject {
	private DrawableObject fillBar;
	private DrawableObject savedBar;
	private boolean reachedTarget;
	private float countdown;
	private boolean finished;
	private Value savedFrame;

	public SaveMeter(final String s, final float a) {
		super(s);
		this.reachedTarget = false;
		this.countdown = 1.0f;
		this.finished = false;
		this.fillBar = DrawableObject.create("fill");
		this.fillBar.graphics.setImage(Asset.load("gfx/ui/save_meter/fill"));
		this.fillBar.origin.set(-this.fillBar.graphics.getWidth() / 2, 0.0f);
		this.fillBar.scale.set(0.0f, 1.0f);
		// The width scale tweens from 0 to 1 over a seconds, and handleEvent reacts when
		// reached_target_scale comes from fillBar.
		this.fillBar.scale.tweenTo(1.0f, 1.0f, a, EaseType.CONSTANT);
		this.fillBar.location.set(-this.fillBar.graphics.getWidth() / 2, 0.0f, 1.0f);
		this.addChild(this.fillBar);
		this.savedBar = DrawableObject.create("saved");
		this.savedBar.graphics.setImage(Asset.load("gfx/ui/save_meter/saved"));
		this.savedBar.location.set(0.0f, 0.0f, 2.0f);
		this.savedBar.isInvisible = true;
		// The sprite is stopped so its frame changes only through tick.
		this.savedBar.graphics.currentSprite.stop();
		this.addChild(this.savedBar);
		// The value's range runs from 0 to the sprite's frame count.
		this.savedFrame = new Value("saved_frame", 0.0f, Range.of(0.0f, this.savedBar.graphics.currentSprite.getFrameCount()));
		this.addChild(this.savedFrame);
		// Registers for GAME events so the tween completions reach handleEvent.
		Event.register(this, EventType.GAME);
	}

	@Override
	public final void handleEvent(final Event e) {
		if (e.source == this.fillBar) {
			if (e.name.equals("reached_target_scale")) {
				this.savedBar.isInvisible = false;
				this.reachedTarget = true;
				this.fillBar.graphics.currentSprite.setFrame(0);
				this.fillBar.color.set(1.0f, 0.5f, 0.5f, 1.0f);
				this.savedBar.color.set(1.0f, 1.0f, 0.5f, 1.0f);
				this.savedFrame.tweenTo(this.savedFrame.getMaximum() / 2.0f, 1.5f, EaseType.ELASTICOUT);
				e.consume();
			} else if (e.name.equals("reached_target_color")) {
				this.removeFromParent();
				e.consume();
			}
		}
		if (e.name.equals("saved_frame_reached_target_value")) {
			// A completion with the wrapped value at the maximum starts a fade to zero alpha over
			// 2 seconds. Any other completion, such as the half-way one, sends save_meter_done and
			// tweens on to the maximum.
			if (this.savedFrame.getWrappedValue() == this.savedFrame.getMaximum()) {
				this.fillBar.color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 2.0f, EaseType.CONSTANT);
			} else {
				Event.dispatch(new Event(this, EventType.GAME, "save_meter_done"));
				this.savedFrame.tweenTo(this.savedFrame.getMaximum(), 1.5f, EaseType.EXPOIN);
			}
		}
		if (!e.isConsumed()) {
			super.handleEvent(e);
		}
	}

	@Override
	public final void tick(final float a) {
		super.tick(a);
		// The cast truncates, so a value of 3.9 shows frame 3.
		this.savedBar.graphics.currentSprite.setFrame((int) this.savedFrame.getWrappedValue());
		if (this.reachedTarget) {
			// countdown starts at 1.0 and falls by a each tick once the target is reached;
			// finished is set when it reaches zero.
			this.countdown -= a;
			if (this.countdown <= 0.0f && !this.finished) {
				this.finished = true;
			}
		}
	}

	@Override
	public final void draw(final Camera c) {
		// Once the fill completes, the saved sprite flips visibility on every third engine frame,
		// which makes it blink.
		if (this.reachedTarget && Engine.getFrameCount() % 3 == 0) {
			this.savedBar.isInvisible = !this.savedBar.isInvisible;
		}
		super.draw(c);
	}
}
