/*
 * Defines a game actor, a drawable object with health, an alliance, collision groups and a facing
 * direction. Each update registers the actor's Body children with CollisionSystem, building a Body
 * per collision group from shape children the first time round. Damage arrives through takeDamage,
 * from contact or from Attack events, and sets dead once health runs out. The next tick then runs
 * die exactly once, which raises an "actor_destroyed" event, calls onDeath and may detach the
 * actor. handleEvent also serves getter and setter events for the same properties that serialize
 * and deserialize write under the "Actor" header.
 */
package com.dranotec.actor;

import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.a.util.Tokenizer;
import com.dranotec.engine.Body;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Range;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.Value;

import java.util.ArrayList;

public class Actor extends DrawableObject {
	private static boolean verbose = false;
	
	/**
	 * Hit points, starting at 10; takeDamage subtracts from it, and the actor starts dying once
	 * the wrapped value is at or below zero.
	 */
	public Value health;
	/**
	 * Group names used by update to build and register bodies; written joined by "|". The setter
	 * event and deserialize skip duplicates, but addCollisionGroup does not.
	 */
	private ArrayList<String> collisionGroups;
	protected boolean invincible;
	/**
	 * Contact damage and Attack hits apply only between actors whose alliance values differ.
	 */
	public int alliance;
	public boolean collidable;
	public boolean doesDamageOnContact;
	public float contactDamage;
	public boolean removesChildrenOnDeath;
	
	public float scale2 = 1.0f;
	
	protected float moveSpeed;
	
	private float pivotX;
	private float aimAngle;
	
	public boolean stunned;
	
	private Direction direction;//facing direction; LEFT/RIGHT also set the x scale
	
	/**
	 * Set by takeDamage or kill; tick pairs it with destroyed, which die sets, so the death
	 * sequence runs once.
	 */
	protected boolean dead;
	protected boolean destroyed;
	
	/**
	 * Stored only when takeDamage actually subtracted health, not when the hit was ignored.
	 */
	protected HitData lastHit;
	
	/**
	 * Appends ":Actor" to typeName and sets defaults; the actor starts facing RIGHT without
	 * touching scale, so x scale stays whatever the superclass gave it.
	 */
	public Actor(String id) {
		super(id);
		
		typeName += ":Actor";
		cullable = true;
		
		collisionGroups = new ArrayList<>();
		
		health = new Value("hp", 10, null);
		invincible = false;
		
		alliance = 0;
		
		collidable = true;
		
		removesChildrenOnDeath = true;
		
		stunned = false;
		direction = Direction.RIGHT;

		dead = false;
		destroyed = false;
		lastHit = null;
	}

