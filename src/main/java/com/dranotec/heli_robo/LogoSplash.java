/*
 * Shows the logo sprite with a subtitle child that fades in while sliding left into place. The
 * animation starts only when the logo receives its own "do_subtitle_animation" event. A trigger on
 * the subtitle then raises "logo_animation_finish" from the logo once the subtitle reaches its
 * target location.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.FinishPolicy;
import com.dranotec.engine.Scope;
import com.dranotec.engine.EaseType;

public final class LogoSplash extends DrawableObject
{
	private DrawableObject subtitle;

	protected LogoSplash()
	{
		super("logo");

		graphics.setAsset(Asset.get("gfx/ui/logo/colorado_john"));

		subtitle = DrawableObject.create("subtitle");
		subtitle.graphics.setAsset(Asset.get("gfx/ui/logo/subtitle"));
		// The subtitle's resting spot is (275, 235). resetSubtitle then makes it transparent and
		// moves it to x 320 with a zero duration, so the animation later travels 45 units left
		// back to 275.
		subtitle.location.set(275, 235);
		resetSubtitle();
		addChild(subtitle);
	}

	private void resetSubtitle()
	{
		subtitle.color.set(1, 1, 1, 0);
		subtitle.location.moveTo(320, 235, 0, 0, EaseType.CONSTANT);
	}

	private void animateSubtitle()
	{
		subtitle.color.fadeTo(1, 1, 1, 1, 2, EaseType.CONSTANT);
		subtitle.location.moveTo(275, 235, 0, 2, EaseType.EASEOUT);

		subtitle.addTrigger(new Trigger("finish",
				new Event(subtitle, EventType.GAME, "reached_target_location"),
				new Event(this, EventType.GAME, "logo_animation_finish"), Scope.GLOBAL));

		subtitle.getTrigger("finish").finishPolicy = FinishPolicy.KILL;
	}

	@Override
	public void handleEvent(Event e)
	{
		// Only an event whose source is this logo and whose name is "do_subtitle_animation" starts
		// the fade and slide. The trigger is looked up again by its name "finish" so its finish
		// policy can be set, and the event is consumed so base handling skips it.
		if(e.source == this && e.name.equals("do_subtitle_animation"))
		{
			subtitle.color.fadeTo(1, 1, 1, 1, 2, EaseType.CONSTANT);
			subtitle.location.moveTo(275, 235, 0, 2, EaseType.EASEOUT);

			subtitle.addTrigger(new Trigger("finish",
					new Event(subtitle, EventType.GAME, "reached_target_location"),
					new Event(this, EventType.GAME, "logo_animation_finish"), Scope.GLOBAL));

			subtitle.getTrigger("finish").finishPolicy = FinishPolicy.KILL;

			e.consume();
		}

		// Every other event, or any event left unconsumed, goes to the default DrawableObject
		// handling.
		if(!e.isConsumed())
			super.handleEvent(e);
	}
}
