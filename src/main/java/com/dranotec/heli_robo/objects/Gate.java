package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.actor.Actor;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.heli_robo.Mocopter;

import java.util.ArrayList;

/**
 * A gate that opens when a copter comes within range, unless it is locked.
 * <p>Locks are tied to a channel (the gate number).  gate_unlock events
 * on that channel count up and gate_lock events count down; once the
 * count reaches the number of locks the gate unlocks, and below it the
 * gate locks again.  channel_toggle events flip the locked state.
 */
public final class Gate extends Actor {

    // distance within which a copter opens the gate
    private static final float proximityRange = 9999.0F;

    // time to open/close
    private static final float tweenTime = 0.5f;
    // shutter tweening type
    private static final EaseType easing = EaseType.HERMITE;

    // the channel associated with the gate
    private int gateNumber;
    // number of locks on the gate
    private int numLocks;
    // true if locked
    private boolean locked;
    // used to keep track of locks
    private int unlockCount;
    // true if open
    private boolean open;

    // shutter parts
    private DrawableObject[] leftShutters;
    private DrawableObject[] rightShutters;
    // closed shutter x positions (shared by all gates).
    private static float[] leftShutterStart;
    /**
     * Static, so the closed shutter positions come from the first gate to update and are shared by
     * every gate after it. All gates need the same closed layout.
     */
    private static float[] rightShutterStart;
    private static boolean initialized = false;

    // top left and right parts
    private DrawableObject topLeft;
    private DrawableObject topRight;
    // closed x positions of the top parts.
    private static float topLeftX;
    /**
     * Static like the shutter starts, and taken from the first gate only.
     */
    private static float topRightX;

    // center rotation
    private DrawableObject center;

    // terrain bounding pieces
    private ConvexHull terrainLeft;
    private ConvexHull terrainRight;
    private Body terrainLeftPiece;
    private Body terrainRightPiece;
    // full-width piece
    private Body terrainFullPiece;

    // smoke while open/closing
    private Generator[] smokeParts;

    private Gate(String s) {
        super(s);
        quickDraw = false;
        cullable = true;
        needsRedraw = true;

        // Stays -1 until gate_number is read during deserialization.
        gateNumber = -1;
        numLocks = 0;
        locked = false;
        unlockCount = 0;
        open = false;

        addTag("indestructible");
    }

