/*
 * Defines an enemy actor that bobs in place, charges one of two probe sprites toward the first
 * Mocopter instance when it is within 1000 units, and fires electric shots at it, while its prop
 * body acts as a landing trap. update must run before tick, hideProbes or either fire method,
 * because it caches the probes, adds default collision bodies and subscribes to events. tick uses
 * each probe sprite's playSpeed as a charge meter, gated by a shared cooldown. In handleEvent, a
 * body landing squarely on the prop is pinned and a prop_explode timer starts; when it finishes,
 * the pinned body is killed and this actor is released, and it dies on its next terrain contact.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.HitData;
import com.dranotec.actor.Invincibility;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.MultiExplosion;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;
import com.dranotec.heli_robo.mocopter.FatmocopterActor;

/**
 * Enemy with two firing probes and a grabbing prop. The grabbable flag separates the active trap
 * phase from the released, falling phase.
 */
public final class PropGrabber extends Actor
{
	private static boolean debugFlag = false;
	
	private boolean targetNear;
	/**
	 * Seconds between shots. Each fire method writes this into cooldown, and tick skips all
	 * charging until cooldown drops to zero or below again.
	 */
	private float cooldownDuration = 4f;
	/**
	 * Starts at 0, so the first shot only waits for a probe to charge. It is decremented by dt in
	 * every visible tick, so it can go far negative while no target is present.
	 */
	private float cooldown;
	
	/**
	 * Child sprites cached by update. Their currentSprite.playSpeed is the charge level that tick
	 * raises, decays and compares against 60.
	 */
	private com.dranotec.engine.DrawableObject probeLeft;
	private com.dranotec.engine.DrawableObject probeRight;
	
	/**
	 * True until a body is caught or bonked on the prop. While true the actor bobs, targets and
	 * pushes bodies back; after that it only waits to explode and fall.
	 */
	private boolean grabbable = true;
	/**
	 * When true, a released prop survives terrain contact instead of taking lethal damage.
	 */
	public boolean locked = false;
	
	private int spawnCount;
	private float phase;//bob phase, advanced in tick
	
	/**
	 * Private; instances come from deserialize, copy or clone. The actor tags itself ungrabbable,
	 * the same tag it later puts on any body it catches.
	 */
	private PropGrabber(String nodeName)
	{
		super(nodeName);
		this.needsRedraw = true;
		
		this.targetNear = false;
		
		addTag("ungrabbable");
	}
	
	/**
	 * One-time setup that skips entirely once initialized is set. Missing prop_cbb or plug_cbb
	 * children are created with shapes found by name, then both are registered in the enemy
	 * collision group. Collisions for those bodies and the timer events reach handleEvent only
	 * because of the GAME subscription here.
	 */
	@Override
	public final void update()
	{
		if(this.initialized) return;
		super.update();
		
		// tick, hideProbes and both fire methods dereference these fields, so update must have
		// run with these children present.
		this.probeLeft = getChildByName("probe_left");
		this.probeRight = getChildByName("probe_right");
		
		//If collision bodies are missing, fill in the defaults
		if(!hasChild("prop_cbb"))
		{
			Body probeCBB = new Body("prop_cbb");
			probeCBB.sizeToOwner = false;
			probeCBB.setShape((Shape)findObject("prop_cbb"));
			addChild(probeCBB);
		}
		if(!hasChild("plug_cbb"))
		{
			Body plugCBB = new Body("plug_cbb");
			plugCBB.sizeToOwner = false;
			plugCBB.setShape((Shape)findObject("plug_cbb"));
			addChild(plugCBB);
		}
		CollisionSystem.register("enemy", (Body)getComponent("prop_cbb"));
		CollisionSystem.register("enemy", (Body)getComponent("plug_cbb"));
		
		Event.subscribe(this, EventType.GAME);
		Event.subscribe(this, EventType.SYSTEM);
	}
	
	@Override
	public final void destroy()
	{
		super.destroy();
	}
	
