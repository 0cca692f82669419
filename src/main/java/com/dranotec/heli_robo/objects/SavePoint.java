/*
 * Runs a checkpoint actor. A sensor under its claws catches a copter, pins it, recharges the
 * stored copter energies and records the level state, and later spawns a new copter at that spot.
 * update() builds the scene pieces: the detached back claw, the sensor and the event registration.
 * handleEvent() reacts to sensor contacts and to respawn, save_done and rise events. tick() drives
 * the timed phases: rising out of hiding in sixteen steps, the glow delay, the save with its
 * effects and energy display, and the guide arrows. savePos is shared by the capture, the respawn
 * and the rise, and claw heights are static and set by the first instance updated.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.a.collision.ContactPair;
import com.dranotec.actor.Actor;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.engine.ConvexHull;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Text;
import com.dranotec.engine.Trigger;
import com.dranotec.heli_robo.CopterMenuItem;
import com.dranotec.heli_robo.GameplayScene;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.SaveMeter;

import java.util.ArrayList;

/**
 * Save points restore checkpoints.
 */
public final class SavePoint  extends Actor {

	/*========================= PRIVATE MEMBERS    =======================*/
	/** How long does it take to save, in seconds? */
	private float saveDuration;
	/** Does this save point restore the last save? */
	private boolean isLastSave;
	/** A timer that runs during the save. */
	private float saveTimer;
	/** Arrows effect, shown until a copter has saved here. */
	private DrawableObject arrowsEffect;
	/** Delay between showing arrows. */
	private float arrowDelay = 2.0f;
	/** Arrow timer. */
	private float arrowTimer = arrowDelay;
	/** Front claw graphics component. */
	private DrawableObject clawFront;
	/** Back claw graphics component. */
	private DrawableObject clawBack;
	/** Save sensor. */
	private Body saveSensor;
	/** Save point position. */
	private float[] savePos;
	/** Copter that triggered the save sensor. */
	private Mocopter savingCopter;
	/** Electric effect for the saving helicopter. */
	private DrawableObject electricEffect;
	/** Extra ring effect for the saving helicopter. */
	private DrawableObject blueRing;
	/** Energy glow. */
	private DrawableObject glowEffect;
	/** Ring of energy. */
	private DrawableObject glowRing;
	/** Has a copter saved here yet? */
	private boolean hasSaved;
	/** Is the save point hidden? */
	private boolean isHidden;
	/** Is the save point powering up? */
	private boolean isCharging;
	/** Number of charges left to add. */
	private float chargesLeft;
	/** Their interval between the charges. */
	private float chargeInterval;
	/** The animation timer for charging up. */
	private float chargeTimer;
	/** Has the hidden save point been moved into its hidden place? */
	private boolean isActivated;
	/** Delay before the save begins, in seconds. */
	private float glowTimer;

	/** The original position of the front claw. */
	private static float baseClawY;
	/** The raised position of the claw. */
	private static float raisedClawY;
	/** Has the class been initialized? */
	private static boolean isInitialized = false;

	/*========================= PRIVATE METHODS    =======================*/
	/** Construct the save point.
	 * @param objectName the object name */
	private SavePoint(String objectName) {
		super(objectName);
		cullable = true;
		// Timers start full so that tick() can spot a fresh save by saveTimer still equalling
		// saveDuration.
		saveDuration = 2.0f;//in seconds
		saveSensor = null;
		savePos = null;
		savingCopter = null;
		saveTimer = saveDuration;
		glowTimer = 0.0f;
		isLastSave = false;
		hasSaved = false;
		isHidden = false;
		isActivated = false;
		isCharging = false;
		// Sixteen charges at 0.2 s each make the rise last 3.2 s and move the point 16 × 16 = 256
		// units, the same offset update() applies when hiding it.
		chargesLeft = 16;
		chargeInterval = 0.2f;//interval, in seconds
		chargeTimer = chargeInterval;
		addTag("indestructible");
	}

	/*========================= PUBLIC METHODS     =======================*/
	/**
	 * Get the blueprint.
	 * @return the blueprint
	 */
	private static SavePoint fromTemplate() {
		// Copies the first object of the save point asset, so the caller gets a copy rather than
		// the loaded object itself.
		SavePoint sp = (SavePoint)((DrawableObject)Asset.load("dat/object/savepoint").get(0)).copy();
		return sp;
	}

