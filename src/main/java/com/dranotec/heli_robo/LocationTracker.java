/*
 * Samples the parent drawable's position on a repeating timer and appends it to a list of
 * two-element float arrays. A sample is skipped if it equals the last stored point. When the
 * tracker deactivates, the whole list is passed to the current level data as a path.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Timer;

import java.util.ArrayList;

public final class LocationTracker extends GameObject {
	private ArrayList trackPoints;
	private Timer trackTimer;
	private float trackInterval;
	private static boolean initialized;
	
	static {
		initialized = false;
	}
	
	protected LocationTracker() {
		this(0.25f);
	}
	
	private LocationTracker(float interval) {
		super("location_tracker");
		this.trackInterval = 0.25f;
		this.trackPoints = new ArrayList();
		this.trackTimer = new Timer("track");
		this.trackTimer.repeatCount = -1;
		this.addChild(trackTimer);
	}
	
	@Override
	public final void onActivate() {
		
		super.onActivate();
		
		this.trackTimer.start(this.trackInterval);
	}
	
	@Override
	public final void onDeactivate() {			
		LevelManager.getLevelData().addPath(this.trackPoints);
		
		super.onDeactivate();
	}
	
	@Override
	public final void handleEvent(Event e) {
		// The event is consumed here, so timer ticks never reach the base handler.
		if(e.name.equals("track_timer_finish")) {
			float[] lastTrackedPoint = null;
			if(this.trackPoints.size() > 0) lastTrackedPoint = (float[])this.trackPoints.get(this.trackPoints.size() - 1);
			float[] currentCoordinates = ((DrawableObject)this.parent).location.getPosition();
			// A point is added if either x or y differs from the
			// last one, so movement along a single axis is recorded.
			boolean validPoint = lastTrackedPoint == null || lastTrackedPoint[0] != currentCoordinates[0] || lastTrackedPoint[1] != currentCoordinates[1];
			
			if(validPoint) {
				// Copies the two values into a new array, so later changes to the array returned
				// by getPosition cannot change a stored point.
				float xCopy = currentCoordinates[0];
				float yCopy = currentCoordinates[1];
				this.trackPoints.add(new float[] {xCopy, yCopy});
			}
			
			e.consume();
		}
		
		if(!e.isConsumed()) super.handleEvent(e);
	}
}