	/**
	 * Spawns one electric shot 8 units in from the left edge and 8 above center, aimed at the
	 * given point. Example: a target offset of (300, 400) normalizes to (0.6, 0.8) and scales to a
	 * velocity of (360, 480), so every shot moves at 600 regardless of distance. It then restarts
	 * the cooldown and resets the left probe's charge.
	 */
	private void fireLeft(float targetX, float targetY)
	{
		float x = location.getX() - graphics.getWidth() / 2f + 8;
		float y = location.getY() - 8;
		
		Vector2 dir = new Vector2(targetX - x, targetY - y);
		dir.normalize();
		dir.scale(600);
		
		// Power 2 and relative knockback of 750 on both axes, removed after its first hit and
		// cullable off screen.
		Attack shot = new Attack("shot", this, new String[] {"electric"});
		shot.addTag("conveyor_immovable");
		shot.graphics.setSprite(Asset.get("gfx/effect/elecball"));
		shot.alliance = this.alliance;
		shot.hitData.power = 2;
		shot.oneShot = true;
		shot.destroyWhenDead = true;
		shot.cullable = true;
		shot.useKnockback = true;
		shot.knockbackMode = KnockbackMode.RELATIVE;
		shot.knockbackForce = new float[] {750, 750};
		shot.location.setPosition(x, y, this.location.getZ());
		shot.location.velocity.setXY(dir.getX(), dir.getY());
		shot.hitGraphic = Asset.get("gfx/effect/purple_explosion_small");
		shot.hitSound = "snd/sfx/zap";
		
		shot.addAttachment(this);
		
		//Shake the shot for a short time after it spawns
		Wobble wobble = new Wobble("CShake", 8);
		Timer lifeTimer = new Timer("life");
		wobble.addChild(lifeTimer);
		// The wobble starts its 0.25 second life timer when initialized and kills itself when that
		// timer finishes, so the shake only lasts a quarter second.
		Trigger t_init = new Trigger(
			"t_init",
			new Event(null, EventType.GAME, "initialize"),
			new Event(wobble.getComponent("life"), EventType.GAME, "start", 0.25f),
			Scope.TARGET);
		wobble.addTrigger(t_init);
		Trigger t_kill = new Trigger(
			"t_kill",
			new Event(null, EventType.GAME, "life_timer_finish"),
			new Event(wobble, EventType.GAME, "kill"),
			Scope.LOCAL);
		wobble.addTrigger(t_kill);
		
		shot.addEffect(wobble);
		
		// A purple spark sprite is embedded in the shot and removes itself at the end of its first
		// animation loop.
		DrawableObject hit_particle = com.dranotec.engine.DrawableObject.create("hit_sparks");
		hit_particle.graphics.setSprite(Asset.get("gfx/effect/rotating_electricity_purple"));
		hit_particle.location.setPosition(0, 0, 999);
		Trigger die_trigger = new Trigger(
			"t_kill",
			new Event(null, EventType.GAME, "animation_loop"),
			new Event(null, EventType.GAME, "kill"),
			Scope.LOCAL);
		hit_particle.addTrigger(die_trigger);
		shot.addEffect(new Embedder(hit_particle));
		
		com.dranotec.engine.Engine.scene.add(shot);
		
		this.cooldown = cooldownDuration;
		
		// Resetting playSpeed to 1 drops the charge below the 60 firing threshold, so this probe
		// cannot fire again in the next tick.
		this.probeLeft.graphics.currentSprite.playSpeed = 1;
		this.probeLeft.graphics.currentSprite.setFrame(0);
	}
	