	@Override
	public final void update() {
		// Returns at once when the inherited initialized flag is set; otherwise the setup below
		// runs on each call.
		if (initialized) return;
		super.update();
		// A hidden point is moved 256 units along y and to z -0.48 only once, guarded by
		// isActivated. It is removed and flushed before the move and re-added after it, since
		// scene layers are looked up by z value (see the getLayer calls in tick()).
		if (isHidden && !isActivated) {
			isActivated = true;
			isActive = false;
			Engine.scene.remove(this);
			Engine.scene.flush();
			location.moveTo(location.getX(), location.getY()+256.0f, -0.48f, 0.0f, EaseType.CONSTANT);
			Engine.scene.add(this);
			Engine.scene.flush();
			isActive = true;
			needsUpdate = false;
		}
		clawFront = getChildByName("claw_front");
		clawBack = getChildByName("claw_back");
		// Claw heights are static, so the first save point updated fixes them for every instance;
		// raised is 64 above base, so a base of 10 gives 74.
		if (!isInitialized) {
			isInitialized = true;
			baseClawY = clawFront.location.getY();
			raisedClawY = baseClawY + 64.0f;
		}
		// Both claws start raised at once (duration 0); handleEvent lowers the front claw when a
		// copter arrives, and tick() raises it again after the save.
		clawFront.location.moveTo(clawFront.location.getX(), raisedClawY,
				clawFront.location.getZ(), 0.0f, EaseType.CONSTANT);
		clawBack.location.moveTo(clawBack.location.getX(), raisedClawY,
				clawBack.location.getZ(), 0.0f, EaseType.CONSTANT);
		//put claw back on the game layer
		clawBack.isActive = false;
		// The back claw leaves this actor and goes straight into the scene at z -0.49. Its
		// position, this actor's rotation and its scale are copied by hand because it no longer
		// inherits them as a child, and tick() keeps it on the front claw's x and y.
		float[] v = clawBack.location.getPosition();
		removeChild(clawBack);
		clawBack.isActive = true;
		clawBack.location.set(v[0], v[1], -0.49f);
		clawBack.rotation.setRotation(rotation.getRotation());
		clawBack.scale.setScale(scale.getX(), scale.getY());
		Engine.scene.add(clawBack);
		//sensor
		if (saveSensor == null) {
			// The sensor is built only once and takes its shape from the save_cbb child.
			saveSensor = new Body("save_sensor");
			saveSensor.sensor = true;
			saveSensor.setShape((Shape)getChildByName("save_cbb"));
			saveSensor.sizeToOwner = false;
			addChild(saveSensor);
		}
		// Registers the sensor in the collision system under the player_sensor name each time
		// update() runs.
		CollisionSystem.put("player_sensor", saveSensor);
		// savePos is the hull's first vertex with y reduced by 16, so a vertex at (400, 300) gives
		// (400, 284). tick() derives it again after the rise because the sensor moves with the
		// point.
		savePos = ((ConvexHull)saveSensor.getShape()).getVertices();
		savePos[1] -= 16.0f;
		// Registering for GAME events lets handleEvent receive the respawn, save_done and rise
		// broadcasts.
		Event.register(this, EventType.GAME);
	}

	/**
	 * Whether the save point is hidden.
	 * @return whether the save point is hidden
	 */
	private boolean isHidden() {
		return isHidden;
	}

	/**
	 * Begin charging up.
	 */
	private void startCharging() {
		// Starts the rise animated in tick(). It clears hidden, sets isCharging and, if a copter
		// instance exists, disables it and points the camera at this save point with a
		// quarter-second ease.
		isHidden = false;
		isCharging = true;
		needsUpdate = false;
		Mocopter m = null;
		if (Mocopter.instances.size() > 0) {
			if ((m = Mocopter.instances.get(0)) != null) {
				m.active = false;
				Engine.camera.unfollow();
				Engine.camera.duration = 0.25f;
				Engine.camera.easeType = EaseType.EXPOOUT;
				Engine.camera.follow(this);
			}
		}
	}