    @Override
    public final void update() {
        if (super.initialized) return;
        super.update();

        // get side terrain pieces
        // top left terrain piece
        if (! hasComponent("terrain_cbb_l")) {
            terrainLeft = (ConvexHull) getChildByName("terrain_cbb_l");
            terrainLeftPiece = new Body("terrain_cbb_l");
            terrainLeftPiece.sizeToOwner = false;
            // add terrainLeft into the terrain layer...
            terrainLeftPiece.setShape(terrainLeft);
            addChild(terrainLeftPiece);
            CollisionSystem.put("terrain", terrainLeftPiece);
        }
        else {
            // reuse the piece already attached.
            terrainLeftPiece = (Body) getComponent("terrain_cbb_l");
            terrainLeft = (ConvexHull) terrainLeftPiece.getShape();
            CollisionSystem.put("terrain", terrainLeftPiece);
        }

        // right terrain piece
        if (! hasComponent("terrain_cbb_r")) {
            terrainRight = (ConvexHull) getChildByName("terrain_cbb_r");
            terrainRightPiece = new Body("terrain_cbb_r");
            terrainRightPiece.sizeToOwner = false;
            terrainRightPiece.setShape(terrainRight);
            addChild(terrainRightPiece);
            CollisionSystem.put("terrain", terrainRightPiece);
        }
        else {
            // reuse the piece already attached.
            terrainRightPiece = (Body) getComponent("terrain_cbb_r");
            terrainRight = (ConvexHull) terrainRightPiece.getShape();
            CollisionSystem.put("terrain", terrainRightPiece);
        }

        // full piece
        if (! hasComponent("terrain_cbb_full")) {
            // There must be a ConvexHull child named terrain_cbb_full, as there must be for the
            // left and right pieces.
            ConvexHull terrainFull = (ConvexHull) getChildByName("terrain_cbb_full");
            terrainFullPiece = new Body("terrain_cbb_full");
            terrainFullPiece.sizeToOwner = false;
            terrainFullPiece.setShape(terrainFull);
            addChild(terrainFullPiece);
            CollisionSystem.put("terrain", terrainFullPiece);
        }
        else {
            // reuse the piece already attached.
            terrainFullPiece = (Body) getComponent("terrain_cbb_full");
            CollisionSystem.put("terrain", terrainFullPiece);
        }

        // save left and right shutter positions.
        leftShutters = new DrawableObject[8];
        // The closed positions are recorded only while initialized is false, so only the first
        // gate's first update records them.
        if (! initialized) leftShutterStart = new float[8];
        for (int i=1; i<=8; i++) {
            leftShutters[i-1] = getChildByName("shutter_l_"+i);
            if (! initialized) leftShutterStart[i-1] = leftShutters[i-1].location.getX();
            // Depth is i/10, so shutters 1..8 sit at z 0.1..0.8 in index order.
            leftShutters[i-1].location.setPosition(
                    leftShutters[i-1].location.getX(),
                    leftShutters[i-1].location.getY(),
                    i / 10.f);
        }
        rightShutters = new DrawableObject[8];
        if (! initialized) rightShutterStart = new float[8];
        for (int i=1; i<=8; i++) {
            rightShutters[i-1] = getChildByName("shutter_r_"+i);
            if (! initialized) rightShutterStart[i-1] = rightShutters[i-1].location.getX();
            rightShutters[i-1].location.setPosition(
                    rightShutters[i-1].location.getX(),
                    rightShutters[i-1].location.getY(),
                    i / 10.f);
        }

        // top left and right parts
        topLeft = getChildByName("top_l");
        topLeft.graphics.addAnimation("open", Asset.load("gfx/objects/gate/top_open"));
        if (! initialized) topLeftX = topLeft.location.getX();
        topRight = getChildByName("top_r");
        topRight.graphics.addAnimation("open", Asset.load("gfx/objects/gate/top_open"));
        if (! initialized) topRightX = topRight.location.getX();

        // Set only after the shutters and both top parts are recorded, so none of those reads is
        // skipped.
        if (! initialized) initialized = true;

        // center
        center = getChildByName("center");
        // the finished turn must reach this gate too, which slides the shutters and tops
        center.rotation.throwGlobalEvents = true;

        // terrain pieces follow the open state
        if (! open) {
            terrainLeftPiece.enable();
            terrainRightPiece.enable();
            terrainFullPiece.disable();
        }
        else {
            terrainLeftPiece.disable();
            terrainRightPiece.disable();
            terrainFullPiece.enable();
        }

        initialize();

        // smoke
        smokeParts = new Generator[4];
        int count = 0;
        for (int i=-1; i<=1; i++) {
            if (i == 0) continue;
            for (int j=-1; j<=1; j++) {
                if (j == 0) continue;
                ParticleSystem psys = new ParticleSystem("smoke_psys");
                // The smoke is not copied: a copy's update() builds its own.
                psys.addFlag("uncloneable");
                psys.location.setPosition(0, 0, location.getZ());
                addChild(psys);
                DrawableObject partTemplate = DrawableObject.create(
                        "smoke_part");
                partTemplate.location.setPosition(0, 0, location.getZ());
                partTemplate.graphics.setAsset(Asset.load("gfx/effect/dust"));
                partTemplate.rotation.matchVelocity = false;
                partTemplate.layoutFrozen = true;
                Generator part = new Generator("gen", partTemplate);
                part.addFlag("uncloneable");
                // Generators start off. openGate and a finished close turn them on, and a finished
                // center rotation turns them off.
                part.isRunning = false;
                part.initialVelocity.setX(1);
                part.initialVelocity.setChildXY(0, 0);
                part.isInstant = false;
                part.amount = 10;
                part.particleLife = 0.5f;
                // 400 units along the gate's angle plus a quarter turn in radians, which is
                // perpendicular to the gate. For example, angle 0 gives (0, ±400).
                part.initialVelocity.setXY(
                        j*400 * (float) Math.cos(rotation.getAngle() + 1.5707963267948966),
                        j*400 * (float) Math.sin(rotation.getAngle() + 1.5707963267948966));
                part.initialVelocity.decay = 0.95f;
                part.randomizeDirection = 0.05f;
                part.randomizeInitialVelocity = 0.15f;
                if (i == -1) {
                    part.location.setPosition(90, j*20*3, 60);
                    topLeft.addChild(part);
                }
                else {
                    part.location.setPosition(90, j*20*3, 60);
                    topRight.addChild(part);
                }
                psys.addObject(part);
                smokeParts[count++] = part;
            }
        }

        // Initializes every child, including the generators and terrain bodies added above.
        for (DrawableObject o: getChildren()) {
            o.initialize();
        }

        // initialize completed
        Event.register(this, EventType.GAME);
    }