	/**
	 * Right-side counterpart of fireLeft. The shot spawns 8 units in from the right edge and 8
	 * below center, with the same speed, power, knockback and wobble, and it resets the cooldown
	 * and the right probe's charge.
	 */
	private void fireRight(float targetX, float targetY)
	{
		float x = location.getX() + graphics.getWidth() / 2f - 8;
		float y = location.getY() + 8;
		
		Vector2 dir = new Vector2(targetX - x, targetY - y);
		dir.normalize();
		dir.scale(600);
		
		Attack shot = new Attack("shot", this, new String[] {"electric"});
		shot.addTag("conveyor_immovable");
		shot.graphics.setSprite(Asset.get("gfx/effect/elecball"));
		shot.alliance = this.alliance;
		shot.hitData.power = 2;
		shot.oneShot = true;
		shot.destroyWhenDead = true;
		shot.cullable = true;
		shot.useKnockback = true;
		shot.knockbackMode = KnockbackMode.RELATIVE;
		shot.knockbackForce = new float[] {750, 750};
		shot.location.setPosition(x, y, this.location.getZ());
		shot.location.velocity.setXY(dir.getX(), dir.getY());
		shot.hitGraphic = Asset.get("gfx/effect/purple_explosion_small");
		shot.hitSound = "snd/sfx/zap";
		
		shot.addAttachment(this);
		
		//Shake the shot for a short time after it spawns
		Wobble wobble = new Wobble("CShake", 8);
		Timer lifeTimer = new Timer("life");
		wobble.addChild(lifeTimer);
		Trigger t_init = new Trigger(
			"t_init",
			new Event(null, EventType.GAME, "initialize"),
			new Event(wobble.getComponent("life"), EventType.GAME, "start", 0.25f),
			Scope.TARGET);
		wobble.addTrigger(t_init);
		Trigger t_kill = new Trigger(
			"t_kill",
			new Event(null, EventType.GAME, "life_timer_finish"),
			new Event(wobble, EventType.GAME, "kill"),
			Scope.LOCAL);
		wobble.addTrigger(t_kill);
		
		shot.addEffect(wobble);
		
		com.dranotec.engine.Engine.scene.add(shot);
		
		this.cooldown = cooldownDuration;
		
		this.probeRight.graphics.currentSprite.playSpeed = 1;
		this.probeRight.graphics.currentSprite.setFrame(0);
	}
	
	/**
	 * Explosion, junk pieces, 30 trail sparks and sound are spawned only when this actor is in the
	 * camera view. The object_die event is dispatched in every case before the base death handling
	 * runs.
	 */
	@Override
	public final void onDeath()
	{
		if(this.isInView(Engine.camera))
		{
			DrawableObject explo = DrawableObject.create("explosion");
			explo.graphics.setSprite(Asset.get("gfx/effect/explosion2"));
			explo.location.setPosition(location.getX(), location.getY(), 2000);
			Trigger trigger = new Trigger(
				"kill",
				new Event(explo,EventType.GAME,"animation_stop"),
				new Event(explo,EventType.GAME,"kill"),
				Scope.LOCAL);
			explo.addTrigger(trigger);
			Engine.scene.add(explo);
			
			LevelManager.spawnJunkPieces(location.getX(), location.getY(), 20);
			
			for(int i = 0; i < 30; i++)
			{
				TrailSprite pieceVis = new TrailSprite("part",
					new Color2(1, 1, 1, 1),
					new Color2(1, 0.75f, 0.5f, 1));
				pieceVis.location.setPosition(location.getX(), location.getY(), 1999);
				// Each piece gets a random horizontal speed scaled by 500 and a vertical speed
				// scaled by 500 and offset by -300, so the spray is biased toward negative y.
				pieceVis.location.velocity.setXY(Geometry.randomSigned() * 500, Geometry.randomSigned() * 500 - 300);
				pieceVis.shrinkChildren = false;
				Engine.scene.add(pieceVis);
			}
			
			SoundPlayer.play2(SoundPlayer.create("explosion", Asset.get("snd/sfx/explosion1")));
		}
		
		Event.dispatch(new Event(this,EventType.GAME,"object_die"));
		
		super.onDeath();
	}
	
	/**
	 * Requires update to have cached the probes first.
	 */
	public final void hideProbes()
	{
		probeLeft.isInvisible = true;
		probeRight.isInvisible = true;
	}
	
