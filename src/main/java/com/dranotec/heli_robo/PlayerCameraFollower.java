/*
 * Pulls the camera towards a target while a sensor body, registered as "player_sensor", is
 * touching something. "sensor_on" and "sensor_off" game events store or clear the sensed body and
 * switch the body colour between green and red. tick raises followBlend while the sensor touches
 * and zeroes it otherwise. On each "camera_follow_finish" system event with a sensed body present,
 * the camera moves part of the way towards the target and zooms out, both scaled by followBlend.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.a.collision.ContactPair;

public final class PlayerCameraFollower extends DrawableObject {	
	private static boolean registered = false;
	
	private ConvexHull body;
	private DrawableObject target;
	private Body cameraArea;
	private DrawableObject sensedTarget;
	/**
	 * Ramp from 0 to 1 that grows only while the sensor touches; it scales both the pull and the
	 * zoom change.
	 */
	private float followBlend = 0f;
	private float padding;
	
	public PlayerCameraFollower(String name, ConvexHull shape, DrawableObject target) {
		super(name);
		
		this.body = shape;
		this.target = target;
		
		this.body.color.set(1f, 0f, 0f, 1f);
	}	
	@Override
	public void update() {
		if(this.disposed || this.initialized) return;
		
		super.update();
		
		// Immediately add a cbb to the given scene and save it for later use
		
		this.cameraArea = new Body("camera_area_cbb"); 
		this.cameraArea.sensor = true;
		this.cameraArea.sizeToOwner = false;
		this.cameraArea.setShape(this.body);
		this.addChild(this.cameraArea);
		CollisionSystem.put("player_sensor", this.cameraArea);
				
		// Register for system update events
		
		Event.register(this, EventType.SYSTEM);
	}
	/**
	 * Tests only the sensor body's center, counting points exactly on the camera's min or max
	 * edges as inside.
	 */
	private boolean isWithinBounds() {
		float position[] = this.body.getCenter();
		
		if(position[0] < Engine.camera.getMinX() || position[0] > Engine.camera.getMaxX()
		|| position[1] < Engine.camera.getMinY() || position[1] > Engine.camera.getMaxY()) return false;
		else return true;
	}
	@Override
	public void handleEvent(Event event) {
		if(event.type == EventType.SYSTEM) {
			if(event.name.equals("camera_follow_finish")) {				
				if(this.cameraArea.isTouching() && this.sensedTarget != null) {
					float position[] = this.body.getCenter();					
					// Closeness falls from 1 at the body center to 0 at half the smaller side: for
					// a 400×200 body with the sensed body 40 away, 1 − 40/100 = 0.6, then ×0.15 =
					// 0.09, and at followBlend 0.5 the camera moves 0.045 of the gap.
					float radius = 1f - Geometry.distance(this.sensedTarget.location.getX(), this.sensedTarget.location.getY(), position[0], position[1]) / (Math.min(this.body.getWidth(), this.body.getHeight()) / 2f);
					
					// Scale the pull by the closeness to the sensed target and the follow blend
					
					radius *= 0.15f;
					radius *= this.followBlend;
					
					// Beyond half the smaller side the factor turns negative; clamping at 0 keeps
					// the camera from being pushed away.
					if(radius < 0) radius = 0;
					
					// Move the camera part of the way towards the target
					
					float offset[] = this.target.location.toArray();
					// The pull heads for the constructor's target, not the sensed body.
					float diffX = offset[0] - Engine.camera.location.getX();
					float diffY = offset[1] - Engine.camera.location.getY();
					
					Engine.camera.location.translate(diffX * radius, diffY * radius);
					
					// Zoom out until the body fits within the camera bounds
					
					float startZoom = Engine.camera.location.getZoom();
					Engine.camera.location.zoomRange = Range.create(1f, 1.25f);
					Engine.camera.location.offset.translate(0f, 0f, -0.2f);
				
					while(true) {
						// Steps zoom by 0.01 until the body's center lies inside the view or zoom
						// reaches the range maximum of 1.25, so the loop always ends.
						if(!this.isWithinBounds() && Engine.camera.location.getZoom() < Engine.camera.location.zoomRange.max) Engine.camera.location.translate(0f, 0f, 0.01f);
						else break;
					}			
					
					float endZoom = Engine.camera.location.getZoom();
					
					// Only a zoom-out is softened: the kept zoom lies between start and end by
					// followBlend, so at blend 0 the zoom returns to its start value.
					if(endZoom > startZoom) Engine.camera.location.set(Engine.camera.location.getX(), Engine.camera.location.getY(), Geometry.lerp(startZoom, endZoom, this.followBlend));
				}	
			}			
		}
		if(event.type == EventType.GAME) {
			if(event.name.equals("sensor_on")) {
				this.sensedTarget = ((ContactPair)event.data).bodyB;
				
				this.body.color.set(0f, 1f, 0f, 1f);
				
				event.consume();
			}
			else if(event.name.equals("sensor_off")) {
				this.sensedTarget = null;
				
				this.body.color.set(1f, 0f, 0f, 1f);
				
				event.consume();
			}
		}	
		if(!event.isConsumed()) super.handleEvent(event);	
	}
	@Override
	public void tick(float delta) {
		super.tick(delta);
		
		if(this.cameraArea.isTouching()) {
			// At 0.25 per unit of delta, the blend needs 4 units of unbroken contact to reach 1.
			this.followBlend += delta * 0.25f;
				
			if(this.followBlend >= 1f) {
				this.followBlend = 1f;
			}	
		}
		else {			
			this.followBlend = 0f;
		}		
	}
}