    /**
     * Opening has two stages. The center rotates over 1 here, and the shutters and tops slide out
     * when reached_target_rotation arrives.
     */
    private void openGate() {
        open = true;
        terrainLeftPiece.disable();
        terrainRightPiece.disable();
        terrainFullPiece.enable();

        // open/close gate
        if (center.rotation.getAngle() == 0) {
            // An angle of exactly 0 is first set to 0.01 with a zero-duration tween, and then
            // tweened to the open angle.
            center.rotation.tweenTo(0.01f, 0, EaseType.CONSTANT);
        }
        center.rotation.tweenTo(17.27876f, 1, easing);

        // dust
        for (int i=0; i<4; i++) {
            smokeParts[i].isRunning = true;
        }
    }

    /**
     * Closing runs in reverse. Shutters and tops slide back over tweenTime, and the center rotates
     * back only when topRight reports reaching its target.
     */
    private void closeGate() {
        open = false;
        terrainLeftPiece.enable();
        terrainRightPiece.enable();
        terrainFullPiece.disable();

        for (int i=0; i<8; i++) {
            leftShutters[i].location.tweenTo(leftShutterStart[i], 0, 0,
                    tweenTime, easing);
            // set right shutter
            rightShutters[i].location.tweenTo(rightShutterStart[i], 0, 0,
                    tweenTime, easing);
        }

        topLeft.location.tweenTo(topLeftX, 0,
                topLeft.location.getZ(), tweenTime, easing);
        topRight.location.tweenTo(topRightX, 0,
                topLeft.location.getZ(), tweenTime, easing);
    }

    // When locked the gate closes: animated if it was open,
    // snapped shut at once while disabled.
    private void lockGate() {
        locked = true;
        if (open) {
            closeGate();
        }
        // Zero-duration tweens put every part in its closed pose at once, without waiting for the
        // rotation and slide events.
        if (!enabled) {
            open = false;
            terrainLeftPiece.enable();
            terrainRightPiece.enable();
            terrainFullPiece.disable();

            for (int i=0; i<8; i++) {
                leftShutters[i].location.tweenTo(
                        leftShutterStart[i], 0, 0,
                        0, EaseType.CONSTANT);
                rightShutters[i].location.tweenTo(
                        rightShutterStart[i], 0, 0,
                        0, EaseType.CONSTANT);
            }

            topLeft.location.tweenTo(topLeftX, 0,
                    topLeft.location.getZ(), 0, EaseType.CONSTANT);
            topRight.location.tweenTo(topRightX, 0,
                    topLeft.location.getZ(), 0, EaseType.CONSTANT);

            // no rotation
            center.isInvisible = false;
            center.rotation.tweenTo(0, 0, EaseType.CONSTANT);
            topLeft.graphics.playAnimation("default");
            topRight.graphics.playAnimation("default");
        }
    }

