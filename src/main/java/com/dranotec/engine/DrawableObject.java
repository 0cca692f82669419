/*
 * Keeps one node of a 2D scene tree: a transform of location, rotation, scale and origin, a tint
 * colour, optional sprite graphics and a list of embedded child objects. addChild ties each
 * child's Links to this object's transform parts and colour, and tick walks a snapshot of the
 * children before advancing this object's sprite animation and tweens. draw renders children with
 * negative z, then this sprite from the quad computeCorners caches in vertexData, then the
 * remaining children. updateBounds computes bounds lazily and keeps them until boundsValid is
 * cleared. handleEvent turns named events into tweens, getters and setters, and serialize,
 * deserialize and copyInto write, read and duplicate the same state.
 */
package com.dranotec.engine;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Children are ordered with Collections.sort, which relies on the depth comparison in compareTo
 * below; paused, active, autoDestroy, parent, flags and registered values come from GameObject.
 */
public class DrawableObject extends GameObject {
    public static boolean debugDraw;

    private static ObjectPool sharedState;

    // scratch copy of the transform while computing corners
    private Matrix4 savedTransform;

    // child objects
    protected ArrayList children;
    /**
     * Copy of children that tick iterates; tick refills it only when childrenDirty is set, so a
     * child added or removed while the children tick shows up in that loop on the next tick.
     */
    private ArrayList sortedChildren;
    /**
     * True while this object sits in some parent's children list; addChild does nothing for an
     * object that is already embedded, which also keeps duplicates out of one list.
     */
    protected boolean isEmbedded;
    /**
     * When set, handleEvent hands every event to the children, in list order, before the base
     * class sees it.
     */
    public boolean throwEventsToEmbedded;
    /**
     * Makes addChild re-sort the children by depth on each insertion and lets tick act on
     * sortPending.
     */
    public boolean sortEmbedded;
    /**
     * Request for a depth sort on the next tick; tick acts on it only for layers or sortEmbedded
     * objects holding two or more children, then clears it.
     */
    public boolean sortPending;
    /**
     * Mirrors children.size(): addChild, removeChild, removeAllChildren and dispose keep it in
     * step, and tick, draw and updateBounds use it as their loop bound.
     */
    private int childCount;
    /**
     * Set whenever children changes or is re-sorted in tick; tells tick to rebuild sortedChildren
     * before walking it.
     */
    private boolean childrenDirty;
    // start() has run
    private boolean started;

    // graphics and bounds
    private float width;
    /**
     * A value of -1 for width or height means no explicit size, so updateBounds reports the
     * measured extent for that side instead.
     */
    private float height;
    // width/height have been set
    protected boolean sizeSet;
    // scale the set width and height by the object's scale
    public boolean sizeScalesWithScale;
    protected boolean inherited;
    // mask object, if non-null
    private DrawableObject mask;
    // this is used as a mask
    protected boolean isMask;
    /**
     * Sprite holder; its scene field points back at this object and is re-pointed after every
     * inherit, copy or load.
     */
    public GraphicsHolder graphics;
    // transform
    public Point location;
    public Rotation rotation;
    /**
     * scale.getBoundsArray() supplies the scale factors used for the culling radius, the measured
     * bounds and scaled sizes.
     */
    public Rotation2 scale;
    public Point origin;
    /**
     * Multiplied into every vertex colour at draw time; an alpha of exactly 0 makes draw return
     * before anything else.
     */
    public Color2 color;
    /**
     * Layers count as always visible, skip their own sprite animation in tick, skip the quickdraw
     * check in draw and are not disposed as GameObjects; children of a layer are removed through
     * Engine.scene rather than removeChild.
     */
    public boolean isLayer;
    /**
     * When true computeCorners starts the quad at the transform's origin point instead of centring
     * the quad on it.
     */
    public boolean useZeroPivot = false;
    // for "potato" effect
    public Point skew0;
    public Point skew1;
    public Point skew2;
    public Point skew3;
    // for gradients and other funky effects
    public Color2 vertexColor0;
    public Color2 vertexColor1;
    public Color2 vertexColor2;
    public Color2 vertexColor3;
    /**
     * Per-vertex texture coordinates, flagged unserializable and uncloneable; copyInto copies them
     * itself. They start at the unit square: (0,0), (1,0), (1,1), (0,1) for vertices 0 to 3.
     */
    private Value texU0;
    private Value texV0;
    private Value texU1;
    private Value texV1;
    private Value texU2;
    private Value texV2;
    private Value texU3;
    private Value texV3;
    /**
     * With skew on, computeCorners rebuilds the quad on every call and tick advances the four skew
     * points.
     */
    public boolean enableSkew;
    /**
     * With vertex colours on, draw multiplies each corner's own tint by color; otherwise all four
     * corners get color alone.
     */
    public boolean enableVertexColor;
    /**
     * Four vertices of five floats each: x, y, packed colour, u, v; vertex k starts at index 5k,
     * so its colour sits at 5k + 2.
     */
    private float[] vertexData;
    /**
     * computeCorners returns vertexData untouched while this is true; within this class only the
     * constructor, computeCorners and copyInto write it, and draw fills the colour slots
     * regardless.
     */
    public boolean vertexCacheValid;
    // four corners of object
    private float[] corner0;
    private float[] corner1;
    private float[] corner2;
    private float[] corner3;
    /**
     * Created on first use by computeCorners or updateBounds and reused to read translations out
     * of the matrix.
     */
    private Vector3 tmpVector;
    // corner of object closest to left edge of screen
    private float[] minXCorner;
    /**
     * These point at one of the corner arrays rather than holding copies, so they change whenever
     * the corners are recomputed.
     */
    private float[] maxXCorner;
    private float[] minYCorner;
    private float[] maxYCorner;
    /**
     * Off until getBoundsWidth or getBoundsHeight is first called, and never switched off again;
     * only then does updateBounds measure boundsWidth and boundsHeight.
     */
    private boolean measureBounds;
    /**
     * Stays -1 until measured; updateBounds measures it only for objects that have children.
     */
    private float boundsWidth;
    private float boundsHeight;

    public boolean unusedFlag;
    public boolean needsUpdate;
    public boolean needsRedraw;
    public boolean isActive;
    /**
     * Output of updateBounds: the explicit width (scaled when sizeScalesWithScale) or, when width
     * is -1, maxX - minX.
     */
    public float computedWidth;
    public float computedHeight;
    /**
     * World-space box spanning this object's four corners and the bounds of every child that is
     * not a ConvexHull.
     */
    public float minX;
    public float maxX;
    public float minY;
    public float maxY;
    /**
     * Cache flag for the bounds; setSize, setWidth, setHeight, addChild, removeChild, copyInto and
     * the first getBoundsWidth or getBoundsHeight call clear it, and updateBounds sets it.
     */
    public boolean boundsValid;
    // when set, the bounds are no longer recomputed
    public boolean layoutFrozen;
    /**
     * Static objects skip rotation, scale and skew updates in tick; location, origin and colour
     * still advance.
     */
    public boolean isStatic;
    /**
     * Written by updateVisibility and read by isVisible for embedded objects; starts true so an
     * object can draw before its first visibility pass.
     */
    public boolean isOnScreen;
    /**
     * Non-cullable objects are marked on screen by updateVisibility without any test, and a
     * top-level object counts as visible only when it is not cullable.
     */
    public boolean cullable;
    /**
     * Lets updateVisibility descend into cullable children, and lets a child that is on screen
     * keep an off-screen parent on screen.
     */
    public boolean hasCulledChildren;
    /**
     * Hides the object; both child passes in draw skip invisible children before sending any draw
     * events.
     */
    public boolean isInvisible;
    /**
     * Engine.frame at the last updateVisibility run, so further calls in the same frame return at
     * once; -1 before the first run.
     */
    private float lastFrame;
    // use AABB for hit test instead of circle bounds
    public boolean usesAabb;
    // remove from scene if off-screen
    public boolean removeIfOffscreen;
    public boolean wasCulled;
    public boolean hasPendingDraw;
    public boolean isCached;

    /**
     * draw sets these to 0.5 for an odd-sized sprite side when snapToInt is on, and copies them
     * down to children when pixelSnapChildren is set.
     */
    public float pixelOffsetX;
    public float pixelOffsetY;
    public boolean pixelSnapChildren;
    // use half-pixel offsets for sprites with odd dimensions
    private boolean snapToInt;
    /**
     * Serialized only when true, and read back under the always_draw_at_int key.
     */
    public boolean alwaysDrawAtInt;
    private float depthValue;
    // send draw_start and draw_finish events around drawing this object;
    // a true result for draw_start skips drawing it
    public boolean handleDrawEvent;
    private boolean pendingRemoval;

    public boolean isCloneable;
    /**
     * When set, draw uses a cheap screen-rectangle test built from location plus the parent's
     * location and skips the matrix push for children; draw clears it again for an object without
     * a sprite.
     */
    public boolean quickDraw;
    public boolean additiveBlend;//own sprite drawn with additive blending
    public boolean hasSkippedDraw;
    public int layerIndex;

    /**
     * Public way to build an instance, since the constructor is protected.
     */
    public static DrawableObject create(String id_) {
        return new DrawableObject(id_);
    }

    /**
     * Layers skip GameObject disposal but, like other objects, dispose every child recursively and
     * then empty the list and reset childCount.
     */
    @Override
    public void dispose() {
        if (!isLayer) {
            super.dispose();
        }

        DrawableObject object;

        for (final Iterator<DrawableObject> it = children.iterator(); it.hasNext();) {
            object = it.next();
            object.dispose();
        }

        children.clear();
        childCount = 0;
    }