	/**
	 * Game events this class consumes are not forwarded to Actor.handleEvent. Everything else
	 * falls through to it at the end.
	 */
	@Override
	public final void handleEvent(Event event)
	{
		if(event.type == EventType.SYSTEM)
		{
			String str = event.name;
			if(str.equals("collision_phase_end"))
			{
			}
		}
		
		if(event.type == EventType.GAME)
		{
			String str = event.name;
			// Fires when the prop_explode timer added during a catch runs out. It kills the stored
			// body, removes the prop and gives this actor a child velocity of 500 on y.
			if(str.equals("prop_explode_timer_finish"))
			{
				// Only set when the catch branch ran with mocoShouldCatch. After a bonk there is
				// no stored body to damage.
				if(this.getProperty("other") != null)
				{
					((Actor)this.getProperty("other")).takeDamage(new HitData(99999));
				}
				removeChild("prop");
				location.velocity.setChildXY(0, 500);
				// Clearing the ranges undoes the pinning set during the catch, so the actor can
				// move again under the release velocity.
				location.rangeX = null;
				location.rangeY = null;
				event.consume();
			}
			if(str.equals("collision"))
			{
				if(!event.isConsumed())
				{
					// Works out which side of the contact pair is this actor. collider is this
					// actor's own body and otherBody is the body it touched. If neither side is
					// this actor, collider stays null and nothing happens.
					ContactPair contact = (ContactPair)event.data;
					
					Body collider = null;
					DrawableObject other = null;
					Body otherBody = null;
					if(contact.bodyA == this)
					{
						collider = contact.colliderA;
						other = contact.bodyB;
						otherBody = contact.colliderB;
					}
					else if(contact.bodyB == this)
					{
						collider = contact.colliderB;
						other = contact.bodyA;
						otherBody = contact.colliderA;
					}
					if(collider != null)
					{
						//A released prop is destroyed when it hits the terrain
						if(!grabbable 
						&& !locked
						&& otherBody.name.equals("terrain_cbb"))
						{
							// Invincibility is cleared first so the 999 damage is applied, which
							// ends a released prop on its next terrain_cbb contact.
							invincible = false;
							takeDamage(new HitData(999));
							event.consume();
						}
						
						//Block collisions when doing damage
						if(this.doesDamageOnContact)
						{
							if(collider.name.equals("terrain_cbb")) event.consume();
							if(collider.name.equals("actor_cbb")) event.consume();
						}
						if(collider.name.equals("prop_cbb"))
						{
							// Any contact where neither body is a Mocopter counts as terrain. Only
							// Mocopter bodies can be bonked.
							boolean isTerrain = !(contact.bodyA instanceof Mocopter)
								&& !(contact.bodyB instanceof Mocopter);
							
							boolean mocoShouldCatch = true;
							if(grabbable
							&& !isTerrain && (contact.bodyA instanceof FatmocopterActor
								|| contact.bodyB instanceof FatmocopterActor))
							{
								Mocopter moco;
								if(contact.bodyA instanceof FatmocopterActor)
								{
									moco = (Mocopter)contact.bodyA;
								}
								else
								{
									moco = (Mocopter)contact.bodyB;
								}
								// A fast fat mocopter is treated like terrain but is not caught.
								// The prop copies its vertical velocity, the mocopter is sent a
								// bonk event, and the catch branch below then drops the prop
								// instead of pinning it.
								if(moco.isMovingFast())
								{
									isTerrain = true;
									mocoShouldCatch = false;
									location.velocity.setXY(0, moco.getVelocity()[1]);
									moco.handleEvent(new Event(null, EventType.GAME, "bonk"));
								}
							}
							// A catch needs an exact normal y of 1, a body that has no CGrabbed
							// child, and a prop that is still grabbable. Anything else falls
							// through to the push-back.
							if(isTerrain
							&& !other.hasChild("CGrabbed")
							&& contact.contactNormal.getNormY() == 1f
							&& grabbable)
							{
								//Disable this prop
								graphics.setAnimation("inactive");
								if(mocoShouldCatch)
								{
									// Pinning: velocity is zeroed and the x and y ranges collapse
									// to the current point, the caught body stops updating, loses
									// invincibility and is tagged ungrabbable. This actor pins
									// itself at its own point too.
									this.setProperty("other", (Object)other);
									other.location.velocity.setXY(0, 0);
									other.location.rangeX = Range.of(other.location.getX(), other.location.getX());
									other.location.rangeY = Range.of(other.location.getY(), other.location.getY());
									other.needsUpdate = false;
									((Actor)other).setInvincible(false);
									other.addTag("ungrabbable");
									
									this.location.rangeX = Range.of(this.location.getX(), this.location.getX());
									this.location.rangeY = Range.of(this.location.getY(), this.location.getY());
								}
								else
								{
									location.velocity.setChildXY(0, 500);
								}
								// Clearing grabbable stops bobbing, targeting and all push-back
								// branches, and arms the terrain-death check for after release.
								this.grabbable = false;
								this.doesDamageOnContact = false;
								
								//Start a separate timer for the prop explosion
								MultiExplosion me = new MultiExplosion(0.15f);
								me.scale = 0.96f;
								DrawableObject prop = getChildByName("prop");
								prop.setSize(112, 20);
								findObject("prop").addChild(me);
								getChildByName("prop").graphics.currentSprite.playSpeed *= 0.5f;
								// Puts the explosion at the prop's level near the top of this
								// actor. Example: an actor 64 high and a prop 20 high give an
								// offset of -32 + 10 = -22.
								me.offsetY = -graphics.getHeight() / 2 + prop.getHeight() / 2f;
								// Its finish is handled in the prop_explode_timer_finish branch
								// above, 1.25 seconds after the catch.
								Timer timer = new Timer("prop_explode");
								timer.start(1.25f);
								this.addChild(timer);
								
								event.consume();
							}
							
							//Push the other object back and generate sparks
							if(this.grabbable
							&& !event.isConsumed())
							{
								// A non-catching prop contact pushes the other body away along the
								// reversed contact normal with speed 200, and informs it through
								// velocity_resolution. Sparks and the grinder sound appear only
								// when the body has no CInvincibility child.
								contact.contactNormal.negate();
								contact.contactNormal.normalize();
								contact.contactNormal.scale(200);
								other.location.velocity.addXY(contact.contactNormal.getX(), contact.contactNormal.getY());
								other.handleEvent(new Event(this, EventType.GAME, "velocity_resolution", contact.contactNormal));
								if(!other.hasChild("CInvincibility"))
								{
									for(int i = 0; i < 16; i++)
									{
										TrailSprite pieceVis = new TrailSprite("part");
										pieceVis.location.setPosition(this.location.getX(), this.location.getY() - this.graphics.getHeight() / 2, 2000);
										float speedFactor = 0.25f + Geometry.random() * 0.2f;
										float sideSpeed = 900;
										// Indices 0 to 8 fly right and 9 to 15 fly left. Example:
										// speedFactor 0.35 gives a speed of 315.
										if(i > 8) sideSpeed = -900;
										pieceVis.spreadSpeed = 50;
										pieceVis.fallSpeed *= 0.5f;
										pieceVis.location.velocity.setXY(sideSpeed * speedFactor, speedFactor * 0);
										pieceVis.shrinkChildren = false;
										Engine.scene.add(pieceVis);
									}
									SoundPlayer.play2(SoundPlayer.create("grinder", Asset.get("snd/sfx/grinder")));
								}
							}
						}
						if(this.grabbable)
						{
							if(collider.name.equals("enemy_cbb"))
							{
								// After negating, any horizontal normal becomes a flat push of 500
								// away from this actor. A purely vertical normal keeps its x at 0
								// and y nonzero, so the side is then chosen by comparing x
								// positions.
								contact.contactNormal.negate();
								contact.contactNormal.normalize();
								if(contact.contactNormal.getX() < 0) contact.contactNormal.set(-500, 0, 0);
								else if(contact.contactNormal.getX() > 0) contact.contactNormal.set(500, 0, 0);
								if(contact.contactNormal.getY() != 0)
								{
									if(other.location.getX() < this.location.getX())
										contact.contactNormal.set(-500, 0, 0);
									else contact.contactNormal.set(500, 0, 0);
								}
								other.location.velocity.addXY(contact.contactNormal.getX(), contact.contactNormal.getY());
								other.handleEvent(new Event(this, EventType.GAME, "velocity_resolution", contact.contactNormal));
								
								for(int i = 0; i < 10; i++)
								{
									TrailSprite fxPt = new TrailSprite("part",
										new Color2(1, 0.9f, 1, 1),
										new Color2(1, 0.75f, 1, 1));
									fxPt.shrinkChildren = false;
									fxPt.location.setPosition(
										other.location.getX() + contact.contactNormal.getNormX() * other.getWidth() / 2,
										other.location.getY() + contact.contactNormal.getNormY() * other.getHeight() / 2,
										2000);
									fxPt.location.velocity.setXY(contact.contactNormal.getX() * 0.35f,
										contact.contactNormal.getY() * 0.35f - 150);
									Engine.scene.add(fxPt);
								}
								// A 0.1 second invincibility is given to the pushed body after
								// each zap.
								other.addChild(new Invincibility(0.1f, false));
								SoundPlayer.play2(SoundPlayer.create("zap", Asset.get("snd/sfx/zap")));
							}
							else if(collider.name.equals("plug_cbb"))
							{
								// The plug always pushes the other body by 500 on positive y, the
								// same direction as the release velocity.
								contact.contactNormal.set(0, 500, 0);
								other.location.velocity.addXY(contact.contactNormal.getX(), contact.contactNormal.getY());
								other.handleEvent(new Event(this, EventType.GAME, "velocity_resolution", contact.contactNormal));
								
								for(int i = 0; i < 10; i++)
								{
									TrailSprite fxPt = new TrailSprite("part",
										new Color2(1, 0.9f, 1, 1),
										new Color2(1, 0.75f, 1, 1));
									fxPt.shrinkChildren = false;
									fxPt.location.setPosition(
										other.location.getX() + contact.contactNormal.getNormX() * other.getWidth() / 2,
										other.location.getY() + contact.contactNormal.getNormY() * other.getHeight() / 2,
										2000);
									fxPt.location.velocity.setXY(0, 25);
									Engine.scene.add(fxPt);
								}
								other.addChild(new Invincibility(0.1f, false));
								SoundPlayer.play2(SoundPlayer.create("zap", Asset.get("snd/sfx/zap")));
							}
						}
					}
				}
			}
		}
		if(!event.isConsumed())
			super.handleEvent(event);
	}
	
