package com.dranotec.engine;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;

/**
 * A image that is drawn to every point on a given convex hull and has an
 * associated scrolling rate and position.
 */
public final class ParallaxArea extends ConvexHull {
    // If true, the convex hull itself is drawn as well.
    private boolean redrawing = false;
    
    // The rate at which the background should scroll (fraction of the camera x/y change).
    private float scrollRate = 0;
    
    // If false, the background will move as the camera does.
    private boolean lockX = false;
    private boolean lockY = false;
    
    // If true, the scroll rate is set from the graphics width/height when drawing.
    private boolean followCamX = false;
    private boolean followCamY = false;
    
    // The vertices to draw to the screen.
    private float[] vertices = new float[]{0,0,0,0,0,
                                           0,0,0,0,0,
                                           0,0,0,0,0,
                                           0,0,0,0,0};
    
    //************************************************************************//
    //  Initialization and reflection                                         //
    //************************************************************************//
    
    /**
     * Creates a new parallax area.
     * 
     * @param name The name to give the parallax area.
     */
    private ParallaxArea(String name) {
        super(name);
    }
    
    /**
     * Handles the specified event.
     * @param event The event to handle.
     */
    @Override
    public final void handleEvent(Event event) {
        // Getters/setters
        if(event.type == EventType.GETTER) {
            // Getter and setter events are matched by exact name. Any name not listed falls
            // through to the superclass.
            if(event.name.equals("get_scroll_rate")) {
                event.data = scrollRate;
                
                event.consume();
            } else if(event.name.equals("get_lock_x")) {
                event.data = lockX;
                
                event.consume();
            } else if(event.name.equals("get_lock_y")) {
                event.data = lockY;
                
                event.consume();
            } else if(event.name.equals("get_follow_cam_x")) {
                event.data = followCamX;
                
                event.consume();
            } else if(event.name.equals("get_follow_cam_y")) {
                event.data = followCamY;
                
                event.consume();
            }
        } else if(event.type == EventType.SETTER) {
            if(event.name.equals("set_scroll_rate")) {
                // The setter values are cast directly. A value of the wrong boxed type, such as a
                // Double here, throws ClassCastException.
                scrollRate = (Float)event.data;
                
                event.consume();
            } else if(event.name.equals("set_lock_x")) {
                lockX = (Boolean)event.data;
                
                event.consume();
            } else if(event.name.equals("set_lock_y")) {
                lockY = (Boolean)event.data;
                
                event.consume();
            } else if(event.name.equals("set_follow_cam_x")) {
                followCamX = (Boolean)event.data;
                
                event.consume();
            } else if(event.name.equals("set_follow_cam_y")) {
                followCamY = (Boolean)event.data;
                
                event.consume();
            }
        }
        
        // Only events this class did not consume reach ConvexHull.
        if(!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    
    //************************************************************************//
    //  Draw methods                                                          //
    //************************************************************************//
    
    /**
     * Draws this parallax background onto the screen.
     * 
     * @param camera The camera to draw the background with.
     */
    @Override
    public final void draw(Camera camera) {
        if(!Engine.initialized) {
            Engine.initialize();
        }
        
        graphics.currentSprite.useUv = false;
        // Repeat wrapping lets u and v outside 0..1 tile the image instead of stretching its edge
        // pixels.
        graphics.currentSprite.getCurrentFrameData().getTexture().setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        
        float x0 = 0, y0 = 0, x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0;
        
        // Get the coordinates of the vertices
        for(int i = 0; i < lines.size(); i++) {
            Line line;
            float[] coords;
            
            // Only the start points of the first four lines are used, taken in order as
            // lower-left, lower-right, upper-right and upper-left. Missing corners stay at 0, and
            // extra lines are ignored.
            line = lines.get(i);
            coords = line.start.toArray();
            
            switch(i) {
                case 0:
                    x0 = coords[0];
                    y0 = coords[1];
                    break;
                    
                case 1:
                    x1 = coords[0];
                    y1 = coords[1];
                    break;
                    
                case 2:
                    x2 = coords[0];
                    y2 = coords[1];
                    break;
                    
                case 3:
                    x3 = coords[0];
                    y3 = coords[1];
                    break;
            }
        }
        
        // Get the rates that the texture should scroll at
        float xScroll = scrollRate;
        // Both rates start from scrollRate; the follow-camera update below replaces them for
        // this draw only.
        float yScroll = scrollRate;
        
        // If the texture follows the camera, set the scroll rate from the graphics size
        if(followCamX) {
            // Each follow flag sets only its own axis rate. For example, a width of 256 gives
            // 0.00390625, and a camera x of 512 then shifts u by -2, which is two texture widths.
            xScroll = 1.0f / graphics.getWidth();
        }
        if(followCamY) {
            yScroll = 1.0f / graphics.getHeight();
        }
            
        // A locked axis keeps the texture offset at 0 whatever the camera does.
        float u1 = lockX ? 0 : -camera.location.getX() * xScroll;
        float v1 = lockY ? 0 : -camera.location.getY() * yScroll;
        
        // The hull spans this many texture repeats. For example, a bottom edge of 512 over a
        // graphics width of 256 adds 2 to u. The width comes from the bottom edge and the height
        // from the right edge.
        float u2 = u1 + ((x1 - x0) / graphics.getWidth());
        float v2 = v1 + ((y2 - y1) / graphics.getHeight());
        
        float[] rgba = color.toArray();
        // The colour is packed into a single float, which fills the colour slot of each vertex.
        float fcolor = Color.toFloatBits(rgba[0], rgba[1], rgba[2], rgba[3]);
        
        // Lower-left coordinates
        vertices[0] = x0;
        vertices[1] = y0;
        vertices[2] = fcolor;
        vertices[3] = u1;
        vertices[4] = v1;
        
        // Lower-right coordinates
        vertices[5] = x1;
        vertices[6] = y1;
        vertices[7] = fcolor;
        vertices[8] = u2;
        vertices[9] = v1;
        
        // Upper-right coordinates
        vertices[10] = x2;
        vertices[11] = y2;
        vertices[12] = fcolor;
        vertices[13] = u2;
        vertices[14] = v2;
        
        // Upper-left coordinates
        vertices[15] = x3;
        vertices[16] = y3;
        vertices[17] = fcolor;
        vertices[18] = u1;
        vertices[19] = v2;
        
        // The quad is four vertices of five floats each (x, y, colour, u, v), in the order
        // lower-left, lower-right, upper-right, upper-left.
        graphics.currentSprite.draw(vertices, camera);
        
        // If specified, also draw the convex hull without its sprite.
        if(redrawing) {
            // The sprite is detached so the superclass draws the hull without the image. It is
            // restored only if super.draw returns normally.
            Sprite2 temp = graphics.currentSprite;
            graphics.currentSprite = null;
            super.draw(camera);
            graphics.currentSprite = temp;
        }
    }
    
    //************************************************************************//
    //  Serialization and deserialization                                     //
    //************************************************************************//
    
    /**
     * Writes the object's contents to the specified data writer.
     * 
     * @param dw The data writer to write to.
     */
    @Override
    public final void serialize(DataWriter dw) {
        // redrawing is not written, so a parsed area always has it false.
        dw.begin("ParallaxArea");
        
        // Variables
        dw.write("scroll_rate", scrollRate);
        dw.write("lock_x", lockX);
        dw.write("lock_y", lockY);
        dw.write("follow_cam_x", followCamX);
        dw.write("follow_cam_y", followCamY);
        
        // Nodes
        dw.writeKey("base");
         // The superclass state is nested under "base", which parse hands back to
         // ConvexHull.parse.
         super.serialize(dw);
         
        dw.end();
    }
    
    private static ParallaxArea parseSelf(String input) {
        return parse(input, null);
    }
    
    /**
     * Turns a serialized string into a working object.
     * 
     * @param input The serialized object data.
     * @param base The initial state of the object, if needed.
     * @return A new object based on the string info.
     */
    public static ParallaxArea parse(String input, ParallaxArea base){
        // Initialization
        final DataReader dr = new DataReader(input);
        ParallaxArea parallaxArea;       
        
        // Get object header and set up base state
        if(!dr.getHeader().equals("<ParallaxArea>")) {
             // A wrong header only dispatches an error event; parsing continues anyway.
             ErrorReport er = ErrorReport.create("data_cast_fail");
             er.setMessage(dr.getHeader() + " =/= <ParallaxArea>");
             
             Event.dispatch(null, EventType.ERROR, "data_cast_fail", er);
        }
        
        if(base == null) {
            parallaxArea = new ParallaxArea("obj");
        } else {
            // With a base given, its fields are overwritten in place and the same object is
            // returned.
            parallaxArea = base;
        }
        
        // Get variables and nodes
        while(dr.hasNext()){
            final String t3 = dr.next();
            
            // Variables
            if(t3.equals("scroll_rate")){
                // Keys missing from the input leave the current value, which for a new area is the
                // field default.
                parallaxArea.scrollRate = dr.readFloat();
            } else if(t3.equals("lock_x")) {
                parallaxArea.lockX = dr.readBoolean();
            } else if(t3.equals("lock_y")) {
                parallaxArea.lockY = dr.readBoolean();
            } else if(t3.equals("follow_cam_x")) {
                parallaxArea.followCamX = dr.readBoolean();
            } else if(t3.equals("follow_cam_y")) {
                parallaxArea.followCamY = dr.readBoolean();
            } else if(t3.equals("base")) {
                ConvexHull.parse(dr.next(), parallaxArea);
            } else if(t3.equals("deserialize_action")) {
                parallaxArea.deserializeAction("<ParallaxArea>", dr.next());
            }
        }
        
        // Return the results.
        return parallaxArea;
    }
    
    //************************************************************************//
    //  Copyable stuff                                                        //
    //************************************************************************//
    
    /**
     * Creates and returns a duplicate of this object.
     * 
     * @return A duplicate of this object.
     */
    @Override
    public final Copyable createEmpty() {
        return copyInto(new ParallaxArea(name));
    }
    
    /**
     * Copies this object's data into the target Copyable object, or allocates
     * a new Copyable object of the SAME TYPE if destination is null.
     * 
     * @param destination The copyable to copy data to. If null, a new object will be created.
     * @return The Copyable created or changed.
     */
    @Override
    public final Copyable copyInto(Copyable destination) {
        if(destination == null) {
            // Only a new destination gets a copy of the name. createEmpty passes this object's own
            // name String.
            destination = new ParallaxArea(new String(name));
        }
        
        ParallaxArea newParallaxArea = (ParallaxArea)destination;
        
        // Copy the base class data.
        super.copyInto(destination);
        
        // Set after super.copyInto, so the ConvexHull copy cannot overwrite these fields.
        newParallaxArea.redrawing = redrawing;
        newParallaxArea.scrollRate = scrollRate;
        newParallaxArea.lockX = lockX;
        newParallaxArea.lockY = lockY;
        newParallaxArea.followCamX = followCamX;
        newParallaxArea.followCamY = followCamY;
        
        return newParallaxArea;
    }
    
    /**
     * Returns a clone of this Copyable object.
     * 
     * Uses createEmpty().
     * 
     * @return The cloned object.
     */
    @Override
    public final Object clone() {
        return createEmpty();
    }
}
