package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Camera;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.InputManager;
import com.dranotec.engine.Point;
import com.dranotec.engine.Segment;

/**
 * A fun object which has trails follow the mouse cursor (or keep
 * geometrically chasing same).  How fun!
 */
public final class MouseTrail extends DrawableObject
{

    /**
     * Segment DisplayObjects.
     */
    private DrawableObject[] segments;

    /**
     * Trail point positions.
     */
    private Point[] points;

    /**
     * How many segments the trail is made up of.
     */
    private int segmentCount = 30;

    /**
     * Wrapping flag.
     */
    private boolean wrapped;

    /**
     * Start angle of the trail.
     */
    private float startAngle;

    /**
     * Paused flag.
     */
    private boolean paused = false;

    /**
     * Looping flag.
     */
    private boolean looping = false;

    /**
     * Texture coordinate offset.
     */
    private float offset;

    /**
     * Amount to uniformly scale all segment widths by.
     * 1.0 is default size.
     */
    private float scale3;

    /**
     * Phase value.
     */
    private float phase;

    /**
     * Extra width factors used for each segment in the trail.
     */
    private float[] segmentWidths;

    /**
     * The base width of the trail, set to 0.0f in the constructor.
     */
    private float baseWidth;

    /**
     * Constructor that takes a name parameter and a taper flag.
     *
     * @param name     the object's name
     * @param tapered  true to fade the segments out along the trail
     */
    private MouseTrail(String name, boolean tapered) {
        super(name);

        float widthFactor;
        float last;
        DrawableObject segment;

        startAngle = 0.0f;

        offset = 0.0f;
        scale3 = 1.0f;
        phase = 0.0f;
        // One width factor per point. Java zero-fills the array, so the advance term stays 0 until
        // entries are set.
        segmentWidths = new float[segmentCount + 1];
        baseWidth = 0.0f;

        segments = new DrawableObject[segmentCount];
        // segmentCount + 1 points: segment i spans points i and i + 1.
        points = new Point[segmentCount + 1];

        last = 1.0f;
        graphics.setImage(Asset.get("gfx/circle40"));
        quickDraw = true;

        // Segment i's near half-width is 20 * 0.9^i and its far half-width is 20 * 0.9^(i+1).
        // Segment 0 narrows from 20 to 18, segment 1 from 18 to 16.2.
        widthFactor = 1.0f;

        // Create inline "mesh" gfx objects.
        for (int i = 0; i < segmentCount; ++i) {
            segment = DrawableObject.create("trail_object");
            segment.graphics.setImage(Asset.get("gfx/trail_1"));
            segment.enableSkew = true;
            segment.enableVertexColor = true;
            segment.useZeroPivot = true;
            segment.skew0.setXY(-20.0f * widthFactor, -20.0f *
                (1.0f));
            segment.skew1.setXY(20.0f * widthFactor, -20.0f *
                (1.0f));
            widthFactor *= (1.0f) * 0.9f;
            segment.skew2.setXY(20.0f * widthFactor, 20.0f *
                (1.0f));
            segment.skew3.setXY(-20.0f * widthFactor, 20.0f *
                (1.0f));

            // The far-edge alpha is 1 - (i + 1) / 30, and the near edge copies the previous far
            // edge, so alpha falls evenly to 0 at the tail. Segment 0 ends at about 0.97; its near
            // edge keeps the default alpha.
            if (tapered) {
                segment.vertexColor2.alpha = (1.0f -
                    ((float) (i + 1) / (float) segmentCount));
                segment.vertexColor3.alpha = segment.vertexColor2.alpha;

                if (i != 0) {
                    segment.vertexColor0.alpha = last;
                    segment.vertexColor1.alpha = segment.vertexColor0.alpha;
                }

                last = segment.vertexColor2.alpha;
            }

            // Segment tint follows this object's color.
            segment.color.parentColor = color;

            // Segments are not added as children; draw() renders them itself.
            segments[i] = segment;
        }

        for (int i = 0; i < (segmentCount + 1); ++i) {
            points[i] = Point.of(0.0f, 0.0f);
        }
    }

