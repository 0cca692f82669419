/*
 * Sets up, runs and tears down one game level, keeping all of its state in static fields. init
 * prepares the counters, the mocopter type and cost lists and the effect assets. resetLevelState
 * rebuilds the collision stages, reads the save entry for the level and loads the level asset,
 * turning each item into collision bodies, rooms, cutscenes, move paths, tile drawers or palette
 * effects according to its z layer. During play, recordNut and recordBolt count collectibles, and
 * saveLevelObjects and restoreLevelObjects keep checkpoint copies of actors. cleanup files the
 * collected LevelStats once per init. init must run before resetLevelState, and resetLevelState
 * before recordNut or recordBolt, because those use levelData.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ControllerType;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FileUtil;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.FixedGridTileLayer;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.HandlePolicy;
import com.dranotec.engine.InputManager;
import com.dranotec.engine.LayerEffect;
import com.dranotec.engine.Line;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Path;
import com.dranotec.engine.PathNode;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.SourceMatch;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.Symbol;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Tween;
import com.dranotec.engine.World;
import com.dranotec.actor.Actor;
import com.dranotec.a.collision.CollisionGate;
import com.dranotec.a.collision.CollisionResolver;
import com.dranotec.a.collision.GridBroadPhase;
import com.dranotec.a.collision.PhaseMode;
import com.dranotec.a.collision.ResolutionMode;
import com.dranotec.heli_robo.objects.AcidPool;
import com.dranotec.heli_robo.objects.Bolt;
import com.dranotec.heli_robo.objects.Junk;
import com.dranotec.heli_robo.objects.Nut;
import com.dranotec.heli_robo.objects.Spawner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;

public final class LevelManager {
	/**
	 * Level path read by resetLevelState. init points it at the title level, and resetLevelState
	 * overwrites it with manualLevel whenever that is set.
	 */
	public static String currentLevel;
	/**
	 * When non-null, takes precedence over currentLevel in getCurrentLevel and resetLevelState,
	 * and keeps resetLevelState from looking up the title in the world map.
	 */
	public static String manualLevel = null;
	/**
	 * Chooses the button labels in replaceControlNames. init sets KEYBOARD unless "-controller" is
	 * among the engine arguments.
	 */
	public static InputType controlScheme;
	/**
	 * Receives one LevelStats entry per level loaded plus the final one in cleanup, which
	 * serialises all of them.
	 */
	private static AnalyticsCollector levelSaver;
	/**
	 * Stats for the level now loaded. resetLevelState hands the previous value to levelSaver
	 * before replacing it. It is null until the first load, so recordNut, recordBolt and
	 * restoreLevelObjects need a load first.
	 */
	private static LevelStats levelData;
	/**
	 * Set by cleanup so that later calls return at once. init clears it and starts a fresh
	 * collector.
	 */
	private static boolean cleanedUp;
	/**
	 * When true, resetLevelState shows no title card, ignores saved collectible positions and
	 * marks the new LevelStats as completed.
	 */
	public static boolean skipIntro = false;
	/**
	 * Replaces the default ATMOCOPTER type that resetLevelState creates on each load.
	 */
	public static MocopterType startMocopter;
	
	private static GridBroadPhase detectorA;
	private static GridBroadPhase detectorB;
	private static float floatA;
	private static float floatB;
	private static float floatC;
	private static float floatD;

	/**
	 * Copies of tagged actors taken at the last checkpoint. restoreLevelObjects copies them again,
	 * so these templates stay unchanged across repeated restores.
	 */
	private static ArrayList savedObjects;
	/**
	 * Nut count at the last checkpoint, which restoreLevelObjects reapplies.
	 */
	private static int savedNutCount;
	private static int savedBoltCount;
	
	private static ArrayList unusedListA;
	private static ArrayList unusedListB;
	/**
	 * Room name of the first mocopter at the last saveLevelObjects call. restoreLevelObjects
	 * re-enables this room.
	 */
	private static String levelName;
	
	public static void init() {
		currentLevel = "dat/lvl/title_000";

		// The entries collected so far stay until they are written (cleanup).
		if (levelSaver == null || cleanedUp) {
			levelSaver = new AnalyticsCollector();
		}
		// Clearing the flag lets the next cleanup run again.
		cleanedUp = false;
		controlScheme = InputType.KEYBOARD;

		// The engine argument list decides the scheme once, here. replaceControlNames then reads
		// it each time it is called.
		if (Engine.args.contains("-controller")) {
			controlScheme = InputType.CONTROLLER;
		}

		savedObjects	 = new ArrayList();
		savedNutCount	 = 0;
		levelTitle = "";
		levelSubtitle = "";
	
	// Counters start at zero and the position lists start empty. resetLevelState replaces the
	// lists when the save data has entries for the level.
	nutCount 	 		   = 0;
	boltCount 	 		   = 0;
	nutTotal 	 		   = 0;
	nutPositions 		   = new ArrayList();
	boltPositions 		   = new ArrayList();
	
	// The nine types are added in a fixed order. mocopterCosts is filled in parallel, one cost of
	// 100 per index, so both lists end with nine entries.
	mocopterTypes = new ArrayList();
	mocopterTypes.add(MocopterType.ATMOCOPTER);
	mocopterTypes.add(MocopterType.QUICKMOCOPTER);
	mocopterTypes.add(MocopterType.SLOWMOCOPTER);
	mocopterTypes.add(MocopterType.FATMOCOPTER);
	mocopterTypes.add(MocopterType.JUNKMOCOPTER);
	mocopterTypes.add(MocopterType.HIVEMOCOPTER);
	mocopterTypes.add(MocopterType.HOTMOCOPTER);
	mocopterTypes.add(MocopterType.BLASTMOCOPTER);
	mocopterTypes.add(MocopterType.STORMOCOPTER);	  
	  
	mocopterCosts = new ArrayList();
	
	for (int a = 0; a < mocopterTypes.size(); a++) {
		mocopterCosts.add(100.0f);
	}
	
	// Lives start at defaultLives, which is 2 unless changed elsewhere.
	startingLives = defaultLives;
	levelStarted = false;
	
	// Effect graphics are loaded up front, before any level needs them.
	Asset.load("gfx/effect/explosion2");
	Asset.load("gfx/effect/explosion2_small");
	Asset.load("gfx/effect/purple_explosion_small");
	Asset.load("gfx/effect/warp");
	}
	
	/**
	 * Looping sound stops before the transition. The effect is added and flushed before
	 * CollisionSystem.clear().
	 */
	public static void startTransition(Sprite sprite, boolean deleteOnComplete, boolean level) {
    	SoundPlayer.stopLoopingSfx();

    	TileTransition effect;

    	// The level flag is passed unchanged to TileTransition.
    	effect = new TileTransition(Engine.getCurrentScene(), sprite, level);
	    effect.deleteOnComplete = deleteOnComplete;
	    Engine.scene.add(effect);
		Engine.scene.applyChanges();
		// registerCollisionRules starts with this same clear, so the collision setup comes back
		// only when resetLevelState runs for the next level.
		CollisionSystem.clear();
	}

	/**
	 * Follows the same order as startTransition: stop the looping sound, add the effect and flush
	 * it, then clear collisions. It uses a zooming FadeTransition of length 1.5 with hermite
	 * easing instead of the tile effect.
	 */
	public static void startZoomTransition(Sprite sprite, boolean deleteOnComplete) {
    	SoundPlayer.stopLoopingSfx();

    	FadeTransition effect;

    	effect = new FadeTransition(Engine.getCurrentScene(), sprite, 1.5f, EaseType.HERMITE);
	 	effect.zoom = true;
	    effect.deleteOnComplete = deleteOnComplete;
	    Engine.scene.add(effect);
		Engine.scene.applyChanges();
		CollisionSystem.clear();
	}

	//=============================================================================
	//
	// All of the following static fields and functions deal with static level
	// state and level objects on the physics world.
	//
	//=============================================================================
	private static int nutCount;
	/**
	 * Number of "nut" objects in the loaded level. resetLevelState counts each one, including
	 * ghosted nuts.
	 */
	private static int nutTotal;

	private static int boltCount;
	private static int boltTotal;

	/**
	 * One float[]{x, y} per collected nut. resetLevelState seeds it from the save entry, and
	 * recordNut appends to it.
	 */
	private static ArrayList nutPositions;
	private static ArrayList boltPositions;
	public static ArrayList<MocopterType> mocopterTypes;
	/**
	 * Indexed in parallel with mocopterTypes.
	 */
	public static ArrayList<Float> mocopterCosts;

	public static int startingLives;
	public static int defaultLives = 2;
	/**
	 * Cleared by init and resetLevelState.
	 */
	public static boolean levelStarted = false;

	/**
	 * Replaces %TOKEN% placeholders with labels for the current input scheme. For example, "Press
	 * %GRAB%" on keyboard becomes "Press [SPACEBAR]". With a controller that is neither XBOX360
	 * nor PS4, the plain words such as GRAB are used. Both %SHOOT% and %FIRE% map to the fire
	 * label. No label contains a percent sign, so the order of the replace calls does not change
	 * the result.
	 */
	public static String replaceControlNames(String str) {
        String boost	 = "BOOST";
        String fire 	 = "SHOOT";
        String special = "SPECIAL";
        String grab		 = "GRAB";
        String hMove	 = "HMOVE";
        String vMove	 = "VMOVE";
        String selectKey = "MENU";

        if (controlScheme == InputType.KEYBOARD) {
        	boost  	  = "[A]";
        	fire   	  = "[S]";
        	special	  = "[C]";
        	grab	  = "[SPACEBAR]";
        	hMove  	  = "[LEFT / RIGHT ARROWS]";
        	vMove  	  = "[UP ARROW]";
        	selectKey = "[ENTER]";
        } else if (controlScheme == InputType.CONTROLLER) {
        	if (InputManager.getControllerType(0) == ControllerType.XBOX360) {
              	boost  	  = "[A]";
               	fire   	  = "[X]";
               	special	  = "[Y]";
               	grab	  = "[B]";
               	hMove  	  = "[LEFT STICK]";
               	vMove  	  = "[RT]";
              	selectKey = "[START]";
        	} else if (InputManager.getControllerType(0) == ControllerType.PS4) {
               	boost  	  = "[X]";
               	fire   	  = "[SQUARE]";
               	special	  = "[TRIANGLE]";
               	grab	  = "[CIRCLE]";
               	hMove  	  = "[LEFT STICK]";
               	vMove  	  = "[R2]";
              	selectKey = "[OPTIONS]";
        	}
        }

        return str.replace("%BOOST%",  boost)
        		  .replace("%SHOOT%",  fire)
        		  .replace("%FIRE%",   fire)
        		  .replace("%SPECIAL%",special)
        		  .replace("%GRAB%",   grab)
        		  .replace("%HMOVE%",  hMove)
        		  .replace("%VMOVE%",  vMove)
        		  .replace("%MENU%",   selectKey);
	}

	public static int getNutCount() { return nutCount; }
	
	/**
	 * Ghost nuts, which resetLevelState creates for positions already in the save entry, add
	 * nothing. A counted nut updates levelData and stores the nut's x together with its base y.
	 */
	public static void recordNut(Nut nut) {
		if (nut.isGhost() == false) {
			nutCount++;
			levelData.setNutsCollected(nutCount);
			nutPositions.add(new float[] {nut.location.getX(), nut.getBaseY()});
		}
	}
	
	public static int getNutTotal() { return nutTotal; }
	
	/**
	 * Records the count that restoreLevelObjects will reset nutCount to.
	 */
	public static void saveNutCheckpoint() {
		savedNutCount 	 = nutCount;
		new ArrayList(nutPositions);
	}
	
	public static ArrayList getNutPositions() { return nutPositions; }
	
	public static int getBoltCount() { return boltCount; }
	
	/**
	 * Works like recordNut, but for bolts: ghosts are skipped, and real pickups bump the count,
	 * update levelData and store x with base y.
	 */
	public static void recordBolt(Bolt bolt) {
		if (bolt.getGhost() == false) {
			boltCount++;
			levelData.setBoltsCollected(boltCount);
			boltPositions.add(new float[] {bolt.location.getX(), bolt.getBaseY()});
		}
	}
	
	public static int getBoltTotal() { return boltTotal; }
	
	/**
	 * Records the count that restoreLevelObjects will reset boltCount to.
	 */
	public static void saveBoltCheckpoint() {
		savedBoltCount	 = boltCount;
		new ArrayList(boltPositions);
	}
	
	public static ArrayList getBoltPositions() { return boltPositions; }

	public static String getLevelName() { return levelName; }
	
	public static void clearSavedObjects() {
		savedObjects.clear();
	}
	
	/**
	 * Snapshots every scene actor tagged throw_level_object_save_event into savedObjects.
	 * resetLevelState puts that tag on each actor from the level asset. The method appends without
	 * clearing, so clearSavedObjects is needed to start a fresh snapshot. It reads the room from
	 * Mocopter.instances.get(0), so at least one mocopter must exist.
	 */
	public static void saveLevelObjects() {
		ArrayList objectList;
		DrawableObject object;

		objectList = Engine.scene.getObjectsOfType("BoltObject:DrawableObject:Actor", false);

		for (Iterator it = objectList.iterator(); it.hasNext();) {
			object = (DrawableObject)it.next();
			
			if (object.hasTag("throw_level_object_save_event") == true) {
				saveObjectCopy((Actor)object);
			}
		}

		levelName = Mocopter.instances.get(0).getRoomName();
	}
	
	/**
	 * Spawner.preserveId is raised only around the copy and lowered right after it.
	 */
	private static void saveObjectCopy(Actor object) {
		Spawner.preserveId = true;
		savedObjects.add((Actor)object.copy());
		Spawner.preserveId = false;
	}
	
	/**
	 * Replaces the current tagged actors with fresh copies of the checkpoint snapshot, then resets
	 * the nut and bolt counts to the checkpoint values. room_deregister is sent before the removal
	 * is flushed. room_register and level_objects_restored are sent after the new copies are
	 * flushed into the scene.
	 */
	public static void restoreLevelObjects() {
		// preserveId stays raised for both the copies made below and the scene additions, and is
		// lowered only after the restore events.
		Spawner.preserveId = true;
		ArrayList objectList;
		DrawableObject object;
		
		ArrayList removedObjects = new ArrayList();
		
		objectList = Engine.scene.getObjectsOfType("BoltObject:DrawableObject:Actor", false);
		
		for (Iterator it = objectList.iterator(); it.hasNext();) {
			object = (DrawableObject)it.next();

			// Each tagged object is destroyed, removed from the scene and marked inactive. The
			// collected list goes out with room_deregister.
			if (object.hasTag("throw_level_object_save_event") == true) {
				removedObjects.add(object);
				object.destroy();
				Engine.scene.remove(object);
				object.active = false;
			}
		}

		Event.send(new Event(null, EventType.GAME, "room_deregister", removedObjects));

		Engine.scene.applyChanges();

		ArrayList restoredObjects = new ArrayList();
		
		// Copying the templates again keeps savedObjects untouched, so the same checkpoint can be
		// restored any number of times.
		for (Iterator it = savedObjects.iterator(); it.hasNext();) {
			restoredObjects.add((Actor)((Actor)it.next()).copy());
		}

		for (Iterator it = restoredObjects.iterator(); it.hasNext();) {
			Engine.scene.add((Actor)it.next());
		}
		
		Engine.scene.applyChanges();
		
		Event.send(new Event(null, EventType.GAME, "room_register", restoredObjects));
		Event.send(new Event(null, EventType.GAME, "level_objects_restored", restoredObjects));

		Spawner.preserveId = false;
		
		// Counts come from the last saveNutCheckpoint and saveBoltCheckpoint calls, or from init's
		// zero for nuts if none was made.
		nutCount = savedNutCount;		
		boltCount = savedBoltCount;
		levelData.setNutsCollected(nutCount);
		levelData.setBoltsCollected(boltCount);
		
		// room_disable goes out first, so that showRoomObjects can then re-enable the room
		// recorded in levelName.
		Event.send(new Event(null, EventType.GAME, "room_disable"));
		
		showRoomObjects(levelName);
	}
	
	/**
	 * Rebuilds the collision pipeline from scratch. Stage objects are linked into chains through
	 * their next fields, and one stage of each chain is handed to CollisionSystem.addStage. The
	 * groups are then registered and rules added for pairs of groups. Every group named in an
	 * addRule call is registered above it. resetLevelState calls this on every level load.
	 */
	private static void registerCollisionRules() {
		CollisionSystem.clear();

		// each chain of stages is registered through its first stage
		new GridBroadPhase(PhaseMode.DETECT, 1024.0f);

		CollisionResolver resolverA;
		CollisionResolver filterA;
		CollisionGate		 gateA;

		resolverA = new CollisionResolver(PhaseMode.DETECT);
		filterA   = new CollisionResolver	 (PhaseMode.DETECT);

		com.dranotec.heli_robo.CollisionResolver resolver = new com.dranotec.heli_robo.CollisionResolver(PhaseMode.DETECT);

		gateA	  = new CollisionGate	 (PhaseMode.DETECT);

		SlopeCollisionResolver slopeResolver = new SlopeCollisionResolver(PhaseMode.RESOLVE);

		// resolverA and filterA both feed the same resolver. It passes on to gateA and then to the
		// slope resolver, which also keeps a reference back to gateA.
		resolverA.next = resolver;
		filterA.next   = resolver;
		resolver.next 	= gateA;
		gateA.next	   	= slopeResolver;
		slopeResolver.gate = gateA;
		
		CollisionSystem.addStage(resolverA);

		// gateA is switched active explicitly after its chain has been added.
		gateA.active = true;

		GridBroadPhase detectorB;
		CollisionResolver	 filterB;
		CollisionGate	 gateB;

		detectorB 	 = new GridBroadPhase(PhaseMode.DETECT, 1024.0f);
		filterB 	 = new CollisionResolver (PhaseMode.DETECT);
		gateB 	 	 = new CollisionGate   (PhaseMode.DETECT);

		detectorB.next 	= filterB;
		filterB.next 		= gateB;

		CollisionSystem.addStage(filterB);

		CollisionResolver resolverC;
		CollisionResolver	 filterC;
		CollisionGate	 gateC;

		resolverC = new CollisionResolver(PhaseMode.DETECT);
		filterC   = new CollisionResolver	(PhaseMode.DETECT);
		gateC 	  = new CollisionGate   (PhaseMode.DETECT);

		resolverC.next = filterC;
		filterC.next 	= gateC;

		CollisionSystem.addStage(filterC);

		GridBroadPhase detectorG;
		CollisionResolver	 filterG;
		CollisionGate	 gateG;

		detectorG = new GridBroadPhase(PhaseMode.DETECT, 1024.0f);
		filterG   = new CollisionResolver	(PhaseMode.DETECT);
		gateG 	  = new CollisionGate   (PhaseMode.DETECT);

		detectorG.next = filterG;
		filterG.next 	= gateG;

		CollisionSystem.addStage(filterG);

		GridBroadPhase detectorH;
		CollisionResolver	 filterH;
		CollisionGate	 gateH;

		detectorH = new GridBroadPhase(PhaseMode.DETECT, 1024.0f);
		filterH   = new CollisionResolver	(PhaseMode.DETECT);
		gateH 	  = new CollisionGate   (PhaseMode.FULL);

		detectorH.next = filterH;
		filterH.next 	= gateH;

		CollisionSystem.addStage(filterH);

		GridBroadPhase detectorD;
		CollisionResolver	 filterD;
		SegmentCollisionSolver	 gateD;

		// This chain uses a cell size of 4096 instead of 1024, and ignored is set on each of its
		// three stages.
		detectorD = new GridBroadPhase(PhaseMode.DETECT, 4096.0f);
		detectorD.ignored = true;
		filterD   = new CollisionResolver  (PhaseMode.DETECT);
		filterD.ignored = true;
		gateD 	  = new SegmentCollisionSolver (PhaseMode.FULL);
		gateD.ignored   = true;

		detectorD.next = filterD;
		filterD.next 	= gateD;

		CollisionSystem.addStage(filterD);

		GridBroadPhase detectorE;
		CollisionResolver	 filterE;
		CollisionGate	 gateE;

		detectorE = new GridBroadPhase(PhaseMode.DETECT, 1024.0f);
		filterE   = new CollisionResolver  (PhaseMode.DETECT);
		gateE 	  = new CollisionGate   (PhaseMode.FULL);

		// Only this chain's resolver is marked exclusive.
		filterE.exclusive 	= true;
		detectorE.next = filterE;
		filterE.next 	= gateE;
		CollisionSystem.addStage(filterE);

		GridBroadPhase detectorF;
		CollisionResolver	 filterF;

		detectorF = new GridBroadPhase(PhaseMode.DETECT, 1024.0f);
		filterF   = new CollisionResolver  (PhaseMode.DETECT);

		detectorF.next = filterF;
		CollisionSystem.addStage(filterF);

		CollisionResolver sensorStage;
		CollisionGate	 sensorGate;

		// The sensor chain has the same shape as the first one: a stage feeding a resolver, a gate
		// and a slope resolver that links back to the gate.
		new GridBroadPhase(PhaseMode.DETECT, 1024.0f);
		sensorStage = new CollisionResolver(PhaseMode.DETECT);

		com.dranotec.heli_robo.CollisionResolver sensorResolver = new com.dranotec.heli_robo.CollisionResolver(PhaseMode.DETECT);

		sensorGate   = new CollisionGate	(PhaseMode.DETECT);

		SlopeCollisionResolver sensorSlope = new SlopeCollisionResolver(PhaseMode.RESOLVE);

		sensorStage.next = sensorResolver;
		sensorResolver.next = sensorGate;
		
		sensorGate.next   	= sensorSlope;
		sensorSlope.gate 	= sensorGate;

		CollisionSystem.addStage(sensorStage);

		// All groups are registered before the first addRule that names them.
		CollisionSystem.registerGroup("player");
		CollisionSystem.registerGroup("joint");
		CollisionSystem.registerGroup("camera");
		CollisionSystem.registerGroup("camera_bounds");
		CollisionSystem.registerGroup("free_cam");
		CollisionSystem.registerGroup("attack");
		CollisionSystem.registerGroup("grabber");
		CollisionSystem.registerGroup("grabbable");
		CollisionSystem.registerGroup("actor");
		CollisionSystem.registerGroup("area");
		CollisionSystem.registerGroup("terrain");
		CollisionSystem.registerGroup("terrain_polygons");
		CollisionSystem.registerGroup("enemy");
		CollisionSystem.registerGroup("destructible");
		CollisionSystem.registerGroup("collectible");
		CollisionSystem.registerGroup("projectile");
		CollisionSystem.registerGroup("hazard");
		CollisionSystem.registerGroup("dome");
		CollisionSystem.registerGroup("switch");
		CollisionSystem.registerGroup("acid");
		CollisionSystem.registerGroup("laser");
		CollisionSystem.registerGroup("player_camera_ray");
		CollisionSystem.registerGroup("key");
		CollisionSystem.registerGroup("magnet");
		CollisionSystem.registerGroup("magnet_collection");
		CollisionSystem.registerGroup("claw");
		CollisionSystem.registerGroup("junk_object");
		CollisionSystem.registerGroup("particle");
		
		// Sensor groups pair with their base groups in the rules below, for example player_sensor
		// with player. The hidden-path bodies built in resetLevelState go into player_sensor.
		CollisionSystem.registerGroup("terrain_sensor");
		CollisionSystem.registerGroup("player_sensor");
		CollisionSystem.registerGroup("actor_sensor");
		CollisionSystem.registerGroup("key_sensor");

		// Each rule names two registered groups, a ResolutionMode for each side and an integer
		// value.
		CollisionSystem.addRule("camera", "camera_bounds",
				    ResolutionMode.RESOLVE,
				    ResolutionMode.NONE, 6);

		CollisionSystem.addRule("player", "free_cam",
				    ResolutionMode.RESOLVE,
				    ResolutionMode.RESOLVE, 1);

		CollisionSystem.addRule("dome", "switch",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("claw", "actor",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);
		
		// sensor collision rules
		CollisionSystem.addRule("terrain_sensor", "terrain",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("player_sensor", "player",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);
		
		CollisionSystem.addRule("actor_sensor", "actor",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);
		
		CollisionSystem.addRule("key_sensor", "key",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);
		
		CollisionSystem.addRule("projectile", "actor",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("projectile", "destructible",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("attack", "destructible",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("projectile", "terrain",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("grabber", "actor",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("grabber", "grabbable",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("junk_object", "attack",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.RESOLVE, 1);

		CollisionSystem.addRule("actor", "hazard",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("actor", "enemy",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.RESOLVE, 1);

		// actor against acid is the only rule here with NONE on both sides.
		CollisionSystem.addRule("actor", "acid",
				  ResolutionMode.NONE,
				  ResolutionMode.NONE, 2);

		CollisionSystem.addRule("attack", "enemy",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.RESOLVE, 1);

		CollisionSystem.addRule("attack", "hazard",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.RESOLVE, 1);

		CollisionSystem.addRule("attack", "actor",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.RESOLVE, 1);

		CollisionSystem.addRule("attack", "terrain",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 1);

		// collide actors against terrain
		CollisionSystem.addRule("actor", "terrain",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 0);

		CollisionSystem.addRule("actor", "switch",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 4);		

		CollisionSystem.addRule("player", "collectible",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.RESOLVE, 7);			

		CollisionSystem.addRule("player", "area",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.RESOLVE, 1);

		// particles
		CollisionSystem.addRule("particle", "terrain",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 4);			
		
		// laser detection
		CollisionSystem.addRule("laser", "terrain",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 5);
		
		CollisionSystem.addRule("laser", "actor",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 5);
		
		// player camera ray collision
		CollisionSystem.addRule("player_camera_ray", "terrain_polygons",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 5);
		
		CollisionSystem.addRule("joint", "terrain",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.NONE, 4);

		CollisionSystem.addRule("magnet", "collectible",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.RESOLVE, 7);
		
		CollisionSystem.addRule("magnet_collection", "collectible",
				  ResolutionMode.RESOLVE,
				  ResolutionMode.RESOLVE, 7);
	}
	
	private static String levelTitle;
	private static String levelSubtitle;
	
	/**
	 * Scans the save data's children for a LevelSaveStatus with this id. With no match it returns
	 * a new status that is locked, not cleared and has zero counts. That new status is not added
	 * to the save data here.
	 */
	public static LevelSaveStatus findLevelState(String id) {
		LevelSaveStatus levelState;
		
		for (GameObject obj: (ArrayList<GameObject>)Engine.getSaveData().getChildObjects()) {
			if (obj instanceof LevelSaveStatus) {
				levelState = (LevelSaveStatus)obj;

				if (levelState.levelId.equals(id)) {
					return levelState;
				}
			}
		}
		
		levelState = new LevelSaveStatus();
		levelState.levelId = id;
		levelState.locked = true;
		levelState.cleared = false;
		levelState.nutsCollected = 0;
		levelState.boltsCollected = 0;
		return levelState;
	}
	
	/**
	 * manualLevel wins whenever it is set.
	 */
	public static String getCurrentLevel() {
		if (manualLevel != null) {
			return manualLevel;
		}
		
		return currentLevel;
	}
	
	public static String getLevelTitle() { return levelTitle; }
	public static String getLevelSubtitle() { return levelSubtitle; }
	
	/**
	 * Enables the Room component of the object named room and of every object that findAll returns
	 * for room + "_". The named object must exist, and each of these objects must carry a "room"
	 * component, because the results are used without null checks.
	 */
	public static void showRoomObjects(String room) {
		DrawableObject obj = Engine.scene.findByName(room);
		Room m = (Room)obj.getComponent("room");
		m.enableRoom();
		
		for (DrawableObject obj2: (ArrayList<DrawableObject>)Engine.scene.findAll(room + "_")) {
			m = (Room)obj2.getComponent("room");
			m.enableRoom();
		}
	}
	
	/**
	 * Mirror of showRoomObjects that disables the same set of rooms, under the same conditions.
	 */
	public static void hideRoomObjects(String room) {
		DrawableObject obj = Engine.scene.findByName(room);
		Room m = (Room)obj.getComponent("room");
		m.disableRoom();
		
		for (DrawableObject obj2: (ArrayList<DrawableObject>)Engine.scene.findAll(room + "_")) {
			m = (Room)obj2.getComponent("room");
			m.disableRoom();
		}
	}
	
	/**
	 * Loads the level named by currentLevel, or by manualLevel, into the scene. The order of steps
	 * matters. Counters are zeroed and collision rules rebuilt before any body is added. The save
	 * entry is read before collectibles are placed, so they can be ghosted. The mocopter is added
	 * before the asset is walked, so player_start can move it. Rooms are built only after
	 * applyChanges has put the level objects in the scene.
	 */
	public static void resetLevelState() {
		nutTotal   	   		   = 0;
		nutCount 	   		   = 0;
		boltTotal  	   		   = 0;
		boltCount  	   		   = 0;
		startingLives	       = defaultLives;
		GameObject saveData;
		LevelSaveStatus saveStatus;
		LevelSaveStatus levelState;
		levelStarted 	 	   = false;

        // This runs on every level load, and rebuilds the collision stages and rules from
        // CollisionSystem.clear() up.
        registerCollisionRules();

		// The save entry for currentLevel, if there is one, supplies the counts and position
		// lists. With no entry, the position lists keep whatever they held before this call.
		saveData = Engine.getSaveData();
		saveStatus = null;
		for (GameObject obj: (ArrayList<GameObject>)saveData.getChildObjects()) {
			if (obj instanceof LevelSaveStatus) {
				levelState = (LevelSaveStatus)obj;

				if (currentLevel.equals(levelState.levelId)) {
					saveStatus = levelState;
					break;
				}
			}
		}
		
		if (saveStatus != null) {
			// nutsCollected is used only when collectedNuts is present. Otherwise the count stays
			// at the zero set above and the list starts empty.
			if (saveStatus.collectedNuts != null) {
				nutCount    = saveStatus.nutsCollected;
				nutPositions = new ArrayList(saveStatus.collectedNuts);
			} else {
				nutPositions = new ArrayList();
			}

			if (saveStatus.collectedBolts != null) {
				boltCount    = saveStatus.boltsCollected;
				boltPositions = new ArrayList(saveStatus.collectedBolts);
			} else {
				boltPositions = new ArrayList();
			}
		}

		boolean showIntro = true;
		String levelToLoad = currentLevel;

		// A manual level also becomes currentLevel, so later code in this method and later lookups
		// use it.
		if (manualLevel != null) {
			Logger.log("Setting up manual level: " + manualLevel);
			levelToLoad = manualLevel;
			currentLevel = manualLevel;
		} else {
			Logger.log("Setting up level: " + levelToLoad);	
		}
		
		// The title entry is swapped for a title map named by appending Geometry.randomInt(0,2) to
		// "dat/lvl/title_00". Title maps never get the intro camera move.
		if (levelToLoad.equals("dat/lvl/title_000")) {
			levelToLoad = "dat/lvl/title_00" + Geometry.randomInt(0,2);
			showIntro = false;
		}

		Mocopter.canBoostInput = false;

		// Boost input stays off unless the save data has has_boost_ability equal to the string
		// "true".
		if (saveData.hasProperty("has_boost_ability")) {
			if (Engine.getSaveData().getProperty("has_boost_ability").equals("true")) {
				Mocopter.canBoostInput = true;
			}
		}

		// The previous level's stats are filed before a new LevelStats replaces them. On the first
		// load levelData is null and nothing is filed.
		if (levelData != null) {
			levelSaver.addEntry(levelData);
		}
		
		levelData = new LevelStats(levelToLoad);
		levelData.completed = skipIntro;
		
		Engine.objectCache.clear();
		
		// Earlier mocopters are dropped before one is created for this load.
		Mocopter.instances.clear();
		MocopterType startType = MocopterType.ATMOCOPTER;

		if (startMocopter != null) {
			startType = startMocopter;
		}

		Mocopter.defaultType = startType;
		
		Mocopter mocopter = Mocopter.create(startType);
		// The mocopter sits at the origin until a player_start object moves it.
		mocopter.location.setXY(0.0f, 0.0f);
		Engine.camera.follow(mocopter);
		Engine.scene.add(mocopter);

		Asset asset = Asset.load(levelToLoad);

		World tileMap = null;
		Symbol symbol;
		HashMap symbolsByLayer = new HashMap();
		ArrayList allSymbols = new ArrayList();
		camLinesObject = null;
		
		DrawableObject mapObject;
		Actor mapActor;

		ArrayList terrains = new ArrayList();
		ArrayList hiddenPaths = new ArrayList();
		
		ArrayList allLevelObjects = new ArrayList();
		ArrayList levelObjects = new ArrayList();
		ArrayList roomObjects = new ArrayList();
		
		// Each asset item is one of three kinds. The World tile map is kept. A Symbol is a tile
		// placement, grouped by its z into symbolsByLayer. Any other item is a drawable, which is
		// copied and then handled by its z layer below.
		for (int a = 0; a < asset.size(); a++) {
			if (asset.getItem(a) instanceof World) {
				tileMap = (World)asset.getItem(a);
			} else if (asset.getItem(a) instanceof Symbol) {
				symbol = (Symbol)asset.getItem(a);
				ArrayList symbolList = (ArrayList)symbolsByLayer.get(symbol.z);

				if (symbolList == null) {
					symbolList = new ArrayList();
					symbolsByLayer.put(symbol.z, symbolList);
				}

				symbolList.add(symbol);
				allSymbols.add(symbol);

				// does the scaled tile line up with the 64 pixel grid?
				DrawableObject tileObject = tileMap.find(symbol.id);

				// When the scaled width and height are both multiples of 64, loopCount gets the
				// scaled width in 64-pixel units. For example, width 32 with sx 4 gives 128, so
				// loopCount is 2, provided the scaled height also divides by 64.
				if (((tileObject.graphics.getWidth() * symbol.sx) % 64.0f) == 0 &&
						    ((tileObject.graphics.getHeight() * symbol.sy) % 64.0f) == 0) {
					symbol.loopCount = (int)((tileObject.graphics.getWidth() * symbol.sx) / 64.0f);
					tileObject.graphics.getHeight();
				}
			} else {
				mapObject = (DrawableObject)((DrawableObject)asset.getItem(a)).copy();
				allLevelObjects.add(mapObject);
				levelObjects.add(mapObject);
				
				// Only actors get this tag, so saveLevelObjects and restoreLevelObjects handle
				// only actors that came from the level asset.
				if (mapObject instanceof Actor) {
					mapActor = (Actor)mapObject;
					mapActor.addTag("throw_level_object_save_event");
				}

				// z 64 holds level geometry (the else branch below). z 32 holds the player start
				// and trigger areas, and z 16 can hold acid pools. z 512 and z 1024 hold
				// free-camera areas and cutscenes.
				float layer = mapObject.location.getZ();

				if (layer != 64) {
					if (layer != 32) {
						if (layer == 16) {
							if (mapObject.name.equals("acid")) {
								if (mapObject instanceof ConvexHull) {
									AcidPool pool = new AcidPool((ConvexHull)mapObject);
									Engine.scene.add(pool);
								}
							}
						} 
						
						// Childless objects on layers other than 32 and 64 are set to quickDraw
						// and frozen layout.
						if (mapObject.getChildCount() == 0) {
							mapObject.quickDraw = true;
							mapObject.layoutFrozen = true;
						}
					} else {
						if (mapObject.name.equals("player_start")) {
							mocopter.location.setXY(mapObject.location.getX(), mapObject.location.getY());
							
							// The -startx and -starty arguments override each coordinate
							// separately. The value is the next argument after the flag, parsed as
							// a float, so a missing or non-numeric value throws.
							if (Engine.args.indexOf("-startx") != -1) {
								mocopter.location.setXY(Float.parseFloat(Engine.args.get(Engine.args.indexOf("-startx") + 1)), mocopter.location.getY());
							}
							
							if (Engine.args.indexOf("-starty") != -1) {
								mocopter.location.setXY(mocopter.location.getX(), Float.parseFloat(Engine.args.get(Engine.args.indexOf("-starty") + 1)));
							}

							// The mocopter starts with a velocity of (0, -200).
							mocopter.location.velocity.setXY(0.0f, -200.0f);
							mocopter.refreshArms();
							
							// Only non-title levels pan the camera to the start point.
							if (showIntro == true) {
								Engine.camera.location.moveTo(mapObject.location.getX(), mapObject.location.getY(), 1.0f, 0.0f, EaseType.CONSTANT);
							}
						} else if (mapObject instanceof ConvexHull) {
							Body collisionBody = new Body("area_cbb");
							mapObject.addComponent(collisionBody);
							collisionBody.setShape((ConvexHull)mapObject);
							mapObject.color.set(1.0f, 1.0f, 1.0f, 0.0f);
							CollisionSystem.addBody("area", collisionBody);
						}
					}
					
					// handle nuts
					if (mapObject.name.equals("nut")) {
						nutTotal++;
						
						// disable the nut if we have the data for it
						if (saveStatus != null && saveStatus.collectedNuts != null && skipIntro == false) {
							// check to see if the nut location matches
							for (int b = 0; b < saveStatus.collectedNuts.size(); b++) {
								float[] nutData = (float[])saveStatus.collectedNuts.get(b);

								if (nutData[0] == mapObject.location.getX() && nutData[1] == mapObject.location.getY()) {
									((Nut)mapObject).makeGhost();
								}
							}
						}
					} else if (mapObject.name.equals("bolt")) {
						boltTotal ++;
						
						// disable the bolt if we have the data for it
						if (saveStatus != null && saveStatus.collectedBolts != null && skipIntro == false) {
							// check to see if the bolt location matches
							for (int b = 0; b < saveStatus.collectedBolts.size(); b++) {
								float[] nutData = (float[])saveStatus.collectedBolts.get(b);

								if (nutData[0] == mapObject.location.getX() && nutData[1] == mapObject.location.getY()) {
									((Bolt)mapObject).makeGhost();
								}
							}
						}
					} 
					
					// status_off objects are hidden before the rooms below note what they hide, so
					// entering a room does not show them.
					if (mapObject.name.startsWith("status_off_")) mapObject.isInvisible = true;

					// The key object swaps its sprite: key_grabbed when it is grabbed, and default
					// when it is released or the player respawns. All three triggers are attached
					// to the object, which listens for GAME events.
					if (mapObject.name.equals("dont_forget_the_key")) {
						Event.listen(mapObject, EventType.GAME);
						Trigger swap = new Trigger("grabbed",
												   new Event(null, EventType.GAME, "key_grabbed"),
												   new Event(mapObject, EventType.GAME, "show_sprite", "key_grabbed"),
												   Scope.GLOBAL);
						swap.source = SourceMatch.ANY;
						swap.handlePolicy = HandlePolicy.CATCH;
						swap.repeatCount = -1;
						mapObject.addTrigger(swap);
						swap = new Trigger("released",
								   new Event(null, EventType.GAME, "key_released"),
								   new Event(mapObject, EventType.GAME, "show_sprite", "default"),
								   Scope.GLOBAL);
						swap.source = SourceMatch.ANY;
						swap.handlePolicy = HandlePolicy.CATCH;
						swap.repeatCount = -1;
						mapObject.addTrigger(swap);
						swap = new Trigger("respawn",
								   new Event(null, EventType.GAME, "player_respawn"),
								   new Event(mapObject, EventType.GAME, "show_sprite", "default"),
								   Scope.GLOBAL);
						swap.source = SourceMatch.ANY;
						swap.handlePolicy = HandlePolicy.CATCH;
						swap.repeatCount = -1;
						mapObject.addTrigger(swap);
					}
					
					// Hulls at z 512 are disabled and made transparent. The one named cam_lines is
					// passed to the camera controller later, and the rest become static free_cam
					// bodies.
					if (layer == 512) {
						mapObject.enabled = false;
						mapObject.color.set(1.0f, 1.0f, 1.0f, 0.0f);

						if (mapObject.name.equals("cam_lines")) {
							camLinesObject = (ConvexHull)mapObject;
						} else {
							Body collisionBody = new Body("free_cam_cbb");
							collisionBody.isStatic = true;
							mapObject.addComponent(collisionBody);
							collisionBody.setShape((ConvexHull)mapObject);
							CollisionSystem.addBody("free_cam", collisionBody);
						}
					} else if (layer == 1024) {
						mapObject.enabled = false;
						mapObject.color.set(1.0f, 1.0f, 1.0f, 0.0f);

						if (mapObject.hasAttribute("cutscene_action_0")) {
							Engine.scene.add(new Cutscene(mapObject, mapObject.hasTag("passive")));
						}
					}
					
				} else {
					// disable the level geometry
					mapObject.enabled = false;
					mapObject.color.set(1.0f, 1.0f, 1.0f, 0.0f);

					// Geometry is sorted by name and tag in this priority. A name containing
					// "room" becomes a room hull. Otherwise a camera_bounds tag makes a camera
					// bound, and a name without "nocol" makes solid terrain in both terrain
					// groups. Anything left becomes a hidden-path sensor in player_sensor. So
					// "nocol_room" is a room, not a hidden path.
					if (mapObject.name.indexOf("room") != -1) {
						roomObjects.add((ConvexHull)mapObject);
					} else if (mapObject.hasTag("camera_bounds") == true) {
						Body collisionBody = new Body("camera_bounds_cbb");
						collisionBody.isStatic = true;
						mapObject.addComponent(collisionBody);
						collisionBody.setShape((ConvexHull)mapObject);
						mapObject.color.set(1.0f, 1.0f, 1.0f, 0.0f);
						CollisionSystem.addBody("camera_bounds", collisionBody);
					} else if (mapObject.name.indexOf("nocol") == -1) {
						Body collisionBody = new Body("terrain_cbb");
						collisionBody.isStatic = true;
						mapObject.addComponent(collisionBody);
						collisionBody.setShape((ConvexHull)mapObject);
						CollisionSystem.addBody("terrain", collisionBody);
						CollisionSystem.addBody("terrain_polygons", collisionBody);
						terrains.add(collisionBody);
					} else {
						Body collisionBody = new Body("hidden_path_cbb");
						collisionBody.isStatic = true;
						collisionBody.sensor = true;
						mapObject.addComponent(collisionBody);
						collisionBody.setShape((ConvexHull)mapObject);
						CollisionSystem.addBody("player_sensor", collisionBody);
						hiddenPaths.add(collisionBody);
						terrains.add(collisionBody);
					}
				}
				
				Engine.scene.add(mapObject);
			}
		}
		
		// camLinesObject stays null when the level has no cam_lines hull.
		if (mocopter.getCameraController() != null) {
			mocopter.getCameraController().lineBody = camLinesObject;
		}
		
		// Of the two totals, only the nut total is handed to levelData.
		levelData.setTotalNuts(nutTotal);

		Engine.scene.applyChanges();
		
		// Each room hull gets a Room component, is registered for GAME events, is given the
		// symbols and level objects to manage, and starts disabled. The first hull that contains
		// the mocopter's position becomes the starting room.
		ConvexHull startingRoom = null;
		for (ConvexHull hull: (ArrayList<ConvexHull>)roomObjects) {
			System.err.println("Creating room " + hull.name);
			
			Room room = new Room("room");
			hull.addComponent(room);
			Event.register(room, EventType.GAME);
			room.assignToRoom(allSymbols, allLevelObjects);
			room.disableRoom();
			
			if (startingRoom == null && hull.contains(mocopter.location.getX(), mocopter.location.getY())) {
				startingRoom = hull;
			}
		}
		
		// Every object that findAll returns for the starting room's name has its Room enabled.
		if (startingRoom != null && Engine.scene.findByName(startingRoom.name) != null) {
			for (DrawableObject obj: (ArrayList<DrawableObject>)Engine.scene.findAll(startingRoom.name)) {
				Room m = (Room)obj.getComponent("room");
				m.enableRoom();
			}
		}
		
		// An object with move_path follows the named hull. There is one node per line start at the
		// object's own z, plus a return to the first node when the hull is closed, so a square
		// hull gives 4 nodes, or 5 when closed. Optional attributes set the time (default 1),
		// easing (CONSTANT), finish policy (REPEAT) and starting progress (0). Malformed values
		// throw from parseFloat or valueOf.
		for (DrawableObject obj: (ArrayList<DrawableObject>)levelObjects) {
			if (obj.hasAttribute("move_path") == true) {
				// The hull named by move_path must exist in the scene.
				ConvexHull path = (ConvexHull)Engine.scene.findByName((String)obj.getAttribute("move_path"));
				Path actualPath = new Path();
				
				for (Line l: path.getLines()) {
					float[] position = l.start.toArray();
					actualPath.addNode(new PathNode(new float[] {position[0], position[1], obj.location.getZ()}));
				}
				
				if (path.isClosed() == true) {
					float[] position = path.getLines().get(0).start.toArray();
					actualPath.addNode(new PathNode(new float[] {position[0], position[1], obj.location.getZ()}));
				}
				
				if (path.hasTag("reversed") == true) {
					actualPath.reverse();
				}
				
				float pathTime = 1.0f;
				EaseType pathType = EaseType.CONSTANT;
				FinishPolicy2 pathPolicy = FinishPolicy2.REPEAT;
				float timeOffset = 0.0f;

				if (obj.hasAttribute("move_path_time") == true) {
					pathTime = Float.parseFloat((String)obj.getAttribute("move_path_time"));
				}
				
				if (obj.hasAttribute("move_path_type") == true) {
					pathType = EaseType.valueOf((String)obj.getAttribute("move_path_type"));
				}

				if (obj.hasAttribute("move_path_finish_policy") == true) {
					pathPolicy = FinishPolicy2.valueOf((String)obj.getAttribute("move_path_finish_policy"));
				}

				if (obj.hasAttribute("move_path_time_offset") == true) {
					timeOffset = Float.parseFloat((String)obj.getAttribute("move_path_time_offset"));
				}

				if (obj.location.tween == null) {
					obj.location.tween = new Tween();
				}
				
				obj.location.tween.startPath(actualPath, pathTime, pathType);
				obj.location.tween.finishPolicy = pathPolicy;
				obj.location.tween.progress = timeOffset;
			}
		}

		// Each layer-89 object whose name contains cam_area is paired with the object named
		// cam_loc_ plus the rest of its name. For example, cam_area_3 pairs with cam_loc_3.
		for (DrawableObject obj: Engine.scene.getOrCreateLayer(89.0f).getChildren()) {
			if (obj.name.indexOf("cam_area") != -1) {
				PlayerCameraFollower follower = new PlayerCameraFollower(obj.name, (ConvexHull)obj, Engine.scene.findByName("cam_loc_" + obj.name.replace("cam_area_", "")));
				Engine.scene.add(follower);
			}
		}
		
		// Geometry on layer 64 is hidden from drawing.
		for (DrawableObject obj: Engine.scene.getOrCreateLayer(64.0f).getChildren()) {
			obj.isInvisible = true;
			obj.needsRedraw = true;
		}
		
		// Objects on layer 32 are flagged visible but stay fully transparent, and are culled by
		// bounding box.
		for (DrawableObject obj: Engine.scene.getOrCreateLayer(32.0f).getChildren()) {
			obj.cullable = true;
			obj.usesAabb = true;
			obj.isInvisible = false;
			obj.color.set(1.0f, 1.0f, 1.0f, 0.0f);
		}

		// disable the main geometry step
		for (Float layer: (Set<Float>)symbolsByLayer.keySet()) {
			Engine.scene.getOrCreateLayer(layer).enabled = false;
			System.err.println("Disabled step for layer " + layer);
		}

		Engine.scene.applyChanges();

		// hide the layers found in steps of 0.001 below -0.9
		for (float level = -0.901f; ; level -= 0.001f) {
			DrawableObject obj = Engine.scene.findLayer(level);

			if (obj == null) {
				break;
			}

			obj.isInvisible = true;
		}

		DrawableObject obj;
		// -0.949 is hidden separately, whether or not the stepping loop reached it.
		obj = Engine.scene.findLayer(-0.949f);

		if (obj != null) {
			obj.isInvisible = true;
		}

		Engine.scene.applyChanges();

		// attach a fader to each hidden path that covers the objects inside it
		for (Body body: (ArrayList<Body>)hiddenPaths) {
			ConvexHull hull = (ConvexHull)body.getOwner();
			HiddenPathFader fader = new HiddenPathFader();
			
			for (DrawableObject pathObject: Engine.scene.getOrCreateLayer(1000.0f).getAllDescendants()) {
				if (pathObject.location.getX() < hull.getMaxX() && 
					pathObject.location.getX() > hull.getMinX() &&
					pathObject.location.getY() < hull.getMaxY() &&
					pathObject.location.getY() > hull.getMinY()) {
					System.err.println("FOUND OBJECT");
					fader.hiddenPaths.add(pathObject);
				}
			}
			
			hull.addComponent(fader);
		}
		
		// Palette index for the level. It is a random pick unless the world map supplies one.
		int paletteOffset = PaletteEntity.pickRandomIndex(-1);
		// Title and manual levels skip the world-map lookup, so they keep the random palette and
		// the title strings already set.
		if (levelToLoad.indexOf("title") == -1 && manualLevel == null) {
			WorldMapDescriptor map = (WorldMapDescriptor)Asset.load("dat/worldmap").getItem(0);
			LevelDescriptor level = map.findLevel(currentLevel);
			Logger.log("CURRENT LEVEL " + currentLevel);
			levelTitle = level.getTitle();
			levelSubtitle = level.getSubtitle();
			paletteOffset = level.getPalette();
			
			if (skipIntro == false) {
				// The card slides from y -350 to -400 and fades from black to white with duration
				// 3 on layer 9000.
				TitleCard card = new TitleCard(levelTitle, levelSubtitle, false);
				card.location.setPosition(0.0f, -350.0f, 9000.0f);
				card.location.moveTo(0.0f, -400.0f, 9000.0f, 3.0f, EaseType.EASEOUT);
				card.color.set(0.0f, 0.0f, 0.0f, 1.0f);
				card.color.fadeTo(1.0f, 1.0f, 1.0f, 1.0f, 3.0f, EaseType.EASEOUT);
				Engine.scene.getOrCreateLayer(9000.0f).layerIndex = 1;
				Engine.scene.findLayer(9000.0f).addTag("no_glow");
				Engine.scene.add(card);
			}
		}

		// One FixedGridTileLayer with a 64 grid is made per symbol depth. The drawer at depth 1000
		// carries the level palette.
		for (Float layer: (Set<Float>)symbolsByLayer.keySet()) {
			Logger.log("Adding drawer for layer " + layer);
			
			World map = tileMap;
			ArrayList l = (ArrayList)symbolsByLayer.get(layer);

			FixedGridTileLayer drawer = new FixedGridTileLayer(map, l, 64, 0);

			drawer.location.setPosition(0.0f, 0.0f, layer);

			if (layer == 1000.0f) {
				PaletteEntity paletteAnim = new PaletteEntity("palette_anim");
				paletteAnim.setPalette(paletteOffset);
				drawer.addComponent(paletteAnim);
			}

			// For depths 0.1 and -1, the drawer is moved to depth -123456 on a hidden layer, and
			// its output is captured in a LayerEffect texture. That texture is drawn twice: once
			// by a translucent black shadow object at depth layer - 0.9, and once by a symbol
			// object at the original depth. The shadow is offset by (0, 64) for 0.1 and by (-16,
			// 0) for -1.
			if (layer == 0.1f || layer == -1.0f) {
				float shadowLayer;
				shadowLayer = layer - 0.9f;

				Engine.scene.getOrCreateLayer(shadowLayer).layerIndex = 1;
				DrawableObject shadowObject = DrawableObject.create("shadowfuck");
				shadowObject.location.setPosition(0, 64.0f, shadowLayer);
				shadowObject.color.set(0.0f, 0.0f, 0.0f, 0.3333f);
				
				if (layer == 0.1f) {
					OutlineEntity outline = new OutlineEntity("blah");
					outline.tint.set(0.0f, 0.0f, 0.0f, 0.3333f);
				} else if (layer == -1.0f) {
					shadowObject.location.setPosition(-16.0f, 0.0f, shadowObject.location.getZ());
				}

				LayerEffect effect = new LayerEffect(drawer);
				drawer.addComponent(effect);

				shadowObject.graphics.setAsset(effect.getTexture());
				
				shadowObject.quickDraw = true;
				Engine.scene.add(shadowObject);

				DrawableObject symbolObject = DrawableObject.create("symbol_drawer_" + layer);

				symbolObject.graphics.setAsset(effect.getTexture());
				symbolObject.location.setPosition(0, 0, layer);
				Engine.scene.add(symbolObject);

				Engine.scene.getOrCreateLayer(layer).layerIndex = 1;
				symbolObject.layerIndex = 1;
				symbolObject.quickDraw = true;

				drawer.location.setPosition(0, 0, -123456);

				// A drawOffset of 128 applies only to drawers that render into the captured
				// texture.
				drawer.drawOffset = 128;

				Engine.scene.getOrCreateLayer(-123456).isInvisible = true;
			}
			
			Engine.scene.add(drawer);
		}
		
		// The loop runs for a = -10, -11 and -12, giving each of those layers a palette animation
		// with the level palette.
		for (int a = -10; a >= -12; a--) {
			PaletteEntity paletteAnim = new PaletteEntity("palette_anim");
			paletteAnim.setPalette(paletteOffset);
			Engine.scene.getOrCreateLayer(a).addComponent(paletteAnim);
		}
		
		// Several fixed depths get their own palette component set to the same palette. The layer
		// at 1000 also shifts its hue.
		Engine.scene.getOrCreateLayer(0.1f).addComponent(new PaletteEntity("palette_anim"));
		((PaletteEntity)Engine.scene.findLayer(0.1f).getComponent("palette_anim")).setPalette(paletteOffset);
		
		Engine.scene.getOrCreateLayer(-1.0f).addComponent(new PaletteEntity("palette_anim"));
		((PaletteEntity)Engine.scene.findLayer(-1.0f).getComponent("palette_anim")).setPalette(paletteOffset);

		Engine.scene.getOrCreateLayer(-2.0f).addComponent(new PaletteEntity("palette_anim"));
		((PaletteEntity)Engine.scene.findLayer(-2.0f).getComponent("palette_anim")).setPalette(paletteOffset);

		// Layers 0.2 and 0.3 get fixed three-colour palettes, given as 0–255 components divided by
		// 255, and are tagged no_glow.
		Engine.scene.getOrCreateLayer(0.2f).addComponent(new PaletteEntity("palette_anim",
										     new float[] {13/255.0f, 118/255.0f, 0.0f, 1.0f},
										     new float[] {21/255.0f, 186/255.0f, 0.0f, 1.0f},
										     new float[] {27/255.0f, 239/255.0f, 1/255.0f, 1.0f}));
		Engine.scene.findLayer(0.2f).addTag("no_glow");

		Engine.scene.getOrCreateLayer(0.3f).addComponent(new PaletteEntity("palette_anim",
									         new float[] {118/255.0f, 13/255.0f, 0.0f, 1.0f},
										     new float[] {186/255.0f, 21/255.0f, 0.0f, 1.0f},
										     new float[] {239/255.0f, 27/255.0f, 1/255.0f, 1.0f}));
	    Engine.scene.findLayer(0.3f).addTag("no_glow");

		// Layer 400 gets both a lantern transparency shader and the level palette.
		Engine.scene.getOrCreateLayer(400.0f).addComponent(new LanternTransparencyShader());
		Engine.scene.getOrCreateLayer(400.0f).addComponent(new PaletteEntity("palette_anim"));
		((PaletteEntity)Engine.scene.findLayer(400.0f).getComponent("palette_anim")).setPalette(paletteOffset);
		
		// Layers 399.95 and -0.8 are handled only when they already exist, because
		// getOrCreateLayer would otherwise create them.
		if (Engine.scene.findLayer(399.95f) != null) {
			Engine.scene.getOrCreateLayer(399.95f).addComponent(new LanternTransparencyShader());
		}
		
		if (Engine.scene.findLayer(-0.8f) != null) {
			Engine.scene.getOrCreateLayer(-0.8f).addComponent(new PaletteEntity("palette_anim"));
			((PaletteEntity)Engine.scene.findLayer(-0.8f).getComponent("palette_anim")).setPalette(paletteOffset);
		}
		
		Engine.scene.getOrCreateLayer(-0.9f).addComponent(new PaletteEntity("palette_anim"));
		((PaletteEntity)Engine.scene.findLayer(-0.9f).getComponent("palette_anim")).setPalette(paletteOffset);
		
		Engine.scene.getOrCreateLayer(1000.0f).addComponent(new PaletteEntity("palette_anim"));
		((PaletteEntity)Engine.scene.findLayer(1000.0f).getComponent("palette_anim")).setPalette(paletteOffset);
		((PaletteEntity)Engine.scene.findLayer(1000.0f).getComponent("palette_anim")).shiftHue();
		
		// set up channel toggles
		for (int a = 0; a < 100; a++) {
			ArrayList list = Engine.scene.findAll("status_off_" + a);
			
			for (Iterator it = list.iterator(); it.hasNext();) {
				obj = (DrawableObject)it.next();
				// findAll matches by prefix: status_off_1 also finds status_off_11
				if (!obj.name.equals("status_off_" + a)) continue;
				obj.isInvisible = true;
				
				Event.listen(obj, EventType.GAME);
				Trigger swap = new Trigger("toggle",
						   				   new Event(null, EventType.GAME, "channel_toggle", a),
						   				   new Event(obj, EventType.GAME, "set_is_invisible", false),
						   				   Scope.TARGET);
				swap.source = SourceMatch.ANY;
				swap.handlePolicy = HandlePolicy.CATCH;
				obj.addTrigger(swap);
			}
		}
		
		// Two collision passes are set once the whole level is in place.
		CollisionSystem.setPassCount(2);
		
		// findLayer(-0.9f) is non-null here because getOrCreateLayer created that layer above.
		System.err.println("LAYER -.9 ENABLED??? " + Engine.scene.findLayer(-0.9f).enabled);
		for (DrawableObject asdf: Engine.scene.findLayer(-0.9f).getChildren()) {
			System.err.println("obj enabled??? " + asdf.name + ", " + asdf.enabled);
		}
	}
	
	public static LevelStats getLevelData() { return levelData; }

	/**
	 * Files the current level's stats, serialises every collected entry, and either writes them to
	 * a timestamped local file (with -a2d) or uploads them. The method is synchronized and sets
	 * cleanedUp, so later calls do nothing until init runs again. It also returns early when init
	 * never created a collector.
	 */
	public static synchronized void cleanup() {
		if (cleanedUp == true) {
			return;
		}
		
		if (levelSaver == null) {
			return;
		}
		
		Logger.log("Cleaning up.");
		cleanedUp = true;
		
		// The quit location is taken from the object named player, and that object's
		// location_tracker child is removed.
		if (Engine.scene.findByName("player") != null) {
			levelData.setQuitLocation(Engine.scene.findByName("player").location.getPosition());
			Engine.scene.findByName("player").removeChild("location_tracker");
		}
		
		levelSaver.addEntry(levelData);
		
		DataWriter writer = new DataWriter();
		levelSaver.writeAnalytics(writer);
		
		String data = writer.getText();
		
		if (Engine.args.contains("-a2d") == true) {
			// The file name comes from the timestamp pattern, for example
			// data_yyyy_MM_dd_HH_mm_ss.dat.
			String fileDate = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
			FileUtil.writeFile("data_" + fileDate + ".dat", data, true);
		} else {
			try {
				// For the upload, the data is zipped into one entry, data.dat, then Base64-encoded
				// and passed through FileUtil.encode. It is URL-encoded as the form field data and
				// POSTed to the stats_url system property or its built-in default. Any exception
				// is caught, so cleanup returns normally.
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				ZipOutputStream zipOut = new ZipOutputStream(byteOut);
				zipOut.putNextEntry(new ZipEntry("data.dat"));
				byte[] dataBytes = data.getBytes();
				zipOut.write(dataBytes, 0, dataBytes.length);
				zipOut.closeEntry();
				zipOut.close();

				String str = Base64.encodeBase64String(byteOut.toByteArray());

				str = FileUtil.encode(str);

				data = "data=" + URLEncoder.encode(str, "UTF-8");

				byte [] postData = data.getBytes(StandardCharsets.UTF_8);
				URL url = new URL(System.getProperty("stats_url", "http://stats.example/data.php"));

				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDoOutput(true);
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
				conn.setUseCaches(false);
				try {
					// The body is written before connect. The finally block disconnects even if
					// writing throws.
					try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
						wr.write(postData);
					}

					conn.connect();
					System.err.println(conn.getResponseCode());
					System.err.println(conn.getResponseMessage());
				} finally {
					conn.disconnect();
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Set while a level loads, and handed to the mocopter's camera controller.
	 */
	public static ConvexHull camLinesObject;
	
	/**
	 * Spawns aantal junk pieces at (x, y) on depth 100. Because the float count is compared
	 * against an int index, a fractional count rounds up: 2.5 spawns 3 pieces, for a = 0, 1 and 2.
	 */
	public static void spawnJunkPieces(float x, float y, float aantal) {
		int variant;
		Junk junk;

		for (int a = 0; a < aantal; a++) {
			variant = Geometry.randomInt(1, 11);

			junk = new Junk();

			// Variants below 10 get two zeros of padding and the rest get one, so 7 loads junk_007
			// and 10 loads junk_010.
			junk.graphics.setAsset(
			Asset.load(
			"gfx/effect/junk/junk_" + (variant < 10 ? "00" : "0") + variant));

			junk.location.setPosition(x, y, 100.0f);
			// Each piece gets its own random velocity and spin from Geometry.randomFloat, so the
			// pieces scatter differently.
			junk.location.velocity.setXY(Geometry.randomFloat() * 1200, Geometry.randomFloat() * 800.0f - 250.0f);
			junk.location.velocity.setChildXY(0.0f, 850.0f);
			junk.rotation.velocity.setX(Geometry.randomFloat() * 10.0f);

			Engine.scene.add(junk);
		}
	}
}