	@Override
	public void update() {
		// Disposed actors skip all per-frame work, including the superclass update.
		if(disposed) return;
		super.update();
		
		if(collisionGroups != null) {
			boolean foundGenericBody = false;
			boolean justMadeFallbackGenericBody = false;
			boolean hasGenericBody = true;
			
			// The generic shape is looked up under "actor_cbb" first, then "actor_cbb_shape", and
			// is hidden and has its bounds invalidated every frame.
			Shape genericBoxBody = (Shape) getChildByName("actor_cbb");
			if(genericBoxBody == null) genericBoxBody = (Shape) getChildByName("actor_cbb_shape");
			
			if(genericBoxBody != null) {
				genericBoxBody.isInvisible = true;
				genericBoxBody.boundsValid = false;
			}
			else {
				hasGenericBody = false;
			}
			
			ArrayList children = getChildren();
			
			//bodies that already exist are registered under the group named by their own name
			boolean registeredExistingBodies = false;
			// Each enabled, non-destroyed Body child is registered again every update under its
			// name minus "_cbb", so a body "enemy_cbb" goes to group "enemy".
			for(GameObject obj : (ArrayList<GameObject>) getChildObjects()) {
				if(!(obj instanceof Body)) continue;
				Body body = (Body)obj;
				if(body.enabled && !body.destroyed) {
					CollisionSystem.register(body.name.replace("_cbb", ""), body);
					registeredExistingBodies = true;
				}
			}
			
			// Bodies are built from shapes only while no usable Body child exists; once built,
			// later updates take the branch above instead.
			if(!registeredExistingBodies) {
				for(String cgroup : collisionGroups) {//register each box for the correct collision group
					boolean foundBoxBody = false;
					
					for(Object child : children) {
						DrawableObject dobj = (DrawableObject)child;
						
						// Every child must be a DrawableObject and a matching one must be a Shape,
						// or the casts throw. For group "enemy" the children "enemy_cbb" and
						// "enemy_cbb_shape" match.
						if(!(dobj.name.equals(cgroup+"_cbb") || dobj.name.equals(cgroup+"_cbb_shape"))) continue;
						
						// This Body is built before the generic-shape check below, and is dropped
						// without being added when the match is the generic shape, as for a group
						// named "actor".
						Body box = new Body(cgroup+"_cbb");
						box.addTag("created_by_actor");
						box.addTag("unserializable");
						box.invalidate();
						
						// Bodies wrapping group-specific shapes never size to the owner; only the
						// fallback path below can set this to true.
						box.sizeToOwner = false;
						
						Shape boxbug = (Shape) (dobj);
						boxbug.boundsValid = false;
						
						if(boxbug == genericBoxBody) continue;//the generic shape is handled below
						
						foundBoxBody = true;
						
						box.setShape(boxbug);
						boxbug.isInvisible = true;
						
						addChild(box);
						
						boxbug.addFlag("unserializable");
						
						boxbug.boundsValid = false;
						
						CollisionSystem.register(cgroup, box);//register the body under its collision group
						
						if(name.indexOf("electrap") != -1) {
							System.err.println("REGISTERED ELECTRAP FOR COLLISION! "+Engine.frame);
						}
					}
					
					// With no specific shape for this group, the group falls back to the generic
					// shape, or to a new shape if there is none.
					if(!foundBoxBody) {
						
						// Once the fallback box is made, justMadeFallbackGenericBody stays true
						// for the rest of this update, so later groups' bodies also size to the
						// owner and copy that box.
						if(genericBoxBody == null) {
							Logger.log("BOTH GENERIC CBB AND GROUP-SPECIFIC CBB SHAPES ARE NULL FOR "+describe()+", group: "+cgroup);
							genericBoxBody = Shape.create(ShapeType.BOX, 0.5f);
							hasGenericBody = false;
							justMadeFallbackGenericBody = true;
						}
						
						Body box = new Body(cgroup+"_cbb");
						box.addTag("created_by_actor");
						box.addTag("unserializable");
						box.invalidate();
						
						box.sizeToOwner = justMadeFallbackGenericBody;
						
						boolean ownGenericBody = false;
						
						//only the first body takes the generic shape itself, later ones get copies
						if(foundGenericBody) {
							box.setShape((Shape) genericBoxBody.copy());
							box.getShape().boundsValid = false;
						}
						else {
							box.setShape(genericBoxBody);
							if(hasGenericBody) ownGenericBody = true;
							foundGenericBody = true;
						}
						
						box.getShape().isInvisible = true;
						
						addChild(box);
						
						// Only a real generic child shape, not the fallback box, is marked
						// unserializable and has its transform and bounds brought up to date.
						if(ownGenericBody) {
							genericBoxBody.addFlag("unserializable");
							
							box.syncTransform();
							genericBoxBody.updateBounds();
						}
						
						CollisionSystem.register(cgroup, box);//register the body under its collision group
					}
				}
			}
		}
		
		// Runs after the body setup, so the tag overrides culling and invisibility each frame.
		if(hasTag("always_visible")) {
			cullable = false;
			isInvisible = false;
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
	}
	
	public final void addCollisionGroup(String cgroup) {
		if(disposed) return;
		collisionGroups.add(cgroup);
	}
	/**
	 * Mirrors the flag onto health.unchangeable as well as the field.
	 */
	public final void setInvincible(boolean i) {
		invincible = i;
		health.unchangeable = i;
	}
	
	public final boolean isInvincible() {
		return invincible;
	}
	/**
	 * Sets destroyed before anything else so a tick during the sequence cannot start it again. The
	 * event goes first to this actor's own handleEvent, and is dispatched globally only if that
	 * left it unconsumed.
	 */
	private final void die() {
		destroyed = true;
		
		Event event = new Event(this, EventType.GAME, "actor_destroyed");
		handleEvent(event);
		if(!event.isConsumed()) {
			Event.dispatch(event);
		}
		
		// The onDeath hook runs before bodies are unregistered and the actor leaves its parent.
		onDeath();
		
		// When removesChildrenOnDeath is false the bodies stay registered and the actor stays in
		// its parent.
		if(removesChildrenOnDeath) {
			for(GameObject obj : (ArrayList<GameObject>) getChildObjects()) {
				if(obj instanceof Body) {
					CollisionSystem.removeFromGroups((Body)obj);
				}
			}
			removeFromParent();
		}
	}
	/**
	 * Empty by default; subclasses override it to act during die.
	 */
	public void onDeath() {
	}
	public final boolean isDead() {
		return dead;
	}
	/**
	 * Knockback is copied and added as a child before the health checks, so it applies even to
	 * invincible actors or ones already at zero health.
	 */
	public void takeDamage(HitData data) {
		if(data.knockback != null) {
			Knockback k = (Knockback)data.knockback.copy();
			addChild(k);
		}
		
		if(health.getWrappedValue() <= 0) return;
		if(invincible) return;
		health.subtract(data.power);
		// Bodies are unregistered at once, not on the next tick, so a killing hit stops further
		// collisions before die runs; die unregisters them again.
		if(health.getWrappedValue() <= 0)  {
			dead = true;
			if(removesChildrenOnDeath) {
				for(GameObject obj : (ArrayList<GameObject>) getChildObjects()) {
					if(obj instanceof Body) {
						CollisionSystem.removeFromGroups((Body)obj);
					}
				}
			}
		}
		
		lastHit = data;
	}
	/**
	 * Only flags dead; health is untouched and die runs on the next tick.
	 */
	public final void kill() {
		dead = true;
	}

	public final Direction getDirection() {
		return direction;
	}
	
	/**
	 * UP and DOWN keep the current scale. LEFT or RIGHT reset the x magnitude to 1, so an x scale
	 * of 2 becomes -1 on turning left.
	 */
	public void setDirection(Direction direction) {
		this.direction = direction;
		if(direction == Direction.LEFT) {
			scale.set(-1.f, scale.getY());
		}
		else if(direction == Direction.RIGHT) {
			scale.set(1.f, scale.getY());
		}
	}
	
	/**
	 * Swaps each direction for its opposite, and changes the scale through setDirection.
	 */
	public final void turnAround() {
		System.err.println("FLIP "+name);
		if(direction == Direction.LEFT) setDirection(Direction.RIGHT);
		else if(direction == Direction.RIGHT) setDirection(Direction.LEFT);
		else if(direction == Direction.UP) setDirection(Direction.DOWN);
		else if(direction == Direction.DOWN) setDirection(Direction.UP);
	}

	@Override
	public void handleEvent(Event event) {
		if(event.type == EventType.GAME) {
			if(!event.isConsumed()) {
				if(event.name.equals("collision")) {
					// event.data must be a ContactPair. Damage needs colliderA enabled and this
					// actor set to damage on contact.
					ContactPair pair = (ContactPair) event.data;
					if(pair.colliderA.enabled) {
						if(doesDamageOnContact) {
							if(pair.bodyB instanceof Actor) {
								Actor otherActor = (Actor) pair.bodyB;
								// Contact damage goes only to bodyB, and only when its alliance
								// differs from this actor's. As after an Attack's hit, the target
								// then gets a non-blinking Invincibility unless it has one.
								if(otherActor.alliance != alliance) {
									otherActor.takeDamage(new HitData(this, contactDamage));
									if(!otherActor.hasEffect("CInvincibility")) otherActor.addEffect(new Invincibility(0.25f, false));
								}
							}
						}
					}
				}
				// Consumed whatever the source or alliance, so the superclass never sees it.
				if(event.name.equals("enemy_cbb_collision")) {
					if(event.source instanceof Attack) {
						// The attack is told about the hit before the damage is applied, using the
						// attack's own hitData.
						if(((Attack)event.source).alliance != alliance) {
							((Attack)event.source).hitTarget(this);
							takeDamage(((Attack)event.source).hitData);
						}
					}
				
					event.consume();
				}
			}
		}
		else if(event.type == EventType.GETTER) {
			if(event.name.equals("get_collision_group")) {
				// Groups ["enemy", "player"] become "enemy|player"; no groups gives "".
				String str = "";
				
				for(String s : collisionGroups) {
					str += s + "|";
				}
				if(str.length() > 0) {
					str = str.substring(0, str.length() - 1);
				}
				
				event.data = str;
				event.consume();
			}
			else if(event.name.equals("get_direction")) {
				event.data = direction.toString();
				event.consume();
			}
			else if(event.name.equals("get_current_hp")) {
				event.data = health.getWrappedValue();
				event.consume();
			}
			else if(event.name.equals("get_max_hp")) {
				event.data = health.getMaximum();
				event.consume();
			}
			else if(event.name.equals("get_min_hp")) {
				event.data = health.getMinimum();
				event.consume();
			}
			else if(event.name.equals("get_regen")) {
				event.data = health.getDelta();
				event.consume();
			}
			else if(event.name.equals("get_is_invincible")) {
				event.data = invincible;
				event.consume();
			}
			else if(event.name.equals("get_move_speed")) {
				event.data = moveSpeed;
				event.consume();
			}
			else if(event.name.equals("get_alliance")) {
				event.data = alliance;
				event.consume();
			}
			else if(event.name.equals("get_do_damage_on_contact")) {
				event.data = doesDamageOnContact;
				event.consume();
			}
			else if(event.name.equals("get_contact_damage_value")) {
				event.data = contactDamage;
				event.consume();
			}
		}
		else if(event.type == EventType.SETTER) {
			if(event.name.equals("set_collision_group")) {
				collisionGroups.clear();
				
				// Replaces the list. "a|b|a" becomes [a, b].
				String cgroups = ((String)event.data);
				Tokenizer collisionGroupsTok = new Tokenizer(cgroups, "|");
				
				while(collisionGroupsTok.hasMore()) {
					String cgroup = collisionGroupsTok.next();
					
					if(!collisionGroups.contains(cgroup)) {
						collisionGroups.add(cgroup);
					}
				}
				event.consume();
			}
			else if(event.name.equals("set_direction")) {
				// The value is upper-cased, so "left" gives LEFT; an unknown name makes
				// Enum.valueOf throw. The field is set directly, so the x scale does not change as
				// it would through setDirection.
				direction = Direction.valueOf(((String)event.data).toUpperCase());
				event.consume();
			}
			else if(event.name.equals("set_current_hp")) {
				// Setter values must be boxed as the exact type cast here; an Integer for a Float
				// key throws ClassCastException.
				health.setValue(((Float)event.data).floatValue());
				event.consume();
			}
			else if(event.name.equals("set_max_hp")) {
				// The new maximum keeps the current minimum, and set_min_hp below keeps the
				// current maximum.
				health.setLimit(Range.of(health.getMinimum(), ((Float)event.data).floatValue()));
				event.consume();
			}
			else if(event.name.equals("set_min_hp")) {
				health.setLimit(Range.of(((Float)event.data).floatValue(), health.getMaximum()));
				event.consume();
			}
			else if(event.name.equals("set_regen")) {
				health.setDelta(((Float)event.data).floatValue());
				event.consume();
			}
			else if(event.name.equals("set_is_invincible")) {
				// Assigns the field only; unlike setInvincible, health.unchangeable is left as it
				// is.
				invincible = ((Boolean)event.data).booleanValue();
				event.consume();
			}
			else if(event.name.equals("set_move_speed")) {
				moveSpeed = ((Float)event.data).floatValue();
				event.consume();
			}
			else if(event.name.equals("set_alliance")) {
				alliance = ((Integer)event.data).intValue();
				event.consume();
			}
			else if(event.name.equals("set_do_damage_on_contact")) {
				doesDamageOnContact = ((Boolean)event.data).booleanValue();
				event.consume();
			}
			else if(event.name.equals("set_contact_damage_value")) {
				contactDamage = ((Float)event.data).floatValue();
				event.consume();
			}
		}
		// Anything still unconsumed, handled here or not, goes on to the superclass.
		if(!event.isConsumed()) super.handleEvent(event);
	}
	
	@Override
	public void tick(float delta) {
		super.tick(delta);
		// destroyed is set at the start of die, so the death sequence runs exactly once
		// after dead becomes true.
		if(dead && !destroyed) {//do this code once
			die();
		}
	}

	@Override
	public void serialize(DataWriter d) {
		d.begin("Actor");
		
		// collision_group is left out when the list is empty; every other key is always written,
		// with the superclass data nested last under "base".
		if(collisionGroups.size() > 0) {
			String cgroupsStr = "";
			for(int i = 0; i < collisionGroups.size(); i++) {
				String cgroup = collisionGroups.get(i);
				cgroupsStr += cgroup;
				
				if(i < collisionGroups.size() - 1) {
					cgroupsStr += "|";
				}
			}
			d.write("collision_group", cgroupsStr);
		}
		d.write("direction", direction.toString());
		d.write("current_hp", health.getWrappedValue());
		d.write("max_hp", health.getMaximum());
		d.write("min_hp", health.getMinimum());
		d.write("regen", health.getDelta());
		d.write("is_invincible", invincible);
		d.write("move_speed", moveSpeed);
		d.write("alliance", alliance);
		d.write("do_damage_on_contact", doesDamageOnContact);
		d.write("contact_damage_value", contactDamage);
		
		d.writeKey("base");
		super.serialize(d);
		d.end();
	}
	private static Actor deserializeNew(String s) {
		return deserialize(s,(Actor)null);
	}
	/**
	 * A header other than "<Actor>" is reported and logged, but parsing still goes on. With a null
	 * oldObj a new Actor named "obj" is filled.
	 */
	public static Actor deserialize(String s, Actor oldObj) {
		DataReader d = new DataReader(s);
		if(!d.getHeader().equals("<Actor>")) {
			ErrorReport rpt = ErrorReport.create("data_cast_fail");
			rpt.addDetail(d.getHeader() +" =/= <Actor>");
			Event.raise(null, EventType.ERROR, "data_cast_fail", rpt);
			new Exception().printStackTrace();
			System.err.println(s);
		}
		
		final Actor o = (oldObj == null? new Actor("obj") : oldObj);
		
		// Limits are held until every key is read, so their order in the data does not matter.
		// Both set gives Range(min, max); only max 20 gives Range(0, 20); only min gives an upper
		// bound of positive infinity.
		Float maxHp = null;
		Float minHp = null;
		
		while(d.hasNext()) {
			String l = d.nextString();
						
			if(l.equals("collision_group")) {
				String cgroupsStr = d.nextString();
				Tokenizer collisionGroupsTok = new Tokenizer(cgroupsStr, "|");
				
				while(collisionGroupsTok.hasMore()) {
					String cgroup = collisionGroupsTok.next();
					
					// Groups are added to the existing list without clearing it, unlike the
					// set_collision_group event.
					if(!o.collisionGroups.contains(cgroup)) {
						o.collisionGroups.add(cgroup);
					}
				}
			}
			else if(l.equals("current_hp")) {
				o.health.setValue(d.nextFloat());
			}
			else if(l.equals("max_hp")) {
				maxHp = d.nextFloat();
			}
			else if(l.equals("min_hp")) {
				minHp = d.nextFloat();
			}
			else if(l.equals("regen")) {
				o.health.setDelta(d.nextFloat());
			}
			else if(l.equals("is_invincible")) {
				o.setInvincible(d.nextBoolean());
			}
			else if(l.equals("move_speed")) {
				o.moveSpeed = d.nextFloat();
			}
			else if(l.equals("alliance")) {
				o.alliance = d.nextInt();
			}
			else if(l.equals("do_damage_on_contact")) {
				o.doesDamageOnContact = d.nextBoolean();
			}
			else if(l.equals("contact_damage_value")) {
				o.contactDamage = d.nextFloat();
			}
			else if(l.equals("direction")) {
				// The name is not upper-cased here, so it must match what serialize wrote with
				// toString.
				o.setDirection(Direction.valueOf(d.nextString()));
			}
			
			else if(l.equals("base")) {
				DrawableObject.deserialize(d.nextString(), o);
			}
			else if(l.equals("deserialize_action")) {
				// Stored as a property under the key "<Actor>".
				o.setProperty("<Actor>", d.nextString());
			}
		}
		
		if(maxHp != null && minHp != null) {
			o.health.setLimit(Range.of(minHp, maxHp));
		}
		if(maxHp != null && minHp == null) {
			o.health.setLimit(Range.of(0, maxHp));
		}
		if(maxHp == null && minHp != null) {
			o.health.setLimit(Range.of(minHp, Float.POSITIVE_INFINITY));
		}
		
		return o;
	}

	@Override
	public Copyable copy() {
		return copyInto(new Actor(name));
	}
	@Override
	public Copyable copyInto(Copyable obj) {
		// A null target gets a new Actor with the same name. The superclass fields are copied
		// first, then the actor's own. Dead, destroyed and lastHit keep the target's values, and
		// collisionGroups gets a new list so the two actors do not share it.
		if(obj == null) obj = new Actor(new String(name));
		
		Actor copy = (Actor) obj;
		
		super.copyInto(copy);
		
		copy.direction = direction;
		
		copy.collisionGroups = new ArrayList<>(collisionGroups);
		
		// Health is copied into the copy's existing Value, and setInvincible then sets its
		// unchangeable flag to match.
		health.copyInto(copy.health);
		copy.setInvincible(invincible);
		copy.alliance = alliance;
		copy.collidable = collidable;
		copy.doesDamageOnContact = doesDamageOnContact;
		copy.contactDamage = contactDamage;
		copy.removesChildrenOnDeath = removesChildrenOnDeath;
		
		copy.moveSpeed = moveSpeed;
		copy.stunned = stunned;
		
		return copy;
	}
	@Override
	public Object clone() {
		return copy();
	}
}
