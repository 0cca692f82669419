/*
 * Defines a walking enemy that moves along X, turns around when its front terrain sensor touches a
 * body without the "pushable" tag, and shocks actors it bumps into. update builds the sensor and
 * registers for GAME events. tick converts direction3 into velocity and sprite mirroring.
 * handleEvent reacts to collisions, sensor hits and the kill_enemies broadcast. onDeath emits a
 * one-shot particle burst before the base death handling, and deserialize and copyInto rebuild
 * bots and rebind the sensor field.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.actor.Invincibility;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;

public final class ZapBot extends Actor
{
	private boolean aligned;
	
	/**
	 * Walking direction, -1 or +1: tick multiplies it into the X velocity and mirrors the sprite
	 * by its sign, and a terrain-sensor hit flips it, so a new bot starts walking toward negative
	 * X.
	 */
	private float direction3 = -1;
	/**
	 * Sensor body built around the child shape "front_terrain_sensor"; handleEvent compares
	 * event.source against it to tell this bot's sensor_on events from those of other sensors.
	 */
	private Body terrainSensor;
	
	private ZapBot(String name)
	{
		super(name);

		this.addTag("pusher");
	}
	
	private static ZapBot fromTemplate()
	{
		return (ZapBot)((DrawableObject)Asset.load("dat/enemy/zapbot").get(0)).copy();
	}

	public final void update()
	{
		if (this.initialized) return;
		super.update();
		
		// Reuses a sensor that copyInto already bound; only when none was found is a new one built
		// from the child shape and added as a child.
		if (terrainSensor == null)
		{
			terrainSensor = new Body("front_terrain_sensor");
			terrainSensor.sensor = true;
			terrainSensor.setShape((Shape)this.getChildByName("front_terrain_sensor"));
			terrainSensor.sizeToOwner = false;
			this.addChild(terrainSensor);
			terrainSensor.getShape().color.set(0, 1, 1, 1);
		}
		CollisionSystem.put("terrain_sensor", terrainSensor);
		
		this.doesDamageOnContact = false;
		// tick sets the X velocity to direction3*moveSpeed*delta, so at delta 1/60 a bot walking
		// toward negative X gets -9000/60 = -150.
		this.moveSpeed = 9000;
		this.cullable = true;
		Event.register(this, EventType.GAME);
	}

	public final void takeDamage(HitData h)
	{
		super.takeDamage(h);
	}
	
	public final void onDeath()
	{
		SoundPlayer.play2(SoundPlayer.create("enemy_die", Asset.load("sound/enemy_die")));
		Event.post(new Event(this, EventType.GAME, "enemy_die"));

		// Position is captured before super.onDeath() runs.
		float[] t = this.location.toArray();

		ParticleSystem smoke = new ParticleSystem("sparkle_psys");
		smoke.location.set(0, 0, this.location.getZ());
		Engine.scene.add(smoke);
		
		DrawableObject c = DrawableObject.create("sparkle_part");
		c.graphics.setAsset(Asset.load("gfx/fx/smoke"));
		c.color.set(117/255f, 76/255f, 135/255f, 1);
		c.scale.setXY(2,2);
		c.scale.tweenTo(1, 1, 0.75f, EaseType.CONSTANT);
		c.color.tweenTo(c.color.red, c.color.green, c.color.blue, 0, 0.75f, EaseType.CONSTANT);
		c.rotation.velocity.setX(3);
		c.additiveBlend = true;
		c.cullable = true;
		c.needsRedraw=true;
		
		Generator gen = new Generator("gen", c);
		gen.location.velocity.setX(0);
		gen.location.velocity.y = 0;
		gen.amount = 60;
		if (Engine.settings.getString("particle_amount").equals("low"))
			gen.amount /= 2;
		gen.isInstant = true;
		gen.particleLife = 1;
		
		gen.initialVelocity.setXY(800, 0);
		gen.initialVelocity.decay = 0.89f;
		gen.useEvenSpread = true;
		gen.randomizeDirection = 1;
		gen.randomizeInitialVelocity = 0.25f;

		// The generator is placed at the bot's captured X and Y while its particle system stays at
		// X and Y 0, so the burst appears where the bot died.
		gen.location.set(t[0], t[1], this.location.getZ());
		
		smoke.addObject(gen);
		super.onDeath();
	}
	
	public final void handleEvent(Event event)
	{
		if (event.type == EventType.GAME)
		{
			if (event.name.equals("kill_enemies"))
			{
				// Fades alpha to 0 over 0.25 s; the trigger listens for the resulting
				// reached_target_color event and then posts a local kill.
				this.color.tweenTo(1, 1, 1, 0, 0.25f, EaseType.CONSTANT);
				this.addTrigger(new Trigger("force_kill", new Event(this, EventType.GAME, "reached_target_color"), new Event(this, EventType.GAME, "kill"), Scope.LOCAL));
				event.markHandled();
				// An off-screen bot is detached from its parent at once instead of waiting for the
				// fade.
				if (!this.isVisible())
					this.removeFromParent();
			}
				
			if (!event.isConsumed())
			{
				if (event.name.equals("collision"))
				{
					ContactPair c = (ContactPair)event.data;
					
					if (c.colliderB.name.equals("terrain_cbb"))
					{
						// Damps X velocity by 5% on each terrain contact, e.g. 150 becomes 142.5,
						// and leaves Y untouched.
						this.location.velocity.setXY(this.location.velocity.x*0.95f, this.location.velocity.y);
						event.consume();
					}
					
					if (c.colliderB.name.equals("actor_cbb"))
					{
						Actor a = (Actor)c.bodyB;
						// The contact normal is copied, reversed and scaled to length 500, and it
						// becomes the struck actor's new velocity, pushing the actor away from the
						// bot.
						Vector2 n = c.contactNormal.copy();
						n.negate();
						n.normalize();
						n.scale(500);
						a.location.velocity.setXY(n.getX(), n.getY());
	
						a.takeDamage(new HitData(this, this.contactDamage, new String[]{"electric"}));
						
						if (!a.isInvincible())
							a.addEffect(new Invincibility(0.10f));
						SoundPlayer.play2(SoundPlayer.create("zap", Asset.load("snd/sfx/zap")));
						event.consume();
					}
				}
				else if (!event.name.equals("enemy_cbb_collision") && !this.hasTag("grabbed"))
				{
					// These sensor branches never run for enemy_cbb_collision events or while the
					// bot carries the "grabbed" tag, so a grabbed bot keeps its direction.
					if (event.name.equals("sensor_off"))
					{
						//do nothing
					}
					else if (event.name.equals("sensor_on"))
					{
						ContactPair c = (ContactPair)event.data;
						// Only this bot's own front sensor touching a body without the "pushable"
						// tag reverses direction, e.g. -1 becomes 1.
						if (event.source == this.terrainSensor && !c.bodyB.hasTag("pushable"))
						{
							direction3 = -direction3;
							event.consume();
						}
					}
				}
			}
		}
		
		// Only the handled flag is checked here, not isConsumed, so kill_enemies, which is marked
		// handled above, never reaches Actor.handleEvent.
		if (!event.isHandled()) super.handleEvent(event);
	}

	public final void tick(float delta)
	{
		// Movement runs only when the bot is on screen or has an ancestor named "CInvincibility".
		if (!this.isVisible() && !this.hasComponent("CInvincibility")) return;

		this.location.velocity.setXY(direction3*moveSpeed*delta, this.location.velocity.y);
		if (direction3 < 0)
			this.scale.setXY(-1, 1);
		else
			this.scale.setXY(1, 1);

		super.tick(delta);
	}

	private static ZapBot deserializeNew(String data)
	{
		return deserialize(data, null);
	}

	public static ZapBot deserialize(String data, ZapBot load_into)
	{
		DataReader in = new DataReader(data);

		String header = in.readHeader();
		// A header mismatch only posts a data_cast_fail error; parsing goes on and an object is
		// still returned.
		if (!header.equals("<ZapBot>"))
		{
			ErrorReport er = ErrorReport.create("data_cast_fail");
			er.add(in.readHeader()+" =/= <ZapBot>");
			Event.post(null, EventType.ERROR, "data_cast_fail", er);
		}
		
		ZapBot object = load_into == null ? new ZapBot("obj") : load_into;
	
		while (in.hasMore())
		{
			// Tags are read as tag/value pairs: "base" goes to Actor.deserialize and
			// "deserialize_action" is passed on with the <ZapBot> header, while any other tag is
			// read alone, without its value.
			String tag = in.next();
			if (tag.equals("base"))
				Actor.deserialize(in.next(), object);
			if (tag.equals("deserialize_action"))
				object.deserializeAction("<ZapBot>", in.next());
		}
		return object;
	}
		
	public final Copyable copy()
	{
		return this.copyInto(new ZapBot(this.name));
	}
	public final Copyable copyInto(Copyable into)
	{
		if (into == null) into = new ZapBot(new String(this.name));
		ZapBot a = (ZapBot)into;
		super.copyInto(into);
		
		// Runs after the base copy so that the copy's children exist; the field then points at the
		// copy's own sensor body, not the source's.
		a.terrainSensor = (Body)a.findChild("front_terrain_sensor");
		
		
		return a;
	}
	public final Object clone()
	{
		return copy();
	}

}
