package com.dranotec.heli_robo.objects;

import com.dranotec.a.collision.ConstraintMode;
import com.dranotec.a.collision.ConstraintSide;
import com.dranotec.a.collision.DistanceConstraint;
import com.dranotec.actor.Actor;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Trigger;
import com.dranotec.heli_robo.Mocopter;

/* An object that toggles a channel when it is "pulled". */
public final class PullSwitch extends Actor {
	private int channel;
	private float switchTime;
	
	private float delay;
	private DistanceConstraint pullConstraint;
	private DrawableObject constraintLoc;
	private boolean notAtTarget = false;
	
	/** Basic constructor. */
	private PullSwitch(String name){ super(name); }
	
	/** Loads a copy of the default PullSwitch. */
	private static PullSwitch fromTemplate(){
		DrawableObject template;
		
		// load initial values
		template = (DrawableObject)Asset.load("dat/objects/pull_switch").get(0);
		return (PullSwitch)template.copy();
	}

	@Override public final void update() {
		if(initialized) return;
		super.update();
		
		constraintLoc = DrawableObject.create("constrain_loc");
		// The anchor sits at local y = -(height/2 + 150). For example, a height of 64 puts it at
		// -182.
		constraintLoc.location.setXY(0.0f, -getHeight()/2.0f - 150.0f);
		addChild(constraintLoc);
		location.rangeX = Range.of(location.getX(), location.getX());
		// The switch moves only vertically. It travels up to 192 from its rest position, which is
		// rangeY.max.
		location.rangeY = Range.of(location.getY() - 192.0f, location.getY());
		getBody().solid = false;
		this.cullable = true;
		
		Event.register(this, EventType.GAME);
	}
	
	@Override public final void handleEvent(Event event) {
		if(event.type == EventType.GAME) {
			/* Tie the grabbing mocopter to the switch with a pull
			 * constraint.
			 */
			 if(event.name.equals("grabbed")) {
			 	Mocopter mocopter = (Mocopter)event.source;
			 	mocopter.grabOffsetY = 80.0f;
			 	mocopter.allowsTerrainHits = true;
			 	// The constraint pulls the grabbing mocopter toward the anchor child. tick solves
			 	// it every frame while it is non-null.
			 	pullConstraint = new DistanceConstraint("pull_switch_constraint",
			 		ConstraintMode.PULL, ConstraintSide.FIRST,
			 		ConstraintSide.FIRST, mocopter, constraintLoc);
			 	pullConstraint.threshold = 1.0f;
			 	pullConstraint.stiffness = 0.5f;
			 	pullConstraint.useVectorPoints = true;
			 	this.location.tweenTo(location.getX(),
			 		location.getY() + 0.001f, location.getZ(), 0.0f,
			 		EaseType.CONSTANT);
			 	this.location.velocity.setXY(0.0f, 0.0f);
			 	// Once the body is destroyed, the switch moves only through slides and the
			 	// constraint.
			 	if(getBody() != null) getBody().destroy();
			 	mocopter.lookOffset = 200.0f;
				event.consume();
			}
			else if(event.name.equals("released")) {
				// The event source is assumed to be a Mocopter, for both grabbed and released.
				Mocopter mocopter = (Mocopter)event.source;
				mocopter.lookOffset = 0.0f;
				pullConstraint = null;
				location.velocity.setXY(0.0f, 0.0f);
				location.velocity.setChildXY(0.0f, 0.0f);
				
				/* Slide back to the range's maximum: over the switch time
				 * when released at the minimum, otherwise quickly.
				 */
				 if(Math.round(location.getY())
				 	== Math.round(location.rangeY.min)) {
				 	// Counts as a full pull only if the rounded y equals the rounded minimum.
				 	this.location.tweenTo(location.getX(),
				 		location.rangeY.max, location.getZ(),
				 		switchTime, EaseType.CONSTANT);
			 		this.addTrigger(new Trigger("turn_off",
			 			new Event(this, EventType.GAME, "reached_target_location"),
			 			new Event(this, EventType.GAME, "turn_off"),
			 			Scope.LOCAL));
			 	}
				else {
				 	this.location.tweenTo(location.getX(),
				 		location.rangeY.max, location.getZ(),
				 		0.5f, EaseType.CONSTANT);
					this.addTrigger(new Trigger("sparks",
						new Event(this, EventType.GAME, "reached_target_location"),
						new Event(this, EventType.GAME, "sparks"),
						Scope.LOCAL));
				}
				event.consume();
			}
			else if(event.name.equals("sparks")) {
				graphics.playAnimation("sparks");
				/* Puff dust particles when the switch is back at its
				 * maximum.
				 */
				if(Math.round(location.getY())
				 	== Math.round(location.rangeY.max)) {
				 	// Ten dust puffs spread across half the width, 48 below the switch's top edge.
				 	// Each is pushed horizontally away from the center.
				 	for(int i = 0; i < 10; i++) {
					 	DrawableObject part = DrawableObject.create("part");
					 	part.graphics.setAsset(Asset.load("gfx/effect/dust"));
						part.addTrigger(
							new Trigger("kill",
								new Event(part,
									EventType.GAME, "animation_stop"),
								new Event(part,
									EventType.GAME, "kill"),
								Scope.LOCAL));
					 	part.location.setXYZ(
					 		location.getX() + Geometry.randomFloat()
				 				* graphics.getWidth() / 2.0f,
					 		location.getY() - graphics.getHeight() / 2
				 				+ 48.0f,
				 			2000.0f);
					 	part.location.velocity.setXY(
					 		Geometry.sign(part.location.getX()
						 		- location.getX())
					 			* Geometry.randomUnit() * 150.0f,
					 		-Geometry.randomUnit() * 50.0f);
					 	Engine.scene.addObject(part);
					}
				}
				event.consume();
			}
			else if(event.name.equals("turn_off")) {
				event.consume();
			}
		}
		if(event.isConsumed() == false) super.handleEvent(event);
	}

