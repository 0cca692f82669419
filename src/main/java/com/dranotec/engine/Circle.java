package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;

/** A <tt>Shape</tt> that is a circle around the object's position
* <p>
* The radius is in the circle's own units and grows with its world scale. Saved as a
* &lt;Circle&gt; record.
* <p>
*/
public class Circle extends Shape
{
    public float radius;

    public Circle(String name, float radius)
    {
        super(name);
        this.radius = radius;
    }

    /** The centre in world coordinates. */
    private float[] getCenter()
    {
        float[] m = location.owner.getMatrix().val;

        return new float[] { m[Matrix4.M03], m[Matrix4.M13] };
    }

    /** The radius times the larger world scale. */
    private float getWorldRadius()
    {
        float[] bounds = scale.getBoundsArray();

        return radius * Math.max(Math.abs(bounds[0]), Math.abs(bounds[1]));
    }

    @Override
    public boolean containsPoint(float x, float y)
    {
        float[] c = getCenter();

        return Geometry.distance(x, y, c[0], c[1]) <= getWorldRadius();
    }

    /** True when some part of the line lies within the radius. */
    @Override
    public boolean intersects(Line l)
    {
        float[] c = getCenter();
        float[] a = l.start.toArray();
        float[] b = l.end.toArray();

        return Geometry.distanceToSegment(c[0], c[1], a[0], a[1], b[0], b[1]) <= getWorldRadius();
    }

    @Override
    public void serialize(DataWriter data)
    {
        data.beginObject("Circle");
        data.write("radius", radius);
        data.writeKey("base");
        super.serialize(data);
        data.endObject();
    }

    /** A wrong tag is only reported; parsing still goes on. */
    public static Circle deserialize(String data_string)
    {
        DataReader data = new DataReader(data_string);

        if (!data.header().equals("<Circle>"))
        {
            ErrorReport report = ErrorReport.create("data_cast_fail");
            report.setMessage(data.header() + " =/= <Circle>");
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", report);
        }

        Circle result = new Circle("circle", 1f);

        while (data.hasNext())
        {
            String curr_tag = data.nextString();

            if (curr_tag.equals("radius"))
            {
                result.radius = data.nextFloat();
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

    @Override
    public Copyable copyInto(Copyable to_copy_onto)
    {
        if (to_copy_onto == null)
        {
            to_copy_onto = new Circle(new String(name), radius);
        }

        Circle result = (Circle)to_copy_onto;
        super.copyInto(to_copy_onto);
        result.radius = radius;

        return result;
    }
}
