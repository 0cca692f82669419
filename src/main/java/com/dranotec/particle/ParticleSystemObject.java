/*
 * Base type for members of a particle system, each with a life value, a movable flag and a running
 * flag. Other members' effects check the movable flag before acting on it, and ParticleSystem.tick
 * lets a member act only while it is running. Subclasses supply applyEffect, which tick calls with
 * the elapsed time for every other live member and every live particle. Getter and setter events
 * expose the three fields. Deserializing and copying fill an existing instance, since this type
 * cannot be created on its own.
 */
package com.dranotec.particle;

import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Range;
import com.dranotec.engine.Value;

/**
 * An object in a particle system that exerts an effect on other objects
 * and particles, factored by time elapsed.
 */
public abstract class ParticleSystemObject extends DrawableObject
{
	/**
	 * Owning system; set by ParticleSystem.addObject or filled in by update from the display
	 * parent.
	 */
	public ParticleSystem parent;
	public Value life;
	public boolean isMovable;
	public boolean isRunning;
	
	public ParticleSystemObject(String name)
	{
		super(name);
		
		parent = null;
		
		// Life starts at 1.0 and cannot drop below 0; the owning system removes the member once it
		// is at zero. It is tagged unserializable and registered as a component, while serialize
		// writes it explicitly under life.
		life  	  = new Value("life", 1.0f, Range.of(0.0f, Float.MAX_VALUE));
				    life.addTag("unserializable");
				    addValue(life);
		
		isMovable = true;
		isRunning = true;
	}
	
	@Override
	public final void update()
	{
		// While paused neither the base update nor the owner lookup runs.
		if (paused)
		{
			return;
		}
		
		super.update();
		// The display parent becomes the owner only when none is set and it is a ParticleSystem.
		if ((parent == null) && (getParent() instanceof ParticleSystem))
		{
			parent = (ParticleSystem) getParent();
		}
	}
	
	// Method to determine state relevant to force each particle has on every other particle.
	public abstract void applyEffect(DrawableObject dro, float dt);
	
	public void start()
	{
		isRunning = true;
	}
	
	public void stop()
	{
		isRunning = false;
	}
	
	public final boolean isRunning()
	{
		return isRunning;
	}	
	
	/**
	 * Getters put the field in data and consume the event. Setters expect a Float or Value for
	 * set_life and a Boolean for the flags, and any other type throws ClassCastException.
	 */
	@Override
	public void handleEvent(Event event)
	{
		if (event.type == EventType.GETTER)
		{
			if (event.name.equals("get_life"))
			{
				event.data = life;
				event.consume();
			}
			else if (event.name.equals("get_is_movable"))
			{
				event.data = isMovable;
				event.consume();
			}
			else if (event.name.equals("get_is_running"))
			{
				event.data = isRunning;
				event.consume();
			}
		}
		else if (event.type == EventType.SETTER)
		{
			if (event.name.equals("set_life"))
			{
				// A Value replaces the life object itself; a Float only changes its current value.
				if (event.data instanceof Value)
				{
					life = (Value) event.data;
				}
				else
				{
					life.setValue(((Float) event.data).floatValue());
				}
				event.consume();
			}
			else if (event.name.equals("set_is_movable"))
			{
				isMovable = ((Boolean) event.data).booleanValue();
				event.consume();
			}
			else if (event.name.equals("set_is_running"))
			{
				isRunning = ((Boolean) event.data).booleanValue();
				event.consume();
			}
		}
		
		if (!event.isConsumed())
		{
			super.handleEvent(event);
		}
	}
	
	@Override
	public void serialize(DataWriter writer)
	{
		writer.beginObject("ParticleSystemObject");
		writer.writeKey("life");
		life.serialize(writer);
		writer.write("is_movable", isMovable);
		writer.write("is_running", isRunning);
		writer.writeKey("base");
		super.serialize(writer);
		writer.endObject();
	}
	
	private static final ParticleSystemObject loadFromString(String data)
	{
		return deserializeOnto(data, null);
	}
	
	/**
	 * Fills an existing member. A header mismatch or a null target is reported and returns null
	 * before any parsing, since this abstract type cannot be instantiated.
	 */
	public static final ParticleSystemObject deserializeOnto(String data, ParticleSystemObject particle_system_object)
	{
		DataReader reader = new DataReader(data);
		if (!reader.getHeader().equals("<ParticleSystemObject>"))
		{
			ErrorReport er = ErrorReport.create("data_cast_fail");
			er.addLine(reader.getHeader() + " =/= <ParticleSystemObject>");
			Event.dispatch(null, EventType.ERROR, "data_cast_fail", er);
			return null;
		}
		
		if (particle_system_object == null)
		{
			ErrorReport er = ErrorReport.create("abstract_instantiation_error");
			er.addLine("Class: ParticleSystemObject");
			er.addLine("Function: deserializeOnto");
			Event.dispatch(null, EventType.ERROR, "abstract_instantiation_error", er);
			return null;
		}
		
		ParticleSystemObject pso = particle_system_object;
		
		while (reader.hasNext())
		{
			String line = reader.next();
			
			if (line.equals("life"))
			{
				Value.parse(reader.next(), pso.life);
			}
			else if (line.equals("is_movable"))
			{
				pso.isMovable = reader.nextBoolean();
			}
			else if (line.equals("is_running"))
			{
				pso.isRunning = reader.nextBoolean();
			}
			else if (line.equals("base"))
			{
				String nested_data = reader.next();
				DrawableObject.deserialize(nested_data, pso);
			}
			else if (line.equals("deserialize_action"))
			{
				pso.deserializeAction("<ParticleSystemObject>", reader.next());
			}
		}
		
		return pso;
	}
	
	/**
	 * Left to the base copy; concrete subclasses supply their own.
	 */
	@Override
	public Copyable copy()
	{
		return super.copy();
	}
	
	/**
	 * Copies base state, then life into the target's own life object, then both flags; null is
	 * refused for the same reason as in deserializeOnto.
	 */
	@Override
	public Copyable copyInto(Copyable copyable)
	{
		if (copyable == null)
		{
			ErrorReport er = ErrorReport.create("abstract_instantiation_error");
			er.addLine("Class: ParticleSystemObject");
			er.addLine("Function: cloneOnto");
			Event.dispatch(null, EventType.ERROR, "abstract_instantiation_error", er);
			return null;
		}
		
		ParticleSystemObject pso = (ParticleSystemObject) copyable;
		super.copyInto(pso);
		
		life.copyInto(pso.life);
		pso.isMovable = isMovable;
		pso.isRunning = isRunning;
		
		return pso;
	}
	
	@Override
	public Object clone()
	{
		return copy();
	}
}