    // when the gate is unlocked while disabled, open it
    // at once so there is no animation time for it.
    private void unlockGate() {
        // While enabled, unlocking only clears locked. tick() then opens the gate when a copter is
        // in range.
        locked = false;
        if (!enabled) {
            open = true;
            terrainLeftPiece.disable();
            terrainRightPiece.disable();
            terrainFullPiece.enable();

            center.rotation.tweenTo(17.27876f, 0, EaseType.CONSTANT);
            center.isInvisible = true;

            for (int i=0; i<8; i++) {
                // Open shutter positions: left runs from -276 (i=0) to -234 (i=7), and right from
                // 276 down to 234. The tops move 175 outward.
                leftShutters[i].location.tweenTo(
                        -276 + (i*6), 0, 0, 0, EaseType.CONSTANT);
                // set right shutter
                rightShutters[i].location.tweenTo(
                        276 - (i*6), 0, 0,
                        0, EaseType.CONSTANT);
            }

            topLeft.graphics.playAnimation("open");
            topRight.graphics.playAnimation("open");
            topLeft.location.tweenTo(topLeftX - 175, 0,
                    topLeft.location.getZ(), 0, EaseType.CONSTANT);
            topRight.location.tweenTo(topRightX + 175, 0,
                    topLeft.location.getZ(), 0, EaseType.CONSTANT);
        }
    }

    /**
     * Same open pose as the disabled branch of unlockGate(), but locked is left as it is.
     */
    private void openInstantly() {
        open = true;
        terrainLeftPiece.disable();
        terrainRightPiece.disable();
        terrainFullPiece.enable();

        center.rotation.tweenTo(17.27876f, 0, EaseType.CONSTANT);
        center.isInvisible = true;

        for (int i=0; i<8; i++) {
            leftShutters[i].location.tweenTo(
                    -276 + (i*6), 0, 0, 0, EaseType.CONSTANT);
            // set right shutter
            rightShutters[i].location.tweenTo(
                    276 - (i*6), 0, 0,
                    0, EaseType.CONSTANT);
        }

        topLeft.graphics.playAnimation("open");
        topRight.graphics.playAnimation("open");
        topLeft.location.tweenTo(topLeftX - 175, 0,
                topLeft.location.getZ(), 0, EaseType.CONSTANT);
        topRight.location.tweenTo(topRightX + 175, 0,
                topLeft.location.getZ(), 0, EaseType.CONSTANT);
    }

    /**
     * Same closed pose as the disabled branch of lockGate(), but locked is left as it is.
     */
    private void closeInstantly() {
        open = false;
        terrainLeftPiece.enable();
        terrainRightPiece.enable();
        terrainFullPiece.disable();

        for (int i=0; i<8; i++) {
            leftShutters[i].location.tweenTo(
                    leftShutterStart[i], 0, 0,
                    0, EaseType.CONSTANT);
            rightShutters[i].location.tweenTo(
                    rightShutterStart[i], 0, 0,
                    0, EaseType.CONSTANT);
        }

        topLeft.location.tweenTo(topLeftX, 0,
                topLeft.location.getZ(), 0, EaseType.CONSTANT);
        topRight.location.tweenTo(topRightX, 0,
                topLeft.location.getZ(), 0, EaseType.CONSTANT);
        center.isInvisible = false;
        center.rotation.tweenTo(0, 0, EaseType.CONSTANT);
        topLeft.graphics.playAnimation("default");
        topRight.graphics.playAnimation("default");
    }

