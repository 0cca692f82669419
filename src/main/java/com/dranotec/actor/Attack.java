package com.dranotec.actor;

import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Body;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;

import java.util.ArrayList;
import java.util.Iterator;

// USES: Actor (extends)
public class Attack extends Actor
{
	// Collision body used for hit detection
	private Body		attackBody;

	public float		lifeLeft;
	public HitData		hitData;
	private float		reserve, minPower, maxPower;

	private Asset		unusedHitGraphic;
	public Asset		hitGraphic;
	private ArrayList	effects;

	public boolean		destroyWhenDead;
	private boolean		armed, done;
	public boolean		oneShot;

	public float		invincibilityTime;
	public boolean		useKnockback;
	public KnockbackMode knockbackMode;
	public float[]		knockbackForce;
	public boolean		ignoreRepeatHits;
	private ArrayList	hitTargets;

	public String		hitSound;
	public String		blockSound;

	public ArrayList	attachments;

	public boolean		enabled = true;


	// Creates an attacking object
	public Attack(String name, Actor owner, String[] tags)
	{
		super(name);

		cullable = true;
		// handleEvent treats a target as an ally, and skips it, only when both are collidable and
		// the target's alliance equals this value.
		alliance = -123456;

		// tick subtracts elapsed time from this every tick, so without other causes the attack
		// ends once 9999 time units have passed.
		lifeLeft = 9999;
		hitData = new HitData(owner, 1, tags);
		reserve = 0;
		minPower = -999999;
		maxPower = 999999;
		unusedHitGraphic = null;
		effects = null;
		destroyWhenDead = true;
		armed = false;
		done = false;
		oneShot = false;
		// After a damaging hit the target gets a non-blinking Invincibility for this long, unless
		// it already has one; zero or less skips it.
		invincibilityTime = 0.25f;
		useKnockback = false;
		knockbackMode = KnockbackMode.RELATIVE;
		// In RELATIVE mode only [0] is used, as the length of the push; in OBJECT mode [0] scales
		// X and [1] scales Y.
		knockbackForce = new float[]{1500, -500};
		ignoreRepeatHits = true;
		hitTargets = new ArrayList();
		hitSound = "";
		blockSound = "";
		attachments = null;
	}


	@Override
	public void update()
	{
		if (destroyed)
			return;
		super.update();
		if (!enabled)
			return;

		// Built once, on the first enabled update: the child "attack_cbb" shape is used if
		// present, otherwise a 0.5 box that only this body owns.
		if (attackBody == null)
		{
			Shape shape = (Shape)getChildByName("attack_cbb");

			// Create a new attack body
			attackBody = new Body("attack_cbb");

			// If null, assign a dummy shape
			if (shape == null)
			{
				attackBody.setShape(Shape.create(ShapeType.BOX, 0.5f));
				attackBody.sizeToOwner = true;
			}
			else
			{
				attackBody.setShape(shape);
				attackBody.sizeToOwner = false;

			}
			needsRedraw = true;
			addChild(attackBody);

			// The list reference is shared, so later addAttachment calls reach the body only if
			// the list existed when the body was built.
			if (attachments != null)
				attackBody.exclusions = attachments;
		}

		// Store this attack
		CollisionSystem.put("attack", attackBody);
	}


	// Set an additional effect that is not stored in hitData.
	public final void addEffect(GameObject object)
	{
		if (effects == null)
			effects = new ArrayList();
		effects.add(object);
	}


	// Adds an additional attachment to the attack.
	public final void addAttachment(DrawableObject object)
	{
		if (attachments == null)
			attachments = new ArrayList();
		attachments.add(object);
	}


	// Applies all currently stored effect to {actor}.
	private void applyEffects(Actor actor)
	{
		if (effects == null)
			return;

		GameObject gobject;
		boolean effectInvincible;
		Iterator it = effects.iterator();

		// Effects go only to actors that are not invincible or that have "apply_on_invincible". A
		// one-shot attack hands over its own instances; others give each target a copy.
		while (it.hasNext())
		{
			// Get the next effect
			gobject = (GameObject)it.next();

			// Invincible actors only receive effects if they allow it
			effectInvincible = actor.invincible
								&& actor.hasTag("apply_on_invincible");

			// Attach each effect to the actor
			if (effectInvincible || !actor.invincible)
			{
				// One-shot attacks attach the effect itself, others attach a copy
				if (oneShot)
					actor.addEffect(gobject);
				else
					actor.addEffect((GameObject)gobject.copy());
			}
		}
	}


