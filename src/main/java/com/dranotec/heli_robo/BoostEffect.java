package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.TintShader;

/**
 * A visual effect intended to represent a mocopter's boost.
 *
 */
public final class BoostEffect extends DrawableObject{
	/**
	 * The target to boost.
	 */
	private DrawableObject boostTarget;
	/**
	 * Create a boost effect object.
	 * @param newTarget The object the effect follows.
	 */
	public BoostEffect(final DrawableObject newTarget){
		super("boost_effect");
		boostTarget=newTarget;
		this.graphics.setAsset(Asset.load("gfx/effect/boost"));
		if (boostTarget instanceof Mocopter){
			Mocopter mocopter=(Mocopter)boostTarget;
			MocopterType type;
			// Only quick and slow hulls get a tint; any other hull keeps the asset's own colours.
			if ((type=mocopter.getMocopterType())==MocopterType.QUICKMOCOPTER){
				this.addChild(new TintShader(0.85f,0.85f,1.0f,1.0f));
			}else if (type==MocopterType.SLOWMOCOPTER){
				this.addChild(new TintShader(1.0f,0.65f,1.0f,1.0f));
			}
		}
	}
	public final void handleEvent(final Event event){
		// The effect removes itself when its animation stops, so each instance plays once.
		if (event.name.equals("animation_stop")){
			this.removeFromParent();
			event.consume();
		}
		if (event.isConsumed()==false) super.handleEvent(event);
	}
	/**
	 * Advance the effect, compensating for the timeline's time scale,
	 * and keep it on the target it is supposed to boost.
	 * @param yikes Elapsed time.
	 */
	public final void tick(final float yikes){
		float timeScale;
		// A zero time scale would divide by zero below, so the raw time is passed on and the
		// effect is not moved this tick.
		if ((timeScale=Engine.timeScale.getWrappedValue())==0.0f){
			super.tick(yikes);
			return;
		}
		// Dividing by the time scale keeps the effect at normal speed: at scale 0.5, a step of
		// 0.016 becomes 0.032.
		float fps=(yikes*(1.0f/timeScale));
		super.tick(fps);
		this.location.setXY(boostTarget.location.getX(),boostTarget.location.getY());
		// Every third frame the vertical scale changes sign, mirroring the sprite.
		if ((Engine.getFrameCount()%3)==0){
			this.scale.setXY(scale.getX(),-this.scale.getY());
		}
	}
}
