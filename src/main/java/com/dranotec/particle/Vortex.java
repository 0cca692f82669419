/*
 * A fixed member that pushes movable objects and particles by adding to their velocity. The push
 * points along the angle between them, rotated by spin. It has full strength within falloff of the
 * vortex's location and shrinks by falloff/distance beyond it. With killOnCollide set, anything
 * closer than the vortex's width is removed instead. The four settings are exposed through getter
 * and setter events and round-trip through serialize and deserializeOnto.
 */
package com.dranotec.particle;

import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;

public final class Vortex extends ParticleSystemObject
{
	private float force;
	private float falloff;
	private float spin;
	private boolean killOnCollide;
	
	/**
	 * Vortices start immovable, so other members' effects skip them, with zero force, falloff 100,
	 * no spin and killing on contact.
	 */
	private Vortex(String name, float displacement)
	{
		super(name);
		
		isMovable = false;
		
		force = 0.0f;
		falloff = 100.0f;
		spin = 0.0f;
		killOnCollide = true;
	}
	
	@Override
	public final void applyEffect(DrawableObject dro, float dt)
	{
		if ((dro instanceof ParticleSystemObject) && !((ParticleSystemObject) dro).isMovable)
		{
			return;
		}
		
		// Distance uses x and y only; z is ignored.
		float distance = Geometry.distance(location.getX(), location.getY(), dro.location.getX(), dro.location.getY());
		
		// Contact is measured against width alone: with width 16, anything whose centre is under
		// 16 units away is removed.
		if (killOnCollide && (distance < getWidth()))
		{
			dro.removeFromParent();
		}
		else
		{
			// spin counts quarter turns: spin 1 subtracts pi/2 from the direction, and spin 2
			// reverses it.
			float angle = Geometry.angleBetween(location.getX(), location.getY(), dro.location.getX(), dro.location.getY()) - (spin * 3.1415927f / 2.0f);
			
			if (distance <= falloff)
			{
				dro.location.velocity.add(force * (float) Math.cos(angle) * dt, force * (float) Math.sin(angle) * dt);
			}
			else
			{
				// Example: force 10, falloff 100, distance 200 and dt 0.5 add 10 × 0.5 × 0.5 = 2.5
				// along the angle.
				dro.location.velocity.add(force * (falloff / distance) * (float) Math.cos(angle) * dt, force * (falloff / distance) * (float) Math.sin(angle) * dt);
			}
		}
	}
	
	/**
	 * Expects Float data for force, falloff and spin and a Boolean for kill_on_collide; other
	 * events go to ParticleSystemObject.
	 */
	@Override
	public final void handleEvent(Event event)
	{
		if (event.type == EventType.GETTER)
		{
			if (event.name.equals("get_force"))
			{
				event.data = force;
				event.consume();
			}
			else if (event.name.equals("get_falloff"))
			{
				event.data = falloff;
				event.consume();
			}
			else if (event.name.equals("get_spin"))
			{
				event.data = spin;
				event.consume();
			}
			else if (event.name.equals("get_kill_on_collide"))
			{
				event.data = killOnCollide;
				event.consume();
			}
		}
		else if (event.type == EventType.SETTER)
		{
			if (event.name.equals("set_force"))
			{
				force = ((Float) event.data).floatValue();
				event.consume();
			}
			else if (event.name.equals("set_falloff"))
			{
				falloff = ((Float) event.data).floatValue();
				event.consume();
			}
			else if (event.name.equals("set_spin"))
			{
				spin = ((Float) event.data).floatValue();
				event.consume();
			}
			else if (event.name.equals("set_kill_on_collide"))
			{
				killOnCollide = ((Boolean) event.data).booleanValue();
				event.consume();
			}		
		}
		
		if (!event.isConsumed())
		{
			super.handleEvent(event);
		}
	}
	
	@Override
	public final void serialize(DataWriter writer)
	{
		writer.beginObject("Vortex");
		writer.write("force", force);
		writer.write("falloff", falloff);
		writer.write("spin", spin);
		writer.write("kill_on_collide", killOnCollide);
		writer.writeKey("base");
		super.serialize(writer);
		writer.endObject();
	}
	
	private static final Vortex loadFromString(String data)
	{
		return deserializeOnto(data, null);
	}
	
	/**
	 * A header mismatch is reported but parsing continues. With a null vortex, a new one with the
	 * constructor defaults is filled, and base hands the nested data to ParticleSystemObject.
	 */
	public static final Vortex deserializeOnto(String data, Vortex vortex)
	{
		DataReader reader = new DataReader(data);
		
		if (!reader.getHeader().equals("<Vortex>"))
		{
			ErrorReport er = ErrorReport.create("data_cast_fail");
			er.addLine(reader.getHeader() + " =/= <Vortex>");
			Event.dispatch(null, EventType.ERROR, "data_cast_fail", er);
		}
		
		Vortex v = (vortex == null ? new Vortex("vortex", 0.0f) : vortex);
		
		while (reader.hasNext())
		{
			String line = reader.next();
			
			if (line.equals("force"))
			{
				v.force = reader.nextFloat();
			}
			else if (line.equals("falloff"))
			{
				v.falloff = reader.nextFloat();
			}
			else if (line.equals("spin"))
			{
				v.spin = reader.nextFloat();
			}
			else if (line.equals("kill_on_collide"))
			{
				v.killOnCollide = reader.nextBoolean();
			}
			else if (line.equals("base"))
			{
				String nested_data = reader.next();
				ParticleSystemObject.deserializeOnto(nested_data, v);
			}
			else if (line.equals("deserialize_action"))
			{
				v.deserializeAction("<ParticleSystem>", reader.next());
			}
		}
		
		return v;
	}
	
	@Override
	public final Copyable copy()
	{
		return copyInto(null);
	}
	
	/**
	 * Copies base state and all four settings into cc or a new vortex.
	 */
	@Override
	public final Copyable copyInto(Copyable cc)
	{
		Vortex vortex = (Vortex) ((cc == null) ? new Vortex("vortex", 0.0f) : cc);
		super.copyInto(vortex);
		
		vortex.force = force;
		vortex.falloff = falloff;
		vortex.spin = spin;
		vortex.killOnCollide = killOnCollide;
		
		return vortex;
	}
	
	@Override
	public final Object clone()
	{
		return copyInto(null);
	}
}
