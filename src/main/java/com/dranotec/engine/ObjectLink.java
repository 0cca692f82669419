package com.dranotec.engine;

/**
 * A reference to another object. The target object is only looked up when
 * <code>resolve</code> is called.
 */
public final class ObjectLink extends GameObject {
    private LinkType linkType;
    private String path;
    /**
     * Public so the link can be re-pointed without making a new ObjectLink.
     */
    public GameObject target;
    
    /**
     * Creates a new <code>ObjectLink</code>, specifying the object it links to
     * and how it links to it. The path is left empty.
     * 
     * @param target The target for the <code>ObjectLink</code>.
     * @param linkType How this <code>ObjectLink</code> links to the target.
     */
    public ObjectLink(GameObject target, LinkType linkType) {
    	// The empty path suits SELF and PARENT links, which never read it.
    	this(target, linkType, "");
    }
    
    /**
     * Creates a new <code>ObjectLink</code>, specifying the object it links to
     * and how it links to it. If the <code>LinkType</code> is a
     * <code>LinkType.RELATIVE</code>, the link will be the target's descendant
     * object as the path specifies.
     * 
     * @param target The target for the <code>ObjectLink</code>.
     * @param linkType How this <code>ObjectLink</code> links to the target.
     * @param path The path used by <code>LinkType.RELATIVE</code> and
     * <code>LinkType.WORLD</code> links.
     */
    private ObjectLink(GameObject target, LinkType linkType, String path){
    	super("ObjectLink");
    	
    	this.target = target;
    	this.linkType = linkType;
        this.path = path;
    }
    
    /**
     * Resolves this <code>ObjectLink</code>, getting its target object.
     * 
     * @return The target object.
     */
    public final GameObject resolve(){
    	// resolve can return null, for example for an object without a parent or a path that
    	// matches nothing.
    	GameObject resolvedObject = null;
    	
    	switch(linkType){
    		case SELF:
    			resolvedObject = target;
    			break;
    		case PARENT:
    			// PARENT and RELATIVE dereference target, so those links need a non-null target.
    			// SELF returns it as it is.
    			resolvedObject = target.getParent();
    			break;
    		case RELATIVE:
    			// A direct child with the exact name is tried first. Only if none is found is the
    			// path searched as a descendant path.
    			if(target instanceof DrawableObject)
    				resolvedObject = ((DrawableObject)target).getChildByName(path);
    			if(resolvedObject == null)
    				resolvedObject = target.getDescendant(path);
    			break;
    		case WORLD:
    			// WORLD links ignore target and look the path up in the world.
    			resolvedObject = Engine.scene.find(path);
    			break;
    	}
    	
    	return resolvedObject;
    }
    
    /**
     * Returns a copy of this <code>ObjectLink</code>.
     */
    @Override
    public final Copyable createEmpty() {
    	// The SELF link with a null target is only a placeholder; copyInto overwrites every field
    	// of it.
    	return copyInto(new ObjectLink(null, LinkType.SELF));
    }

    
    /**
     * Copies the contents of this class to the specified <code>ObjectLink</code>.
     * If null is specified, this will return a new <code>ObjectLink</code>.
     * Does not recreate an already-initialized <code>ObjectLink</code>: data
     * WILL be overwritten.
     * 
     * @return The destination <code>ObjectLink</code>.
     */
    @Override
    public final Copyable copyInto(Copyable newObject) {
        
        if(newObject == null) {
            newObject = new ObjectLink(null, LinkType.SELF);
        }
        
        // Base-class data is copied first, so the ObjectLink fields below are the last written.
        super.copyInto(newObject);
        
        ObjectLink newObjectLink = (ObjectLink)newObject;
        
        // The target is shared, not copied, so both links resolve against the same object. Only
        // the path gets its own String.
        newObjectLink.target = target;
        newObjectLink.linkType = linkType;
        newObjectLink.path = new String(path);
        
        return newObject;
    }
    
    /**
     * Returns a clone of this <code>ObjectLink</code>.
     * 
     * Uses createEmpty().
     */
    @Override
    public final Object clone() {
        return this.createEmpty();
    }
}
