/*
 * Keeps a 1920×1080 box body registered with the collision system as "camera" and decides where
 * the camera ends up on each "camera_follow_finish" system event while needsUpdate is set. The
 * position starts at the follow target's center, or at the current camera location when there is
 * no target. It can then be pulled towards the nearest segment of lineBody before being written
 * back to Engine.camera. When the nearest segment changes, lineEaseStrength is driven from 0 back
 * to 1, and during that time the pull blends from the old segment to the new one. "collision" game
 * events are gathered into collidedBodies and collisionCount.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Line;
import com.dranotec.engine.Range;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.Value;
import com.dranotec.a.collision.ContactPair;

import java.util.ArrayList;

public final class CameraBoundsController extends DrawableObject {
	private boolean locked = false;
	private Mocopter owner;
	private int collisionCount = 0;
	private float pendingX, pendingY;
	/**
	 * Distinct bodyB entries from collision events; a body hit twice is stored once.
	 */
	private ArrayList collidedBodies;
	private float spareA, spareB, spareC;
	private ConvexHull boundsBody;
	/**
	 * Holds historyLength two-element {x, y} arrays, all zero after construction.
	 */
	private ArrayList positionHistory;
	private int historyLength = 10;
	private boolean snapping;	
	public ConvexHull lineBody;
	private boolean lineFollowEnabled = true;
	public Value camLineStrength;
	/**
	 * Index into lineBody.getLines() that the pull currently favours; it is -1 until the first
	 * pull takes the nearest segment.
	 */
	public int targetLineIndex = -1;
	public Value lineEaseStrength;
	/**
	 * True from the start of a segment-change ease until lineEaseStrength reads exactly 1, so a
	 * second change cannot restart an ease that is still running.
	 */
	public boolean easing = false;
	public ConvexHull followTarget;
	public boolean clearTarget = false;
	
	public CameraBoundsController(Mocopter owner) {
		super("camera_bounds_controller");
		
		this.collidedBodies = new ArrayList();
		
		// Initialize the position history array
		
		this.positionHistory = new ArrayList();
		for(int i = 0; i < this.historyLength; i++)
			this.positionHistory.add(new float[] { 0, 0 });
	
		// Both strengths run from 0 to 1 and start at 1, so by default the pull lands fully on the
		// line point.
		this.camLineStrength = new Value("cam_line_strength", 1f, Range.create(0f, 1f));
		this.addValue(this.camLineStrength);
			
		this.lineEaseStrength = new Value("line_ease_strength", 1f, Range.create(0f, 1f));
		this.addValue(this.lineEaseStrength);
	}
	@Override
	public void update() {
		// Returns once disposed or initialized, so the box body and its "camera" collision entry
		// are built only on a pass where neither flag is set.
		if(this.disposed || this.initialized) return;
		
		super.update();
		
		Body cameraArea = new Body("cam_cbb");	
		
		// Immediately add a cbb to the given scene and save it for later use
		
		this.boundsBody = (ConvexHull)Shape.create(ShapeType.BOX, 0.5f);
		// The 1920×1080 scale matches what getWidth and getHeight report.
		this.boundsBody.scale.set(1920f, 1080f);
		cameraArea.sizeToOwner = false;
		cameraArea.setShape(this.boundsBody);
		this.addChild(cameraArea);
		this.boundsBody.setLineStyle(1f, true);
		CollisionSystem.put("camera", cameraArea);
		
		// Register for system update events
		
		Event.register(this, EventType.SYSTEM);	
	}
	@Override
	public float getWidth() {
		return 1920f;
	}
	@Override
	public float getHeight() {
		return 1080f;
	}
	private static void reset() {
		
	}
	@Override
	public void handleEvent(Event event) {
		if(event.type == EventType.SYSTEM) {
			if(event.name.equals("camera_follow_finish")) {		
				if(this.needsUpdate) {
					// Drop the follow target when requested
					
					if(this.clearTarget) this.followTarget = null;
					
					// clearTarget is checked on every pass and is never reset here, so while it
					// stays true the position always starts from the camera.
					if(this.followTarget == null) this.location.set(Engine.camera.location.getX(), Engine.camera.location.getY());
					else {
						float offset[] = this.followTarget.getCenter();
						
						this.location.set(offset[0], offset[1]);
					}	
					
					// Pull the camera towards the closest cam line
					
					if(this.lineBody != null && this.lineFollowEnabled) {
						if(this.camLineStrength.getWrappedValue() > 0f) {
							// A full-strength pull replaces the target position entirely, so the
							// follow target is dropped as well.
							if(this.camLineStrength.getWrappedValue() >= 1f) this.followTarget = null;
																								
							// Sentinel larger than any expected distance, so the first segment
							// always wins; with no segments, minimumPoint stays null and
							// minimumIndex stays -1.
							float minimumDistance = 9999999f;
							float minimumPoint[] = null;
							int minimumIndex = -1;
													
							// Retrieve the line closest to the camera target
							
							ArrayList pointCache = new ArrayList();
							ArrayList lines = this.lineBody.getLines();
							float position[][] = new float[2][2];
							float point[] = null;
							float distance = 0f;
							
							for(int j = 0; j < lines.size(); j++) {
								position[0] = ((Line)lines.get(j)).start.toArray();
								position[1] = ((Line)lines.get(j)).end.toArray();
								distance = Geometry.distanceToSegment(Engine.camera.location.getX(), Engine.camera.location.getY(), position[0][0], position[0][1], position[1][0], position[1][1]);
								
								if(distance < minimumDistance) {
									minimumPoint = Geometry.closestPoint(Engine.camera.location.getX(), Engine.camera.location.getY(), position[0][0], position[0][1], position[1][0], position[1][1]);
									minimumDistance = distance;
									minimumIndex = j;
								}
								
								// Gathers the closest point of every segment lying within 150
								// units (50 × 3) of the camera, whichever segment turns out
								// nearest.
								if(distance < 50f * 3f) pointCache.add(Geometry.closestPoint(Engine.camera.location.getX(), Engine.camera.location.getY(), position[0][0], position[0][1], position[1][0], position[1][1]));
							}
							
							if(this.targetLineIndex == -1) this.targetLineIndex = minimumIndex;
							
							// When the closest line changes, ease from the previous line to the new one
							
							if(this.targetLineIndex != minimumIndex && !this.easing) {
								// Reached only when the nearest segment differs from the target
								// and no ease is running; the strength is tweened to 0 (second
								// argument 0) and then back up to 1 with an ease-out.
								this.easing = true;
								
								this.lineEaseStrength.tweenTo(0f, 0f, EaseType.CONSTANT);		
								this.lineEaseStrength.tweenTo(1f, 1f, EaseType.EASEOUT);
							}	
							
							// Once the ease has finished, the closest line becomes the target line
							
							if(this.lineEaseStrength.getWrappedValue() == 1f) {
								// Exact comparison: the target index moves only once the tween
								// lands on 1; with no ease running the value sits at 1, so a
								// steady camera follows the nearest segment directly.
								this.targetLineIndex = minimumIndex;		
								this.easing = false;
							}				

							else {
								position[0] = ((Line)lines.get(this.targetLineIndex)).start.toArray();
								position[1] = ((Line)lines.get(this.targetLineIndex)).end.toArray();
								point = Geometry.closestPoint(Engine.camera.location.getX(), Engine.camera.location.getY(), position[0][0], position[0][1], position[1][0], position[1][1]);								
								// Blends from the old target segment's point to the nearest
								// segment's point; with strength 0.25, old x 100 and new x 200
								// give 125.
								minimumPoint[0] = Geometry.lerp(point[0], minimumPoint[0], this.lineEaseStrength.getWrappedValue());
								minimumPoint[1] = Geometry.lerp(point[1], minimumPoint[1], this.lineEaseStrength.getWrappedValue());							
							}
							
							// camLineStrength sets how far the position moves onto the line point:
							// 0.5 stops halfway, 1 lands on it.
							if(minimumPoint != null) this.location.set(Geometry.lerp(this.location.getX(), minimumPoint[0], this.camLineStrength.getWrappedValue()), Geometry.lerp(this.location.getY(), minimumPoint[1], this.camLineStrength.getWrappedValue()));
						}
					}
							
					CollisionSystem.enablePair(0);
					// The controller's own location is the only value that becomes the camera
					// position on this pass.
					Engine.camera.location.set(this.location.getX(), this.location.getY());
					event.markHandled();
					return;
				}				
			}	
		}
		if(event.type == EventType.GAME) {
			if(event.name.equals("collision")) {				
				// Every collision raises collisionCount, even a repeat with a body already stored.
				ContactPair pair = (ContactPair)event.data;
							
				// Store the body that was collided with
								 
				if(!this.collidedBodies.contains(pair.bodyB)) this.collidedBodies.add((ConvexHull)pair.bodyB);									
				
				// Update collision count
				
				this.collisionCount++;
					
				event.consume();
			}
		}	
		// Unconsumed events go on to the base class; the handled follow-finish path has already
		// returned above.
		if(!event.isConsumed()) super.handleEvent(event);
	}
	@Override
	public void tick(float delta) {
		super.tick(delta);
	}
}