    /**
     * Registers for mouse events; does nothing once the object is
     * initialized.
     */
    @Override
    public final void update() {
        if (initialized) return;

        super.update();

        Event.listen(this, EventType.MOUSE);
    }

    /**
     * Same trail geometry as tick(), without the mouse pull.
     */
    private void updateSegments() {
        int i;
        float angle, advance, cos, sin, cosPos, sinPos;
        DrawableObject segment, lastSegment;
        Point a, b;

        // Shuffle the segment locations.
        for (int k = segmentCount; k > 0; --k) {
            points[k - 1].copyInto(points[k]);
        }
        // First point always follows the object's position.
        angle = (float) Math.atan2(location.getY() - points[0].getY(),
            location.getX() - points[0].getX());
        location.copyInto(points[0]);

        advance = segmentWidths[0] * 20.0f * scale3;

        // Directions a quarter turn either side of the trail.
        cos = (float) Math.cos(angle + -1.5707964f);
        sin = (float) Math.sin(angle + -1.5707964f);
        cosPos = (float) Math.cos(angle + 1.5707964f);
        sinPos = (float) Math.sin(angle + 1.5707964f);

        segments[0].skew0.setXY(points[0].getX() + (
            20.0f * cos), points[0].getY() + (
            20.0f * sin));
        segments[0].skew1.setXY(points[0].getX() + (
            20.0f * cosPos), points[0].getY() + (
            20.0f * sinPos));

        float halfWidth = 19.0f;
        segments[0].skew3.setXY(points[1].getX() + (
            advance + halfWidth) * cos, points[1].getY() + (
            advance + halfWidth) * sin);
        segments[0].skew2.setXY(points[1].getX() + (
            advance + halfWidth) * cosPos, points[1].getY() + (
            advance + halfWidth) * sinPos);

        for (i = 1; i < segmentCount; ++i) {
            segment = segments[i];
            lastSegment = segments[i - 1];
            a = points[i];
            b = points[i + 1];

            advance = segmentWidths[i] * halfWidth * scale3;

            angle = (float) Math.atan2(a.getY() - b.getY(),
                a.getX() - b.getX());

            segment.skew0.setXY(lastSegment.skew3.getX(),
                lastSegment.skew3.getY());
            segment.skew1.setXY(lastSegment.skew2.getX(),
                lastSegment.skew2.getY());
            segment.skew3.setXY(b.getX() + (halfWidth +
                advance) * (float) Math.cos(angle + -1.5707964f),
                b.getY() + (halfWidth +
                advance) * (float) Math.sin(angle + -1.5707964f));
            segment.skew2.setXY(b.getX() + (halfWidth +
                advance) * (float) Math.cos(angle + 1.5707964f),
                b.getY() + (halfWidth +
                advance) * (float) Math.sin(angle + 1.5707964f));

            // Each segment is a little narrower than the last.
            halfWidth *= 0.95f;
        }
    }

    /**
     * Event handler, only checks for MOUSE events at the moment.
     *
     * @param event  the passed Event
     */
    @Override
    public final void handleEvent(Event event) {
        if (event.type == EventType.MOUSE) {
            if (event.name.equals("mouse_move")) {
                event.markHandled();
            }
        }

        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }

    /**
     * Per-frame processing tick.
     *
     * @param delta  the amount of simulation time which has passed
     */
    @Override
    public final void tick(float delta) {
        super.tick(delta);
        int i;
        float angle, dx, dy;
        float advance, cos, sin, cosPos, sinPos;
        DrawableObject segment, lastSegment;
        Segment mouse;
        Point a, b;

        // Pull towards the mouse, with some random jitter.
        mouse = InputManager.getMouseState();
        // The pull toward the mouse scales with distance. At 100 units away and a delta of 0.016
        // the push is 16, plus jitter of Geometry.random() times 250.
        dx = mouse.first.getX() - location.getX();
        dy = mouse.first.getY() - location.getY();

        // Damping is reapplied every tick.
        location.velocity.decay = 0.992f;

        dx += Geometry.random() * 250.0f;
        dy += Geometry.random() * 250.0f;

        location.velocity.addXY(dx * delta * 10.0f, dy * delta * 10.0f);

        MouseTrail mMouseTrail = this;

        // Shuffle the segment locations.
        for (int k = mMouseTrail.segmentCount; k > 0; --k) {
            mMouseTrail.points[k - 1].copyInto(mMouseTrail.points[k]);
        }
        // First point always follows the object's position.
        angle = (float) Math.atan2(mMouseTrail.location.getY() - mMouseTrail.points[0].getY(),
            mMouseTrail.location.getX() - mMouseTrail.points[0].getX());
        mMouseTrail.location.copyInto(mMouseTrail.points[0]);

        advance = mMouseTrail.segmentWidths[0] * 20.0f * mMouseTrail.scale3;

        // Directions a quarter turn either side of the trail.
        cos = (float) Math.cos(angle + -1.5707964f);
        sin = (float) Math.sin(angle + -1.5707964f);
        cosPos = (float) Math.cos(angle + 1.5707964f);
        sinPos = (float) Math.sin(angle + 1.5707964f);

        // The head edge uses a fixed half-width of 20; the far edge of segment 0 uses 19 plus
        // advance.
        mMouseTrail.segments[0].skew0.setXY(mMouseTrail.points[0].getX() + (
            20.0f * cos), mMouseTrail.points[0].getY() + (
            20.0f * sin));
        mMouseTrail.segments[0].skew1.setXY(mMouseTrail.points[0].getX() + (
            20.0f * cosPos), mMouseTrail.points[0].getY() + (
            20.0f * sinPos));

        // Segment 1 uses 19 and segment 2 uses 18.05. Segment 29 uses about 4.5, after 28
        // reductions by 0.95.
        float halfWidth = 19.0f;
        mMouseTrail.segments[0].skew3.setXY(mMouseTrail.points[1].getX() + (
            advance + halfWidth) * cos, mMouseTrail.points[1].getY() + (
            advance + halfWidth) * sin);
        mMouseTrail.segments[0].skew2.setXY(mMouseTrail.points[1].getX() + (
            advance + halfWidth) * cosPos, mMouseTrail.points[1].getY() + (
            advance + halfWidth) * sinPos);

        for (i = 1; i < mMouseTrail.segmentCount; ++i) {
            segment = mMouseTrail.segments[i];
            lastSegment = mMouseTrail.segments[i - 1];
            a = mMouseTrail.points[i];
            b = mMouseTrail.points[i + 1];

            advance = mMouseTrail.segmentWidths[i] * halfWidth * mMouseTrail.scale3;

            angle = (float) Math.atan2(a.getY() - b.getY(),
                a.getX() - b.getX());

            // Each segment's near edge is the previous segment's far edge (skew3 to skew0, skew2
            // to skew1), so the strip has no gaps.
            segment.skew0.setXY(lastSegment.skew3.getX(),
                lastSegment.skew3.getY());
            segment.skew1.setXY(lastSegment.skew2.getX(),
                lastSegment.skew2.getY());
            segment.skew3.setXY(b.getX() + (halfWidth +
                advance) * (float) Math.cos(angle + -1.5707964f),
                b.getY() + (halfWidth +
                advance) * (float) Math.sin(angle + -1.5707964f));
            segment.skew2.setXY(b.getX() + (halfWidth +
                advance) * (float) Math.cos(angle + 1.5707964f),
                b.getY() + (halfWidth +
                advance) * (float) Math.sin(angle + 1.5707964f));

            // Each segment is a little narrower than the last.
            halfWidth *= 0.95f;
        }
    }

    /**
     * Draws this object and then every trail segment.
     *
     * @param camera  the Camera object to use for this draw request
     */
    @Override
    public final void draw(Camera camera) {
        // Segments are drawn after this object, on top of its circle.
        super.draw(camera);

        for (int i = 0; i < segmentCount; ++i) {
            segments[i].draw(camera);
        }
    }
}
/* MouseTrail.java */