    /**
     * Fills every field with its default, so a new object is top-level, unsized, white, at unit
     * scale with no rotation, and has its vertex cache marked stale.
     */
    protected DrawableObject(String id_) {
        super(id_);

        typeName += ":DrawableObject";

        changed = false;

        savedTransform = new Matrix4();

        children = new ArrayList();
        sortedChildren = new ArrayList();

        isEmbedded = false;
        throwEventsToEmbedded = false;
        sortEmbedded = false;
        sortPending = false;
        childCount = 0;
        childrenDirty = false;

        graphics = new GraphicsHolder();
        // Back-reference from the sprite holder to the object that owns it.
        graphics.scene = this;

        height = width = computedHeight = computedWidth = -1;
        maxY = minY = maxX = minX = 0;
        boundsValid = false;
        layoutFrozen = false;
        isStatic = false;

        sizeSet = false;
        sizeScalesWithScale = false;
        location = Point.create(0, 0, 0);
        rotation = Rotation.obtain(0);
        scale = Rotation2.create(1, 1);

        origin = Point.create(0, 0);
        // Marks this point as the origin, so it can be told apart from location, which shares the
        // same Links.
        origin.isOrigin = true;
        color = new Color2(1f, 1f, 1f, 1f);
        color.owner = this;

        Links links;

        // Parent slots start null; addChild fills them and removeChild clears them again.
        links = new Links(this, null, null, null, null);
        location.owner = links;
        rotation.owner = links;
        scale.owner = links;
        origin.owner = links;

        isLayer = false;

        // allocate vertices
        skew0 = Point.create(0f, 0f);
        skew1 = Point.create(0f, 0f);
        skew2 = Point.create(0f, 0f);
        skew3 = Point.create(0f, 0f);

        // allocate vertex colors
        vertexColor0 = new Color2(1f, 1f, 1f, 1f);
        vertexColor0.owner = this;
        vertexColor1 = new Color2(1f, 1f, 1f, 1f);
        vertexColor1.owner = this;
        vertexColor2 = new Color2(1f, 1f, 1f, 1f);
        vertexColor2.owner = this;
        vertexColor3 = new Color2(1f, 1f, 1f, 1f);
        vertexColor3.owner = this;

        // These u/v defaults match the tex U/V entries of vertexData below, which hold the same
        // unit square until computeCorners first overwrites them.
        texU0 = new Value("u0", 0f, null);
        texU0.addFlag("unserializable");
        texU0.addFlag("uncloneable");
        register(texU0);
        texV0 = new Value("v0", 0f, null);
        texV0.addFlag("unserializable");
        texV0.addFlag("uncloneable");
        register(texV0);
        texU1 = new Value("u1", 1f, null);
        texU1.addFlag("unserializable");
        texU1.addFlag("uncloneable");
        register(texU1);
        texV1 = new Value("v1", 0f, null);
        texV1.addFlag("unserializable");
        texV1.addFlag("uncloneable");
        register(texV1);
        texU2 = new Value("u2", 1f, null);
        texU2.addFlag("unserializable");
        texU2.addFlag("uncloneable");
        register(texU2);
        texV2 = new Value("v2", 1f, null);
        texV2.addFlag("unserializable");
        texV2.addFlag("uncloneable");
        register(texV2);
        texU3 = new Value("u3", 0f, null);
        texU3.addFlag("unserializable");
        texU3.addFlag("uncloneable");
        register(texU3);
        texV3 = new Value("v3", 1f, null);
        texV3.addFlag("unserializable");
        texV3.addFlag("uncloneable");
        register(texV3);

        useZeroPivot = false;
        enableSkew = false;
        enableVertexColor = false;

        // allocate vertex data
        vertexData = new float[] {
            0f, 0f, // position
            0f, // color
            0f, 0f, // tex U/V
            0f, 0f, // position
            0f, // color
            1f, 0f, // tex U/V
            0f, 0f, // position
            0f, // color
            1f, 1f, // tex U/V
            0f, 0f, // position
            0f, // color
            0f, 1f
        };
        // Marked stale so the first draw or bounds request builds the quad.
        vertexCacheValid = false;

        corner0 = new float[] { 0f, 0f };
        corner1 = new float[] { 0f, 0f };
        corner2 = new float[] { 0f, 0f };
        corner3 = new float[] { 0f, 0f };
        // Placeholder extremes until updateBounds picks the real ones.
        minXCorner = corner0;
        maxXCorner = corner2;
        minYCorner = corner0;
        maxYCorner = corner2;
        measureBounds = false;
        boundsWidth = -1f;
        boundsHeight = -1f;

        needsUpdate = true;
        needsRedraw = false;
        isActive = true;
        isOnScreen = true;
        cullable = false;
        hasCulledChildren = false;
        isInvisible = false;
        lastFrame = -1;
        usesAabb = false;
        removeIfOffscreen = false;
        wasCulled = false;

        hasPendingDraw = false;
        isCached = false;

        mask = null;
        isMask = false;
        inherited = false;

        pixelOffsetX = 0f;
        pixelOffsetY = 0f;
        pixelSnapChildren = false;
        snapToInt = false;
        alwaysDrawAtInt = false;
        depthValue = 0;
        handleDrawEvent = false;
        pendingRemoval = false;

        isCloneable = true;
        quickDraw = false;
        hasSkippedDraw = false;
        layerIndex = 0;
    }

    /**
     * Does nothing for a paused object. Otherwise marks it started, so a child added later is
     * started by addChild at once, orders the children by depth and starts each unpaused one.
     */
    @Override
    public void start() {
        if (paused) {
            return;
        }

        started = true;
        super.start();

        if (childCount > 1) {
            Collections.sort(children);
        }

        for (Iterator it = children.iterator(); it.hasNext();) {
            final DrawableObject obj = (DrawableObject) it.next();

            if (!obj.paused) {
                obj.start();
            }
        }
    }

    /**
     * Already destroyed or disposed objects are left alone. Children are removed from a copy of
     * the list because removeChild edits children; removeChild destroys autoDestroy children and
     * detaches the rest, all before GameObject's destroy runs.
     */
    @Override
    public void destroy() {
        if (destroyed || disposed) {
            return;
        }

        if (childCount > 0) {
            // must copy in order to avoid concurrent modification error
            final ArrayList toRemove = new ArrayList(children);
            DrawableObject object;

            for (Iterator it = toRemove.iterator(); it.hasNext();) {
                object = (DrawableObject) it.next();
                removeChild(object);
            }
        }

        super.destroy();
    }

    /**
     * Depth comes from location, the same value compareTo uses for sorting.
     */
    @Override
    public final float getDepth() {
        return location.getDepth();
    }

    /**
     * Compares two GameObject instances based on depth.
     *
     * @param obj another object
     */
    @Override
    public final int compareTo(GameObject obj) {
        int result = 0;

        if (obj == null) {
            return result;
        }

        if (obj instanceof DrawableObject) {
            final float depthA = location.getDepth();
            final float depthB = ((DrawableObject) obj).location.getDepth();

            if (depthA < depthB) {
                result = -1;
            } else if (depthA == depthB) {
                result = 0;
            } else {
                result = +1;
            }
        } else {
            result = super.compareTo(obj);
        }

        return result;
    }