	/**
	 * Runs every frame while visible. It advances the bob, decides whether the first Mocopter is
	 * near, and steps the probe charge once the cooldown has expired.
	 */
	@Override
	public final void tick(float dt)
	{
		super.tick(dt);
		
		//Don't do anything if invisible
		if(!isVisible()) return;
		phase += dt;
		
		//Gentle bouncing animation
		if(this.grabbable)
		{
			location.translate(0, (float)(Math.sin(phase)) * 50f * dt);
		}
		
		// Only the first registered Mocopter is ever targeted. With none, targetNear keeps its old
		// value and no charging happens.
		Mocopter moco = null;
		if(Mocopter.instances.size() > 0) moco = Mocopter.instances.get(0);
		if(moco != null)
		{
			float dist = Geometry.distance(location.getX(), location.getY(),
				moco.location.getX(), moco.location.getY());
			if(dist < 1000) this.targetNear = true;
			else this.targetNear = false;
		}
		
		// Released or spent props never target.
		if(!this.grabbable) this.targetNear = false;
		
		cooldown -= dt;
		if(cooldown <= 0 && moco != null)
		{
			if(!this.targetNear)
			{
				this.probeLeft.graphics.currentSprite.playSpeed *= 0.95f;
				this.probeRight.graphics.currentSprite.playSpeed *= 0.95f;
				// Each idle tick multiplies playSpeed by 0.95, and a probe resets to frame 0 once
				// it is at or below 5. Example: a charge of 60 needs 49 ticks to fall to 5.
				if(this.probeLeft.graphics.currentSprite.playSpeed <= 5)
				{
					this.probeLeft.graphics.currentSprite.setFrame(0);
				}
				if(this.probeRight.graphics.currentSprite.playSpeed <= 5)
				{
					this.probeRight.graphics.currentSprite.setFrame(0);
				}
			}
			else
			{
				//Charge the probe facing the target, wind down the other one
				if(moco.location.getX() < location.getX())
				{
					if(!this.probeLeft.graphics.currentSprite.isPlaying())
					{
						this.probeLeft.graphics.currentSprite.playSpeed = 1;
						this.probeLeft.graphics.currentSprite.play();
					}
					// The facing probe restarts at speed 1 if stopped and grows by 2.5% per tick.
					// Going from 1 to over 60 takes 166 ticks.
					this.probeLeft.graphics.currentSprite.playSpeed *= 1.025f;
					this.probeRight.graphics.currentSprite.playSpeed *= 0.95f;
					if(this.probeRight.graphics.currentSprite.playSpeed <= 5)
					{
						this.probeRight.graphics.currentSprite.setFrame(0);
					}
				}
				else
				{
					if(!this.probeRight.graphics.currentSprite.isPlaying())
					{
						this.probeRight.graphics.currentSprite.playSpeed = 1;
						this.probeRight.graphics.currentSprite.play();
					}
					this.probeRight.graphics.currentSprite.playSpeed *= 1.025f;
					this.probeLeft.graphics.currentSprite.playSpeed *= 0.95f;
					if(this.probeLeft.graphics.currentSprite.playSpeed <= 5)
					{
						this.probeLeft.graphics.currentSprite.setFrame(0);
					}
				}
				//Aim slightly ahead of the target
				if(this.probeLeft.graphics.currentSprite.playSpeed > 60)
				{
					float x = moco.location.getX() + moco.location.velocity.x * 0.1f;
					float y = moco.location.getY() + moco.location.velocity.y * 0.1f;
					
					fireLeft(x, y);
				}
				if(this.probeRight.graphics.currentSprite.playSpeed > 60)
				{
					float x = moco.location.getX() + moco.location.velocity.x * 0.1f;
					float y = moco.location.getY() + moco.location.velocity.y * 0.1f;
					
					fireRight(x, y);
				}
			}
		}
	}
	
