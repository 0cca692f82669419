/*
 * Lets the event system read and write a Velocity's fields by name. GETTER events copy the named
 * field into event.data and respond, and SETTER events cast event.data to the field's type, store
 * it and confirm. Names that match nothing return without responding or confirming.
 */
package com.dranotec.engine;

public final class VelocityEventAdapter extends GameObject {
	private Velocity velocity;

	public VelocityEventAdapter(Velocity velocity) {
		// Every adapter goes under the name "event_adapter"; typeName tells which kind of value it
		// wraps.
		super("event_adapter");
		this.velocity = velocity;
		this.typeName = "Velocity";
	}
	
	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.GETTER) {
			if (event.name.equals("get_x")) {
				event.data = this.velocity.x;
				event.respond();
				return;
			} else if (event.name.equals("get_y")) {
				event.data = this.velocity.y;
				event.respond();
				return;
			} else if (event.name.equals("get_z")) {
				event.data = this.velocity.z;
				event.respond();
				return; 
			} else if (event.name.equals("get_x_limit")) {
				event.data = this.velocity.xLimit;
				event.respond();
				return;
			} else if (event.name.equals("get_y_limit")) {
				event.data = this.velocity.yLimit;
				event.respond();
				return;
			} else if (event.name.equals("get_z_limit")) {
				event.data = this.velocity.zLimit;
				event.respond();
				return; 
			} else if (event.name.equals("get_decay")) {
				event.data = this.velocity.decay;
				event.respond();
				return;
			} else if (event.name.equals("get_tween")) {
				event.data = this.velocity.tween;
				event.respond();
				return;
			}
		} else if (event.type == EventType.SETTER) {
			if (event.name.equals("set_x")) {
				// Setters assign the fields directly, so no limit is applied: an x set outside
				// xLimit stays until the next add, set or update clamps it. A null or non-Float
				// payload throws on the cast or the unboxing.
				this.velocity.x = (Float) event.data;
				event.confirm();
				return;
			} else if (event.name.equals("set_y")) {
				this.velocity.y = (Float) event.data;
				event.confirm();
				return;
			} else if (event.name.equals("set_z")) {
				this.velocity.z = (Float) event.data;
				event.confirm();
				return;
			} else if (event.name.equals("set_x_limit")) {
				// A new limit takes effect on the next clamp; the current values are not clamped
				// here.
				this.velocity.xLimit = (Range) event.data;
				event.confirm();
				return;
			} else if (event.name.equals("set_y_limit")) {
				this.velocity.yLimit = (Range) event.data;
				event.confirm();
				return;
			} else if (event.name.equals("set_z_limit")) {
				this.velocity.zLimit = (Range) event.data;
				event.confirm();
				return;
			} else if (event.name.equals("set_decay")) {
				this.velocity.decay = (Float) event.data;
				event.confirm();
				return;
			} else if (event.name.equals("set_tween")) {
				this.velocity.tween = (Tween) event.data;
				event.confirm();
				return;
			}
		}
	}

}