    @Override
    public final void handleEvent(Event e) {
        // handle events local to me.
        if (e.type == EventType.GAME) {

            // center has finished rotating.
            if (e.name.equals("reached_target_rotation") &&
                    e.source == center) {
                // turn off dust
                for (int i=0; i<4; i++) {
                    // Smoke stops when the center finishes turning either way. Only an opening
                    // gate goes on to slide its parts.
                    smokeParts[i].isRunning = false;
                }
                // slide the shutters open if it is opening
                if (open) {
                    center.isInvisible = true;
                    for (int i=0; i<8; i++) {
                        leftShutters[i].location.tweenTo(-276 + (i*6), 0, 0,
                                0.5f, easing);
                        // set right shutter
                        rightShutters[i].location.tweenTo(
                                276 - (i*6), 0, 0,
                                0.5f, easing);
                    }

                    topLeft.graphics.playAnimation("open");
                    topRight.graphics.playAnimation("open");
                    topLeft.location.tweenTo(topLeftX - 175, 0,
                            topLeft.location.getZ(), 0.5f, easing);
                    topRight.location.tweenTo(topRightX + 175, 0,
                            topLeft.location.getZ(), 0.5f, easing);
                }
                e.consume();
            }
            // completed opening/closing the shutters.
            else if (e.name.equals("reached_target_location") &&
                    e.source == topRight) {
                // close completed...
                if (! open) {
                    center.isInvisible = false;
                    center.rotation.tweenTo(0, 1, EaseType.HERMITE);
                    topLeft.graphics.playAnimation("default");
                    topRight.graphics.playAnimation("default");
                    for (int i=0; i<4; i++) {
                        smokeParts[i].isRunning = true;
                    }
                }
                e.consume();
            }

            // gate unlock
            if (e.name.equals("gate_unlock")) {
                // e.data must be an Integer channel, or this cast throws. With numLocks 3, the
                // third unlock on the channel unlocks the gate. With numLocks 0, the first one
                // does.
                int channel = ((Integer) e.data).intValue();
                // correct unlock event.
                if (channel == gateNumber) {
                    unlockCount++;
                    System.err.println("GATE UNLOCK EVENT: " + unlockCount + " / " + numLocks);
                    if (unlockCount >= numLocks) {
                        unlockGate();
                    }
                }
            }
            // gate lock
            else if (e.name.equals("gate_lock")) {
                int channel = ((Integer) e.data).intValue();
                // correct lock event.
                if (channel == gateNumber) {
                    // The count is not clamped. Two locks from 0 leave -2, so numLocks + 2 unlocks
                    // are then needed.
                    unlockCount--;
                    System.err.println(">>>>>>>>>>>>>>>>>>GATE LOCK EVENT: " + unlockCount + " / " + numLocks);
                    // lockGate() runs on every lock event below the threshold, even if the gate is
                    // already locked.
                    if (unlockCount < numLocks) {
                        lockGate();
                    }
                }
            }

            // gate channel toggle.
            if (e.name.equals("channel_toggle")) {
                int channel = ((Integer) e.data).intValue();
                // correct toggle event.
                if (gateNumber == channel) {
                    boolean goodToToggle = true;
                    // while locked, wait until the group order count runs down to zero.
                    if (hasProperty("group_order") && locked) {
                        int number = (Integer.parseInt((String) getProperty("group_order")));
                        if (number != 0) {
                            goodToToggle = false;
                            setProperty("group_order", String.valueOf(number-1));
                        }
                    }
                    // go ahead and change the status of the lock.
                    if (goodToToggle) {
                        // A toggle resets the lock count, so unlock counting starts again from
                        // zero.
                        unlockCount = 0;
                        locked = ! locked;
                        if (! locked) {
                            unlockGate();
                        }
                        else {
                            lockGate();
                        }
                        e.markHandled();
                    }
                }
            }
        }

        // continue processing.
        if (! e.isConsumed()) super.handleEvent(e);
    }

