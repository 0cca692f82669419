package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

/** A <tt>Shape</tt> that is a convex polygon of <tt>Line</tt> edges
* <p>
* The edges are in the hull's own coordinates, chained head to tail; the hull's location,
* rotation and scale place them in the world. Point and line tests use the world outline, and
* the edges are drawn as lines of the shape's thickness. Saved as a &lt;Polygon&gt; record.
* <p>
*/
public class ConvexHull extends Shape
{
    public ArrayList<Line> lines;
    // the stretched pixel that draws each edge, made on the first draw
    private DrawableObject edgeSprite;

    protected ConvexHull(String name)
    {
        super(name);
        lines = new ArrayList<Line>();
        edgeSprite = null;
    }

    public static ConvexHull create(String name)
    {
        return new ConvexHull(name);
    }

    public void addEdge(Line line)
    {
        lines.add(line);
        boundsValid = false;
    }

    public ArrayList<Line> getLines()
    {
        return lines;
    }

    /** Gives edge index a normal, so it takes part as a collision axis. */
    public void enableEdge(int index)
    {
        Line line = lines.get(index);
        line.hasNormal = true;
        line.updateBounds();
    }

    /** True when the last edge ends where the first one starts. */
    public boolean isClosed()
    {
        if (lines.isEmpty())
        {
            return false;
        }

        float[] first = lines.get(0).start.toArray();
        float[] last = lines.get(lines.size() - 1).end.toArray();

        return first[0] == last[0] && first[1] == last[1];
    }

    /** The world position of a point in the hull's own coordinates. */
    public float[] toWorld(float[] local)
    {
        float[] m = location.owner.getMatrix().val;

        return new float[] {
            m[Matrix4.M00] * local[0] + m[Matrix4.M01] * local[1] + m[Matrix4.M03],
            m[Matrix4.M10] * local[0] + m[Matrix4.M11] * local[1] + m[Matrix4.M13]
        };
    }

    /** The start of every edge in world coordinates, as x0, y0, x1, y1, ... */
    public float[] getVertices()
    {
        float[] vertices = new float[lines.size() * 2];

        for (int i = 0; i < lines.size(); i++)
        {
            float[] p = toWorld(lines.get(i).start.toArray());
            vertices[i * 2] = p[0];
            vertices[i * 2 + 1] = p[1];
        }

        return vertices;
    }

    /** The average of the world vertices; the hull's world position when it has no edges. */
    public float[] getCenter()
    {
        if (lines.isEmpty())
        {
            return toWorld(new float[] { 0f, 0f });
        }

        float[] vertices = getVertices();
        float x = 0f;
        float y = 0f;

        for (int i = 0; i < vertices.length; i += 2)
        {
            x += vertices[i];
            y += vertices[i + 1];
        }

        return new float[] { x / lines.size(), y / lines.size() };
    }

    /** The lowest x and y over the edge ends, in the hull's own coordinates. */
    public float[] getOffsets()
    {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;

        for (Line line : lines)
        {
            float[] a = line.start.toArray();
            float[] b = line.end.toArray();
            minX = Math.min(minX, Math.min(a[0], b[0]));
            minY = Math.min(minY, Math.min(a[1], b[1]));
        }

        if (lines.isEmpty())
        {
            return new float[] { 0f, 0f };
        }

        return new float[] { minX, minY };
    }

    /**
     * Inside when the point is on the same side of every edge (edges on the outline count as
     * inside). A hull without edges contains nothing.
     */
    @Override
    public boolean containsPoint(float x, float y)
    {
        if (lines.isEmpty())
        {
            return false;
        }

        boolean hasLeft = false;
        boolean hasRight = false;

        for (Line line : lines)
        {
            float[] a = toWorld(line.start.toArray());
            float[] b = toWorld(line.end.toArray());
            float cross = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]);

            if (cross > 0f)
            {
                hasLeft = true;
            }
            else if (cross < 0f)
            {
                hasRight = true;
            }

