package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Point;

/**
 * A strip of skewed segments that undulates like a wave.
 */
public final class WaveStrip extends DrawableObject
{

    /**
     * Height of the strip.
     */
    private float height2 = 128.0f;

    /**
     * Array of strip segments.
     */
    private DrawableObject[] strips;

    /**
     * Points this DrawableObject manages.
     */
    private Point[] points;

    /**
     * Number of WaveStrip segments.
     */
    private int segmentCount;

    /**
     * Speed of the undulation.
     */
    public float speed;

    /**
     * Current amplitude of back-and-forth motion.
     */
    private float amplitude;

    /**
     * Current phase of the wave.
     */
    private float phase;

    /**
     * Anchor object.
     */
    private DrawableObject anchor;

    /**
     * Linked strip object.
     */
    private DrawableObject linkedStrip;

    /**
     * Line width in pixels.
     */
    private float lineWidth = 5.0f;

    /**
     * Easing for the strip.
     */
    private EaseType easing = EaseType.CONSTANT;

    /**
     * Whether the strip is horizontal; always set in the constructor.
     */
    private boolean horizontal;

    /**
     * Whether the strip is inverted; always cleared in the constructor.
     */
    private boolean inverted;

    /**
     * Strip whose phase follows this one.
     */
    public WaveStrip child;

    /**
     * Constructor; the strip is always horizontal, not inverted and made of
     * four segments.
     *
     * @param name        the object's name
     * @param width       not used
     * @param segments    not used
     * @param horizontal  not used
     * @param inverted    not used
     * @param stripGfx    the graphic for the strip segments
     * @param jointGfx    not used
     */
    public WaveStrip(String name, float width, int segments, boolean horizontal,
                     boolean inverted, Asset stripGfx, Asset jointGfx) {
        // Sizes are fixed here: four segments across 64 units, each 16 wide. They run from x -32
        // to 32, with y from -32 to 32.
        super(name);

        float fixedWidth = 64.0f;

        height2 = 64.0f;
        this.horizontal = true;
        this.inverted = false;

        speed = 2.0f;
        amplitude = 4.0f;
        phase = 0.0f;

        segmentCount = 4;

        float scaleX = fixedWidth / segmentCount;
        float leftX_1;
        float leftX_2;

        DrawableObject segment;
        strips = new DrawableObject[segmentCount];
        points = new Point[segmentCount + 1];

        // Create inline "mesh" gfx objects.
        for (int i = 0; i < segmentCount; ++i) {
            leftX_1 = (scaleX * i);
            leftX_2 = (scaleX * (i + 1));

            segment = DrawableObject.create("gfx_object");
            segment.graphics.setImage(stripGfx);
            segment.enableSkew = true;
            segment.enableVertexColor = true;
            segment.useZeroPivot = true;

            // skew0 and skew1 form the edge that tick() moves; skew2 and skew3 stay at y -32.
            segment.skew0.setXY(leftX_1 + -32.0f, 32.0f);
            segment.skew1.setXY(leftX_2 + -32.0f, 32.0f);
            segment.skew2.setXY(leftX_2 + -32.0f, -32.0f);
            segment.skew3.setXY(leftX_1 + -32.0f, -32.0f);

            segment.color.parentColor = color;

            strips[i] = segment;
            // Added as children, so the base object draws them.
            addChild(segment);
        }

        for (int i = 0; i < (segmentCount + 1); ++i) {
            points[i] = Point.of(0.0f, 0.0f);
        }
    }

    /**
     * The strip's width is tied to its height.
     *
     * @return the strip's height
     */
    @Override
    public final float getWidth() {
        return height2;
    }

    /**
     * @return the strip's height
     */
    @Override
    public final float getHeight() {
        return height2;
    }

    /**
     * Same vertex update as tick(), without advancing the phase.
     */
    private void updateStrips() {
        DrawableObject segment;
        float skewY;

        // Update segment points.
        if (!horizontal) {
            for (int i = 0; i < segmentCount; ++i) {
                segment = strips[i];

                skewY = (height2 / 2.0f) + (amplitude * (float)
                    Math.sin(phase + (amplitude *
                    ((float) i / (float) segmentCount))));

                segment.skew0.setXY(segment.skew0.getX(), skewY);
                segment.skew1.setXY(segment.skew1.getX(), (height2 / 2.0f) +
                    (amplitude * (float) Math.sin(phase + amplitude *
                    (i + 1.0f) / segmentCount)));
            }
        } else {
            for (int i = 0; i < segmentCount; ++i) {
                segment = strips[i];

                skewY = (float) Math.sin(phase + (amplitude *
                    ((float) i / (float) segmentCount)));

                if (!inverted)
                    skewY = -height2 + (amplitude * skewY);
                else
                    skewY = (height2 / 2.0f) + (amplitude * skewY);

                segment.skew0.setXY(segment.skew0.getX(), -skewY);
                segment.skew1.setXY(segment.skew1.getX(), -skewY);
            }
        }

        if (child != null) {
            child.phase = phase + amplitude + (1.0f / (float) segmentCount);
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

        DrawableObject segment;
        float skewY;
        int i;
        WaveStrip strip = this;

        // With speed 2 and delta 0.5, the phase drops by 1 radian.
        phase -= (delta * speed);

        // Update segment points.
        if (!strip.horizontal) {
            // Non-horizontal mode gives each segment's two moving corners the phases of i and i +
            // 1, so neighbouring segments meet.
            for (i = 0; i < strip.segmentCount; ++i) {
                segment = strip.strips[i];

                skewY = (strip.height2 / 2.0f) + (strip.amplitude * (float)
                    Math.sin(strip.phase + (strip.amplitude *
                    ((float) i / (float) strip.segmentCount))));

                segment.skew0.setXY(segment.skew0.getX(), skewY);
                segment.skew1.setXY(segment.skew1.getX(), (strip.height2 / 2.0f) +
                    (strip.amplitude * (float) Math.sin(strip.phase +
                    strip.amplitude * (i + 1.0f) /
                    strip.segmentCount)));
            }
        } else {
            // Horizontal mode gives both moving corners the same value, so each segment's edge is
            // flat. With amplitude 4 the step between segments is 1 radian. When not inverted, y
            // ends at 64 - 4 * sin, between 60 and 68.
            for (i = 0; i < strip.segmentCount; ++i) {
                segment = strip.strips[i];

                skewY = (float) Math.sin(strip.phase + (strip.amplitude *
                    ((float) i / (float) strip.segmentCount)));

                if (!strip.inverted)
                    skewY = -strip.height2 + (strip.amplitude * skewY);
                else
                    skewY = (strip.height2 / 2.0f) + (strip.amplitude * skewY);

                segment.skew0.setXY(segment.skew0.getX(), -skewY);
                segment.skew1.setXY(segment.skew1.getX(), -skewY);
            }
        }

        // The child's phase is overwritten every tick with this phase plus 4.25 (amplitude 4 plus
        // 1/4). Its own accumulated phase does not carry over.
        if (strip.child != null) {
            strip.child.phase = strip.phase + strip.amplitude + (1.0f / (float)
                strip.segmentCount);
        }
    }
}
/* WaveStrip.java */
