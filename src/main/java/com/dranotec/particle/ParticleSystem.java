/*
 * Runs a set of ParticleSystemObjects over a set of registered particles, one step per tick.
 * Objects join through addObject and particles through setMask, and each gets this system as its
 * removalListener with a remove_object or remove_particle event name, which handleEvent matches.
 * tick flushes queued removals and may take the whole system off its parent once no generators or
 * particles remain. It then lets every running member act on every other live member and on every
 * live particle, then flushes again. Start, stop, restart, retargeting and translation go only to
 * Generator members, and deserializing and copying register child members again after the base
 * state is restored.
 */
package com.dranotec.particle;

import com.dranotec.engine.Camera;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Value;

import java.util.ArrayList;
import java.util.Iterator;

public final class ParticleSystem extends ParticleSystemObject
{
	/**
	 * Effect-exerting members; addObject adds each one once and counts Generators in
	 * generatorCount.
	 */
	private ArrayList objects;
	/**
	 * Members queued for removal, flushed at the start and again near the end of each tick.
	 */
	private ArrayList removedObjects;
	
	/**
	 * Particles registered through setMask; each carries a particle_life value that marks it dead
	 * at zero or below.
	 */
	private ArrayList particles;
	/**
	 * Particles queued for removal while the particle list is being iterated; it may hold
	 * duplicates, which removeAll tolerates.
	 */
	private ArrayList removedParticles;
	
	/**
	 * True only while tick iterates over particles; handleEvent then queues removals instead of
	 * changing the list under the live iterator, which would throw ConcurrentModificationException
	 * on its next step.
	 */
	private boolean updating;
	
	/**
	 * When true, tick removes the system from its parent once generatorCount and the particle
	 * count are both zero.
	 */
	public boolean removeOnZeroGenerators;
	/**
	 * Number of Generator members: addObject raises it, and a generator leaving through tick,
	 * removeObject or a remove_object event lowers it.
	 */
	private int generatorCount;
	
	public ParticleSystem(String name)
	{
		super(name);
		objects = new ArrayList();
		particles = new ArrayList();
		
		life.setDelta(0.0f);
		
		removedObjects = new ArrayList();
		removedParticles = new ArrayList();
		
		updating = false;
		
		removeOnZeroGenerators = true;
		generatorCount = 0;
	}
	
	/**
	 * The removalListener is cleared first so detached members do not report back into the lists
	 * being iterated here; members with no display parent are destroyed, the rest are only taken
	 * off their parent.
	 */
	@Override
	public final void destroy()
	{
		for (Iterator it = objects.iterator(); it.hasNext(); )
		{
			ParticleSystemObject po = (ParticleSystemObject) it.next();
			po.removalListener = null;
			if (po.getParent() == null)
			{
				po.destroy();
			}
			else
			{
				po.removeFromParent();
			}
		}
			
		for (Iterator it = particles.iterator(); it.hasNext(); )
		{
			DrawableObject drawn = (DrawableObject) it.next();
			drawn.removalListener = null;
			drawn.removeFromParent();
		}
		
		super.destroy();
	}
	
	/**
	 * Starts the system itself, then each Generator member; other member kinds keep their own
	 * running state.
	 */
	@Override
	public final void start()
	{
		super.start();
		
		Iterator itt = objects.iterator();
		while (itt.hasNext())
		{
			ParticleSystemObject pso;
			if ((pso = (ParticleSystemObject) itt.next()) instanceof Generator)
			{
				pso.start();
			}
		}
	}
	
	/**
	 * Mirrors start: stops the system and then each Generator only.
	 */
	@Override
	public final void stop()
	{
		super.stop();
		
		Iterator itt = objects.iterator();
		while (itt.hasNext())
		{
			ParticleSystemObject pso;
			if ((pso = (ParticleSystemObject) itt.next()) instanceof Generator)
			{
				pso.stop();
			}
		}
	}
	
	/**
	 * Restarts each Generator without touching the system's own running state.
	 */
	public final void restart()
	{
		Iterator itt = objects.iterator();
		while (itt.hasNext())
		{
			ParticleSystemObject pso;
			if ((pso = (ParticleSystemObject) itt.next()) instanceof Generator)
			{
				((Generator) pso).restart();
			}
		}
	}
	
