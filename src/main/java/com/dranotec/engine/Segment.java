package com.dranotec.engine;

/**
 * Points that define a line segment between two points.
 */
public final class Segment {
    /**
     * The first point of the line segment.
     */
    public Point first;
    
    /**
     * The second point of the line segment.
     */
    public Point second;
    
    public float weight;
    
    public boolean enabled;
    
    public boolean looping;
    
    public boolean reversed;
    
    /**
     * Initializes a new segment.
     * 
     * @param first The first point of the segment.
     * @param second The second point of the segment.
     */
    public Segment(Point first, Point second, float weight, boolean enabled, boolean looping, boolean reversed) {
        this.first = first;
        this.second = second;
        this.weight = weight;
        this.enabled = enabled;
        this.looping = looping;
        this.reversed = reversed;
    }
    
    /**
     * Copies the contents of this segment into another segment.
     * 
     * @param segment The segment to copy the contents into.
     * @return The segment that was copied into.
     */
    public final Segment copyInto(Segment segment) {
        // Copies coordinates into the target's existing Point objects rather than sharing them, so
        // the target's points must not be null.
        segment.first.set(first.getX(), first.getY());
        segment.second.set(second.getX(), second.getY());
        segment.weight = weight;
        segment.enabled = enabled;
        segment.looping = looping;
        segment.reversed = reversed;
        
        return segment;
    }
    
    /**
     * Initializes and returns a new segment with copies of this segment's data.
     * 
     * @return The new segment that was created.
     */
    public final Segment copy() {
        // Fresh points are used so the new segment shares no Point with this one. Later edits to
        // either segment's points stay separate.
        return new Segment((Point)first.copyInto(Point.create(0.0f,  0.0f)), (Point)second.copyInto(Point.create(0.0f, 0.0f)), weight, enabled, looping, reversed);
    }
    
    /**
     * Returns a new segment that is a clone of this segment.
     * 
     * @return The new segment that was created.
     */
    @Override
    public final Object clone() {
        // Returns a deep copy through copy() rather than the field-by-field copy of Object.clone.
        return copy();
    }
    
}