	@Override
	public final void handleEvent(Event event) {
		//a copter touched the save sensor
		if (event.name.equals("sensor_on")) {
			// A contact counts only if its first collider is this sensor, no copter is saving and
			// the touching copter is not respawning. A finished save marks its copter respawning,
			// so that copter cannot restart a save while the flag stays set.
			ContactPair cp = (ContactPair)event.data;
			if (cp.colliderA == saveSensor && savingCopter == null &&
					!((Mocopter)cp.bodyB).isRespawning) {
				// glowTimer is both the delay before the save starts in tick() and the length of
				// the copter's glide to savePos and of the front claw's descent, so all three end
				// together after 1 s.
				glowTimer = 1.0f;
				savingCopter = ((Mocopter)cp.bodyB);
				// A copter with a bolt target is not captured; savingCopter is cleared again so a
				// later contact can try.
				if (savingCopter.boltTarget == null) {
					// Pinning the copter, stopping its updates and zeroing its velocity keep its
					// own movement from fighting the glide.
					savingCopter.needsUpdate = false;
					savingCopter.isPinned = true;
					savingCopter.location.velocity.set(0,0);
					savingCopter.location.moveTo(savePos[0], savePos[1],
							savingCopter.location.getZ(),
							glowTimer, EaseType.CONSTANT);
					savingCopter.handleEvent(new Event(savingCopter, EventType.GAME, "refresh_energy_meter"));
					// The first save at each point grants one extra life; hasSaved blocks repeats
					// and also retires the guide arrows in tick().
					if (!hasSaved) {
						hasSaved = true;
						LevelManager.startingLives++;
					}
					clawFront.location.moveTo(clawFront.location.getX(), baseClawY,
							clawFront.location.getZ(), glowTimer, EaseType.HERMITE);
					SoundPlayer.play2(SoundPlayer.create("savepoint_out",
						Asset.load("snd/sfx/savepoint_out")));
				} else {
					savingCopter = null;
				}
				event.consume();
			}
			// Every sensor_on event is consumed here, accepted or not, so none reaches
			// Actor.handleEvent.
			event.consume();
		} else if (event.name.equals("sensor_off")) {
		}
		if (event.type == EventType.GAME) {
			// Only the point holding isLastSave answers a respawn, and only when skipIntro is off.
			// It clears the arrows, builds a default copter at savePos with its height locked and
			// marked respawning, loads its level data and restores the saved level objects. The
			// camera follows the new copter except on the title scene.
			if (event.name.equals("player_respawn") && !LevelManager.skipIntro) {
				if (isLastSave) {
					Engine.scene.removeByName("save_arrows");
					Engine.scene.flush();
					Mocopter m = Mocopter.create(Mocopter.defaultType);
					if (!Engine.getCurrentScene().name.equals("SceneTitle")) {
						Engine.camera.follow(m);
					}
					m.update();
					m.location.set(savePos[0], savePos[1], m.location.getZ());
					m.setHeightLock(true);
					m.isRespawning = true;
					m.deserializeNew(LevelManager.getLevelName());
					Engine.scene.add(m);
					LevelManager.restoreLevelObjects();
					event.consume();
				}
			} else if (event.name.equals("save_done")) {
				// A save_done sent by another point clears isLastSave, so only the latest
				// checkpoint answers respawns; this point's own broadcast leaves it set.
				if (event.sender == this) {
				} else {
					isLastSave = false;
				}
			} else if (event.name.equals("rise") && event.sender == this) {
				// A rise event sent by this point itself starts the same charge-up as
				// startCharging().
				isHidden = false;
				isCharging = true;
				needsUpdate = false;
				Mocopter m = null;
				if (Mocopter.instances.size() > 0) {
					if ((m = Mocopter.instances.get(0)) != null) {
						m.active = false;
						Engine.camera.unfollow();
						Engine.camera.duration = 0.25f;
						Engine.camera.easeType = EaseType.EXPOOUT;
						Engine.camera.follow(this);
					}
				}
				event.consume();
			}
		}
		// Consumed events stop here; all others go on to Actor.handleEvent.
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	@Override
	public final void tick(float dt) {

		// While the point is not visible nothing advances and the arrow timer is held full, so
		// arrows appear only after arrowDelay seconds of visible ticks.
		if (!this.isVisible()) {
			arrowTimer = arrowDelay;
			return;
		}

		super.tick(dt);
		if (isCharging && chargesLeft > 0) {
			// Each chargeInterval spends one charge and shifts the point by -16 in y with a thump,
			// undoing the 256-unit hiding offset over sixteen steps.
			chargeTimer -= dt;

			if (chargeTimer <= 0.0f) {

				chargeTimer = chargeInterval;
				--chargesLeft;
				// A zero camera duration makes the camera jump with each step instead of easing.
				Engine.camera.duration = 0.0f;
				location.moveBy(0.0f, -16.0f, 0.0f, 0.0f, EaseType.CONSTANT);
				SoundPlayer.play2(SoundPlayer.create("echo_thump",
					Asset.load("snd/sfx/echo_thump")));

				// On the last charge the point is re-added at z 199 and updates resume. Control
				// and the camera return to the first copter, and savePos is recomputed from the
				// moved sensor.
				if (chargesLeft <= 0) {
					isCharging = false;
					needsUpdate = true;
					
					
					isActive = false;
					Engine.scene.remove(this);
					Engine.scene.flush();
					location.moveTo(location.getX(), location.getY(), 199, 0.0f, EaseType.CONSTANT);
					Engine.scene.add(this);
					Engine.scene.flush();
					
					Mocopter m = null;
					if (Mocopter.instances.size() > 0) {
						if ((m = Mocopter.instances.get(0)) != null) {
							m.active = true;
							Engine.camera.unfollow();
							Engine.camera.duration = 0.0f;
							Engine.camera.follow(m);
						}
					}
					
					savePos = ((ConvexHull)saveSensor.getShape()).getVertices();
					savePos[1] -= 16.0f;
				}
			}
		}
		// The detached back claw copies the front claw's x and y each frame, so it follows the
		// front claw down and up.
		float[] v = clawFront.location.getPosition();
		clawBack.location.moveTo(v[0], v[1], clawBack.location.getZ(), 0.0f, EaseType.CONSTANT);
		if (savingCopter != null) {
			// Counts down the 1 s glide set in handleEvent before the save proper begins.
			glowTimer -= dt;

			if (glowTimer <= 0.0f) {
				// saveTimer equal to saveDuration marks the first tick of a save. It is
				// decremented right after this block and reset only when the save ends, so this
				// setup runs once per save.
				if (saveTimer == saveDuration) {
					//begin saving
					savingCopter.setHeightLock(true);
					// The save meter sits on layer 10000, which is tagged no_glow.
					Engine.scene.getLayer(10000).addTag("no_glow");
					SaveMeter saveMeter = new SaveMeter("save_meter",
							saveTimer);
					saveMeter.location.set(location.getX(), location.getY()-16.0f, 10000.0f);
					Engine.scene.add(saveMeter);
					//
					electricEffect = DrawableObject.create("electric_effect");
					electricEffect.graphics.setAsset(Asset.load(
							"gfx/effect/rotating_electricity_blue"));
					electricEffect.location.set(savingCopter.location.getX(),
							savingCopter.location.getY()-8.0f,
							savingCopter.location.getZ()+10.0f);
					// The electric effect pops to scale 1.5 and reverses when finished; the blue
					// ring repeats a growth from 0.5 to 1 but is set invisible.
					electricEffect.scale.scaleTo(1.5f, 1.5f, 0.125f,
							EaseType.ELASTICOUT);
					electricEffect.scale.tween.finishPolicy = FinishPolicy2.REVERSE;
					Engine.scene.add(electricEffect);
					//
					blueRing = DrawableObject.create("blue_ring");
					blueRing.graphics.setAsset(Asset.load(
							"gfx/effect/blue_ring"));
					blueRing.location.set(savingCopter.location.getX(),
							savingCopter.location.getY()-8.0f, -0.49f);
					blueRing.scale.setScale(0.5f, 0.5f);
					blueRing.scale.scaleTo(1.0f, 1.0f, 0.15f, EaseType.CONSTANT);
					blueRing.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
					blueRing.isInvisible = true;
					Engine.scene.add(blueRing);
					//
					glowEffect = DrawableObject.create("glow");
					glowEffect.graphics.setAsset(Asset.load(
							"gfx/effect/savepoint_glow"));
					// The glow goes just past this point's graphic in y: half of each height minus
					// 4. With y 500, heights 128 and 64 it lands at 500 - 64 - 32 + 4 = 408.
					glowEffect.location.set(location.getX(), location.getY()-graphics.getHeight()/2-
							glowEffect.graphics.getHeight()/2+4.0f,
							location.getZ()-1.0f);
					glowEffect.scale.setScale(0.6f, 1.0f);
					glowEffect.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
					glowEffect.color.fadeTo(1.0f, 1.0f, 1.0f, 0.85f, 2.0f,
							EaseType.EASEOUT);
					Engine.scene.add(glowEffect);
					//
					glowRing = DrawableObject.create("glow_ring");
					glowRing.graphics.setAsset(Asset.load(
							"gfx/effect/glow_ring"));
					glowRing.scale.setScale(0.6f, 1.0f);
					glowRing.location.set(location.getX(), location.getY()-
							graphics.getHeight()/2-
							glowRing.graphics.getHeight()/2, location.getZ()-1.0f);
					// The ring travels 300 units in y while fading over 0.2 s and repeats; a
					// second ring 64 units off is attached as its child.
					glowRing.location.moveTo(location.getX(), location.getY()-300.0f,
							glowRing.location.getZ(),
							0.2f, EaseType.CONSTANT);
					glowRing.location.tween.finishPolicy = FinishPolicy2.REPEAT;
					glowRing.color.fadeTo(1.0f, 1.0f, 1.0f, 0.0f, 0.2f,
							EaseType.EXPOIN);
					glowRing.color.tween.finishPolicy = FinishPolicy2.REPEAT;
					Engine.scene.add(glowRing);
					//
					DrawableObject glowRing2 =
						DrawableObject.create("glow_ring_2");
					glowRing2.graphics.setAsset(Asset.load(
							"gfx/effect/glow_ring"));
					glowRing2.location.set(0.0f, 64.0f);
					glowRing.addChild(glowRing2);
					//start animating the claws
					clawFront.graphics.currentSprite.seekFrame(0);
					clawBack.graphics.currentSprite.seekFrame(0);
					//play the sound effect
					SoundPlayer.play2(SoundPlayer.create("savepoint_spin",
							Asset.load("snd/sfx/savepoint_spin")));
					//
					float totalEnergy = 200.0f;
					ArrayList<Integer> texts = new ArrayList<Integer>();
					ArrayList<Integer> othertexts = new ArrayList<Integer>();
					int numToCharge = 0;
					for (int i = 0; i < LevelManager.mocopterCosts.size();
							++i) {
						float d = LevelManager.mocopterCosts.get(i);
						System.err.println(LevelManager.mocopterTypes.get(i)
								+ " energy: " + d);
						// Entries equal to -1 are skipped, as are copters at 100 or more; the rest
						// are counted and their indices kept in othertexts.
						if (d != -1 && d < 100.0f) {
							++numToCharge;
							othertexts.add(i);
						}
					}
					ArrayList<Integer> remaining = new ArrayList<Integer>(othertexts);
					if (numToCharge > 0) {
						// A 200-energy pool is shared out. A copter whose deficit is below 200
						// divided by the count is filled completely and its deficit is taken from
						// the pool. The rest of the pool is split evenly among the others, capped
						// at 100. For costs 90, 0, 0, 0 the threshold is 50: the first needs 10
						// and is filled, leaving 190 for three copters, which reach about 63.3.
						// The threshold is computed once from the starting count.
						float energyThreshold = totalEnergy/
												((float)numToCharge);
						System.err.println("NUM TO CHARGE: " + numToCharge);
						System.err.println("ENERGY THRESHOLD: " +
								energyThreshold);
						for (Integer n : othertexts) {
							float c = (100.0f -
								LevelManager.mocopterCosts.get(n)); 
							if (c < energyThreshold) {
								texts.add(n);
								totalEnergy -= (100.0f -
										LevelManager.mocopterCosts.get(n));
								--numToCharge;
								remaining.remove(n);
							}
						}
						float assignedEnergy = 0.0f;
						// If every copter was filled, assignedEnergy stays 0.
						if (numToCharge > 0) {
							assignedEnergy = totalEnergy/
												((float)numToCharge);
							System.err.println("WILL DISTRIBUTE " +
								totalEnergy + " AMONG " + numToCharge +
								" COPTERS");
						}
						// This snapshot of the energies before recharging lets the display tween
						// each item from its old value to its new one.
						ArrayList<Float> origEnergies = new ArrayList<Float>(
								LevelManager.mocopterCosts);
						for (Integer n : othertexts) {
							if (texts.contains(n)) {
								LevelManager.mocopterCosts.set(n, 100.0f);
								System.err.println("RECHARGED " +
									LevelManager.mocopterTypes.get(n) +
									" FULLY");
							} else {
								float newE = LevelManager.mocopterCosts.get(n);
								newE += assignedEnergy;
								if (newE > 100.0f) {
									newE = 100.0f;
								}
								LevelManager.mocopterCosts.set(n, newE);
								System.err.println("RECHARGED " +
									LevelManager.mocopterTypes.get(n) +
									" TO " + newE);
							}
						}
						Event.send(new Event(null,
							EventType.GAME, "refresh_energy_meter"));
						//now display
						if (othertexts.size() > 0) {
							//display those that have encountered an increase
							float the_time = 0.0f;
							ArrayList<CopterMenuItem> items =
								new ArrayList<CopterMenuItem>();
							int chained = 0;
							// One menu item is made for each index whose entry no longer matches
							// the snapshot. It starts invisible 200 units above the point at z
							// 3000, with a disabled t_kill trigger that removes it once its fade
							// finishes.
							for (int i = 0; i < origEnergies.size(); ++i) {
								if (LevelManager.mocopterCosts.get(i) !=
										origEnergies.get(i)) {
									the_time += 1.0f;
									CopterMenuItem copterMenuItem =
										new CopterMenuItem(
												LevelManager.mocopterTypes.get(i).
												toString());
									copterMenuItem.energy.setValue(origEnergies.get(i));
									copterMenuItem.energy.tweenTo(
											LevelManager.mocopterCosts.get(i),
											1.0f, EaseType.CONSTANT);
									copterMenuItem.active = false;
									copterMenuItem.color.setColor(1, 1, 1, 0.0f);
									copterMenuItem.location.set(location.getX(),
										location.getY()-200.0f, 3000.0f);
									items.add(copterMenuItem);
									Engine.scene.add(copterMenuItem);
									copterMenuItem.addTrigger(
										new Trigger("t_kill",
											new Event(copterMenuItem,
													EventType.GAME,
													"reached_target_color"),
											new Event(copterMenuItem,
													EventType.GAME, "kill"),
													Scope.LOCAL));
									copterMenuItem.getTrigger("t_kill").enabled = false;
									// Items are chained. When the previous item's energy tween
									// reaches its target, the new item is enabled, faded in and
									// moved 70 units. The previous item fades out, moves on and
									// has its kill trigger enabled.
									if (chained != 0) {
										items.get(chained-1).addTrigger(
												new Trigger("t_next",
														new Event(items.get(chained-1),
																EventType.GAME,
																"energy_reached_target_value"),
														new Event[] {
														new Event(copterMenuItem,
																EventType.GAME,
																"set_step_enabled",
																Boolean.valueOf(true)),
														//first fade in the new item
														new Event(copterMenuItem,
																EventType.GAME,
																"color.tweenTo",
																new Object[]{
																	1.0f, 1.0f,
																	1.0f,
																	1.0f, 0.5f,
																	EaseType.CONSTANT}),
														new Event(copterMenuItem,
																EventType.GAME,
																"location.tween",
																new Object[] {
																0.0f, -70.0f,
																0.0f,
																0.5f,
																EaseType.CONSTANT}),
														//then move and fade
														//out the old item
														new Event(items.get(chained-1),
																EventType.GAME,
																"color.tweenTo",
																new Object[]{
																	1.0f, 1.0f,
																	1.0f,
																	0.0f, 1.0f,
																	EaseType.CONSTANT}),
														new Event(items.get(chained-1),
																EventType.GAME,
																"location.tween",
																new Object[] {
																0.0f, -70.0f,
																0.0f,
																0.5f,
																EaseType.CONSTANT}),
														//enable the kill trigger
														new Event(items.get(chained-1),
																EventType.GAME,
																"enable_trigger",
																"t_kill")}, Scope.TARGET)
												);
									}
									++chained;
								}
							}
							// Each item shown adds one second, and the save is stretched to that
							// total minus half a second when this is longer; three items give 2.5
							// s instead of the 2 s default.
							if (the_time - 0.5f > saveTimer) {
								saveTimer = the_time - 0.5f;
							}
							// chained equals items.size() here, so items.get(chained-1) is this
							// same last item; it fades out and enables its kill when its tween
							// ends.
							items.get(items.size()-1).addTrigger(
									new Trigger("t_final",
										new Event(items.get(chained-1),
											EventType.GAME,
											"energy_reached_target_value"),
										new Event[] {
											new Event(items.get(items.size()-1),
												EventType.GAME,
												"color.tweenTo",
												new Object[]{
													1.0f, 1.0f, 1.0f, 0.0f, 1.0f,
													EaseType.CONSTANT}),
											new Event(items.get(items.size()-1),
												EventType.GAME,
												"location.tween",
												new Object[] {
													0.0f, -70.0f,
													0.0f,
													0.5f,
													EaseType.CONSTANT}),
											new Event(items.get(items.size()-1),
												EventType.GAME,
												"enable_trigger",
												"t_kill")}, Scope.TARGET));
							// Only the first item is started by hand; the triggers carry the rest
							// of the chain.
							Engine.scene.getLayer(3000.0f).addTag("no_glow");
							items.get(0).active = true;
							items.get(0).color.fadeTo(1, 1, 1, 1.0f, 0.5f,
									EaseType.CONSTANT);
							items.get(0).location.moveBy(0.0f, -70.0f, 0.0f, 0.5f,
								EaseType.CONSTANT);
						}
					}
				}
				//do the rest of the saving event
				saveTimer -= dt;
				// At the end of the save this point becomes the last save and the copter is
				// released but marked respawning. Saved objects are cleared, save_done is
				// broadcast so other points drop isLastSave, and the level objects and the nut and
				// bolt checkpoints are stored.
				if (saveTimer <= 0.0f) {
					isLastSave = true;
					// Resetting to saveDuration re-arms the first-tick check for the next save.
					saveTimer = saveDuration;
					//
					savingCopter.isPinned = false;
					savingCopter.needsUpdate = true;
					savingCopter.isRespawning = true;
					savingCopter.location.tween.reset();
					savingCopter.handleEvent(new Event(savingCopter, EventType.GAME, "refresh_energy_meter"));
					LevelManager.clearSavedObjects();
					Event.send(new Event(this, EventType.GAME,
							"save_done", savingCopter));
					LevelManager.saveLevelObjects();
					LevelManager.saveNutCheckpoint();
					LevelManager.saveBoltCheckpoint();
					//stop saving
					savingCopter = null;
					// The claw sprites go back to frame 0, and the front claw rises over 1 s; the
					// back claw follows through the per-tick copy above.
					clawFront.graphics.currentSprite.jumpToFrame(0);
					clawBack.graphics.currentSprite.jumpToFrame(0);
					clawFront.location.moveTo(clawFront.location.getX(), raisedClawY,
							clawFront.location.getZ(), 1.0f, EaseType.HERMITE);
					SoundPlayer.play2(SoundPlayer.create("savepoint_in",
						Asset.load("snd/sfx/savepoint_in")));
					SoundPlayer.play2(SoundPlayer.create("save_complete",
						Asset.load("snd/sfx/save_complete")));
					// The effects are torn down only when both the electric effect and the ring
					// exist. The glow fades over 0.5 s, and the ring's colour stops repeating so
					// its fade can finish; each then kills itself through its trigger. Clearing
					// the fields makes the next save build new effects.
					if (electricEffect != null && blueRing != null) {
						Engine.scene.remove(electricEffect);
						Engine.scene.remove(blueRing);
						electricEffect = null;
						blueRing = null;
						//
						glowEffect.color.fadeTo(1.0f, 1.0f, 1.0f, 0.0f, 0.5f,EaseType.CONSTANT);
						glowEffect.addTrigger(
							new Trigger("t_kill",
								new Event(glowEffect, EventType.GAME, "reached_target_color"),
								new Event(glowEffect, EventType.GAME, "kill"), Scope.LOCAL));
						glowEffect = null;
						//
						glowRing.color.tween.finishPolicy = FinishPolicy2.NONE;
						glowRing.addTrigger(
							new Trigger("t_kill",
								new Event(glowRing, EventType.GAME, "reached_target_color"),
								new Event(glowRing, EventType.GAME, "kill"), Scope.LOCAL));
						glowRing = null;
					}
					if (Engine.getCurrentScene() instanceof GameplayScene
							&& !LevelManager.skipIntro) {
						// On a gameplay scene with skipIntro off, the lives count is shown 200
						// units above the point, fades over 5 s and is then removed.
						Text formChange = new Text("form_change_text",
							Asset.load("fnt/pixfont16"));
						formChange.location.set(location.getX(), location.getY()-200.0f,
							1000.0f);
						formChange.setText( "LIVES REMAINING: " + LevelManager.startingLives);
						formChange.color.fadeTo(1.0f, 1.0f, 1.0f, 0.0f, 5.0f, EaseType.EXPOIN);
						formChange.addTrigger(new Trigger("kill",
							new Event(formChange, EventType.GAME,
							"reached_target_color"), new Event(formChange,
							EventType.GAME, "kill"), Scope.LOCAL));
						Engine.scene.add(formChange);
					}
				}
			}
		}
		// Arrows show only when the point is neither hidden nor charging. Before the first save
		// they are created 256 units above after arrowDelay seconds and scaled in; removing any
		// save_arrows first keeps a single set in the scene. After a save they shrink over 1 s and
		// remove themselves.
		if (!isHidden && !isCharging) {
			if (!hasSaved) {
				arrowTimer -= dt;
				if (arrowTimer <= 0.0f && arrowsEffect == null
						&& !LevelManager.skipIntro) {
					Engine.scene.removeByName("save_arrows");
					Engine.scene.flush();
					arrowsEffect = DrawableObject.create("save_arrows");
					arrowsEffect.graphics.setAsset(Asset.load("gfx/objects/save"));
					arrowsEffect.location.set(location.getX(), location.getY()-256.0f, -0.3f);
					arrowsEffect.scale.setScale(0.0f, 0.0f);
					arrowsEffect.scale.scaleTo(1.0f, 1.0f, 2.0f,
							EaseType.ELASTICOUT);
					Engine.scene.add(arrowsEffect);
				}
			} else if (arrowsEffect != null) {
				arrowsEffect.scale.scaleTo(0.0f, 0.0f, 1.0f, EaseType.EASEIN);
				arrowsEffect.addTrigger(new Trigger("kill",
					new Event(arrowsEffect, EventType.GAME,
					"reached_target_scale"), new Event(arrowsEffect,
					EventType.GAME, "kill"), Scope.LOCAL));
				arrowsEffect = null;
			}
		}
	}

	/**
	 * Deserialize a save point object.
	 * @param dataName the data file to deserialize
	 * @return the save point
	 */
	private static SavePoint deserializeNew(final String dataName) {
		// Loads a fresh instance from the named data file.
		return load(dataName, null);
	}

	/**
	 * Load data into the object.
	 * @param dataName the file to load
	 * @param object the object to load into
	 * @return the object
	 */
	public static SavePoint load(final String dataName,
			final SavePoint object) {
		DataReader r = new DataReader(dataName);

		// The data must start with the <SavePoint> type tag; on a mismatch an error event is sent,
		// but reading still continues.
		if (!r.readType().equals("<SavePoint>")) {
			//error
			ErrorReport e = ErrorReport.get("data_cast_fail");
			e.addDetail(r.readType() + " =/= <SavePoint>");
			Event.send(null, EventType.ERROR,
					"data_cast_fail", e);
		}

		SavePoint savePoint = null;
		// With no target a new object named obj is made; otherwise the given one is filled in
		// place.
		if (object == null) {
			savePoint = new SavePoint("obj");
		} else {
			savePoint = object;
		}

		// Keys are read in file order. is_hidden and is_last_save set flags, base deserializes the
		// Actor part from the next token, and deserialize_action passes the next token on; any
		// other key is skipped.
		while (r.hasNext()) {
			String s = r.next();
			if (s.equals("is_hidden")) {
				savePoint.isHidden = r.readBoolean();
			} else if (s.equals("is_last_save")) {
				savePoint.isLastSave = r.readBoolean();
			} else if (s.equals("base")) {
				Actor.deserialize(r.next(), savePoint);
			} else if (s.equals("deserialize_action")) {
				savePoint.deserializeAction("<SavePoint>", r.next());
			}
		}

		return savePoint;
	}

	///@see com.dranotec.engine.Copyable#copy()
	@Override
	public final Copyable copy() {
		// Builds a new instance with the same name and fills it through copyInto.
		SavePoint e = new SavePoint(name);
		return copyInto(e);
	}

	///@see com.dranotec.engine.Copyable#copyInto(com.dranotec.engine.Copyable)
	@Override
	public final Copyable copyInto(Copyable o) {

		if (o == null) {
			o = new SavePoint(new String(name));
		}

		SavePoint e = (SavePoint)o;

		// Actor state is copied first, so the copy's own save_sensor child can be found by name
		// below instead of reusing this sensor.
		super.copyInto(e);

		e.isLastSave = isLastSave;
		e.hasSaved = hasSaved;


		e.saveSensor = (Body)e.findByName(
				"save_sensor");
		// update() detaches the back claw from this actor, so a copy gets a fresh claw_back child
		// at the front claw's x and y, as it was before update() ran.
		if (clawBack != null) {
			DrawableObject c = (DrawableObject)clawBack.copy();
			c.name = "claw_back";
			c.location.set(clawFront.location.getX(), clawFront.location.getY());
			e.addChild(c);
		}

		// Only these flags and the charge count carry over; the timers keep their constructor
		// values.
		e.isHidden = isHidden;
		e.isCharging = isCharging;
		e.chargesLeft = chargesLeft;
		e.isActivated = isActivated;

		return e;
	}

	///@see com.dranotec.engine.Copyable#clone()
	@Override
	public final Object clone() {
		// Delegates to copy(), so a clone is a full SavePoint copy.
		return copy();
	}
}