	// Hook
	public void hitTarget(Actor target)
	{
		// Subclasses that override this without calling super stop applying effects.
		applyEffects(target);
	}


	// Spawns a particle hit graphic at the attack location.
	private void spawnShotEffect(Vector2 vector)
	{
		// No particles are spawned when this attack has no image asset. The caller's vector is
		// normalized and scaled in place.
		if (this.graphics.currentSprite.getAsset() == null)
			return;

		// Normalize and scale the direction vector
		vector.normalize();
		vector.scale(250);

		ParticleSystem psys = new ParticleSystem("shot_psys");
		psys.location.setPosition(0, 0, this.location.getZ());
		Engine.scene.addObject(psys);

		DrawableObject shot = DrawableObject.create("shot_part");
		shot.location.setPosition(0, 0, this.location.getZ());
		shot.graphics.setAsset(this.graphics.currentSprite.getAsset());
		shot.rotation.matchVelocity = true;
		shot.rotation.matchVelocityOffset = (float)Math.PI / 2;
		shot.scale.setXY(0.75f, 0.75f);
		shot.scale.tweenTo(0, 0, 0.5f, EaseType.CONSTANT);
		shot.color.set(this.color.red, this.color.green,
						this.color.blue, this.color.alpha);
		shot.layoutFrozen = true;

		Generator generator = new Generator("gen", shot);
		generator.life.setValue(0);
		generator.isInstant = true;
		generator.amount = 10;

		// The "low" setting halves the 10 particles to 5.
		if (Engine.settings.getString("particle_amount").equals("low"))
			generator.amount /= 2;

		generator.particleLife = 0.5f;
		generator.initialVelocity.setXY(vector.getX(), vector.getY());
		generator.initialVelocity.decay = 0.95f;
		generator.randomizeDirection = 0.25f;
		generator.randomizeInitialVelocity = 0.5f;
		generator.location.setPosition(this.location.getX(),
										this.location.getY(),
										this.location.getZ());
		psys.addObject(generator);
	}