	@Override public final void tick(float timeDelta) {
		// An inactive switch skips even the base tick.
		if(active == false) return;
		
		if(pullConstraint != null) {
			pullConstraint.solve(timeDelta);
			// Zeroing the pulled object's speed after each solve leaves the constraint as the only
			// thing moving it.
			pullConstraint.first.location.velocity.setXY(0.0f, 0.0f);
		}
		// notAtTarget holds last tick's state. A toggle is posted on the tick the switch arrives
		// at its maximum and on the tick it leaves it. A full pull and return therefore posts two
		// toggles. Positions are compared after rounding, so being within 0.5 counts as at the
		// maximum.
		if(Math.round(location.getY())
			 == Math.round(location.rangeY.max)) {
			/* It has just reached the maximum, so toggle the channel.
			 */
			if(notAtTarget)
				Event.post(
					new Event(this, EventType.GAME,
						"channel_toggle", channel));
		}
		else {
			/* It has just left the maximum, so toggle the channel.
			 */
			if(notAtTarget == false)
				Event.post(
					new Event(this, EventType.GAME,
						"channel_toggle", channel));
		}
		/* Single out the one update where location == max so that the program
		 * doesn't just intermittently do whenever it's near the top of the
		 * switch.
		 */
		 if(Math.round(location.getY())
				 == Math.round(location.rangeY.max)) notAtTarget = false;
		 else notAtTarget = true;
		
		super.tick(timeDelta);
	}

	/** Deserialize data into a new PullSwitch. */
	private static PullSwitch deserializeNew(String dataFilePath) {
		return PullSwitch.load(dataFilePath, null);
	}
	
	/** Deserialize data into a PullSwitch. If target is null, a new PullSwitch
	 * will be allocated.
	 * 
	 * @param dataFilePath Path to serialized PullSwitch.
	 * @param target       PullSwitch to deserialize to. Allocates a new if
	 *                     null.
	 * @return PullSwitch pointed to by dataFilePath that has state that has
	 *         been modified from target.
	 */
	public static PullSwitch load(String dataFilePath, PullSwitch target) {
		DataReader data = new DataReader(dataFilePath);
		
		// Check to see if it's the correct type
		if(data.readTypeName().equals("<PullSwitch>") == false) {
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(
						data.readTypeName() + " =/= <PullSwitch>");
			Event.post(null, EventType.ERROR, "data_cast_fail", report);
		}
	
		PullSwitch pullSwitch = target;
		if(pullSwitch == null)
			pullSwitch = new PullSwitch("obj");
		
		// Deserialize
		while(data.hasMore()) {
			String id = data.readKey();
			// Only channel and time are switch-specific. Their defaults are 0 if absent.
			if(id.equals("channel")) {
				pullSwitch.channel = data.readInt();
			}
			else if(id.equals("time")) {
				pullSwitch.switchTime = data.readFloat();
			}
			else if(id.equals("base"))
				Actor.deserialize(data.readKey(), pullSwitch);
			else if(id.equals("deserialize_action"))
				pullSwitch.deserializeAction("<PullSwitch>", data.readKey());
		}
		
		return pullSwitch;
	}
	
	/** Create a copy of this PullSwitch.
	 * 
	 * @return A copy of this PullSwitch.
	 */
	@Override public final Copyable copy() {
		return copyInto(new PullSwitch(name));
	}
	
	/** Deep copy this PullSwitch's internal state into a target. If target is
	 * null, a new PullSwitch is allocated before copying.
	 * 
	 * @return The target with this state copied into it.
	 */
	@Override public final Copyable copyInto(Copyable target) {
		PullSwitch pullSwitch;
		
		if(target == null)
			target = new PullSwitch(new String(this.name));
		pullSwitch = ((PullSwitch)target);
		
		// base
		super.copyInto(target);
		
		// state
		pullSwitch.channel = channel;
		pullSwitch.switchTime = switchTime;
		
		return target;
	}
	
	/** Create a copy of this PullSwitch.
	 * 
	 * @return A copy of this PullSwitch.
	 * @see    copy()
	 */
	@Override public final Object clone() {
		return copy();
	}
}