	/**
	 * Points every Generator at dro; other members are unaffected.
	 */
	public final void setTarget(DrawableObject dro)
	{
		Iterator itt = objects.iterator();
		while (itt.hasNext())
		{
			ParticleSystemObject pso;
			if ((pso = (ParticleSystemObject) itt.next()) instanceof Generator)
			{
				((Generator) pso).target = dro;
			}
		}
	}
	
	/**
	 * Shifts each Generator's location by dx and dy with no z change; other members and existing
	 * particles stay put.
	 */
	public final void translate(float dx, float dy)
	{
		Iterator itt = objects.iterator();
		while (itt.hasNext())
		{
			ParticleSystemObject pso;
			if ((pso = (ParticleSystemObject) itt.next()) instanceof Generator)
			{
				((Generator) pso).location.translate(dx, dy, 0.0f);
			}
		}
	}
	
	/**
	 * Sets every Generator's repeatInterval to zero.
	 */
	public final void resetTime(float time)
	{
		Iterator itt = objects.iterator();
		while (itt.hasNext())
		{
			ParticleSystemObject pso;
			if ((pso = (ParticleSystemObject) itt.next()) instanceof Generator)
			{
				((Generator) pso).repeatInterval = 0.0f;
			}
		}
	}
	
	/**
	 * Returns a new list of the same member objects, so callers can trim or reorder it without
	 * touching the system's own list.
	 */
	private ArrayList getObjects()
	{
		ArrayList hull = new ArrayList();
		for (Iterator it = objects.iterator(); it.hasNext(); )
		{	
			ParticleSystemObject pso = (ParticleSystemObject) it.next();
			hull.add(pso);
		}
		return hull;
	}
	
	/**
	 * Like getObjects, a fresh list holding the same particle objects.
	 */
	public final ArrayList getParticles()
	{
		ArrayList vertices = new ArrayList();
		for (Iterator it = particles.iterator(); it.hasNext(); )
		{
			vertices.add((DrawableObject) it.next());
		}
		return vertices;
	}
	
	/**
	 * Accept a ParticleSystemObject.
	 */
	public final void addObject(ParticleSystemObject pso)
	{
		// The contains check keeps duplicates out, so adding one Generator twice still leaves it
		// counted once.
		if (!objects.contains(pso))
		{
			if (pso instanceof Generator)
			{
				generatorCount++;
			}
			objects.add(pso);
			// These fields give the member its owner and route its removal to handleEvent as
			// remove_object.
			pso.parent = this;
			pso.removalListener = this;
			pso.removalEventName = "remove_object";
		}
	}
	
	/**
	 * Extract a ParticleSystemObject.
	 */
	private void removeObject(ParticleSystemObject pso)
	{
		// Only a generator owned by this system lowers the count.
		if ((pso instanceof Generator) && (pso.parent == this))
		{
			generatorCount--;
		}
		objects.remove(pso);
	}
	
	/**
	 * Accept a DrawableObject.
	 */
	public final void setMask(DrawableObject dro)
	{
		// A particle that already carries particle_life keeps its value and trigger; otherwise one
		// starting at 1.0 within 0..1 is added, with a local trigger that turns reaching its
		// minimum into a kill event.
		if (!dro.hasComponent("particle_life"))
		{
			dro.addValue(new Value("particle_life", 1.0f, Range.of(0.0f, 1.0f)));
			dro.addTrigger(
				new Trigger(
					"kill",
					new Event(dro, EventType.GAME, "particle_life_minimum_value_reached"),
					new Event(dro, EventType.GAME, "kill"),
					Scope.LOCAL
				)
			);
		}
		// Removal of the particle is reported to this system as remove_particle.
		dro.removalListener = this;
		dro.removalEventName = "remove_particle";
		particles.add(dro);
	}
	
	/**
	 * Listener fields are cleared first so removeFromParent does not send remove_particle back
	 * while this list is iterated and then cleared.
	 */
	private void clearParticles()
	{
		for (Iterator it = particles.iterator(); it.hasNext(); )
		{
			DrawableObject drawn = (DrawableObject) it.next();
			drawn.removalListener = null;
			drawn.removalEventName = null;
			drawn.removeFromParent();
		}
		particles.clear();
	}
	
