package com.dranotec.heli_robo.objects;

import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.HitData;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Sprite2;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.SmokeEmitter;
import com.dranotec.heli_robo.TrailSprite;

/* Cannon that fires volleys of electric shots and can be switched on and off
 * through a channel. */
public final class ProjectileCannon extends Actor {
	/**
	 * -1 means a cannon loaded without a "channel" key only reacts to channel_toggle events whose
	 * data is -1.
	 */
	private int     channel          =   -1;
	private boolean isFiring         = true;
	private boolean readyToFire      = true;
	private boolean cooldown         = false;
	private int     shotsPerVolley   =    3; // # shots per volley
	private int     shotsLeft        =    3; // # shots left in volley
	private float   timeBetweenShots =  1.0f; // time interval between shots
	private float   shotTimer        = 0.0f; // time left until the next shot
	private float   timeBetweenVolleys=3.0f; // wait between volleys
	private float   volleyTimer      = 3.0f; // time left until the next volley
	private float   delayTimer;
	private boolean enabled          = true;
	
	/** Basic constructor. */
	private ProjectileCannon(String name){ super(name); }

	/**
	 * Pins the cannon in place and picks its starting phase. A firing cannon starts on the last
	 * frame with readyToFire set, so its first volley needs no opening animation. Otherwise it
	 * starts on frame 0 with cooldown set, so tick counts down volleyTimer first.
	 */
	@Override public final void update() {
		if(paused) return;
		super.update();
		
		// Set up
		setProperty("weight", 30.0f);
		
		// this object does not move
		location.rangeX = Range.of(location.getX(), location.getX());
		location.rangeY = Range.of(location.getY(), location.getY());
		
		// start at the last frame when firing, else at the first
		if(isFiring){
			graphics.currentSprite.jumpToFrame(
				graphics.currentSprite.getFrameCount() - 1);
			readyToFire = true;
		} else {
			graphics.currentSprite.jumpToFrame(0);
			cooldown = true;
		}
		
		// Without this registration, handleEvent never sees animation_stop or channel_toggle.
		Event.register(this, EventType.GAME);
	}
	
	@Override public final void takeDamage(HitData hitData) {
		super.takeDamage(hitData);
		// Health as a fraction of maximum hit points. Both bands (two thirds or less, and one
		// third or less) end up adding the same emitter.
		float health = this.health.getCurrent() / this.health.getMaximum();
		if(health <= 0.66666667f) {
			if(health <= 0.33333334f) {
				// Don't spawn another smoke emitter if one already exists
				if(this.hasComponent("CSmoke")) return;
				// The emitter is sized to 80% of the cannon. The hasComponent check keeps it to
				// one, however many hits land.
				SmokeEmitter emitter = new SmokeEmitter(
					this.getWidth() * 0.8f, this.getHeight() * 0.8f);
				addChild(emitter);
				return;
			}
			// Don't spawn another smoke emitter if one already exists
			if(this.hasComponent("CSmoke")) return;
			SmokeEmitter emitter = new SmokeEmitter(
				this.getWidth() * 0.8f, this.getHeight() * 0.8f);
			addChild(emitter);
			return;
		}
	}
	