    private boolean isSerialEqual(DrawableObject other) {
        if (other == null) {
            return false;
        }

        if (hasFlag("simple_serialize")) {
            if (((graphics.currentSprite != null
                        && other.graphics.currentSprite != null
                        && graphics.currentSprite.name.equals(other.graphics.currentSprite.name))
                    || (!id.isEmpty() && id.equals(other.id)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs at most once, and only for a non-empty object asset. A one-object asset lends its
     * graphics and copies of its children; a larger asset has a copy of each drawable object
     * embedded. Every embedded copy is marked isCopy, which makes serialize leave it out.
     */
    @Override
    public void inheritFrom(Asset asset) {
        if (inheritedAlready) {
            System.err.println(name + " has inherited already!");
        }

        // don't inherit more than once
        if (inheritedAlready) {
            return;
        }

        // only inherit from a non-empty object asset
        if (asset == null || asset.isEmpty() || asset.getType() != AssetType.OBJECT) {
            return;
        }

        System.err.println("INHERIT: " + asset.getName());

        super.inheritFrom(asset);

        if (asset.size() == 1) {
            final GameObject parent = (GameObject) asset.get(0);

            if (parent instanceof DrawableObject) {
                // copy parent's graphics into this object
                ((DrawableObject) parent).graphics.copyInto(graphics);
                // The graphics copy carries the parent's scene reference, so it is pointed back at
                // this object.
                graphics.scene = this;

                for (Iterator it = ((DrawableObject) parent).children.iterator(); it.hasNext();) {
                    final DrawableObject object = (DrawableObject) it.next();
                    final DrawableObject child = (DrawableObject) object.copy();
                    child.isCopy = true;
                    addChild(child);
                }
            }
        } else {
            // embed a copy of each object of the asset
            for (int i = 0; i < asset.size(); i++) {
                final GameObject parent = (GameObject) asset.get(i);

                if (parent instanceof DrawableObject) {
                    final DrawableObject child = (DrawableObject) ((DrawableObject) parent).copy();
                    child.isCopy = true;
                    addChild(child);
                }
            }
        }
    }

    /**
     * Walks two parent chains: for each node lhs from this object upward it compares lhs with the
     * given object and then with that object's parents, returning true on the first match, so it
     * is also true when this object lies above the given one. The inner walk resets at null or at
     * a layer, which is not compared; the outer walk stops at null or at a layer. Example: if this
     * object's parent is the given object, the second outer pass, with lhs at the parent, matches
     * at once.
     */
    @Override
    public final boolean hasAncestor(GameObject ancestor) {
        GameObject lhs = this;
        GameObject rhs = ancestor;

        while (lhs != null) {
            if (lhs == rhs) {
                return true;
            }

            rhs = rhs.parent;

            if ((rhs != null)
                    && (!(rhs instanceof DrawableObject) || !((DrawableObject) rhs).isLayer)) {
                continue;
            }

            rhs = ancestor;
            lhs = lhs.parent;

            if ((lhs != null) && ((DrawableObject) lhs).isLayer) {
                break;
            }
        }

        return false;
    }

    private void updateWithoutTweens() {
        // temporary variables for storing original values
        float zVal = 0f;
        float rVal = 0f;
        float sVal = 0f;
        float oVal = 0f;
        float cVal = 0f;

        // zero all tweens so they will not be affected
        if (location.zTween != null) {
            zVal = location.zTween.progress;
            location.zTween.progress = 0f;
        }

        if (rotation.tween != null) {
            rVal = rotation.tween.progress;
            rotation.tween.progress = 0f;
        }

        if (scale.tween != null) {
            sVal = scale.tween.progress;
            scale.tween.progress = 0f;
        }

        if (origin.zTween != null) {
            oVal = origin.zTween.progress;
            origin.zTween.progress = 0f;
        }

        if (color.tween != null) {
            cVal = color.tween.progress;
            color.tween.progress = 0f;
        }

        tick(1f);

        // update child objects

        DrawableObject child;

        for (final Iterator<DrawableObject> it = new ArrayList<DrawableObject>(children).iterator();
                it.hasNext();) {
            child = it.next();
            child.updateWithoutTweens();
        }

        // put tween values back
        if (location.zTween != null) {
            location.zTween.progress = zVal;
        }

        if (rotation.tween != null) {
            rotation.tween.progress = rVal;
        }

        if (scale.tween != null) {
            scale.tween.progress = sVal;
        }

        if (origin.zTween != null) {
            origin.zTween.progress = oVal;
        }

        if (color.tween != null) {
            color.tween.progress = cVal;
        }
    }

    private boolean isEmbedded() {
        return isEmbedded;
    }

    private boolean hasChildren() {
        if (childCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * Ignores null and any object already embedded, here or elsewhere. The child is appended; its
     * Links gets this object's Links and transform parts as parent and is flagged fully changed,
     * and this object's Links records it; its colour gets color as parent colour. Bounds are
     * invalidated, the list is re-sorted if sortEmbedded, and the child is started straight away
     * when this object has already started and is not paused.
     */
    public final void addChild(DrawableObject object) {
        if (object == null) {
            return;
        }

        if (object.isEmbedded) {
            return;
        }

        if (Logger.level == LogLevel.VERBOSE && (Logger.debug || (Engine.platform == Platform.DESKTOP))) {
            Logger.log(LogLevel.VERBOSE, "Embedding " + object.name + " in " + name);
        }

        children.add(object);
        childCount++;
        childrenDirty = true;

        object.parent = this;
        object.isEmbedded = true;

        boundsValid = false;

        // A child at z 0 is moved to z 1; draw treats z below 0 as behind this object's sprite and
        // the rest as in front.
        if (object.location.getZ() == 0) {
            object.location.setZ(1f);
        }

        object.location.owner.parentLinks = location.owner;
        object.location.owner.point = location;
        object.location.owner.rotation = rotation;
        object.location.owner.scale = scale;
        object.location.owner.origin = origin;
        object.location.owner.notifyChanged(ChangeFlags.ALL);

        location.owner.addChild(object.location.owner);

        object.color.parentColor = color;

        if (sortEmbedded) {
            if (childCount > 1) {
                Collections.sort(children);
            }
        }

        // start the child if this object has already been started
        if (started && !paused) {
            object.start();
        }
    }

    /**
     * Sorts by depth but leaves childrenDirty alone, so tick keeps its earlier snapshot order
     * until the list next changes, while draw reads children directly and sees the new order at
     * once.
     */
    public final void sortChildren() {
        Collections.sort(children);
    }

    /**
     * A name with no match gives null, which removeChild ignores.
     */
    public final void removeChildNamed(String objID) {
        removeChild(getChildByName(objID));
    }

    /**
     * Only a direct child can be removed; anything else is logged and left as it is. The child is
     * dropped from this object's Links and list and the bounds are invalidated. An autoDestroy
     * child is then destroyed; any other is detached completely, with parent, embedded flag, Links
     * parent slots and parent colour cleared so it stands alone as a top-level object.
     */
    public final void removeChild(DrawableObject object) {
        if (object == null) {
            return;
        }

        if (object.parent != this) {
            Logger.log(LogLevel.MAJOR,
                "WARNING: Can't remove embedded object " + object.describe()
                + ", which is not embedded in " + describe() + ".");
            return;
        }

        if (Logger.debug || (Engine.platform == Platform.DESKTOP)) {
            Logger.log(LogLevel.VERBOSE,
                "Removing " + object.name + " from " + name);
        }

        location.owner.removeChild(object.location.owner);

        children.remove(object);
        childCount--;
        childrenDirty = true;

        boundsValid = false;

        if (object.autoDestroy) {
            object.destroy();
        } else {
            object.parent = null;
            object.isEmbedded = false;
            object.location.owner.parentLinks = null;
            object.location.owner.point = null;
            object.location.owner.rotation = null;
            object.location.owner.scale = null;
            object.location.owner.origin = null;
            object.location.owner.notifyChanged(ChangeFlags.ALL);

            object.color.parentColor = null;
        }
    }

    /**
     * Empties the child list and this object's Links in one step. Each child is marked not
     * embedded and autoDestroy children are destroyed; unlike removeChild, children that survive
     * keep their parent field and Links parent slots.
     */
    public final void removeAllChildren() {
        if (Logger.debug || (Engine.platform == Platform.DESKTOP)) {
            Logger.log(LogLevel.VERBOSE,
                "Removing all embedded objects from " + name);
        }

        location.owner.clear();

        for (final Iterator<DrawableObject> it = children.iterator(); it.hasNext();) {
            final DrawableObject child = it.next();
            child.isEmbedded = false;

            if (child.autoDestroy) {
                child.destroy();
            }
        }

        children.clear();
        childCount = 0;
        childrenDirty = true;
    }

    /**
     * Linear search of direct children only, returning the first whose name equals childName, or
     * null when none does.
     */
    public final DrawableObject getChildByName(String childName) {
        DrawableObject object;

        for (final Iterator<DrawableObject> it = children.iterator(); it.hasNext();) {
            object = it.next();

            if (object.name.equals(childName)) {
                return object;
            }
        }

        return null;
    }

    public final int getChildCount() {
        return childCount;
    }

    /**
     * Returning a copy lets callers add to or remove from the result without touching this
     * object's children or childCount.
     */
    public final ArrayList<DrawableObject> getChildren() {
        // return a fresh copy of the list
        return new ArrayList(children);
    }

    /**
     * Depth-first, each child followed by all of its own descendants: children A (holding A1) and
     * B give [A, A1, B]. A new list is built on every call.
     */
    public final ArrayList<DrawableObject> getAllDescendants() {
        ArrayList<DrawableObject> all = new ArrayList<DrawableObject>();

        for (final Iterator<DrawableObject> it = children.iterator(); it.hasNext();) {
            final DrawableObject child = it.next();
            all.add(child);

            ArrayList<DrawableObject> childChildren = child.getAllDescendants();

            for (final Iterator<DrawableObject> ct = childChildren.iterator(); ct.hasNext();) {
                final DrawableObject grandChild = ct.next();
                all.add(grandChild);
            }
        }

        return all;
    }

    /**
     * Marks the object autoDestroy so that removal destroys it: a drawable parent removes it with
     * removeChild, a layer parent goes through Engine.scene.remove, and with no parent it is
     * destroyed directly. Disposed objects are ignored.
     */
    @Override
    public final void removeFromParent() {
        if (disposed) {
            return;
        }

        autoDestroy = true;

        if (parent != null) {
            if ((!((DrawableObject) parent).isLayer)) {
                // remove self from parent
                ((DrawableObject) parent).removeChild(this);
            } else {
                Engine.scene.remove(this);
            }
        } else {
            destroy();
        }
    }

    @Override
    public void handleEvent(Event event) {
        if (event.isHandled()) {
            return;
        }

        // the draw event (Engine.createDrawEvent) draws this object now with the event's camera
        if ((event.type == EventType.SYSTEM) && event.name.equals("draw") && (event.data instanceof Camera)) {
            Engine.drawLayer(this, (Camera) event.data);
            event.consume();
            return;
        }

        // respond to events
        if ((event.source == this) && (event.type == EventType.GAME)) {
            // The parameter count picks the action: 4 floats set red, green, blue and alpha at
            // once, for example {1f, 0f, 0f, 1f}; 6 entries start a tween from five floats and an
            // EaseType; 7 first set the existing colour tween's finish policy from the seventh
            // entry. Any other count is only logged, and the event is consumed in every case.
            if (event.name.equals("color.tweenTo")) {
                final Object[] params = (Object[]) event.data;

                if (params.length == 4) {
                    color.set(((Float) params[0]), ((Float) params[1]), ((Float) params[2]),
                        ((Float) params[3]));
                } else if (params.length == 6) {
                    color.tweenTo(((Float) params[0]), ((Float) params[1]), ((Float) params[2]),
                        ((Float) params[3]), ((Float) params[4]),
                        (EaseType) params[5]);
                } else if (params.length == 7) {
                    // set the tween's finish policy first
                    color.tween.finishPolicy = (FinishPolicy2) params[6];
                    color.tweenTo(((Float) params[0]), ((Float) params[1]), ((Float) params[2]),
                        ((Float) params[3]), ((Float) params[4]),
                        (EaseType) params[5]);
                } else {
                    System.err.println("Invalid number of parameters for color.tweenTo (" +
                        params.length + ")");
                }

                event.consume();

                return;
            } else if (event.name.equals("location.tweenTo")) {
                final Object[] params = (Object[]) event.data;

                if (params.length == 2) {
                    location.set(((Float) params[0]), ((Float) params[1]));
                } else if (params.length == 3) {
                    location.set(((Float) params[0]), ((Float) params[1]), ((Float) params[2]));
                } else if (params.length == 5) {
                    location.tweenTo(((Float) params[0]), ((Float) params[1]), ((Float) params[2]),
                        ((Float) params[3]), (EaseType) params[4]);
                } else if (params.length == 6) {
                    location.zTween.finishPolicy = (FinishPolicy2) params[5];
                    location.tweenTo(((Float) params[0]), ((Float) params[1]), ((Float) params[2]),
                        ((Float) params[3]), (EaseType) params[4]);
                } else {
                    System.err.println("Invalid number of parameters for location.tweenTo (" +
                        params.length + ")");
                }

                event.consume();

                return;
            } else if (event.name.equals("location.tween")) {
                final Object[] params = (Object[]) event.data;

                if (params.length == 2) {
                    location.translate(((Float) params[0]), ((Float) params[1]));
                } else if (params.length == 3) {
                    location.translate(((Float) params[0]), ((Float) params[1]), ((Float) params[2]));
                } else if (params.length == 5) {
                    location.moveBy(((Float) params[0]), ((Float) params[1]), ((Float) params[2]),
                        ((Float) params[3]), (EaseType) params[4]);
                } else if (params.length == 6) {
                    location.zTween.finishPolicy = (FinishPolicy2) params[5];
                    location.moveBy(((Float) params[0]), ((Float) params[1]), ((Float) params[2]),
                        ((Float) params[3]), (EaseType) params[4]);
                } else {
                    System.err.println("Invalid number of parameters for location.tween (" +
                        params.length + ")");
                }

                event.consume();

                return;
            } else if (event.name.equals("rotation.tweenTo")) {
                final Object[] params = (Object[]) event.data;

                if (params.length == 1) {
                    rotation.setRotation(((Float) params[0]));
                } else if (params.length == 3) {
                    rotation.tweenToRotation(((Float) params[0]), ((Float) params[1]),
                        (EaseType) params[2]);
                } else if (params.length == 4) {
                    rotation.tween.finishPolicy = (FinishPolicy2) params[3];
                    rotation.tweenToRotation(((Float) params[0]), ((Float) params[1]),
                        (EaseType) params[2]);
                } else {
                    System.err.println("Invalid number of parameters for rotation.tweenTo (" +
                        params.length + ")");
                }

                event.consume();

                return;
            } else if (event.name.equals("scale.tweenTo")) {
                final Object[] params = (Object[]) event.data;

                if (params.length == 2) {
                    scale.set(((Float) params[0]), ((Float) params[1]));
                } else if (params.length == 4) {
                    scale.tweenTo(((Float) params[0]), ((Float) params[1]), ((Float) params[2]),
                        (EaseType) params[3]);
                } else if (params.length == 5) {
                    scale.tween.finishPolicy = (FinishPolicy2) params[4];
                    scale.tweenTo(((Float) params[0]), ((Float) params[1]), ((Float) params[2]),
                        (EaseType) params[3]);
                } else {
                    System.err.println("Invalid number of parameters for scale.tweenTo (" +
                        params.length + ")");
                }

                event.consume();

                return;
            } else if (event.name.equals("skew")) {
                final Object[] params = (Object[]) event.data;

                if (params.length > 0) {
                    Point vertex = null;
                    int vindex = (Integer) params[0];

                    switch (vindex) {
                    case 0:
                        vertex = skew0;

                        break;

                    case 1:
                        vertex = skew1;

                        break;

                    case 2:
                        vertex = skew2;

                        break;

                    case 3:
                        vertex = skew3;

                        break;

                    default:
                        break;
                    }

                    if (vertex == null) {
                        System.err.println("Unable to locate vertex " + vindex);
                    } else if (params.length == 3) {
                        vertex.set(((Float) params[1]), ((Float) params[2]));
                    } else if (params.length == 4) {
                        vertex.set(((Float) params[1]), ((Float) params[2]), ((Float) params[3]));
                    } else if (params.length == 6) {
                        vertex.tweenTo(((Float) params[1]), ((Float) params[2]),
                            ((Float) params[3]), ((Float) params[4]),
                            (EaseType) params[5]);
                    } else if (params.length == 7) {
                        vertex.zTween.finishPolicy = (FinishPolicy2) params[6];
                        vertex.tweenTo(((Float) params[1]), ((Float) params[2]),
                            ((Float) params[3]), ((Float) params[4]),
                            (EaseType) params[5]);
                    } else {
                        System.err.println("Invalid number of parameters for skew (" +
                            params.length + ")");
                    }
                } else {
                    System.err.println("Invalid array size for skew, cannot be zero");
                }

                event.consume();

                return;
            } else if (event.name.equals("set_size")) {
                final Float[] params = (Float[]) event.data;

                setSize(params[0], params[1]);

                event.consume();

                return;
            } else if (event.name.equals("set_step_enabled")) {
                active = (Boolean) event.data;

                event.consume();

                return;
            } else if (event.name.equals("enable_trigger")) {
                getTrigger((String) event.data).enabled = true;

                event.consume();

                return;
            } else if (event.name.equals("set_is_invisible")) {
                isInvisible = (Boolean) event.data;

                event.consume();

                return;
            } else if (event.name.equals("show_sprite")) {
                graphics.showSprite((String) event.data);

                event.consume();
            } else if (event.name.equals("play")) {
                if (event.data == null) {
                    graphics.currentSprite.play();
                } else if (event.data instanceof Integer) {
                    graphics.currentSprite.seekFrame((Integer) event.data);
                } else {
                    Object[] data = (Object[]) event.data;
                    graphics.currentSprite.seekFrame((Integer) data[0]);
                    graphics.currentSprite.looping = (Boolean) data[1];

                    if (data.length > 2) {
                        graphics.currentSprite.playSpeed = (Float) data[2];
                    }
                }

                event.consume();
            } else if (event.name.equals("stop")) {
                if (event.data == null) {
                    graphics.currentSprite.stop();
                } else {
                    graphics.currentSprite.jumpToFrame((Integer) event.data);
                }

                event.consume();
            }
        }

        // getter/setter events
        if (event.type == EventType.GETTER) {
            if (event.name.equals("get_graphics")) {
                event.data = graphics;
                event.consume();
            } else if (event.name.equals("get_location")) {
                event.data = location;
                event.consume();
            } else if (event.name.equals("get_rotation")) {
                event.data = rotation;
                event.consume();
            } else if (event.name.equals("get_scale")) {
                event.data = scale;
                event.consume();
            } else if (event.name.equals("get_origin")) {
                event.data = origin;
                event.consume();
            } else if (event.name.equals("get_color")) {
                event.data = color;
                event.consume();
            } else if (event.name.equals("get_width")) {
                event.data = width;
                event.consume();
            } else if (event.name.equals("get_height")) {
                event.data = height;
                event.consume();
            } else if (event.name.equals("get_quickdraw")) {
                event.data = quickDraw;
                event.consume();
            } else if (event.name.equals("get_always_draw_at_int")) {
                event.data = alwaysDrawAtInt;
                event.consume();
            } else if (event.name.equals("get_throw_events_to_embedded_objects")) {
                event.data = throwEventsToEmbedded;
                event.consume();
            } else if (event.name.equals("get_sort_embedded_objects")) {
                event.data = sortEmbedded;
                event.consume();
            } else if (event.name.equals("get_enable_skew")) {
                event.data = enableSkew;
                event.consume();
            } else if (event.name.equals("get_enable_vcolor")) {
                event.data = enableVertexColor;
                event.consume();
            } else if (event.name.equals("get_vcolor0")) {
                event.data = vertexColor0;
                event.consume();
            } else if (event.name.equals("get_vcolor1")) {
                event.data = vertexColor1;
                event.consume();
            } else if (event.name.equals("get_vcolor2")) {
                event.data = vertexColor2;
                event.consume();
            } else if (event.name.equals("get_vcolor3")) {
                event.data = vertexColor3;
                event.consume();
            } else if (event.name.equals("get_handle_draw_event")) {
                event.data = handleDrawEvent;
                event.consume();
            }
        } else if (event.type == EventType.SETTER) {
            if (event.name.equals("set_graphics")) {
                graphics = (GraphicsHolder)event.data;
                event.consume();
            } else if (event.name.equals("set_location")) {
                location = (Point)event.data;
                event.consume();
            } else if (event.name.equals("set_rotation")) {
                rotation = (Rotation)event.data;
                event.consume();
            } else if (event.name.equals("set_scale")) {
                scale = (Rotation2)event.data;
                event.consume();
            } else if (event.name.equals("set_origin")) {
                origin = (Point)event.data;
                event.consume();
            } else if (event.name.equals("set_color")) {
                color = (Color2)event.data;
                event.consume();
            } else if (event.name.equals("set_width")) {
                sizeSet = true;
                width = (Float)event.data;
                event.consume();
            } else if (event.name.equals("set_height")) {
                sizeSet = true;
                height = (Float)event.data;
                event.consume();
            } else if (event.name.equals("set_quickdraw")) {
                quickDraw = (Boolean) event.data;
                event.consume();
            } else if (event.name.equals("set_always_draw_at_int")) {
                alwaysDrawAtInt = (Boolean) event.data;
                event.consume();
            } else if (event.name.equals("set_throw_events_to_embedded_objects")) {
                throwEventsToEmbedded = (Boolean) event.data;
                event.consume();
            } else if (event.name.equals("set_sort_embedded_objects")) {
                sortEmbedded = (Boolean) event.data;
                event.consume();
            } else if (event.name.equals("set_enable_skew")) {
                enableSkew = (Boolean) event.data;
                event.consume();
            } else if (event.name.equals("set_enable_vcolor")) {
                enableVertexColor = (Boolean) event.data;
                event.consume();
            } else if (event.name.equals("set_vcolor0")) {
                vertexColor0 = (Color2) event.data;
                event.consume();
            } else if (event.name.equals("set_vcolor1")) {
                vertexColor1 = (Color2) event.data;
                event.consume();
            } else if (event.name.equals("set_vcolor2")) {
                vertexColor2 = (Color2) event.data;
                event.consume();
            } else if (event.name.equals("set_vcolor3")) {
                vertexColor3 = (Color2) event.data;
                event.consume();
            } else if (event.name.equals("set_handle_draw_event")) {
                handleDrawEvent = (Boolean) event.data;
                event.consume();
            }
        }

        // Marking the event as propagated keeps a GUI event that went down to the children from
        // going back up afterwards; the first child that handles it ends processing here, so
        // neither GameObject nor later children see it.
        if (throwEventsToEmbedded) {
            event.propagate = true;

            for (Iterator it = children.iterator(); it.hasNext();) {
                DrawableObject child = (DrawableObject) it.next();
                child.handleEvent(event);

                // a child handled the event, it does not reach the base class
                if (event.isHandled()) {
                    return;
                }
            }
        }

        super.handleEvent(event);

        // An unconsumed GUI event (a button's press) goes on up to the parent, e.g. its dialog;
        // one passed down to the children (propagate) does not come back up.
        if (!event.isConsumed() && event.type == EventType.GUI && !event.propagate && parent != null) {
            parent.handleEvent(event);
        }
    }

    /**
     * Builds the four corner positions and the 20-float vertex stream (4 vertices × x, y, packed
     * color, u, v) by walking the given transform from corner to corner. The result is cached:
     * vertexCacheValid == true means vertexData is current and is returned unchanged, so any change to
     * size, sprite or texture coordinates has to clear vertexCacheValid before the quad moves.
     */
    private float[] computeCorners(Matrix4 transform) {
        // Skew points can move every tick, so with skew on the cache is never trusted.
        if (enableSkew) {
            vertexCacheValid = false;
        }

        if (vertexCacheValid) {
            return vertexData;
        }

        vertexCacheValid = true;

        float fullWidth = 0f;
        float fullHeight = 0f;

        // get width and height from graphics if a sprite is shown
        if (graphics.currentSprite != null) {
            // A shown sprite supplies the size; width and height are used only without one, and
            // are -1 when unset.
            fullWidth = graphics.getWidth();
            fullHeight = -graphics.getHeight();
        } else {
            // custom size
            fullWidth = width;
            fullHeight = -height;
        }

        float halfWidth = fullWidth / 2f;
        float halfHeight = fullHeight / 2f;
        // for "potato" effect
        final float skewX0 = skew0.getX();
        // Each step below subtracts the previous corner's skew and adds the next, so each corner
        // lands on its base position plus one offset: corner0 takes skew3, corner1 skew0, corner2
        // skew1 and corner3 skew2. The y offsets are negated like the height.
        final float skewY0 = -skew0.getY();
        final float skewX1 = skew1.getX();
        final float skewY1 = -skew1.getY();
        final float skewX2 = skew2.getX();
        final float skewY2 = -skew2.getY();
        final float skewX3 = skew3.getX();
        final float skewY3 = -skew3.getY();

        // With the pivot at zero a 40 by 20 quad runs from (0, 0) through (0, -20) and (40, -20)
        // to (40, 0), so the transform's origin is a corner instead of the centre.
        if (useZeroPivot) {
            halfWidth = 0f;
            halfHeight = 0f;
        }

        if (tmpVector == null) {
            tmpVector = new Vector3();
        }

        // translate changes the caller's matrix in place, whether the renderer's or the Links
        // matrix, so a copy is kept and put back once the corners are read.
        savedTransform.set(transform);

        float tmpX = 0;
        float tmpY = 0;
        // Each translate is applied on top of the previous one in the object's local space, so the
        // matrix walks from corner to corner and rotation and scale apply to every step. With
        // width 40, height 20, no skew and an identity transform, the steps are (-20, 10), (0,
        // -20), (40, 0) and (0, 20), giving corner0 (-20, 10), corner1 (-20, -10), corner2 (20,
        // -10) and corner3 (20, 10).
        transform.translate((-halfWidth) + skewX3, (-halfHeight) + skewY3,
            0f);
        // getTranslation reads the matrix's accumulated translation, which is the current corner
        // in world space.
        transform.getTranslation(tmpVector);
        tmpX = tmpVector.x;
        tmpY = tmpVector.y;
        corner0[0] = tmpX;
        corner0[1] = tmpY;
        transform.translate((-skewX3) + skewX0, (fullHeight - skewY3) + skewY0,
            0f);
        transform.getTranslation(tmpVector);
        tmpX = tmpVector.x;
        tmpY = tmpVector.y;
        corner1[0] = tmpX;
        corner1[1] = tmpY;
        transform.translate((fullWidth - skewX0) + skewX1, (-skewY0) +
            skewY1, 0f);
        transform.getTranslation(tmpVector);
        tmpX = tmpVector.x;
        tmpY = tmpVector.y;
        corner2[0] = tmpX;
        corner2[1] = tmpY;
        transform.translate((-skewX1) + skewX2, (-fullHeight - skewY1) +
            skewY2, 0f);
        transform.getTranslation(tmpVector);
        tmpX = tmpVector.x;
        tmpY = tmpVector.y;
        corner3[0] = tmpX;
        corner3[1] = tmpY;
        transform.set(savedTransform);

        // The stream starts at corner1 and goes round corner2, corner3 and corner0, so with the
        // defaults vertex 0 gets u/v (0, 0) at corner1 and vertex 3 gets (0, 1) at corner0. Colour
        // slots are left for draw to fill.
        vertexData[0] = corner1[0];
        vertexData[0 + 1] = corner1[1];
        vertexData[0 + 3] = texU0.getWrappedValue();
        vertexData[0 + 3 + 1] = texV0.getWrappedValue();

        vertexData[5] = corner2[0];
        vertexData[5 + 1] = corner2[1];
        vertexData[5 + 3] = texU1.getWrappedValue();
        vertexData[5 + 3 + 1] = texV1.getWrappedValue();

        vertexData[10] = corner3[0];
        vertexData[10 + 1] = corner3[1];
        vertexData[10 + 3] = texU2.getWrappedValue();
        vertexData[10 + 3 + 1] = texV2.getWrappedValue();

        vertexData[15] = corner0[0];
        vertexData[15 + 1] = corner0[1];
        vertexData[15 + 3] = texU3.getWrappedValue();
        vertexData[15 + 3 + 1] = texV3.getWrappedValue();

        return vertexData;
    }

    private void collectCorners() {
        float[] stream = vertexData;

        // corner offsets relative to the origin
        float x = -origin.getX();
        float y = -origin.getY();
        float x2 = x + graphics.getWidth();
        float y2 = y + graphics.getHeight();
        float oX = location.getX() - x;
        float oY = location.getY() - y;
        float scaleX = scale.getX();
        float scaleY = scale.getY();
        float rotation_ = rotation.getRotation();

        // calculate object scale
        if ((scaleX != 1f) || (scaleY != 1f)) {
            x *= scaleX;
            y *= scaleY;

            x2 *= scaleX;
            y2 *= scaleY;
        }

        // calculate object rotation
        if (rotation_ != 0) {
            float cos = (float) Math.cos(rotation_);
            float sin = (float) Math.sin(rotation_);

            // rotate vertices around origin
            float cos1 = x * cos;
            float sin1 = x * sin;
            float cos12 = y * cos;
            float sin12 = y * sin;
            float cos2 = x2 * cos;
            float sin2 = x2 * sin;
            float cos22 = y2 * cos;
            float sin22 = y2 * sin;

            // translate vertices back to world space
            x = (cos1 - sin12) + oX;
            y = (cos12 + sin1) + oY;
            stream[0] = x;
            stream[0 + 1] = y;

            float x2_ = (cos1 - sin22) + oX;
            float y2_ = (cos22 + sin1) + oY;
            stream[0 + 5] = x2_;
            stream[0 + 6] = y2_;

            float x3 = (cos2 - sin22) + oX;
            float y3 = (cos22 + sin2) + oY;
            stream[0 + 10] = x3;
            stream[0 + 11] = y3;

            stream[0 + 15] = x + (x3 - x2_);
            stream[1 + 15] = y3 - (y2_ - y);
        } else {
            float left = x + oX;
            float bottom = y + oY;
            float right = x2 + oX;
            float top = y2 + oY;

            stream[0] = left;
            stream[0 + 1] = bottom;
            stream[0 + 5] = left;
            stream[0 + 6] = top;
            stream[0 + 10] = right;
            stream[0 + 11] = top;
            stream[0 + 15] = right;
            stream[0 + 16] = bottom;
        }
    }

    /**
     * Recomputes the corners from the Links matrix, picks the extreme corners, unites them with
     * the children's bounds and derives computedWidth and computedHeight, marking the bounds
     * valid. When layoutFrozen is set the previous values are kept and only marked valid.
     */
    public void updateBounds() {
        if (layoutFrozen) {
            boundsValid = true;

            return;
        }

        float fullWidth = graphics.getWidth();
        float fullHeight = graphics.getHeight();

        boundsValid = true;

        if (tmpVector == null) {
            tmpVector = new Vector3();
        }

        // When vertexCacheValid is already true and skew is off, this returns at once and corner0
        // to corner3 keep the values from the last rebuild.
        computeCorners(location.owner.getMatrix());

        // Strict comparisons keep the earlier corner on a tie. For corners (-20, 10), (-20, -10),
        // (20, -10), (20, 10) this picks corner0 for min x, corner2 for max x, corner1 for min y
        // and corner0 for max y.
        minXCorner = corner0;

        if (corner1[0] < minXCorner[0]) {
            minXCorner = corner1;
        }

        if (corner2[0] < minXCorner[0]) {
            minXCorner = corner2;
        }

        if (corner3[0] < minXCorner[0]) {
            minXCorner = corner3;
        }

        maxXCorner = corner0;

        if (corner1[0] > maxXCorner[0]) {
            maxXCorner = corner1;
        }

        if (corner2[0] > maxXCorner[0]) {
            maxXCorner = corner2;
        }

        if (corner3[0] > maxXCorner[0]) {
            maxXCorner = corner3;
        }

        minYCorner = corner0;

        if (corner1[1] < minYCorner[1]) {
            minYCorner = corner1;
        }

        if (corner2[1] < minYCorner[1]) {
            minYCorner = corner2;
        }

        if (corner3[1] < minYCorner[1]) {
            minYCorner = corner3;
        }

        maxYCorner = corner0;

        if (corner1[1] > maxYCorner[1]) {
            maxYCorner = corner1;
        }

        if (corner2[1] > maxYCorner[1]) {
            maxYCorner = corner2;
        }

        if (corner3[1] > maxYCorner[1]) {
            maxYCorner = corner3;
        }

        float[] bounds = null;

        if (childCount == 0) {
            // no children, use corners only
            minX = minXCorner[0];
            maxX = maxXCorner[0];
            minY = minYCorner[1];
            maxY = maxYCorner[1];
        } else {
            // we have children, we need to compute how they
            // alter the bounds of the object
            float[] curMinXCorner = minXCorner;
            float[] curMaxXCorner = maxXCorner;
            float[] curMinYCorner = minYCorner;
            float[] curMaxYCorner = maxYCorner;

            float objMinX = minXCorner[0];
            float objMaxX = maxXCorner[0];
            float objMinY = minYCorner[1];
            float objMaxY = maxYCorner[1];

            DrawableObject child;

            // collect child bounds
            for (int i = 0; i < childCount; i++) {
                child = (DrawableObject) children.get(i);

                // Hull children are left out of the box.
                if ((child instanceof ConvexHull)) {
                    continue;
                }

                // These calls may run the child's own updateBounds, so a whole subtree is measured
                // on demand.
                float minX2 = child.getMinX();
                float maxX2 = child.getMaxX();
                float minY2 = child.getMinY();
                float maxY2 = child.getMaxY();

                if (minX2 < objMinX) {
                    objMinX = minX2;
                    curMinXCorner = child.minXCorner;
                }

                if (maxX2 > objMaxX) {
                    objMaxX = maxX2;
                    curMaxXCorner = child.maxXCorner;
                }

                if (minY2 < objMinY) {
                    objMinY = minY2;
                    curMinYCorner = child.minYCorner;
                }

                if (maxY2 > objMaxY) {
                    objMaxY = maxY2;
                    curMaxYCorner = child.maxYCorner;
                }
            }

            minX = objMinX;
            maxX = objMaxX;
            minY = objMinY;
            maxY = objMaxY;

            // Projects the two x-extreme corners and the two y-extreme corners onto the rotated
            // axes (cos, sin) and (-sin, cos) through Geometry.rotatedExtent, whose results are
            // used as min and max pairs, takes the widest span on each axis and divides it by the
            // matching scale factor; a zero scale factor gives 0 instead.
            if (measureBounds) {
                float r = rotation.getAngle();
                bounds = scale.getBoundsArray();

                float px = curMinXCorner[0];
                float py = curMinXCorner[1];
                float px2 = curMaxXCorner[0];
                float py2 = curMaxXCorner[1];
                float cos = (float) Math.cos(r);
                float sin = (float) Math.sin(r);

                // extents of the horizontal extreme corners
                float[] widthBoundsX = Geometry.rotatedExtent(px, py, px2, py2, cos, sin);
                float[] widthBoundsY = Geometry.rotatedExtent(px, py, px2, py2, -sin, cos);

                px = curMinYCorner[0];
                py = curMinYCorner[1];
                px2 = curMaxYCorner[0];
                py2 = curMaxYCorner[1];

                // extents of the vertical extreme corners
                float[] heightBoundsX = Geometry.rotatedExtent(px, py, px2, py2, cos, sin);
                float[] heightBoundsY = Geometry.rotatedExtent(px, py, px2, py2, -sin, cos);

                boundsWidth = (bounds[0] == 0)
                    ? 0
                    : ((Math.max(widthBoundsX[1], heightBoundsX[1]) -
                        Math.min(widthBoundsX[0], heightBoundsX[0])) / bounds[0]);
                boundsHeight = (bounds[1] == 0)
                    ? 0
                    : ((Math.max(widthBoundsY[1], heightBoundsY[1]) -
                        Math.min(widthBoundsY[0], heightBoundsY[0])) / bounds[1]);
            }
        }

        // An explicit width wins over the measured one: width -1 with the box above gives 40,
        // while width 50 with sizeScalesWithScale and a first scale factor of 2 gives 100.
        if (width != -1f) {
            if (!sizeScalesWithScale) {
                computedWidth = width;
            } else {
                if (bounds == null) {
                    bounds = scale.getBoundsArray();
                }

                computedWidth = width * bounds[0];
            }
        } else {
            computedWidth = (maxX - minX);
        }

        // Height follows the same rule, using the second scale factor.
        if (height != -1f) {
            if (!sizeScalesWithScale) {
                computedHeight = height;
            } else {
                if (bounds == null) {
                    bounds = scale.getBoundsArray();
                }

                computedHeight = height * bounds[1];
            }
        } else {
            computedHeight = (maxY - minY);
        }
    }

    /**
     * The explicit width as set, -1 when none; unlike getWidth it never measures.
     */
    public final float getRawWidth() {
        return width;
    }

    /**
     * Returns the cached computedWidth, running updateBounds first when the cache is stale;
     * getHeight works the same way.
     */
    public float getWidth() {
        // we have a bounds computed, return it
        if (boundsValid) {
            return computedWidth;
        }

        updateBounds();

        return computedWidth;
    }

    public final void setWidth(float value) {
        width = value;
        sizeSet = true;
        boundsValid = false;
    }

    public final float getRawHeight() {
        return height;
    }

    public float getHeight() {
        // we have a bounds computed, return it
        if (boundsValid) {
            return computedHeight;
        }

        updateBounds();

        return computedHeight;
    }

    public final void setHeight(float value) {
        height = value;
        sizeSet = true;
        boundsValid = false;
    }

    /**
     * The first call switches bounds measuring on for good and forces a recompute; without
     * children the value stays as it was, -1 for a new object.
     */
    public float getBoundsWidth() {
        // force bounding box
        if (!measureBounds) {
            measureBounds = true;
            boundsValid = false;
        }

        if (!boundsValid) {
            updateBounds();
        }

        return boundsWidth;
    }

    public float getBoundsHeight() {
        // force bounding box
        if (!measureBounds) {
            measureBounds = true;
            boundsValid = false;
        }

        if (!boundsValid) {
            updateBounds();
        }

        return boundsHeight;
    }

    /**
     * Mean of width and height: 40 by 20 gives 30.
     */
    public final float getAverageSize() {
        return (getWidth() + getHeight()) / 2f;
    }

    /**
     * Passing -1 for either side makes that side fall back to the measured extent in updateBounds.
     */
    public void setSize(float width_, float height_) {
        width = width_;
        height = height_;
        sizeSet = true;
        boundsValid = false;
    }

    /**
     * Like the other three bound getters, returns the cached value and recomputes only when
     * boundsValid is false.
     */
    public float getMinX() {
        if (boundsValid) {
            return minX;
        }

        updateBounds();

        return minX;
    }

    public float getMaxX() {
        if (boundsValid) {
            return maxX;
        }

        updateBounds();

        return maxX;
    }

    public float getMinY() {
        if (boundsValid) {
            return minY;
        }

        updateBounds();

        return minY;
    }

    public float getMaxY() {
        if (boundsValid) {
            return maxY;
        }

        updateBounds();

        return maxY;
    }

    private float[] getCornerPoints() {
        if (!boundsValid) {
            updateBounds();
        }

        if (graphics.currentSprite == null) {
            // fall back to returning object origin if no sprite
            float[] v = location.toArray();

            return new float[] {
                v[0],
                v[1], //0, 1
                v[0],
                v[1], //2, 3
                v[0],
                v[1], //4, 5
                v[0],
                v[1] //6, 7
            };
        } else {
            return new float[] {
                corner0[0],
                corner0[1], //0, 1
                corner1[0],
                corner1[1], //2, 3
                corner2[0],
                corner2[1], //4, 5
                corner3[0],
                corner3[1] //6, 7
            };
        }
    }

    private float[][] collectHullPoints() {
        // collect corner points from us
        ArrayList<float[]> geoPoints = new ArrayList<float[]>();

        if (graphics.currentSprite != null) {
            float[] points = getCornerPoints();
            geoPoints.add(new float[] { points[0], points[1] });
            geoPoints.add(new float[] { points[2], points[3] });
            geoPoints.add(new float[] { points[4], points[5] });
            geoPoints.add(new float[] { points[6], points[7] });
        }

        // collect corner points from children
        DrawableObject child;

        for (final Iterator<DrawableObject> it = getAllDescendants().iterator(); it.hasNext();) {
            child = it.next();

            if (child.graphics.currentSprite != null) {
                float[] points = child.getCornerPoints();
                geoPoints.add(new float[] { points[0], points[1] });
                geoPoints.add(new float[] { points[2], points[3] });
                geoPoints.add(new float[] { points[4], points[5] });
                geoPoints.add(new float[] { points[6], points[7] });
            }
        }

        return PointUtil.toArray(geoPoints);
    }

    private ConvexHull computeHull() {
        DrawableObject self = this;
        ArrayList<float[]> geoPoints = new ArrayList<float[]>();

        // collect corner points from us
        if (self.graphics.currentSprite != null) {
            float[] points = self.getCornerPoints();
            geoPoints.add(new float[] { points[0], points[1] });
            geoPoints.add(new float[] { points[2], points[3] });
            geoPoints.add(new float[] { points[4], points[5] });
            geoPoints.add(new float[] { points[6], points[7] });
        }

        // collect corner points from children
        DrawableObject child;

        for (final Iterator<DrawableObject> it = self.getAllDescendants().iterator(); it.hasNext();) {
            child = it.next();

            if (child.graphics.currentSprite != null) {
                float[] points = child.getCornerPoints();
                geoPoints.add(new float[] { points[0], points[1] });
                geoPoints.add(new float[] { points[2], points[3] });
                geoPoints.add(new float[] { points[4], points[5] });
                geoPoints.add(new float[] { points[6], points[7] });
            }
        }

        final float[][] points = PointUtil.toArray(geoPoints);

        // connect consecutive points, closing the loop at the end
        ConvexHull hull = ConvexHull.create("hull");

        for (int i = 0; i < points.length; i++) {
            float[] a = points[i];

            float[] b;

            if (i < (points.length - 1)) {
                b = points[i + 1];
            } else {
                b = points[0];
            }

            hull.addEdge(Line.create(a[0], a[1], b[0], b[1]));
        }

        return hull;
    }

    /**
     * Layers are always visible. An embedded object needs its own on-screen flag and no
     * isInvisible; below a layer that is enough, below another object the parent must be visible
     * too, checked recursively up the tree. A top-level object that is not a layer is visible
     * exactly when it is not cullable, whatever its flags say.
     */
    public final boolean isVisible() {
        // layer objects are always visible
        if (isLayer) {
            return true;
        }

        // embedded objects are visible or invisible
        // based their parent and their own isOnScreen flag
        if (this.isEmbedded) {
            if (((DrawableObject) parent).isLayer) {
                // children of layers only use their own flags
                if (isOnScreen && !isInvisible) {
                    return true;
                } else {
                    return false;
                }
            }

            // use parent visibility and our own on-screen flag
            if (((DrawableObject) parent).isVisible() && isOnScreen && !isInvisible) {
                return true;
            } else {
                return false;
            }
        }

        // top-level objects are visible only if not cullable
        if (!this.cullable) {
            return true;
        }

        return false;
    }

    /**
     * An object without a sprite switches to box culling for good. The box test compares the
     * bounds with the camera rectangle grown by its margin. The circle test centres on location
     * with a radius of half the larger sprite side times the larger scale factor: a 64 by 32
     * sprite at factors (2, 1) gives 64, so at x 1000 against camera maxX 900 and margin 50 the
     * left edge 936 is inside 950 and the object counts as in view.
     */
    protected final boolean isInView(Camera camera) {
        float width_;
        float height_;
        float margin = camera.margin;

        // no image graphics - use bounds for culling instead
        if (graphics.currentSprite == null) {
            usesAabb = true;
        }

        if (usesAabb) {
            // use bounds AABB
            return !(
                (getMaxX() < (camera.getMinX() - margin)) || (getMinX() > (camera.getMaxX() + margin)) ||
                (getMaxY() < (camera.getMinY() - margin)) || (getMinY() > (camera.getMaxY() + margin)));
        } else {
            // use bounding circle radius
            float[] basePoint = location.toArray();
            float radius;
            float[] scaleBounds = scale.getBoundsArray();

            width_ = graphics.getWidth();
            height_ = graphics.getHeight();
            radius = (Math.max(width_, height_) / 2);
            radius *= Math.max(scaleBounds[0], scaleBounds[1]);

            // check bounding circle radius to see if object is in view
            return !(
                (basePoint[0] + radius) < (camera.getMinX() - margin) ||
                (basePoint[0] - radius) > (camera.getMaxX() + margin) ||
                (basePoint[1] + radius) < (camera.getMinY() - margin) ||
                (basePoint[1] - radius) > (camera.getMaxY() + margin));
        }
    }

    /**
     * Runs at most once per Engine.frame. Non-cullable objects are simply on screen; layers are on
     * screen and pass the update to their cullable children when hasCulledChildren is set. Any
     * other object out of view goes off screen unless one of its children, updated first, is on
     * screen; if it stays off and removeIfOffscreen is set it is removed and nothing else happens.
     * Otherwise every child's isOnScreen is set to the parent's.
     */
    public final void updateVisibility(Camera camera) {
        if (lastFrame == Engine.frame) {
            return;
        }

        lastFrame = Engine.frame;

        int childCount_;

        DrawableObject child;

        if (!cullable) {
            isOnScreen = true;

            return;
        }

        childCount_ = children.size();

        if (isLayer) {
            // layers are always onscreen
            isOnScreen = true;

            if (hasCulledChildren) {
                for (int i = 0; i < childCount_; i++) {
                    child = (DrawableObject) children.get(i);

                    if (child.cullable) {
                        child.updateVisibility(camera);
                    }
                }
            }
        } else {
            if (!isInView(camera)) {
                isOnScreen = false;

                if (hasCulledChildren) {
                    // if any child objects are on screen,
                    // then we must be, too
                    for (int i = 0; i < children.size(); i++) {
                        // The loop stops at the first child found on screen, so children after it
                        // are not updated this frame.
                        child = (DrawableObject) children.get(i);

                        if (child.cullable) {
                            child.updateVisibility(camera);
                        }

                        if (child.isOnScreen) {
                            isOnScreen = true;

                            break;
                        }
                    }
                }

                if (!isOnScreen) {
                    // A layer parent removes through Engine.scene, a drawable parent through
                    // removeChild, which destroys the object only when autoDestroy is set.
                    if (removeIfOffscreen) {
                        if (parent != null) {
                            if (((DrawableObject) parent).isLayer) {
                                Engine.scene.remove(this);
                            } else {
                                ((DrawableObject) parent).removeChild(this);
                            }

                            return;
                        } else {
                            System.err.println("Warning: this should not be possible!!");
                        }
                    }
                }

                // Every child takes the parent's final flag, overriding what its own update above
                // decided.
                for (int i = 0; i < children.size(); i++) {
                    ((DrawableObject) children.get(i)).isOnScreen = isOnScreen;
                }

                return;
            }

            // object is on screen, all children must be visible, too
            isOnScreen = true;

            for (int i = 0; i < childCount_; i++) {
                ((DrawableObject) children.get(i)).isOnScreen = true;
            }
        }
    }

    private void setMask(DrawableObject value) {
        if (value.isEmbedded && (value.getParent() == this)) {
            System.err.println("Can't use child object as a mask for its parent!");

            return;
        }

        mask = value;

        mask.isMask = true;
    }

    private void clearMask() {
        if (mask == null) {
            return;
        }

        mask.isMask = false;
        mask = null;
    }

    /**
     * An inactive object does nothing, and neither do its children. Otherwise GameObject ticks
     * first, any pending depth sort is applied, each active, undisposed child is set up and ticked
     * from the sortedChildren snapshot, the sprite animation advances except on layers, and
     * finally the transform, colour and optional skew and vertex-colour tweens advance by the same
     * number of game ticks.
     */
    @Override
    public void tick(float gameTicks) {
        if (!active) {
            return;
        }

        super.tick(gameTicks);

        // sort object hierarchy from back to front
        if ((isLayer || sortEmbedded) && (childCount > 1) && sortPending) {
            Collections.sort(children);
            sortPending = false;
            // Sorting changes the order, so the snapshot must be rebuilt below.
            childrenDirty = true;
        }

        // update child objects
        DrawableObject child;

        if (childCount > 0) {
            if (childrenDirty) {
                sortedChildren.ensureCapacity(childCount);
                sortedChildren.clear();
                sortedChildren.addAll(children);
                childrenDirty = false;
            }

            final int count = childCount;

            for (int i = 0; i < count; i++) {
                child = (DrawableObject) sortedChildren.get(i);

                if (!child.active || child.disposed) {
                    continue;
                }

                child.setUp();
                child.tick(gameTicks);
            }
        }

        // tick animations
        if (!isLayer) {
            GraphicsHolder holder = graphics;
            float dt = gameTicks;

            if (holder.currentSprite != null) {
                holder.currentSprite.update(dt);
            }
        }

        // tick transforms and tweens
        location.update(gameTicks);
        // Depth follows location: z 0 gives depth 1, z -2 gives depth -1.
        this.setDepth(location.getZ() + 1);

        if (!isStatic) {
            rotation.update(gameTicks);
            scale.update(gameTicks);

            // update skew points only if skew is enabled
            if (enableSkew) {
                skew0.update(gameTicks);
                skew1.update(gameTicks);
                skew2.update(gameTicks);
                skew3.update(gameTicks);
            }
        }

        origin.update(gameTicks);
        color.update(gameTicks);

        if (enableVertexColor) {
            vertexColor0.update(gameTicks);
            vertexColor1.update(gameTicks);
            vertexColor2.update(gameTicks);
            vertexColor3.update(gameTicks);
        }
    }

    // draw
    public void draw(Camera camera2) {
        // skip objects that cannot be drawn
        if ((camera2 == null) || !isVisible() || destroyed || isMask ||
                (color.alpha == 0)) {
            return;
        }

        // Past the early exit (no camera, not visible, destroyed, used as a mask, or colour alpha
        // 0), drawing goes: optional quickdraw culling, vertex colours, the Links matrix into the
        // renderer, children with negative z, this sprite, the remaining children, then a flush or
        // end of the renderer.
        boolean hasChildren = (childCount != 0);

        // With no sprite and no children there is nothing to draw.
        if ((graphics.currentSprite == null) && !hasChildren) {
            return;
        }

        // A sprite about to draw triggers asset loading if it has not happened yet.
        if (!Engine.assetsLoaded && (graphics.currentSprite != null)) {
            Engine.loadAssets();
        }

        final RenderContext renderer = camera2.renderer;

        // An odd sprite side gets a half-pixel offset: a 33-pixel-wide sprite has 33 % 2 = 1 and
        // gets pixelOffsetX 0.5. Even sides leave the offset as it was.
        if (snapToInt) {
            if (graphics.currentSprite != null) {
                if ((graphics.currentSprite.getWidth() % 2) != 0) {
                    pixelOffsetX = 0.5f;
                }

                if ((graphics.currentSprite.getHeight() % 2) != 0) {
                    pixelOffsetY = 0.5f;
                }
            }
        }

        if (!isLayer) {
            // use quickdraw if the flag is set, or for a childless frozen object in a layer
            if (quickDraw ||
                    ((parent != null) && ((DrawableObject) parent).isLayer && !hasChildren && layoutFrozen)) {
                if (graphics.currentSprite == null) {
                    quickDraw = false;
                } else {
                    // Once taken, the quickdraw path latches quickDraw on for later frames.
                    quickDraw = true;

                    // The screen test only runs when camera zoom is 0. With x 1000, a sprite
                    // extent of 64, viewX 500 and viewMarginX 400, 1000 - 64 = 936 exceeds 900 and
                    // the object is skipped; the same test follows for y.
                    float shift = camera2.zoom;
                    float scaleX = scale.getX();
                    float scaleY = scale.getY();
                    float extent = Math.max(graphics.getWidth() * scaleX, graphics.getHeight() * scaleY);
                    // Position is location plus the parent's location, so this path needs a
                    // drawable parent.
                    float x = (location.getX() + ((DrawableObject) parent).location.getX());
                    float viewX = camera2.viewX;
                    float viewW = camera2.viewMarginX;

                    // discard out-of-screen objects
                    if ((shift == 0) && (((x + extent) < (viewX - viewW)) || ((x - extent) > (viewX + viewW)))) {
                        return;
                    }

                    float y = (location.getY() + ((DrawableObject) parent).location.getY());
                    float viewY = camera2.viewY;
                    float viewH = camera2.viewMarginY;

                    if ((shift == 0) && (((y + extent) < (viewY - viewH)) || ((y - extent) > (viewY + viewH)))) {
                        return;
                    }
                }
            }

            // prepare colors used to render sprite
            if (graphics.currentSprite != null) {
                // Packed with libGDX Color.toFloatBits into slot 2 of each vertex. With vertex
                // colours, each corner is color times its own tint: color (1, 0.5, 1, 1) and
                // vertexColor0 (0.5, 1, 1, 1) give (0.5, 0.5, 1, 1) for vertex 0.
                float[] colors = color.toArray();
                float color0;
                float color1;
                float color2;
                float color3;

                if (enableVertexColor) {
                    color0 = Color.toFloatBits(colors[0] * vertexColor0.red, colors[1] * vertexColor0.green, colors[2] * vertexColor0.blue, colors[3] * vertexColor0.alpha);
                    vertexData[2] = color0;
                    color1 = Color.toFloatBits(colors[0] * vertexColor1.red, colors[1] * vertexColor1.green, colors[2] * vertexColor1.blue, colors[3] * vertexColor1.alpha);
                    vertexData[5 + 2] = color1;

                    color2 = Color.toFloatBits(colors[0] * vertexColor2.red, colors[1] * vertexColor2.green, colors[2] * vertexColor2.blue, colors[3] * vertexColor2.alpha);
                    vertexData[(5 * 2) + 2] = color2;

                    color3 = Color.toFloatBits(colors[0] * vertexColor3.red, colors[1] * vertexColor3.green, colors[2] * vertexColor3.blue, colors[3] * vertexColor3.alpha);
                    vertexData[(5 * 3) + 2] = color3;
                } else {
                    color0 = Color.toFloatBits(colors[0], colors[1], colors[2], colors[3]);
                    vertexData[2] = color0;
                    color1 = color0;
                    vertexData[5 + 2] = color1;

                    color2 = color0;
                    vertexData[(5 * 2) + 2] = color2;

                    color3 = color0;
                    vertexData[(5 * 3) + 2] = color3;
                }
            }
        }

        // prepare object transformation matrix
        final Matrix4 totalMatrix = renderer.matrix;

        totalMatrix.set(location.owner.getMatrix());

        int i = 0;

        // save matrix for rendering children
        if (hasChildren && !quickDraw) {
            // A push here is matched by renderer.end at the bottom; without children, or on
            // quickdraw, the renderer is only flushed.
            renderer.push();
        }

        DrawableObject child;
        ArrayList<DrawableObject> children_ = children;

        // draw objects behind this object
        for (; i < childCount; i++) {
            child = children_.get(i);

            if (child.location.getZ() >= 0) {
                break;
            }

            if (child.isInvisible) {
                continue;
            }

            // A draw_start event that comes back with data true skips the child but still sends
            // draw_finish, so the two events always arrive in pairs.
            if (child.handleDrawEvent) {
                Event startEvent = new Event(child, EventType.GAME,
                        "draw_start");
                child.handleEvent(startEvent);

                if ((startEvent.data != null) && ((Boolean) startEvent.data)) {
                    Event doneEvent = new Event(child, EventType.GAME,
                            "draw_finish");
                    child.handleEvent(doneEvent);

                    continue;
                }
            }

            // Children take over the half-pixel offsets when pixelSnapChildren is set.
            if (pixelSnapChildren) {
                child.pixelOffsetX = pixelOffsetX;
                child.pixelOffsetY = pixelOffsetY;
            }

            child.draw(camera2);

            if (child.handleDrawEvent) {
                Event doneEvent = new Event(child, EventType.GAME,
                        "draw_finish");
                child.handleEvent(doneEvent);
            }
        }

        if (graphics.currentSprite != null) {
            // Additive blending (source alpha, one) is set only around this sprite and then
            // switched back to normal alpha blending (source alpha, one minus source alpha).
            if (additiveBlend) Engine.batch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE);
            // computeCorners returns the cached quad when it is still valid, otherwise rebuilds it
            // under the matrix set above.
            graphics.currentSprite.draw(computeCorners(totalMatrix), camera2);
            if (additiveBlend) Engine.batch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
        }

        // draw objects in front of this object
        for (; i < childCount; i++) {
            child = children_.get(i);

            if (child.isInvisible) {
                continue;
            }

            if (child.handleDrawEvent) {
                Event startEvent = new Event(child, EventType.GAME,
                        "draw_start");
                child.handleEvent(startEvent);

                if ((startEvent.data != null) && ((Boolean) startEvent.data)) {
                    Event doneEvent = new Event(child, EventType.GAME,
                            "draw_finish");
                    child.handleEvent(doneEvent);

                    continue;
                }
            }

            if (pixelSnapChildren) {
                child.pixelOffsetX = pixelOffsetX;
                child.pixelOffsetY = pixelOffsetY;
            }

            child.draw(camera2);

            if (child.handleDrawEvent) {
                Event doneEvent = new Event(child, EventType.GAME,
                        "draw_finish");
                child.handleEvent(doneEvent);
            }
        }

        // Ending and restarting the batch flushes everything drawn so far when a mask is set; this
        // is not done on Android.
        if ((mask != null) && (Engine.platform != Platform.ANDROID)) {
            Engine.batch.end();
            Engine.batch.begin();
        }

        // restore matrix post-rendering
        if (quickDraw) {
            renderer.flush();
        } else {
            if (hasChildren) {
                renderer.end();
            } else {
                renderer.flush();
            }
        }
    }

    private static DrawableObject createGroup(ArrayList children) {
        if ((children == null) || (children.size() == 0)) {
            return null;
        }

        DrawableObject group = DrawableObject.create("obj");
        float groupX = 0;
        float groupY = 0;

        for (final Iterator it = children.iterator(); it.hasNext();) {
            DrawableObject child = (DrawableObject) it.next();
            groupX += child.location.getX();
            groupY += child.location.getY();
        }

        groupX /= children.size();
        groupY /= children.size();

        for (final Iterator it = children.iterator(); it.hasNext();) {
            DrawableObject child = (DrawableObject) it.next();
            child.location.translate(-groupX, -groupY);
            group.addChild(child);
        }

        group.location.set(groupX, groupY);

        return group;
    }

    /**
     * Writes a DrawableObject block whose keys deserialize reads back: w and h only when a size
     * was set, graphics only for an object with an empty id, the transform parts and colour
     * always, the optional flags and vertex colours only when enabled, then each child, and the
     * GameObject data last under base.
     */
    @Override
    public void serialize(DataWriter data) {
        data.begin("DrawableObject");

        if (sizeSet) {
            data.put("w", width);
            data.put("h", height);
        }

        if (id.equals("")) {
            data.name("graphics");
            graphics.write(data);
        }

        data.name("location");
        location.serialize(data);
        data.name("rotation");
        rotation.serialize(data);
        data.name("scale");
        scale.serialize(data);
        data.name("origin");
        origin.serialize(data);

        data.name("color");

        color.serialize(data);
        data.put("is_layer", isLayer);

        data.put("is_invisible", isInvisible);

        if (alwaysDrawAtInt) {
            data.put("always_draw_at_int", alwaysDrawAtInt);
        }

        if (enableSkew) {
            data.put("enable_skew", enableSkew);
        }

        if (enableVertexColor) {
            data.put("enable_vcolor", enableVertexColor);
            data.name("vcolor0");

            vertexColor0.serialize(data);

            data.name("vcolor1");

            vertexColor1.serialize(data);

            data.name("vcolor2");

            vertexColor2.serialize(data);

            data.name("vcolor3");

            vertexColor3.serialize(data);
        }

        // Children that came from inheritFrom (isCopy) or carry the unserializable flag are left
        // out; each other child is written as an embedded_object entry.
        for (final Iterator<DrawableObject> it = children.iterator(); it.hasNext();) {
            DrawableObject object = it.next();

            if (object.isCopy) {
                continue;
            }

            if (object.hasFlag("unserializable")) {
                continue;
            }

            data.name("embedded_object");

            if (FileUtil.scene == null) {
                object.serialize(data);
            } else {
                object.serialize(data);
            }
        }

        data.name("base");
        super.serialize(data);
        data.end();
    }

    private void serializeSymbol(DataWriter data, int index) {
        data.begin("Symbol");
        data.put("id", index);
        data.put("x", location.getX());
        data.put("y", location.getY());
        data.put("z", location.getZ());

        if (rotation.getRotation() != 0.0f) {
            data.put("rx", rotation.getRotation());
        }

        if (scale.getX() != 1.0f) {
            data.put("sx", scale.getX());
        }

        if (scale.getY() != 1.0f) {
            data.put("sy", scale.getY());
        }

        if (origin.getX() != 0.0f) {
            data.put("ox", origin.getX());
        }

        if (origin.getY() != 0.0f) {
            data.put("oy", origin.getY());
        }

        if (color.red != 1.0f) {
            data.put("r", color.red);
        }

        if (color.green != 1.0f) {
            data.put("g", color.green);
        }

        if (color.blue != 1.0f) {
            data.put("b", color.blue);
        }

        if (color.alpha != 1.0f) {
            data.put("a", color.alpha);
        }

        data.end();
    }

    private static DrawableObject loadFromString(String data) {
        return deserialize(data, null);
    }

    /**
     * Parses a DrawableObject block into targetObj, or into a new object when targetObj is null,
     * and returns it. A type mismatch sends a data_cast_fail error event, but parsing goes on
     * anyway.
     */
    public static DrawableObject deserialize(String data,
        DrawableObject targetObj) {
        DrawableObject resultObj = null;
        DataReader reader = new DataReader(data);
        String key = null;

        if (!reader.getType().equals("<DrawableObject>")) {
            ErrorReport report = ErrorReport.create("data_cast_fail");
            report.addDetail(reader.getType() + " =/= <DrawableObject>");
            Event.send(null, EventType.ERROR, "data_cast_fail", report);
        }

        // copy data in to targetObj if not null
        boolean isTarget = targetObj != null;

        if (targetObj == null) {
            resultObj = DrawableObject.create("obj");
        } else {
            resultObj = targetObj;
        }

        // A new object's parsed parts share a fresh Links; a target's parts are re-attached to the
        // Links its location already has.
        Links parentLinks = new Links(resultObj, null, null, null, null);
        Links links = parentLinks;

        if (isTarget) {
            links = resultObj.location.owner;
        }

        while (reader.hasNext()) {
            key = reader.nextKey();

            // Either w or h alone marks the size as set; the other side then keeps its current
            // value.
            if (key.equals("w")) {
                resultObj.sizeSet = true;
                resultObj.width = reader.nextFloat();

                continue;
            } else if (key.equals("h")) {
                resultObj.sizeSet = true;
                resultObj.height = reader.nextFloat();

                continue;
            }

            if (key.equals("graphics")) {
                // The loaded holder is pointed back at the object it now belongs to.
                resultObj.graphics = GraphicsHolder.load(reader.nextKey());
                resultObj.graphics.setScene(resultObj);

                continue;
            }

            if (key.equals("location")) {
                if (isTarget == false) {
                    resultObj.location = Point.parse(reader.nextKey());
                } else {
                    // copy data into resultObject
                    Point.parse(reader.nextKey()).copyInto(resultObj.location);
                }

                resultObj.location.owner = links;

                continue;
            }

            if (key.equals("rotation")) {
                if (isTarget == false) {
                    resultObj.rotation = Rotation.parse(reader.nextKey());
                } else {
                    // copy data into resultObject
                    Rotation.parse(reader.nextKey()).copyInto(resultObj.rotation);
                }

                resultObj.rotation.owner = links;

                continue;
            }

            if (key.equals("scale")) {
                if (isTarget == false) {
                    resultObj.scale = Rotation2.parse(reader.nextKey());
                } else {
                    // copy data into resultObject
                    Rotation2.parse(reader.nextKey()).copyInto(resultObj.scale);
                }

                resultObj.scale.owner = links;

                continue;
            }

            if (key.equals("origin")) {
                if (isTarget == false) {
                    resultObj.origin = Point.parse(reader.nextKey());
                } else {
                    // copy data into resultObject
                    Point.parse(reader.nextKey()).copyInto(resultObj.origin);
                }

                resultObj.origin.owner = links;
                // Origin is flagged again after parsing, as the constructor does.
                resultObj.origin.isOrigin = true;

                continue;
            }

            if (key.equals("color")) {
                if (isTarget == false) {
                    resultObj.color = Color2.parse(reader.nextKey());
                } else {
                    Color2.parse(reader.nextKey()).copyInto(resultObj.color);
                }

                continue;
            }

            if (key.equals("is_layer")) {
                resultObj.isLayer = reader.nextBoolean();

                continue;
            }

            // these keys are ignored
            if (key.equals("draw_bounding_box") ||
                    key.equals("collision_bounding_box") ||
                    key.equals("draw_collision_bounding_box") ||
                    key.equals("is_collision_enabled") ||
                    key.equals("lock_collision_bb_to_wh")) {
                continue;
            }

            if (key.equals("is_invisible")) {
                resultObj.isInvisible = reader.nextBoolean();

                continue;
            }

            if (key.equals("always_draw_at_int")) {
                resultObj.alwaysDrawAtInt = reader.nextBoolean();

                continue;
            }

            if (key.equals("enable_skew")) {
                resultObj.enableSkew = reader.nextBoolean();

                continue;
            }

            if (key.equals("enable_vcolor")) {
                resultObj.enableVertexColor = reader.nextBoolean();

                continue;
            }

            // Vertex colours are replaced outright by the parsed objects, even when a target is
            // given.
            if (key.equals("vcolor0")) {
                resultObj.vertexColor0 = Color2.parse(reader.nextKey());

                continue;
            }

            if (key.equals("vcolor1")) {
                resultObj.vertexColor1 = Color2.parse(reader.nextKey());

                continue;
            }

            if (key.equals("vcolor2")) {
                resultObj.vertexColor2 = Color2.parse(reader.nextKey());

                continue;
            }

            if (key.equals("vcolor3")) {
                resultObj.vertexColor3 = Color2.parse(reader.nextKey());

                continue;
            }

            if (key.equals("embedded_object")) {
                // Each child is loaded through FileUtil, embedded with addChild and followed by an
                // onLoaded call on the parent; a null result is skipped.
                Object ro = FileUtil.load(reader.nextKey());

                // add only valid objects
                if (ro != null) {
                    final DrawableObject object = ((DrawableObject) ro);
                    resultObj.addChild(object);
                    resultObj.onLoaded();
                }

                continue;
            }

            if (key.equals("base")) {
                // The GameObject part is parsed into the same object.
                GameObject.deserialize(reader.nextKey(), resultObj);

                continue;
            }
        }

        return resultObj;
    }

    /**
     * Builds a blank object with an empty id, with ObjectPool.debugChecks on only while it is
     * created, and fills it through copyInto.
     */
    @Override
    public Copyable copy() {
        ObjectPool.debugChecks = true;

        Copyable clone = DrawableObject.create("");
        ObjectPool.debugChecks = false;

        return copyInto(clone);
    }

    /**
     * Overwrites dest, or a new object named like this one when dest is null, with this object's
     * state. Its old children are disposed first; its own Links is kept and re-pointed at it with
     * empty parent slots, so the copy starts detached; graphics, transform parts, skew, vertex
     * colours and texture coordinates are copied into dest's existing objects; and every child
     * without the uncloneable flag is copied and embedded with addChild.
     */
    @Override
    public Copyable copyInto(Copyable dest) {
        if (dest == null) {
            dest = new DrawableObject((new String(this.name)));
        }

        DrawableObject drobj = (DrawableObject) dest;

        DrawableObject child;

        for (final Iterator<DrawableObject> it = drobj.children.iterator(); it.hasNext();) {
            child = it.next();
            child.dispose();
        }

        drobj.children.clear();

        // GameObject state is copied after the old children are cleared.
        super.copyInto(dest);

        drobj.isEmbedded = false;
        drobj.throwEventsToEmbedded = throwEventsToEmbedded;
        drobj.sortEmbedded = sortEmbedded;
        drobj.sortPending = sortPending;

        // childCount restarts at 0 because addChild below counts each copied child again.
        drobj.childCount = 0;
        drobj.childrenDirty = true;
        drobj.width = width;
        drobj.height = height;
        drobj.computedWidth = computedWidth;
        drobj.computedHeight = computedHeight;
        drobj.minX = minX;
        drobj.maxX = maxX;
        drobj.minY = minY;
        drobj.maxY = maxY;
        drobj.boundsValid = false;
        drobj.layoutFrozen = layoutFrozen;
        drobj.isStatic = isStatic;
        drobj.inherited = false;

        // The mask object is shared by reference, not copied.
        drobj.mask = mask;
        drobj.isMask = isMask;

        graphics.copyInto(drobj.graphics);
        // The copied holder is re-pointed at dest before bounds are computed from it.
        drobj.graphics.setScene(drobj);
        drobj.boundsValid = false;
        drobj.updateBounds();

        drobj.sizeSet = sizeSet;
        drobj.sizeScalesWithScale = sizeScalesWithScale;

        Links linkz = drobj.location.owner;

        location.copyInto(drobj.location);
        rotation.copyInto(drobj.rotation);
        scale.copyInto(drobj.scale);
        origin.copyInto(drobj.origin);
        color.copyInto(drobj.color);
        // Colour's owner is set to dest after the copy.
        drobj.color.owner = drobj;
        drobj.isLayer = isLayer;
        drobj.useZeroPivot = useZeroPivot;
        drobj.enableSkew = enableSkew;
        drobj.enableVertexColor = enableVertexColor;

        skew0.copyInto(drobj.skew0);

        skew1.copyInto(drobj.skew1);

        skew2.copyInto(drobj.skew2);

        skew3.copyInto(drobj.skew3);

        vertexColor0.copyInto(drobj.vertexColor0);

        vertexColor1.copyInto(drobj.vertexColor1);

        vertexColor2.copyInto(drobj.vertexColor2);

        vertexColor3.copyInto(drobj.vertexColor3);

        texU0.copyInto((Copyable) drobj.texU0);

        texV0.copyInto((Copyable) drobj.texV0);

        texU1.copyInto((Copyable) drobj.texU1);

        texV1.copyInto((Copyable) drobj.texV1);

        texU2.copyInto((Copyable) drobj.texU2);

        texV2.copyInto((Copyable) drobj.texV2);

        texU3.copyInto((Copyable) drobj.texU3);

        texV3.copyInto((Copyable) drobj.texV3);

        // Each copy gets its own vertex array, so two objects never write into the same stream.
        // vertexCacheValid false forces the next draw to rebuild it.
        drobj.vertexData = new float[] {
            0f, 0f, // position
            0f, // color
            0f, 0f, // tex U/V
            0f, 0f, // position
            0f, // color
            1f, 0f, // tex U/V
            0f, 0f, // position
            0f, // color
            1f, 1f, // tex U/V
            0f, 0f, // position
            0f, // color
            0f, 1f
        };
        drobj.vertexCacheValid = false;
        // The point, rotation, scale and origin slots of Links are the parent-transform slots that
        // addChild fills, so clearing them leaves dest with no parent transform.
        linkz.gameObject = drobj;
        linkz.point = null;

        linkz.rotation = null;
        linkz.scale = null;
        linkz.origin = null;

        Point p_ = drobj.location;
        Rotation r_ = drobj.rotation;
        Rotation2 s_ = drobj.scale;

        drobj.origin.owner = linkz;
        s_.owner = linkz;
        r_.owner = linkz;

        p_.owner = linkz;

        drobj.measureBounds = measureBounds;
        drobj.boundsWidth = boundsWidth;
        drobj.boundsHeight = boundsHeight;

        drobj.needsUpdate = needsUpdate;
        drobj.needsRedraw = needsRedraw;
        // isActive is always true on the copy, whatever this object's value.
        drobj.isActive = true;
        drobj.isOnScreen = isOnScreen;
        drobj.cullable = cullable;
        drobj.hasCulledChildren = hasCulledChildren;
        drobj.isInvisible = isInvisible;
        // lastFrame is copied, so a copy made during a frame skips updateVisibility until the next
        // frame.
        drobj.lastFrame = lastFrame;
        drobj.usesAabb = usesAabb;
        drobj.removeIfOffscreen = removeIfOffscreen;
        drobj.wasCulled = wasCulled;
        drobj.hasPendingDraw = hasPendingDraw;

        drobj.isCached = isCached;

        drobj.pixelOffsetX = pixelOffsetX;
        drobj.pixelOffsetY = pixelOffsetY;
        drobj.pixelSnapChildren = pixelSnapChildren;
        drobj.snapToInt = snapToInt;
        drobj.alwaysDrawAtInt = alwaysDrawAtInt;
        drobj.depthValue = depthValue;
        drobj.handleDrawEvent = handleDrawEvent;

        for (final Iterator<DrawableObject> ot = children.iterator(); ot.hasNext();) {
            child = ot.next();

            if (child.hasFlag("uncloneable")) {
                continue;
            }

            // Each child copy goes through addChild, which links it under dest and counts it in
            // childCount.
            drobj.addChild((DrawableObject) child.copy());
        }

        drobj.isCloneable = isCloneable;
        drobj.quickDraw = quickDraw;
        drobj.additiveBlend = additiveBlend;
        drobj.hasSkippedDraw = hasSkippedDraw;
        drobj.layerIndex = layerIndex;

        return drobj;
    }

    /**
     * Same result as copy().
     */
    @Override
    public Object clone() {
        return copy();
    }
}