	/**
	 * The system itself exerts no effect, even when it sits among another system's members.
	 */
	@Override
	public final void applyEffect(DrawableObject dro, float dt)
	{
		return;
	}
	
	/**
	 * One step: flush queued removals, possibly remove an empty system, let each running member
	 * act, then flush again and tick the base.
	 */
	@Override
	public final void tick(float dt)
	{
		particles.removeAll(removedParticles);
		removedParticles.clear();
		for (Iterator it = removedObjects.iterator(); it.hasNext(); )
		{
			DrawableObject removed = (DrawableObject) it.next();
			removed.removeFromParent();
		}
			
		objects.removeAll(removedObjects);
		removedObjects.clear();
		
		// Example: with the flag on, once the last generator has died and the final particle has
		// been flushed, both counts are 0 and the system takes itself off its parent without
		// ticking anything.
		if (removeOnZeroGenerators && (generatorCount == 0) && (particles.size() == 0))
		{
			removeFromParent();
			return;
		}
		
		for (Iterator it0 = objects.iterator(); it0.hasNext(); )
		{
			// Update psos.
			ParticleSystemObject pso0 = (ParticleSystemObject) it0.next();
			// Members with a display parent are not ticked here, and inactive ones are skipped.
			if ((pso0.getParent() == null) && pso0.isActive)
			{
				pso0.tick(dt);
			}
			
			// A member whose life has reached zero is queued, and it neither acts nor is acted on
			// this step.
			if (pso0.life.getWrappedValue() <= 0.0f)
			{
				removedObjects.add(pso0);
				continue;
			}
			
			if (pso0.isRunning)
			{
				// Apply object effects.
				for (Iterator it1 = objects.iterator(); it1.hasNext(); )
				{
					ParticleSystemObject pso1 = (ParticleSystemObject) it1.next();
					
					// A member never acts on itself or on a member whose life is already zero.
					if (
						(pso0 != pso1) &&
						(pso1.life.getWrappedValue() > 0.0f)
						)
					{
						pso0.applyEffect(pso1, dt);
					}
				}
				
				// Apply particles to each pso0.
				updating = true;
				for (Iterator it2 = particles.iterator(); it2.hasNext(); )
				{
					
					DrawableObject drawn = (DrawableObject) it2.next();
					
					// Dead or killed particles are queued rather than affected. This check runs
					// once per running member, so the contains test stops a merely dead particle
					// from being queued twice, while a killed one may be queued each time.
					if (
						(((Value) drawn.getComponent("particle_life")).getWrappedValue() <= 0.0f) ||
						drawn.isKilled
					)
					{
						if (drawn.isKilled || !removedParticles.contains(drawn))
						{
							removedParticles.add(drawn);
						}
						
						continue;
					}
					
					pso0.applyEffect(drawn, dt);
				}
				updating = false;
			}
		}
		
		// Each Generator that died this step is uncounted here before it is detached.
		for (Iterator it = removedObjects.iterator(); it.hasNext(); )
		{
			ParticleSystemObject removed = (ParticleSystemObject) it.next();
			if (removed instanceof Generator)
			{
				generatorCount--;
			}
			removed.removeFromParent();
		}
		
		objects.removeAll(removedObjects);
		removedObjects.clear();
		// Particles queued during this step, including those reported through handleEvent, are
		// dropped last.
		particles.removeAll(removedParticles);
		removedParticles.clear();
		
		super.tick(dt);
	}
	
	/**
	 * Removal reports from members and particles are queued during particle iteration and applied
	 * at once otherwise; neither branch consumes the event, so it still reaches the base handler
	 * unless already consumed.
	 */
	@Override
	public final void handleEvent(Event event)
	{
		if (event.type == EventType.GAME)
		{
			if (event.name.equals("remove_particle"))
			{
				if (updating)
				{
					removedParticles.add((DrawableObject) event.source);
				}
				else
				{
					particles.remove(event.source);
				}
			}
			else if (event.name.equals("remove_object"))
			{
				if (updating)
				{
					removedObjects.add((ParticleSystemObject) event.source);
				}
				else
				{
					// A generator that died from life was already uncounted by tick.
					if (objects.remove(event.source) && (event.source instanceof Generator)
						&& !removedObjects.contains(event.source))
					{
						generatorCount--;
					}
				}
			}
		}
		
		if (!event.isConsumed())
		{
			super.handleEvent(event);
		}
	}
	
