package com.dranotec.engine;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A collection of points in any group of dimensions.
 */
public final class Path {
    /**
     * Holds only PathNode objects; addNode is the only way in, and it rejects null.
     */
    private ArrayList points;

    /**
     * Initializes a new path.
     */
    public Path() {  
        points = new ArrayList();
    }
    
    /**
     * Returns the number of points in the path.
     * 
     * @return The path size.
     */
    public final int size() {
        return points.size();
    }

    /**
     * Adds the specified node to the end of the path.
     *
     * @param node The node to add.
     */
    public final void addNode(PathNode node) {
        // Null is ignored, so every element can be cast to PathNode.
        if(node == null) {
            return;
        }
            
        points.add(node);
    } 
    
    /**
     * Removes the point at the specified index if it is in the range.
     * 
     * @param index The index of the point to remove.
     */
    private void removeNode(int index) {
        if(index < 0 || index >= points.size()){
            return;
        }
        
        points.remove(index);
    }
    
    /**
     * Gets the point at the specified index.
     * 
     * @param index The index of the point to return.
     * @return The point at the specified index.
     */
    public final PathNode getNode(int index) {
        if(index < 0 || index >= points.size()) {
            return null;
        }
        
        return (PathNode)points.get(index);
    }
    
    /**
     * Reverses this path.
     */
    public final void reverse() {
        Collections.reverse(points);
    }
    
    /**
     * Smoothly transitions between points in this path, given the an input
     * between 0 and 1 and smoothness function.
     * 
     * @param input The input for the interpolation between 0 and 1, 0 being the first point in the and 1 being the last.
     * @param smoothFunction The function used when transitioning between path points.
     * @return The interpolated node values.
     */
    public final float[] interpolate(float input, EaseType smoothFunction) {
        float progress1;
        float[] progress;        
        
        float[] from = new float[]{0};
        float[] to = new float[]{1};
        
        // The easing is applied once across the whole path. Each segment between two nodes is then
        // interpolated linearly.
        progress = Tween.interpolate(input, from, to, smoothFunction);
        progress1 = progress[0];
      
        if(progress1 <= 0){
            // The path must hold at least one node, otherwise get(0) throws. End values are
            // returned as the node's own array, so changing them changes the node.
            return ((PathNode)points.get(0)).values;
        }else if(progress1 >= 1){
            return ((PathNode)points.get(points.size() - 1)).values;
        }
        
        // For example, 5 nodes at progress 0.6 give 2.4, so prev is 2, next is 3 and the fraction
        // is 0.4. At exactly 2.0, prev and next are both node 2.
        float adjustedInput = progress1 * (points.size() - 1);
        int prevNode = (int)(Math.floor(adjustedInput));
        int nextNode = (int)(Math.ceil(adjustedInput));
        
        if(nextNode == points.size()) {
            return ((PathNode)points.get(prevNode)).values;
        } 
        
        adjustedInput -= prevNode;
        
        return (Tween.interpolate(adjustedInput, 
                                                            ((PathNode)points.get(prevNode)).values, 
                                                            ((PathNode)points.get(nextNode)).values, 
                                                            EaseType.CONSTANT));
    }
    
    /**
     * Writes the object's contents to the specified data writer.
     * <p>
     * <p>Body</p>
     * <ol>
     *  <li><code>node: (PathNode)</code></li>
     * </ol>
     * 
     * @param dw The data writer to write to.
     */
    public final void serialize(DataWriter dw) {
        dw.begin("Path");
         
        for(int i = 0; i < points.size(); i++) {
            dw.writeKey("node");
            
            PathNode node = (PathNode)points.get(i);
            
            // Each node is written with one value per dimension: v0, v1, ...
            dw.begin("PathNode");
            // Each node is written inline as a PathNode with one key per dimension: v0, v1, and so
            // on.
            for(int j = 0; j < node.values.length; j++) {
                dw.write("v" + j, node.values[j]);
            }
            dw.end();
        }
        
        dw.end();
    }
    
    /**
     * Turns a serialized string into a working object.
     * 
     * @param input The serialized object data.
     * @return A new object based on the string info.
     */
    public static Path parse(String input){
        final DataReader dr = new DataReader(input);
        Path parsedObject = new Path();
        
        if(!dr.getHeader().equals("<Path>")) {
            // A wrong header only dispatches an error event; the nodes are still read.
            ErrorReport er = ErrorReport.create("data_cast_fail");
            er.setMessage(dr.getHeader() + " =/= <Path>");
            
            Event.dispatch(null, EventType.ERROR, "data_cast_fail", er);
        }
        
        while(dr.hasNext()){
            final String t3 = dr.next();
            
            // Keys other than "node" are skipped, and nodes are appended in the order read.
            if(t3.equals("node")) {
                parsedObject.addNode(PathNode.parse(dr.next()));
            }
        }
        
        return parsedObject;
    }
}
