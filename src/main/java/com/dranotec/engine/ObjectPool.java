package com.dranotec.engine;

import java.util.Stack;

/**
 * Pools all object instances of a specified type for later use.
 */
public final class ObjectPool {
    /**
     * If true, objects taken from the pool are not reset from the factory
     * object.
     * 
     * <p>
     * This is false by default.
     */
    public static boolean debugChecks = false;
    
    /**
     * The stack of allocated objects that can be used.
     */
    private Stack available;
    
    /**
     * The object that will be copied to create new instances.
     */
    private Copyable factory;
    
    /**
     * The maximum number of objects that this pool will keep.
     */
    private int capacity = 2500;
    
    /**
     * Initializes a new object pool for the specified factory.
     * 
     * @param factory The object that will be copied to create instances.
     */
    public ObjectPool(Copyable factory) {
        // Pre-fills the pool with a tenth of capacity, which is 250 objects at the default 2500.
        this.factory = factory;
        
        available = new Stack();
        
        for(int i = 0; i < capacity / 10; i++) {
            available.push(factory.copyInto(null));
        }
    }
    
    /**
     * Retrieves a Copyable from the object pool.
     * 
     * @return The copyable from the pool, or a newly created object if the pool is empty.
     */
    public final synchronized Object acquire() {
        if(available.size() == 0) {        
            // Copying into null makes a new instance. It already holds the factory state, so no
            // reset is needed.
            Copyable object = factory.copyInto(null);
            
            object.free = false;
            
            return object;
        }
        
        Object object = available.pop();
        
        // Reused objects are reset to the factory state. With debugChecks on, they keep whatever
        // state they were released with.
        if(!debugChecks)
            factory.copyInto((Copyable)object);
        
        ((Copyable)object).free = false;
        
        return object;
    }
    
    /**
     * Returns a copyable to the pool.
     * Does not return the object to the pool if the pool is full.
     * Objects that are not marked as pooled are ignored.
     * If the object is null, a warning is given.
     * If the object was free'd more than once, a warning and a stack trace
     * are printed.
     * <p>
     * Does not free resources of the GameObject with which it is called!
     * 
     * @param object The object to return to the pool.
     */
    public final void release(Object object) {
        if(object == null) {
            if(Logger.debug || Engine.platform == Platform.DESKTOP) {
                Logger.log(LogLevel.MAJOR, "Warning: Attempt to free null object!");
            }
            
            return;
        } else if(((Copyable)object).pooled == false) {
            
            // Objects not marked as pooled are ignored, and their free flag is left unchanged.
            return;
        }
        
        // The free flag catches a second release before the object could be pushed twice and
        // handed out to two owners.
        if(((Copyable)object).free == true) {
            System.err.println("DOUBLE FREE DETECTED. Offending object is of type " + object.getClass().getName());
        
        if(Logger.debug || Engine.platform == Platform.DESKTOP)
            Logger.log("DOUBLE FREE DETECTED. Offending object is of type " + object.getClass().getName());
        
        Exception ex = new Exception();
        
        ex.printStackTrace();
        
        return;
        }
        
        ((Copyable)object).free = true;
        
        // When the pool is full, the object is still marked free but is left for the garbage
        // collector.
        if(available.size() < capacity) {
            available.push(object);
        }
    }
}
