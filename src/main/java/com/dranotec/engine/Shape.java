package com.dranotec.engine;

import java.util.ArrayList;

/** A <tt>DrawableObject</tt> created from a vector shape primitive
* <p>
* The primitive is either a {@link Circle} or a {@link ConvexHull}.
* <p>
*/
public abstract class Shape extends DrawableObject
{
    public boolean filled;
    public Color2 fillColor;
    protected float lineThickness;
    protected boolean absoluteLineThickness;
    
    /** Set a <tt>Shape</tt>'s line style.

        @param thickness    The width of the line
        @param absolute     <tt>true</tt> to determine line thickness in pixels,
                            <tt>false</tt> to determine line thickness in meters.
                            
    **/
    public void setLineStyle(float thickness, boolean absolute)
    {
        lineThickness = thickness;
        absoluteLineThickness = absolute;
    }

    /**
     * Returns the thickness last given to setLineStyle. It is in pixels when the absolute flag is
     * true and in meters otherwise.
     */
    public final float getLineThickness()
    {
        return lineThickness;
    }

    /**
     * Defaults to an unfilled shape with an opaque white fill color and a 1-pixel line.
     */
    protected Shape(String name)
    {
        super(name);
        filled = false;
        fillColor = new Color2(1f, 1f, 1f, 1f);
        lineThickness = 1f;
        absoluteLineThickness = true;
    }
    
    private boolean isLineThicknessAbsolute()
    {
        return absoluteLineThickness;
    }

    /** Determine if an instance of a <tt>Shape</tt> contains a point.
        
        @param x    The x-coordinate of the point to test
        @param y    The y-coordinate of the point to test
        
        @return <tt>true</tt> if the <tt>Shape</tt> contains the point, <tt>false</tt> otherwise.
    
    **/
    public abstract boolean containsPoint(float x, float y);
    
    /** Determine if a <tt>Shape</tt> intersects with a line.

        @param l    The line to intersect with
    
    **/
    public abstract boolean intersects(Line l);

    /**
     * Returns null for any type the switch does not handle. For BOX, size is half the side length,
     * so size 2 gives a 4 by 4 box centered on the origin.
     */
    public static Shape create(ShapeType shape_file, float size)
    {
        Shape shape = null;
        Line curr_line;
        ConvexHull curr_poly;
        switch (shape_file)
        {
        case CIRCLE:
            shape = new Circle("circle", size);
            break;
        case BOX:
            curr_poly = ConvexHull.create("box");
            // Edges are chained head to tail so each one ends where the next begins, closing the
            // outline back at (-size, -size).
            curr_line = Line.create(-size, -size, size, -size);
            curr_poly.addEdge(curr_line);
            curr_line = Line.create(size, -size, size, size);
            curr_poly.addEdge(curr_line);
            curr_line = Line.create(size, size, -size, size);
            curr_poly.addEdge(curr_line);
            curr_line = Line.create(-size, size, -size, -size);
            curr_poly.addEdge(curr_line);
            shape = curr_poly;
            break;
        default:
            break;
        }

        return shape;
    }
    
    /** Alternative constructor to create an N-sided regular polygon.
        
        Creates a regular N-sided nGon. This allows creation of things like
        triangles and hexagons.
        
        @param num_sides
        The number of sides on the N-gon
        
        @param radius
        The radius from the center of the N-gon to the corner
        
        @return
        A <tt>ConvexHull</tt> representing the requested N-gon
    
    **/
    public static ConvexHull makeNGon(int num_sides, float radius)
    {
        // Fewer than three sides cannot enclose an area, so this logs and returns null.
        if (num_sides <= 2)
        {
            Logger.log("ERROR: Shape.makeNGon: num_sides must be greater than 2");
            return null;
        }

        ConvexHull to_return = ConvexHull.create("polygon");
        ArrayList points = new ArrayList();
        double cur_theta;
        int i;

        // With an odd count the first vertex lands at (0, -1) on the unit circle. With an even
        // count the first edge is vertical across the positive x axis; for example, 4 sides start
        // at -45 degrees, giving corners at -45, 45, 135 and 225 degrees, an axis-aligned square.
        if (num_sides % 2 != 0)
        {
            cur_theta = -Math.PI / 2.0;
        }
        else
        {
            cur_theta = -Math.PI / num_sides;
        }
        // Points lie on the unit circle and are scaled by radius only when the edges are built.
        for (i = 0; i < num_sides; ++i)
        {
            float x = (float)Math.cos(cur_theta);
            float y = (float)Math.sin(cur_theta);
            points.add(Point.create(x, y));
            cur_theta += 2.0 * Math.PI / num_sides;
        }

        Point curr;
        Point next;
        for (i = 0; i < points.size(); ++i)
        {
            curr = (Point) points.get(i);
            // The last point links back to the first so the hull is closed.
            if (i == points.size() - 1)
            {
                next = (Point) points.get(0);
            }
            else
            {
                next = (Point) points.get(i + 1);
            }

            Line l = Line.create(curr.getX() * radius, curr.getY() * radius,
                                        next.getX() * radius, next.getY() * radius);
            to_return.addEdge(l);
        }

        return to_return;
    }

