/*
 * Lets the event system read and write a Rotation's fields by name. A GETTER event with a get_*
 * name puts the field into event.data and responds. A SETTER event with a set_* name casts
 * event.data to the field's type, assigns it and commits, and the owner is then marked changed.
 * Getter names that do not match get no response.
 */
package com.dranotec.engine;

/**
 * This can be used to remote control a Rotation in an event tree
 */
public final class RotationEventAdapter extends GameObject
{	
	private Rotation rotation;
	
	public RotationEventAdapter(Rotation rotation)
	{
		super("event_adapter");
		this.rotation = rotation;
		
		typeName = "Rotation";
	}
	
	@Override
	public void handleEvent(Event event)
	{
		//getters
		if (event.type == EventType.GETTER)
		{
			if (event.name.equals("get_x"))
			{
				// The angle is boxed as a Float in event.data.
				event.data = rotation.rotation;
				event.respond();
				return;
			}
			else if (event.name.equals("get_x_limit"))
			{
				event.data = rotation.limit;
				event.respond();
				return;
			}
			else if (event.name.equals("get_velocity"))
			{
				event.data = rotation.velocity;
				event.respond();
				return;
			}
			else if (event.name.equals("get_tween"))
			{
				// A tween is created on demand, so get_tween never answers null and later holds
				// the created tween.
				if (rotation.tween == null)
				{
					rotation.tween = new Tween();
				}
				event.data = rotation.tween;
				event.respond();
				return;
			}
			else if (event.name.equals("get_match_velocity"))
			{
				event.data = rotation.matchVelocity;
				event.respond();
				return;
			}
			else if (event.name.equals("get_match_velocity_offset"))
			{
				event.data = rotation.matchVelocityOffset;
				event.respond();
				return;
			}
			else if (event.name.equals("get_throw_global_events"))
			{
				event.data = rotation.throwGlobalEvents;
				event.respond();
				return;
			}
		}
		//setters
		else if (event.type == EventType.SETTER)
		{
			if (event.name.equals("set_x"))
			{
				// Assigns the field directly, bypassing setRotation, so no clamping or tween
				// cancelling happens. The data must be a Float, or the cast throws.
				rotation.rotation = ((Float) event.data).floatValue();
				event.commit();
			}
			else if (event.name.equals("set_x_limit"))
			{
				// Limit, velocity and tween are stored by reference, so the sender's object
				// becomes the rotation's own.
				rotation.limit = (Range)event.data;
				event.commit();
			}
			else if (event.name.equals("set_velocity"))
			{
				rotation.velocity = (Velocity)event.data;
				event.commit();
			}
			else if (event.name.equals("set_tween"))
			{
				rotation.tween = (Tween)event.data;
				event.commit();
			}
			else if (event.name.equals("set_match_velocity"))
			{
				rotation.matchVelocity = ((Boolean) event.data).booleanValue();
				event.commit();
			}
			else if (event.name.equals("set_match_velocity_offset"))
			{
				rotation.matchVelocityOffset = ((Float) event.data).floatValue();
				event.commit();
			}
			else if (event.name.equals("set_throw_global_events"))
			{
				rotation.throwGlobalEvents = ((Boolean) event.data).booleanValue();
				event.commit();
			}
			
			// Runs after every SETTER event, including names that matched nothing, and requires
			// the rotation to have an owner.
			rotation.owner.markChanged(ChangeFlags.ROTATION);
		}
	}
}
