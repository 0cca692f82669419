/*
 * A small hovering enemy that, while a Mocopter exists, steps toward the first one on both axes,
 * faces it and fires a horizontal electric shot on a fixed cooldown. update does the one-time
 * setup: a random start velocity, finding the mouth child and registering for events. tick drives
 * movement, facing, bobbing and the cooldown, and fireElectricShot builds the projectile with its
 * shake and spark effects. onDeath spawns an explosion, sparks and a sound. deserialize, copy and
 * copyInto build instances, and copies carry only Actor state.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Color2;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Embedder;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.actor.Actor;
import com.dranotec.actor.Attack;
import com.dranotec.actor.HitData;
import com.dranotec.actor.KnockbackMode;
import com.dranotec.actor.Wobble;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;

/** A HeliRobo enemy: MiniSentry. */

public final class MiniSentry extends Actor {

	/**
	 * Countdown to the next shot. It only drops in ticks where a Mocopter is found, and it is
	 * reset to fireInterval rather than carried over, so any overshoot below zero is dropped.
	 */
	private float fireCooldown;
	private float fireInterval = 2.5f;

	private DrawableObject mouth;

	/**
	 * Starting the cooldown at fireInterval delays the first shot by a full 2.5 after targeting
	 * begins; copy goes through this constructor, so copies start fresh too.
	 */
	private MiniSentry(String deserializeString) {
		super(deserializeString);
		this.fireCooldown = this.fireInterval;
	}

	/**
	 * Loads the minisentry data asset and copies its first entry, which must be a MiniSentry or
	 * the cast throws.
	 */
	private static MiniSentry fromTemplate() {
		return (MiniSentry) ((DrawableObject) Asset.load("dat/enemy/minisentry").get(0))
				.copy();
	}

	@Override
	public final void update() {
		if (this.initialized)
			return;

		this.moveSpeed = 70.0f;

		// Each axis gets its own random speed between -70 and 70; tick overwrites this as soon as
		// a Mocopter is found.
		this.location.velocity.x = Range.randomBetween (
				-this.moveSpeed, this.moveSpeed);
		this.location.velocity.y = Range.randomBetween (
				-this.moveSpeed, this.moveSpeed);

		super.update();

		this.quickDraw = false;
		this.cullable = true;

		// fireElectricShot reads mouth, so firing requires update to have found the "mouth" child first.
		this.mouth = getChildByName("mouth");

		this.setProperty("weight", 1.0f);

		// Registering for GAME events is what routes them to handleEvent.
		Event.register(this, EventType.GAME);
	}


	@Override
	public final void takeDamage(HitData h) {
		super.takeDamage(h);
	}



	@Override
	public final void onDeath() {
		// Explosion sprite at depth 2000, grown to twice its size over 1 and removed by its own
		// trigger when its animation stops.
		DrawableObject o = DrawableObject.create("explosion");
		o.graphics.setAsset(Asset.load("gfx/effect/explosion"));
		o.location.setPosition(this.location.getX(), this.location.getY(),
				2000.0f);
		o.scale.tweenTo(2, 2, 1, EaseType.CONSTANT);
		o.addTrigger(new Trigger("kill", new Event(o, EventType.GAME,
				"animation_stop"), new Event(o, EventType.GAME, "kill"),
				Scope.LOCAL));
		Engine.scene.addObject(o);

		// Thirty sparks start at depth 1999, one below the explosion, each with its own random
		// velocity; the -300 shifts the vertical component.
		for (int i = 0; i < 30; ++i) {
			TrailSprite os = new TrailSprite("part",
					new Color2(1, 1, 1, 1), new Color2(1, 0.75f, 0.5f, 1));
			os.location.setPosition(this.location.getX(), this.location.getY(),
					1999.0f);
			os.location.velocity.setXY(Geometry.random() * 500.0f,
					Geometry.random() * 500.0f - 300.0f);
			os.shrinkChildren = false;
			Engine.scene.addObject(os);
		}

		Event.dispatch(new Event(this, EventType.GAME, "object_die"));

		SoundPlayer.play2(SoundPlayer.create("explosion",
				Asset.load("snd/sfx/explosion1")));

		super.onDeath();
	}