	@Override
	public void handleEvent(Event event)
	{
		// Only collision events are handled, and only until done. Every such event is consumed,
		// valid or not, so it never reaches super.
		if ((event.type == EventType.GAME)
				&& (event.name.equals("collision")) && (!done))
		{
			// The collision source is the target of the attack
			DrawableObject dobject = (DrawableObject)event.source;

			// Specifies whether this hit is valid
			boolean valid = true;

			// Has the actor been hit with this attack before?
			boolean hit = hitTargets.contains(dobject);

			// Prevent this attack from repeat hitting the same enemy
			if (ignoreRepeatHits && hit)
				valid = false;

			// True if the @dobject is an actor with the same alliance
			boolean sameAlliance = false;

			// If either side is not collidable, an actor of the same alliance is still hit.
			if (collidable && (dobject instanceof Actor)
					&& (((Actor)dobject).collidable)
					&& (((Actor)dobject).alliance == this.alliance))
			{
				sameAlliance = true;
			}

			// A one-shot attack sets done on its first valid hit, so it ignores all later
			// collisions. Targets are recorded even when ignoreRepeatHits is false.
			if (valid && !sameAlliance)
			{
				// If this is a temporary attack, mark it for destruction later
				if (oneShot)
					done = true;

				// Add the game object to the hit targets
				if (!hit)
					hitTargets.add(dobject);

				// Generate the hit graphic
				if (hitGraphic != null)
				{
					// The trigger kills the hit graphic when its animation stops.
					DrawableObject hitEffect = DrawableObject.create("hit");
					hitEffect.graphics.setAsset(hitGraphic);

					// Delete this object later
					hitEffect.addTrigger(new Trigger("kill",
								new Event(hitEffect, EventType.GAME, "animation_stop"),
								new Event(hitEffect, EventType.GAME, "kill"),
								Scope.LOCAL));

					// Use this attack object's location
					hitEffect.location.setPosition(
									this.location.getX(),
									this.location.getY(),
									this.location.getZ());
					Engine.scene.addObject(hitEffect);
				}

				// Regular hit events
				DrawableObject target;
				Actor actor;
				if (dobject instanceof Actor)
				{
					// Cast into an actor
					target = dobject;
					actor = (Actor)target;

					// When this returns true the hit counts as blocked. There is no damage,
					// knockback or invincibility, only the block sound and the effects.
					if (!actor.isInvincible())
					{
						// Knockback information
						Knockback knockback = null;

						// hitData.knockback is overwritten on every hit, and becomes null when
						// knockback is off.
						if (this.useKnockback)
						{
							// Relative to the attack object
							float knockbackX = knockbackForce[0];
							float knockbackY = knockbackForce[1];
							float modX = 0, modY = 0;

							// The direction of the actor
							Direction dr;

							// Create the knockback effect applied to the target
							switch (knockbackMode)
							{
								case RELATIVE:
									// The push points from the attack's offset to the target.
									// Example: a target 3,4 away with force 1500 gets 900,1200.
									float[] offset = this.location.toArray();
									float dx = target.location.getX() - offset[0];
									float dy = target.location.getY() - offset[1];

									Vector2 vector = new Vector2(dx, dy);
									vector.normalize();
									vector.scale(knockbackX);

									knockback = new Knockback(vector.getX(), vector.getY(), 0.9f, false);
									break;
								case OBJECT:
									// OBJECT mode picks its axis signs from the direction returned
									// by getDirection.
									dr = actor.getDirection();

									// The knockback force depends on the direction
									switch (dr)
									{
										case UP:
											modX = 0;
											modY = 1;
											break;
										case DOWN:
											modX = 0;
											modY = -1;
											break;
										case LEFT:
											modX = 1;
											modY = 0;
											break;
										case RIGHT:
											modX = -1;
											modY = 0;
											break;
										case UPLEFT:
											// Diagonals scale each axis by about 1.414. With
											// defaults, UPLEFT gives 2121,-707.
											modX = (float)Math.sqrt(2);
											modY = (float)Math.sqrt(2);
											break;
										case UPRIGHT:
											modX = -(float)Math.sqrt(2);
											modY = (float)Math.sqrt(2);
											break;
										case DOWNLEFT:
											modX = (float)Math.sqrt(2);
											modY = -(float)Math.sqrt(2);
											break;
										case DOWNRIGHT:
											modX = -(float)Math.sqrt(2);
											modY = -(float)Math.sqrt(2);
											break;
										case NONE:
											// NONE uses the force unchanged: 1500,-500 with
											// defaults.
											modX = 1;
											modY = 1;
											break;
									}
									knockback = new Knockback(modX * knockbackX,
																modY * knockbackY,
																0.9f, true);
									break;
							}
						}
						// Apply the knockback to the hit data
						hitData.knockback = knockback;

						// Damage and hitTarget run before Invincibility is added, because
						// applyEffects skips actors already invincible.
						actor.takeDamage(hitData);

						// Fire any hooks
						hitTarget(actor);

						// Apply invincibility to the actor
						if (invincibilityTime > 0
								&& !target.hasEffect("CInvincibility"))
						{
							Invincibility invincibility = new Invincibility(invincibilityTime, false);
							target.addEffect(invincibility);
						}
						// An empty name disables the sound. A sound already playing is not
						// restarted.
						if (!hitSound.isEmpty()
								&& !SoundPlayer.isAssetPlaying(hitSound))
						{
							SoundPlayer.play2(SoundPlayer.create(hitSound, Asset.load(hitSound)));
						}
					}
					else
					{
						if (!blockSound.isEmpty()
								&& !SoundPlayer.isAssetPlaying(blockSound))
						{
							SoundPlayer.play2(SoundPlayer.create(blockSound, Asset.load(blockSound)));
						}

						// Apply effects even if the actor is invincible
						applyEffects(actor);
					}
				}
				else if (!blockSound.isEmpty()
						&& !SoundPlayer.isAssetPlaying(blockSound))
				{
					SoundPlayer.play2(SoundPlayer.create(blockSound, Asset.load(blockSound)));
				}
			}

			// Never pass on the event
			event.consume();
		}
		// Collision events were consumed above, so only other events reach super.
		if (!event.isConsumed())
		{
			super.handleEvent(event);
		}
	}


	@Override
	public void tick(float time)
	{
		// Destroy this object if specified
		if ((destroyWhenDead && !this.isVisible()) || (lifeLeft <= 0) || done)
		{
			done = true;
			kill();
		}


		if (!done)
		{
			// Standard death
			lifeLeft -= time;

			// Charge power
			hitData.power = hitData.power + 0 * time;
			if (hitData.power < 0)
				hitData.power = 0;
			if (hitData.power < minPower)
				hitData.power = minPower;
			if (hitData.power > maxPower)
				hitData.power = maxPower;

			if ((destroyWhenDead && !this.isVisible())
						|| (lifeLeft <= 0) || done)
			{
				done = true;
				kill();
			}
		}
		super.tick(time);
	}
}