    /**
     * If not open, open when a copter is in range and the gate is not locked.
     * If open and locked, close.
     */
    @Override
    public final void tick(float dt) {
        // Invisible gates do nothing. Visible ones move the terrain hulls every tick, even when
        // off screen.
        if (!isVisible()) return;
        super.tick(dt);

        // correct location for collision.
        terrainLeft.location.setXY(
                topLeft.location.getX() + topLeft.graphics.getWidth()/2.0F,
                topLeft.location.getY());
        terrainRight.location.setXY(
                topRight.location.getX() + topRight.graphics.getWidth()/2.0F,
                topRight.location.getY());

        // only react while on screen.
        boolean onScreen = ! (getMinX() > Engine.camera.getMaxX() ||
                getMaxX() < Engine.camera.getMinX() ||
                getMinY() > Engine.camera.getMaxY() ||
                getMaxY() < Engine.camera.getMinY());

        if (! onScreen) return;

        // Every copter is tested. Any one in range opens an unlocked gate. An open, locked gate
        // closes once, because closeGate() clears open.
        for (Mocopter m: Mocopter.instances) {
            // open door if hero within range.
            boolean heroInRange = Geometry.distance(location.getX(), location.getY(),
                m.location.getX(), m.location.getY()) < proximityRange;
            // not open and not locked and is in range
            if (heroInRange && ! open && ! locked) {
                openGate();
            }
            // is open but locked.
            if (open && locked) {
                closeGate();
            }
        }
    }

    /**
     * Deserialize a new instance of this object.
     */
    private static Gate deserializeNew(String str) {
        return deserialize(str, null);
    }

    /**
     * Update the fields in base to contain the appropriate values from str.
     *
     * @param str A serialized version of this object.
     * @return the updated object being populated.  This may create
     *          a new object or it may be the passed in one.
     */
    public static Gate deserialize(String str, Gate base) {
        DataReader d = new DataReader(str);

        // check the tag!
        if (! d.readType().equals("<Gate>")) {
            ErrorReport e = ErrorReport.get("data_cast_fail");
            e.setMessage(d.readType() + " =/= <Gate>");
            Event.send(null, EventType.ERROR, "data_cast_fail", e);
        }

        // deserialize the object.
        Gate r;
        // unlockCount and open are not read from data, so a deserialized gate starts closed with a
        // count of 0.
        if (base == null) r = new Gate("obj");
        else r = base;

        while (d.hasMore()) {
            String key = d.readString();

            if (key.equals("gate_number")) {
                r.gateNumber = d.readInt();
            }
            else if (key.equals("num_locks")) {
                r.numLocks = d.readInt();
            }
            else if (key.equals("is_locked")) {
                r.locked = d.readBoolean();
            }

            // read in base class.
            if (key.equals("base")) {
                Actor.deserialize(d.readString(), r);
            }
            // deserialize stuff to do.
            else if (key.equals("deserialize_action")) {
                r.addDeserializeAction("<Gate>", d.readString());
            }
        }

        return r;
    }

    /** Return a copy into a new object. */
    @Override
    public final Copyable copy() {
        return copyInto(new Gate(name));
    }

    /**
     * Copy the object info into the passed object.  If passed
     * object is null then create a new one.
     */
    @Override
    public final Copyable copyInto(Copyable dest) {
        // create new instance.
        if (dest == null) dest = new Gate(new String(name));
        Gate g = (Gate) dest;

        // Base fields are copied first. The terrain hulls are then looked up on dest, among the
        // drawable children copied with it (the bodies are rebuilt by update()).
        super.copyInto(dest);

        // Lock counting and open state carry over. Shutters, tops, smoke and terrain bodies are
        // found or rebuilt by update().
        g.gateNumber = gateNumber;
        g.numLocks = numLocks;
        g.locked = locked;
        g.unlockCount = unlockCount;
        g.open = open;
        // terrain
        if (hasComponent("terrain_cbb_l")) {
            g.terrainLeft = (ConvexHull) g.getChildByName("terrain_cbb_l");
            g.terrainRight = (ConvexHull) g.getChildByName("terrain_cbb_r");
        }
        else {
            g.terrainRight = g.terrainLeft = null;
        }

        return g;
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