    @Override
    public void serialize(DataWriter data)
    {
        data.beginObject("Shape");
        data.write("is_filled", filled);
        // The fill color is written only when filled, so deserializeOnto then keeps whatever color
        // the target already had.
        if (filled)
        {
            data.writeKey("fill_color");
            fillColor.serialize(data);
        }

        data.write("line_thickness", lineThickness);
        data.write("use_absolute_line_thickness", absoluteLineThickness);

        data.writeKey("base");
        super.serialize(data);
        data.endObject();
    }

    /**
     * Picks the subclass by tag, and the "<Polygon>" tag maps to ConvexHull. Any other tag
     * dispatches an error event and returns null.
     */
    public static Shape deserialize(String data_string)
    {
        DataReader data = new DataReader(data_string);
        String data_tag = data.header();

        if (data_tag.equals("<Circle>"))
        {
            return Circle.deserialize(data_string);
        }
        else if (data_tag.equals("<Polygon>"))
        {
            return ConvexHull.deserialize(data_string);
        }
        else
        {
            ErrorReport report = ErrorReport.create("data_cast_fail");
            report.setMessage(data_tag + " is not a recognized subclass of Shape in Shape::deserialize");
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", report);
        }
        
        return null;
    }

    public static Shape deserializeOnto(String data_string, Shape to_modify)
    {
        Shape result = null;
        DataReader data = new DataReader(data_string);
        String data_tag = data.header();

        // A wrong tag is only reported; parsing still goes on.
        if (!data_tag.equals("<Shape>"))
        {
            ErrorReport report = ErrorReport.create("data_cast_fail");
            report.setMessage(data.header() + " =/= <Shape>");
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", report);
        }
        
        // Shape is abstract, so an existing subclass instance has to be supplied to receive the
        // fields.
        if (to_modify == null)
        {
            ErrorReport report = ErrorReport.create("abstract_instantiation_error");
            report.setMessage("Attempted to instantiate Shape in deserializeOnto");
            Event.dispatch(null, EventType.ERROR, "abstract_instantiation_error", report);
            return null;
        }
        
        result = to_modify;
        
        while (data.hasNext())
        {
            String curr_tag = data.nextString();
            if (curr_tag.equals("is_filled"))
            {
                result.filled = data.nextBoolean();
            }
            else if (curr_tag.equals("fill_color"))
            {
                result.fillColor = Color2.parse(data.nextString());
            }
            else if (curr_tag.equals("line_thickness"))
            {
                result.lineThickness = data.nextFloat();
            }
            else if (curr_tag.equals("use_absolute_line_thickness"))
            {
                result.absoluteLineThickness = data.nextBoolean();
            }
            else if (curr_tag.equals("base"))
            {
                DrawableObject.deserialize(data.nextString(), result);
            }
        }
        
        // Routes the loaded values through setLineStyle so that any override of it runs the same
        // way as it does for a direct call.
        result.setLineStyle(result.lineThickness, result.absoluteLineThickness);
        
        return result;
    }

    //------------------
    // <Copyable> Interface Methods
    //------------------

    /** Make a copy of an instance of a <tt>Shape</tt>

    **/
    @Override
    public Copyable copy()
    {
        // Shape is abstract, so this only reports an error and returns null. Subclasses must
        // supply their own copies.
        ErrorReport result;
        result = ErrorReport.create("abstract_instantiation_error");
        result.setMessage("Attempted to instantiate Shape in clone");
        Event.dispatch(null, EventType.ERROR, "abstract_instantiation_error", result);
        return null;
    }

    /** Make a copy of an instance of a <tt>Shape</tt> into an existing <tt>Shape</tt>
    
    The <tt>Shape</tt> object to clone onto must be of the same subclass
    as the copy constructed.
    
    @param to_copy_onto The <tt>Shape</tt> object to copy onto
    
    **/
    @Override
    public Copyable copyInto(Copyable to_copy_onto)
    {
        if (to_copy_onto == null)
        {
            ErrorReport result;
            result = ErrorReport.create("abstract_instantiation_error");
            result.setMessage("Attempted to instantiate Shape in cloneOnto");
            Event.dispatch(null, EventType.ERROR, "abstract_instantiation_error", result);
            return null;
        }
        
        // The target must be a Shape, or this cast throws ClassCastException.
        Shape result = (Shape)to_copy_onto;
        super.copyInto(to_copy_onto);
        result.filled = filled;
        // Copies into the target's existing Color2 instead of sharing this shape's instance.
        fillColor.copyInto(result.fillColor);
        result.setLineStyle(lineThickness, absoluteLineThickness);
        return result;
    }

    /** Make a copy of an instance of a <tt>Shape</tt>
    
    **/
    @Override
    public Object clone()
    {
        // Delegates to copy, so on Shape itself this returns null.
        return copy();
    }
}