	private void fireElectricShot() {

		// The zero-length tween snaps the mouth 12 back, then the elastic tween over 1 springs it
		// to 0, giving one recoil per shot.
		this.mouth.location.tweenTo(-12.0f, 0.0f, 0.0f,
				0.0f, EaseType.CONSTANT);
		this.mouth.location.tweenTo(0.0f, 0.0f, 0.0f,
				1.00f, EaseType.ELASTICOUT);

		// to make mouth animate once
		SoundPlayer.play2(SoundPlayer.create("cannon_fire",
				Asset.load("snd/sfx/cannon_fire")));
		// plays cannon firing sound

		float attackSpeed = this.scale.getX();

		float[] locReg = this.mouth.location.getPosition();

		Attack atk = new Attack("shot", this, null);
		atk.graphics.setAsset(Asset.load("gfx/effect/elecball_small"));
		atk.alliance = this.alliance;
		atk.collidable = false;
		atk.hitData.power = 1.0f;
		atk.oneShot = true;
		atk.destroyWhenDead = true;
		atk.cullable = true;
		atk.useKnockback = true;
		atk.knockbackMode = KnockbackMode.RELATIVE;
		// Knockback of 375 on each axis.
		atk.knockbackForce = new float[] {
				375.0f,
				375.0f };

		// attackSpeed is the horizontal scale, which tick sets to the sign of the direction to the
		// hero, so it acts as facing. With width 32 facing left (-1), the shot spawns 16 left of
		// the mouth and 12 lower on y.
		atk.location.setPosition(locReg[0]
				+ this.graphics.getWidth() / 2 * attackSpeed, locReg[1] + 12.0f,
				this.location.getZ());

		// Horizontal only: 650 in the facing direction.
		atk.location.velocity.setXY(650 * attackSpeed, 0);

		atk.hitGraphic = Asset.load("gfx/effect/purple_explosion_small");


		atk.hitSound = "snd/sfx/zap";
		atk.blockSound = "snd/sfx/elec_terrain_hit";
		atk.invincibilityTime = 0.0f;

		atk.addAttachment(this);

		Wobble shake = new Wobble("CShake", 4.0f);

		// shot shake effect
		shake.addChild(new Timer("life"));
		// The life timer starts for 0.25 on initialize, and its finish event kills the shake, so
		// the wobble lasts a quarter time unit.
		shake.addTrigger(new Trigger("t_init", new Event(null, EventType.GAME,
				"initialize"), new Event(shake.getComponent("life"),
				EventType.GAME, "start", 0.25f), Scope.TARGET));
		shake.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME,
				"life_timer_finish"), new Event(shake, EventType.GAME, "kill"),
				Scope.LOCAL));
		atk.addEffect(shake);

		DrawableObject effectReceiver = DrawableObject.create("hit_sparks");
		effectReceiver.graphics.setAsset(Asset
				.load("gfx/effect/rotating_electricity_purple"));
		effectReceiver.location.setPosition(0, 0, 999);

		// The spark sprite removes itself after one animation loop.
		effectReceiver.addTrigger(new Trigger("t_kill", new Event(null,
				EventType.GAME, "animation_loop"), new Event(null,
				EventType.GAME, "kill"), Scope.LOCAL));
		atk.addEffect(new Embedder(effectReceiver));
		// When the shot is destroyed, this sentry is sent shot_die.
		atk.addTrigger(new Trigger("t_shot_reset", new Event(atk,
				EventType.GAME, "actor_destroyed"), new Event(this,
				EventType.GAME, "shot_die"), Scope.TARGET));

		Engine.scene.addObject(atk);
	}


	@Override
	public final void handleEvent(Event e) {

		if (e.type == EventType.GAME && !e.isConsumed()) {

			if (e.name.equals("collision")) {
			}
		}

		// Anything not consumed here goes on to Actor's handler.
		if (!e.isConsumed())
			super.handleEvent(e);
	}
	@Override
	public final void tick(float timeDiff) {
		if (!this.active)
			return;

		// Inactive or hidden sentries skip the whole tick, so they neither move nor count down the
		// cooldown.
		if (!this.isVisible())
			return;

		super.tick(timeDiff);

		//find a target.
		//move toward it.
		Mocopter hero;
		// Only the first Mocopter is chased; with none, velocity stays as last set and no shot is
		// fired.
		if (Mocopter.instances.size() > 0 && (hero = Mocopter.instances.get(0)) != null) {
			// Each axis is normalized on its own, so each velocity component is moveSpeed*0.05 =
			// 3.5 in size whatever the distance; a diagonal move runs at about 4.95.
			Vector2 vx = new Vector2(hero.location.getX() - this.location.getX(), 0);
			Vector2 vy = new Vector2(0, hero.location.getY() - this.location.getY());
			vx.normalize();
			vx.scale(this.moveSpeed * 0.05f);
			vy.normalize();
			vy.scale(this.moveSpeed * 0.05f);
			this.location.velocity.setXY(vx.getX(), vy.getY());
			
			// Flips the sprite to face the hero; fireElectricShot reads this sign as the shot
			// direction.
			this.scale.setScale(Geometry.sign(vx.getX()), 1);
			
			this.fireCooldown -= timeDiff;
			if (this.fireCooldown <= 0) {
				this.fireCooldown = this.fireInterval;
				this.fireElectricShot();
			}
		}
		
		// Bobs the drawn origin up to 4 either way with Engine.time*6, without touching location.
		this.origin.set(0, 4 * (float) Math.sin(Engine.time * 6));
	}

	private static MiniSentry deserializeNew(String text) {
		return deserialize(text, (MiniSentry) null);
	}

	/**
	 * Fills object, or a new MiniSentry named obj when it is null. A wrong leading tag dispatches
	 * a data_cast_fail error, but parsing still goes on. base hands its value to
	 * Actor.deserialize, deserialize_action is stored as a property, and other tags are passed
	 * over.
	 */
	public static MiniSentry deserialize(String text, MiniSentry object) {
		DataReader reader = new DataReader(text);

		if (!reader.readTag().equals("<MiniSentry>")) {
			ErrorReport err = ErrorReport.create("data_cast_fail");
			err.addMessage(reader.readTag() + " =/= <MiniSentry>");
			Event.dispatch(null, EventType.ERROR, "data_cast_fail",
					err);
		}

		if (object == null)
			object = new MiniSentry("obj");

		while (reader.hasNext()) {
			String tag = reader.next();

			if (tag.equals("base")) {
				Actor.deserialize(reader.next(), object);
			} else if (tag.equals("deserialize_action")) {
				object.setProperty("<MiniSentry>", reader
						.next());
			}
		}

		return object;
	}

	@Override
	public final Copyable copy() {
		MiniSentry result = new MiniSentry(this.name);
		return copyInto(result);
	}

	@Override
	public final Copyable copyInto(Copyable target) {
		// The sentry's own fields are not copied: a new target starts with a full cooldown and a
		// null mouth until its update runs.
		if (target == null)
			target = new MiniSentry(new String(this.name));
		MiniSentry sentry = (MiniSentry) target;

		super.copyInto(target);

		return sentry;
	}

	@Override
	public final Object clone() {
		return this.copy();
	}
}
