package com.dranotec.heli_robo.objects;

import com.dranotec.a.collision.ContactPair;
import com.dranotec.actor.Actor;
import com.dranotec.actor.HitData;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Color2;
import com.dranotec.heli_robo.CrushableComponent;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;

/* A pushable, crushable reflector block that falls under gravity. */
public final class Reflector extends Actor {
	private boolean pushed = false;
	
	/** Basic constructor. */
	private Reflector(String name){ super(name);
		// Every reflector is cullable and starts needing a redraw.
		this.cullable = true;
		needsRedraw = true;
	}
	
	// Loads a copy of the default Reflector.
	public static Reflector fromTemplate(){
		DrawableObject template;
		
		// load initial values
		template = (DrawableObject)Asset.load("dat/objects/reflector").get(0);
		
		return (Reflector)template.copy();
	}

	@Override public final void update() {
		if(paused) return;
		super.update();
		
		// Set up
		addTag("pushable");
		setProperty("weight", 10.0f);
		
		String color = "blue";
		// The asset path is gfx/objects/reflector/blue_ followed by the lowercased string form of
		// getDirection().
		String variant = getDirection().toString().toLowerCase();
			
		graphics.reset();
		graphics.addAnimation("default",
			Asset.load("gfx/objects/reflector/" + color + "_" + variant));
		graphics.setAnimation("default");
		
		// Only z changes, to -0.2. x and y are kept.
		this.location.setXYZ(location.getX(), location.getY(), -0.2f);
		location.velocity.decay = 0.99f;
		
		// The check stops repeated update calls from adding a second crushable component.
		if(!hasComponent("CCrushable")) addChild(new CrushableComponent());
	}
	
	// Does not reset _location_ attributes
	private void refreshGraphics() {
		String color         = "blue";
		String variant       = this.getDirection().toString().toLowerCase();
		
		graphics.reset();
		graphics.addAnimation("default",
			Asset.load("gfx/objects/reflector/"+color+"_"+variant));
		graphics.setAnimation("default");
	}
	
	@Override public final void takeDamage(HitData hitData) {
		super.takeDamage(hitData);
	}
	
	@Override public final void onDeath() {
		DrawableObject explosion;
		
		if(isInView(Engine.camera)) {
			// Explosion
			explosion = DrawableObject.create("explosion");
			explosion.graphics.setAsset(
				Asset.load("gfx/effect/explosion2"));
			explosion.location.setXYZ(
				location.getX(), location.getY(), 2000.0f);
			explosion.addTrigger(
				new Trigger("kill",
					new Event(explosion, EventType.GAME, "animation_stop"),
					new Event(explosion, EventType.GAME, "kill"),
					Scope.LOCAL));
			Engine.scene.addObject(explosion);
			
			// Debris
			LevelManager.spawnJunkPieces(location.getX(), location.getY(), 20.0f);
			
			for(int i = 0; i < 30; i++) {
				TrailSprite part = new TrailSprite("part",
					new Color2(1.0f, 1.0f, 1.0f, 1.0f),
					new Color2(1.0f, 0.75f, 0.5f, 1.0f));
				part.location.setXYZ(
					location.getX(), location.getY(), 1999.0f);
				part.location.velocity.setXY(
					Geometry.randomFloat() * 500.0f,
					Geometry.randomFloat() * 500.0f - 300.0f);
				part.shrinkChildren = false;
				Engine.scene.addObject(part);
			}
			
			// Play sound
			SoundPlayer.play2(
				SoundPlayer.create("explosion",
					Asset.load("snd/sfx/explosion1")));
		}
		Event.post(new Event(this, EventType.GAME, "object_die"));
		super.onDeath();
	}
	
	@Override public final void handleEvent(Event event) {
		if(event.type == EventType.GAME){
			// The source is assumed to be a Mocopter whenever a grabbed event arrives.
			if(event.name.equals("grabbed")) ((Mocopter)event.source).lookOffset = 100.0f;
			// Collisions are ignored for a null source, an already-handled event, or while
			// needsUpdate is false.
			if(event.source != null && event.isHandled() == false
			&& event.name.equals("collision") && needsUpdate) {
				final ContactPair contact = (ContactPair)event.data;
				
				// Each terrain collision event keeps 90% of the horizontal velocity.
				if(contact.colliderB.name.equals("terrain_cbb"))
					location.velocity.setXY(location.velocity.x * 0.9f, location.velocity.y);
				if(event.source.hasTag("pusher")
				&& contact.colliderB.name.equals("actor_cbb")) {
					final Vector2 normal = contact.contactNormal;
					normal.normalize();
					// Only the normal's x is used, so a pusher moves the block at most 1 unit
					// sideways per collision event.
					location.translate(normal.getX(), 0.0f); 
					event.consume(); 
				}
			}
		}
		if(event.isConsumed() == false) super.handleEvent(event);
	}

	/**
	 * Adds 500 units per second squared of downward speed. At 60 ticks per second that is about
	 * 8.3 per tick.
	 */
	@Override public final void tick(float timeDelta) {
		super.tick(timeDelta);
		
		// Acceleration due to gravity
		location.velocity.addXY(0.0f, 500.0f * timeDelta);
	}

	/** Deserialize data into a new Reflector. */
	private static Reflector deserializeNew(String dataFilePath) {
		return Reflector.load(dataFilePath, null);
	}
	
	/** Deserialize data into a Reflector. If target is null, a new Reflector
	 * will be allocated.
	 * 
	 * @param dataFilePath Path to serialized Reflector.
	 * @param target       Reflector to deserialize to. Allocates a new if
	 *                     null.
	 * @return Reflector pointed to by dataFilePath that has state that has
	 *         been modified from target.
	 */
	public static Reflector load(String dataFilePath, Reflector target) {
		DataReader data = new DataReader(dataFilePath);
		
		// Check to see if it's the correct type
		if(data.readTypeName().equals("<Reflector>") == false) {
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(
						data.readTypeName() + " =/= <Reflector>");
			Event.post(null, EventType.ERROR, "data_cast_fail", report);
		}
	
		Reflector reflector = target;
		if(reflector == null)
			reflector = new Reflector("obj");
		
		// Deserialize
		while(data.hasMore()) {
			String id = data.readKey();
			// Only base and deserialize_action are read. A reflector has no fields of its own to
			// load.
			if(id.equals("base"))
				Actor.deserialize(data.readKey(), reflector);
			else if(id.equals("deserialize_action"))
				reflector.deserializeAction("<Reflector>", data.readKey());
		}
		
		return reflector;
	}
	
	/** Create a copy of this Reflector.
	 * 
	 * @return A copy of this Reflector.
	 */
	@Override public final Copyable copy() {
		return copyInto(new Reflector(name));
	}
	
	/** Deep copy this Reflector's internal state into a target. If target is
	 * null, a new Reflector is allocated before copying.
	 * 
	 * @return The target with this state copied into it.
	 */
	@Override public final Copyable copyInto(Copyable target) {
		Reflector reflector;
		
		if(target == null)
			target = new Reflector(new String(this.name));
		reflector = ((Reflector)target);
		
		// base
		super.copyInto(target);
		
		return target;
	}
	
	/** Create a copy of this Reflector.
	 * 
	 * @return A copy of this Reflector.
	 * @see    copy()
	 */
	@Override public final Object clone() {
		return copy();
	}
}
