/*
 * A ring of 64 white one-pixel segments, each scaled to 8×24 and placed on a circle of radius 150,
 * shows value as a fraction of its maximum. On each tick the first floor(64 × fraction) segments
 * ease up to full height and the rest ease down to zero. fadeTimer counts down from fadeDuration,
 * and once it reaches zero the meter's alpha eases to 0.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Range;
import com.dranotec.engine.Value;

import java.util.ArrayList;

public final class EnergyMeter extends DrawableObject  {
	private ArrayList segments;
	private float segmentCount = 64;
	private float segmentWidth = 8;
	private float segmentHeight = 24;
	public float fadeTimer;
	public float fadeDuration = 1.5f;
	public Value value;
	/** The value as it was before the last spend. */
	public Value previousValue;
	
	public EnergyMeter() {
		super("energy_meter");
		fadeTimer = fadeDuration;
		segments = new ArrayList();
		value = new Value("value", 100, Range.of(0, 100));
		addChild(value);
		
		for (int i = 0; i < segmentCount; i++) {
			final DrawableObject p = DrawableObject.create("part");
			p.graphics.setImage(Asset.get("gfx/pixel"));
			p.scale.set(segmentWidth, segmentHeight);
			p.origin.set(0, -0.5f);
			
			// Lay the segments out on a circle of radius 150
			float r = i / segmentCount * 6.2831855F;
			float x = 150.0f * (float) Math.cos(r);
			float y = 150.0f * (float) Math.sin(r);
			p.location.set(x, y);
			p.rotation.set(r - 1.5707964F);
			segments.add(p);
			addChild(p);
			
			p.color.set(1, 1, 1, 1);
		}
		
		// Turns the whole ring a quarter turn, so segment 0 no longer lies on the +x side.
		rotation.rotateBy(-1.5707964F);
	}
	
	@Override
	public void tick(final float u) {
		super.tick(u);
		
		float m = value.getWrappedValue() / value.getMaximum();
		// d counts the lit segments, e.g. value 50 of 100 gives 0.5 × 64 = 32.
		int d = (int) (segmentCount * m);
		
		for (int i = 0; i < segmentCount; i++) {
			DrawableObject p = (DrawableObject) segments.get(i);
			boolean o = true;
			if (i < d) {
				// A tween already running toward the same height is left alone, so calling this
				// every tick does not restart the 0.25 s ease.
				if (p.scale.tween != null
					&& p.scale.tween.isRunning()
					&& p.scale.tween.getTargetValues()[1] == segmentHeight)
					o = false;
				if (o)
					p.scale.tweenTo(segmentWidth,
							  segmentHeight,
							  0.25f,
							  EaseType.EXPOOUT
							 );
			} else {
				if (p.scale.tween != null
					&& p.scale.tween.isRunning()
					&& p.scale.tween.getTargetValues()[1] == 0.0f)
					o = false;
				if (o)
					p.scale.tweenTo(segmentWidth, 0, 0.25f, EaseType.EXPOOUT);
			}
		}
		
		// fadeTimer is not reset in this method, so once it reaches zero tweenTo is called again
		// on every later tick.
		fadeTimer -= u;
		if (fadeTimer <= 0)
			color.tweenTo(color.red,
					color.green,
					color.blue,
					0,
					0.5f,
					EaseType.EXPOOUT
				   );
	}
}
