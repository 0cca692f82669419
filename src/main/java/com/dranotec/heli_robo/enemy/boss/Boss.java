/*
 * Spawns and gates the boss. On its first update it creates a Fist 400 units toward negative X,
 * links the fist back to itself, adds it to the scene and leaves both inactive. Only a GAME event
 * named "boss_enable" turns both on, and deserialization and copying pass through Actor.
 */
package com.dranotec.heli_robo.enemy.boss;

import com.dranotec.actor.Actor;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;

public final class Boss extends Actor
{
	public Boss()
	{
		super("boss");
	}

	private Fist fist;
	
	public final void update()
	{
		if (this.initialized) return;
		super.update();
		
		fist = new Fist();
		// This link must be set before the fist's own update, which adds this boss to its
		// collision exclusions.
		fist.boss = this;
		
		fist.location.set(this.location.getX()-400, this.location.getY(), this.location.getZ()+0.1f);
		Engine.scene.add(fist);
		
		// Both stay inert until boss_enable; handleEvent reaches the fist field, which only update
		// fills.
		this.active = false;
		fist.active = false;
		
		Event.register(this, EventType.GAME);
	}
	
	public final void handleEvent(Event event)
	{
		// Events other than boss_enable are never passed on to Actor.handleEvent.
		if (event.type == EventType.GAME)
		{
			if (event.name.equals("boss_enable"))
			{
				System.err.println("HANDLED BOSS ENABLE");
				this.active = true;
				fist.active = true;
				event.consume();
			}
		}
	}
	
	public final void tick(float delta)
	{
		super.tick(delta);
	}
	
	private static Boss deserializeNew(String data)
	{
		return deserialize(data, null);
	}

	public static Boss deserialize(String data, Boss load_into)
	{
		DataReader in = new DataReader(data);

		String header = in.readHeader();
		if (!header.equals("<Boss1>"))
		{
			ErrorReport e = ErrorReport.create("data_cast_fail");
			e.add(in.readHeader()+" =/= <Boss1>");
			Event.post(null, EventType.ERROR, "data_cast_fail", e);
		}
		
		Boss object = (load_into == null) ? new Boss() : load_into;
	
		while (in.hasMore())
		{
			String tag = in.next();
			if (tag.equals("base"))
				Actor.deserialize(in.next(), object);
			if (tag.equals("deserialize_action"))
				object.deserializeAction("<Boss1>", in.next());
		}
		return object;
	}
		
	public final Copyable copy()
	{
		return this.copyInto(new Boss());
	}
	public final Copyable copyInto(Copyable into)
	{
		if (into == null) into = new Boss();
		Boss a = (Boss)into;
		super.copyInto(into);
		return a;
	}
	public final Object clone()
	{
		return copy();
	}
}