	@Override public final void onDeath() {
		DrawableObject explosion;
		
		// The effects run only when setMask(Engine.player) returns true. object_die and the base
		// call always run.
		if(isInView(Engine.camera)) {
			// Explosion
			explosion = DrawableObject.create("explosion");
			explosion.graphics.setAsset(
				Asset.load("gfx/effect/explosion2"));
			explosion.location.setXYZ(
				location.getX(), location.getY(), 2000.0f);
			// The explosion removes itself when its animation stops, so nothing else has to clean
			// it up.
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
				// At z 1999 the particles sit one step below the explosion at 2000.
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
	
	// Reverse the sprite animation
	private void open() {
		Sprite2 sprite = graphics.currentSprite;
		sprite.playSpeed = -sprite.playSpeed;
		graphics.currentSprite.play();
	}
	
	// Reverse the sprite animation
	private void close() {
		Sprite2 sprite = graphics.currentSprite;
		sprite.playSpeed = -sprite.playSpeed;
		graphics.currentSprite.play();
	}
	
	@Override public final void handleEvent(Event event) {
		if(event.type == EventType.GAME){
			if((event.source == this)
			&& (event.name.equals("animation_stop"))) {
				// Played forward: ready to fire; played backward: cooling down
				if(graphics.currentSprite.playSpeed > 0.0f) {
					readyToFire = true;
				} else {
					cooldown = true;
				}
				event.consume();
			}
			if(event.name.equals("channel_toggle")) {
				// event.data must be a non-null Integer. Anything else throws during the cast or
				// unboxing.
				int source = (Integer)event.data;
				if(channel == source){
					// Re-enabling changes no other state. Firing only resumes once cooldown is set
					// and volleyTimer runs out.
					enabled = !enabled;
					if(!enabled) {
						isFiring = false;
						readyToFire = false;
						close();
					}
					event.markHandled();
				}
			}
		}
	}

	/** Fire an electric shot. */
	private void fireElectricShot() {
		Attack shot;
		
		shot = new Attack("shot", this, new String[]{"electric"});
		shot.graphics.setAsset(Asset.load("gfx/effect/elecball"));
		shot.alliance = this.alliance;
		shot.hitData.power       = 2.0f;
		shot.oneShot             = true;
		shot.destroyWhenDead     = true;
		shot.cullable            = true;
		shot.useKnockback        = true;
		shot.knockbackMode       = KnockbackMode.RELATIVE;
		shot.knockbackForce      = new float[]{750.0f,750.0f};
		shot.location.setXYZ(location.getX()+0.0f,
			location.getY()+0.0f, location.getZ());
		// Speed is 125 * 8 = 1000 along rotation - PI/2. For example, rotation 0 gives velocity
		// (0, -1000).
		shot.location.velocity.setXY(125.0f
				* 8.0f * (float)Math.cos(rotation.getValue()
					- Math.PI/2.0),
			125.0f * 8.0f * (float)Math.sin(rotation.getValue()
					- Math.PI/2.0));
		shot.hitGraphic =
			Asset.load("gfx/effect/purple_explosion_small");
		shot.hitSound = "snd/sfx/zap";
		shot.blockSound = "snd/sfx/elec_terrain_hit";
		shot.hitTarget(this);
		
		Wobble shake;
		// The shake's life timer is started with 0.25 on initialize. The shake kills itself when
		// that timer finishes.
		shake = new Wobble("CShake", 8.0f);
		shake.addChild(new Timer("life"));
		shake.addTrigger(new Trigger("t_init"
			,new Event(null,EventType.GAME,"initialize")
			,new Event(shake.findChild("life")
				,EventType.GAME,"start",0.25f)
			,Scope.TARGET));
		shake.addTrigger(new Trigger("t_kill"
			,new Event(null,EventType.GAME,"life_timer_finish")
			,new Event(shake
				,EventType.GAME,"kill")
			,Scope.LOCAL));
		shot.addEffect(shake);
		
		DrawableObject sparks;
		sparks = DrawableObject.create("hit_sparks");
		sparks.graphics.setAsset(
			Asset.load("gfx/effect/rotating_electricity_purple"));
		sparks.location.setXYZ(0.0f, 0.0f, 999.0f);
		// The sparks die on their first animation_loop, so they play exactly one cycle.
		sparks.addTrigger(new Trigger("t_kill"
			,new Event(null,EventType.GAME,"animation_loop")
			,new Event(null,EventType.GAME,"kill")
			,Scope.LOCAL));
		shot.addEffect(new Embedder(sparks));
			
		Engine.scene.addObject(shot);
		
		// Dependent on the distance away it is from the player
		if(!SoundPlayer.isAssetPlaying("snd/sfx/cannon_fire")
		&& (Geometry.distance(location.getX(), location.getY(),
				Engine.camera.location.getX(), Engine.camera.location.getY())
					<= (Engine.camera.getWidth()/2.0f) + 200.0f))
			SoundPlayer.play2(
				SoundPlayer.create("cannon_fire",
					Asset.load("snd/sfx/cannon_fire")));
	}
	
	/**
	 * Volley cycle: fire shots while isFiring and readyToFire, then close the sprite. Wait
	 * volleyTimer once cooldown is set, then reopen. readyToFire returns only when the opening
	 * animation stops.
	 */
	@Override public final void tick(float timeDelta) {
		super.tick(timeDelta);
		
		// timed toggles
		if(enabled) {
			// Fire shots until the volley is used up
			if(isFiring && readyToFire) {
				shotTimer -= timeDelta;
				if(shotTimer <= 0.0f) {
					fireElectricShot();
					// With the defaults (3 shots, 1.0 apart), a volley spans about 2.0 from the
					// first shot to the last.
					shotTimer = timeBetweenShots;
					shotsLeft--;
					// Cooldown
					if(shotsLeft <= 0) {
						// Counters are refilled here, so the next volley starts full and waits one
						// shot interval before its first shot.
						volleyTimer = timeBetweenVolleys;
						shotsLeft = shotsPerVolley;
						shotTimer = timeBetweenShots;
						isFiring = false;
						readyToFire = false;
						close();
					}
				}
			}
			
			// Start the next volley after waiting
			if(!isFiring && cooldown) {
				volleyTimer -= timeDelta;
				if(volleyTimer <= 0.0f) {
					isFiring = true;
					cooldown = false;
					open();
				}
			}
		}	
		
		// flash red when damaged
		float health = this.health.getCurrent() / this.health.getMaximum();
		float gameTime = Engine.getTime();
		
		// The color is reset every tick, so red shows only on ticks that pass the check below. The
		// 20% band is tested first and takes priority over the 50% band.
		color.set(1.0f, 1.0f, 1.0f, 1.0f);
		if(health <= 0.20f) {
			if(gameTime % 4 == 0)
				color.set(1.0f, 0.0f, 0.0f, 1.0f);
			return;
		}
		if(health <= 0.5f) {
			if(gameTime % 16 == 0)
				color.set(1.0f, 0.0f, 0.0f, 1.0f);
			return;
		}
	}

	/** Deserialize data into a new ProjectileCannon. */
	private static ProjectileCannon deserializeNew(String dataFilePath) {
		return ProjectileCannon.load(dataFilePath, null);
	}
	
	/** Deserialize data into a ProjectileCannon. If target is null, a new
	 * ProjectileCannon will be allocated.
	 * 
	 * @param dataFilePath Path to serialized ProjectileCannon.
	 * @param target       ProjectileCannon to deserialize to. Allocates a new
	 *                     if null.
	 * @return ProjectileCannon pointed to by dataFilePath that has state that
	 *         has been modified from target.
	 */
	public static ProjectileCannon load(String dataFilePath,
			ProjectileCannon target) {
		DataReader data = new DataReader(dataFilePath);
		
		// Check to see if it's the correct type
		if(data.readTypeName().equals("<ProjectileCannon>") == false) {
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(data.readTypeName() + " =/= "
						+ "<ProjectileCannon>");
			Event.post(null, EventType.ERROR, "data_cast_fail", report);
		}
	
		ProjectileCannon cannon = target;
		if(cannon == null)
			cannon = new ProjectileCannon("obj");
		
		// Deserialize
		while(data.hasMore()) {
			String id = data.readKey();
			// shots_per_volley and the two interval keys also reset their running counters, so the
			// loaded cannon starts a fresh cycle. time_offset is read and discarded.
			if(id.equals("channel")) cannon.channel = data.readInt();
			else if(id.equals("is_firing"))
				cannon.isFiring = data.readBoolean();
			else if(id.equals("shots_per_volley"))
				cannon.shotsPerVolley = cannon.shotsLeft = data.readInt();
			else if(id.equals("time_between_shots"))
				cannon.timeBetweenShots = cannon.shotTimer = data.readFloat();
			else if(id.equals("time_between_volleys"))
				cannon.timeBetweenVolleys = cannon.volleyTimer = data.readFloat();
			else if(id.equals("time_offset")) data.readFloat();
			else if(id.equals("base"))
				Actor.deserialize(data.readKey(), cannon);
			else if(id.equals("deserialize_action")) cannon.deserializeAction(
				"<ProjectileCannon>", data.readKey()
			);
		}
		
		return cannon;
	}
	
	/** Create a copy of this ProjectileCannon.
	 * 
	 * @return A copy of this ProjectileCannon.
	 */
	@Override public final Copyable copy() {
		return copyInto(new ProjectileCannon(name));
	}
	
	/** Deep copy this ProjectileCannon's internal state into a target. If
	 * target is null, a new ProjectileCannon is allocated before copying.
	 * 
	 * @return The target with this state copied into it.
	 */
	@Override public final Copyable copyInto(Copyable target) {
		// The base state is copied first, then this class's fields.
		ProjectileCannon cannon;
		
		if(target == null)
			target = new ProjectileCannon(new String(this.name));
		cannon = ((ProjectileCannon)target);
		
		// base
		super.copyInto(target);
		
		// state
		cannon.channel          = channel;
		cannon.isFiring         = isFiring;
		cannon.shotsPerVolley   = shotsPerVolley;
		cannon.shotsLeft        = shotsLeft;
		cannon.timeBetweenShots = timeBetweenShots;
		cannon.shotTimer        = shotTimer;
		cannon.timeBetweenVolleys = timeBetweenVolleys;
		cannon.volleyTimer      = volleyTimer;
		
		return target;
	}
	
	/** Create a copy of this ProjectileCannon.
	 * 
	 * @return A copy of this ProjectileCannon.
	 * @see    copy()
	 */
	@Override public final Object clone() {
		return copy();
	}
}