	/**
	 * Draws the base first, then each member in list order.
	 */
	@Override
	public final void draw(Camera cam)
	{
		super.draw(cam);
		for (Iterator it = objects.iterator(); it.hasNext(); )
		{
			ParticleSystemObject pso = (ParticleSystemObject) it.next();
			pso.draw(cam);
		}
	}
	
	/**
	 * Writes the flag under its own key, then nests the base state under base; deserializeOnto
	 * reads the same keys.
	 */
	@Override
	public final void serialize(DataWriter writer)
	{
		writer.beginObject("ParticleSystem");
		writer.write("remove_on_zero_generators_and_particles", removeOnZeroGenerators);
		writer.writeKey("base");
		super.serialize(writer);
		writer.endObject();
	}
	
	private static final ParticleSystem loadFromString(String data)
	{
		return deserializeOnto(data, null);
	}
	
	/**
	 * A header mismatch is reported as a data_cast_fail error event, but parsing still goes on.
	 * With a null particle_system a new system is filled, and keys not listed below trigger no
	 * action.
	 */
	public static final ParticleSystem deserializeOnto(String data, ParticleSystem particle_system)
	{
		DataReader reader = new DataReader(data);
		
		if (!reader.getHeader().equals("<ParticleSystem>"))
		{
			ErrorReport er = ErrorReport.create("data_cast_fail");
			er.addLine(reader.getHeader() + " =/= <ParticleSystem>");
			Event.dispatch(null, EventType.ERROR, "data_cast_fail", er);
		}
		
		ParticleSystem ps = (particle_system == null ? new ParticleSystem("particle_system") : particle_system);
		
		while (reader.hasNext())
		{
			String line = reader.next();
			
			if (line.equals("remove_on_zero_generators_and_particles"))
			{
				ps.removeOnZeroGenerators = reader.nextBoolean();
			}
			else if (line.equals("base"))
			{
				String nested_data = reader.next();
				ParticleSystemObject.deserializeOnto(nested_data, ps);
			}
			else if (line.equals("deserialize_action"))
			{
				ps.deserializeAction("<ParticleSystem>", reader.next());
			}
		}
		
		// The base data restores children but not membership, so each child member is added
		// through addObject to be counted and listened to, and generators are aimed at this
		// system.
		for (Iterator it = ps.getChildren().iterator(); it.hasNext(); )
		{
			DrawableObject drawn = (DrawableObject) it.next();
			if (drawn instanceof ParticleSystemObject)
			{
				ps.addObject((ParticleSystemObject) drawn);
				if (drawn instanceof Generator)
				{
					((Generator) drawn).target = ps;
				}
			}
		}
		
		return ps;
	}
	
	@Override
	public final Copyable copy()
	{
		return copyInto(null);
	}
	
	/**
	 * Copies base state into cc or a new system, then registers the copy's member children; a
	 * Generator that targeted this original is moved onto the copy, while other targets are kept.
	 */
	@Override
	public final Copyable copyInto(Copyable cc)
	{
		ParticleSystem ps = (ParticleSystem) (cc == null ? new ParticleSystem("particle_system") : cc);
		super.copyInto(ps);
		
		ps.removeOnZeroGenerators = removeOnZeroGenerators;
		
		for (Iterator it = ps.getChildren().iterator(); it.hasNext(); )
		{
			DrawableObject drawn = (DrawableObject) it.next();
			if (drawn instanceof ParticleSystemObject)
			{
				ps.addObject((ParticleSystemObject) drawn);
			}
			if (drawn instanceof Generator)
			{
				if (((Generator) drawn).target == this)
				{
					((Generator) drawn).target = ps;
				}
			}
		}
		
		return ps;
	}
	
	@Override
	public final Object clone()
	{
		return copyInto(null);
	}
}