	private static PropGrabber deserializeNew(String nodeName)
	{
		return deserialize(nodeName, null);
	}
	
	/**
	 * Reads a <Plugulon> node into the given instance, or into a new one when object is null. A
	 * type mismatch posts a data_cast_fail error but parsing still goes on. Only the base and
	 * deserialize_action keys are acted on.
	 */
	public static PropGrabber deserialize(String nodeName, PropGrabber object)
	{
		DataReader reader = new DataReader(nodeName);
		if(!reader.getType().equals("<Plugulon>"))
		{
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.setMessage(reader.getType() + " =/= <Plugulon>");
			Event.post(null, EventType.ERROR, "data_cast_fail", report);
		}
		PropGrabber theObject;
		if(object == null) theObject = new PropGrabber("obj");
		else theObject = object;
		
		while(reader.hasNext())
		{
			String str = reader.next();
			{
				if(str.equals("base"))
				{
					// The Actor fields are read from the named base node into the same instance.
					Actor.deserialize(reader.next(), theObject);
				}
				else if(str.equals("deserialize_action"))
				{
					theObject.applyAction("<Plugulon>", reader.next());
				}
			}
		}
		return theObject;
	}
	
	@Override
	public final Copyable copy()
	{
		return copyInto(new PropGrabber(this.name));
	}
	
	/**
	 * Copies the Actor state plus cooldown, targetNear, grabbable, locked and phase. The probe
	 * references are not copied, so the copy needs its own update before it ticks.
	 */
	@Override
	public final Copyable copyInto(Copyable object)
	{
		if(object == null) object = new PropGrabber(new String(this.name));
		
		PropGrabber theObject = (PropGrabber)object;
		super.copyInto(object);
		
		theObject.cooldown = cooldown;
		theObject.targetNear = targetNear;
		theObject.grabbable = grabbable;
		theObject.locked = locked;
		theObject.phase = phase;
		
		return theObject;
	}
	
	/**
	 * Delegates to copy, so the clone is a fresh PropGrabber with the same copied state.
	 */
	@Override
	public final Object clone()
	{
		return copy();
	}
}