            if (hasLeft && hasRight)
            {
                return false;
            }
        }

        return true;
    }

    public boolean contains(float x, float y) { return containsPoint(x, y); }

    /** True when the line crosses a world edge or lies inside the hull. */
    @Override
    public boolean intersects(Line l)
    {
        float[] p = l.start.toArray();
        float[] q = l.end.toArray();

        if (containsPoint(p[0], p[1]))
        {
            return true;
        }

        for (Line line : lines)
        {
            float[] a = toWorld(line.start.toArray());
            float[] b = toWorld(line.end.toArray());

            if (segmentsCross(p, q, a, b))
            {
                return true;
            }
        }

        return false;
    }

    private static float side(float[] a, float[] b, float[] c)
    {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    /** True when c lies within the box spanned by a and b (used for points on the same line). */
    private static boolean within(float[] a, float[] b, float[] c)
    {
        return Math.min(a[0], b[0]) <= c[0] && c[0] <= Math.max(a[0], b[0]) &&
               Math.min(a[1], b[1]) <= c[1] && c[1] <= Math.max(a[1], b[1]);
    }

    /** True when segment p-q and segment a-b cross or touch. */
    private static boolean segmentsCross(float[] p, float[] q, float[] a, float[] b)
    {
        float d1 = side(a, b, p);
        float d2 = side(a, b, q);
        float d3 = side(p, q, a);
        float d4 = side(p, q, b);

        if (((d1 > 0f && d2 < 0f) || (d1 < 0f && d2 > 0f)) &&
            ((d3 > 0f && d4 < 0f) || (d3 < 0f && d4 > 0f)))
        {
            return true;
        }

        return (d1 == 0f && within(a, b, p)) || (d2 == 0f && within(a, b, q)) ||
               (d3 == 0f && within(p, q, a)) || (d4 == 0f && within(p, q, b));
    }

    /**
     * The bounds are those of the world edges. Edges can be moved without telling the hull, so
     * boundsValid stays false and every read measures again.
     */
    @Override
    public void updateBounds()
    {
        if (lines.isEmpty())
        {
            float[] p = toWorld(new float[] { 0f, 0f });
            minX = maxX = p[0];
            minY = maxY = p[1];
        }
        else
        {
            minX = minY = Float.MAX_VALUE;
            maxX = maxY = -Float.MAX_VALUE;

            for (Line line : lines)
            {
                float[] a = toWorld(line.start.toArray());
                float[] b = toWorld(line.end.toArray());
                minX = Math.min(minX, Math.min(a[0], b[0]));
                maxX = Math.max(maxX, Math.max(a[0], b[0]));
                minY = Math.min(minY, Math.min(a[1], b[1]));
                maxY = Math.max(maxY, Math.max(a[1], b[1]));
            }
        }

        computedWidth = maxX - minX;
        computedHeight = maxY - minY;
        boundsValid = false;
    }

    /** Draws the object's own graphics and children, then every edge in the hull's colour. */
    @Override
    public void draw(Camera camera)
    {
        super.draw(camera);

        if (camera == null || !isVisible() || isInvisible || destroyed || isMask || lines.isEmpty())
        {
            return;
        }

        float[] rgba = color.toArray();

        if (rgba[3] == 0f)
        {
            return;
        }

        if (edgeSprite == null)
        {
            edgeSprite = DrawableObject.create("hull_edge");
            edgeSprite.graphics.setAsset(Asset.load("gfx/pixel"));
            edgeSprite.cullable = false;
        }

        // Pixels of the view when absolute, else world units.
        float thickness = lineThickness;

        if (absoluteLineThickness)
        {
            thickness = lineThickness * camera.unitScale;
        }

        edgeSprite.color.set(rgba[0], rgba[1], rgba[2], rgba[3]);

        for (Line line : lines)
        {
            float[] a = toWorld(line.start.toArray());
            float[] b = toWorld(line.end.toArray());

            edgeSprite.scale.set(Geometry.distance(a[0], a[1], b[0], b[1]), thickness);
            edgeSprite.rotation.setRotation((float)Math.atan2(b[1] - a[1], b[0] - a[0]));
            edgeSprite.location.set((a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f, 0f);
            edgeSprite.draw(camera);
        }
    }

    @Override
    public void serialize(DataWriter data)
    {
        data.beginObject("Polygon");

        for (Line line : lines)
        {
            data.writeKey("edge");
            line.serialize(data);
        }

        data.writeKey("base");
        super.serialize(data);
        data.endObject();
    }

    public static ConvexHull deserialize(String data_string)
    {
        return parse(data_string, null);
    }

    /**
     * Reads a &lt;Polygon&gt; record onto to_modify, or onto a new hull when it is null. A wrong tag
     * is only reported; parsing still goes on.
     */
    public static ConvexHull parse(String data_string, ConvexHull to_modify)
    {
        DataReader data = new DataReader(data_string);

        if (!data.header().equals("<Polygon>"))
        {
            ErrorReport report = ErrorReport.create("data_cast_fail");
            report.setMessage(data.header() + " =/= <Polygon>");
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", report);
        }

        ConvexHull result = (to_modify != null) ? to_modify : new ConvexHull("polygon");

        while (data.hasNext())
        {
            String curr_tag = data.nextString();

            if (curr_tag.equals("edge"))
            {
                result.addEdge(Line.loadFromString(data.nextString()));
            }
            else if (curr_tag.equals("base"))
            {
                Shape.deserializeOnto(data.nextString(), result);
            }
        }

        return result;
    }

    @Override
    public Copyable copy()
    {
        return copyInto(null);
    }

    /** The destination gets its own copies of the edges. */
    @Override
    public Copyable copyInto(Copyable to_copy_onto)
    {
        if (to_copy_onto == null)
        {
            to_copy_onto = new ConvexHull(new String(name));
        }

        ConvexHull result = (ConvexHull)to_copy_onto;
        super.copyInto(to_copy_onto);

        result.lines = new ArrayList<Line>();

        for (Line line : lines)
        {
            result.lines.add((Line)line.copy());
        }

        return result;
    }
}
