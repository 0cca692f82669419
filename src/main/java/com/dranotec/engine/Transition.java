package com.dranotec.engine;

public abstract class Transition extends DrawableObject {
	
	//Source and target sprites
	protected Sprite from;
	protected Sprite to;
	
	//Sprite handling options
	public boolean holdSource;
	public boolean holdTarget;
	
	protected boolean finished;
	
	//Kept in Engine.overlays (above and across scenes) and drawn with camera 1
	public boolean overlay;
	public boolean fixed;
	/** The source scene is to be dropped once the transition is done (LevelManager sets it). */
	public boolean deleteOnComplete;
	
	//Constructor
	public Transition(Sprite from, Sprite to) {
		super("transition");
		this.from = from;
		this.to = to;
		holdSource = holdTarget = true;
		finished = false;
		setDepth(999999);
		location.tweenTo(0, 0, 999999, 0, EaseType.CONSTANT);
		fixed = true;
		overlay = true;
	}
	
	//Update
	@Override
	public void update() {
		if (disposed) return;
		super.update();
		if (holdSource) from.held = true;
		if (to != null) to.active = true;
	}
	
	public void switchScene() {
		
		if (finished) return;
		
		finished = true;
		
		//Put target sprite in place and give it to Engine
		if (to != null) {
			
			Engine.clearScene();
			Engine.setScene(to);
			if (holdTarget) to.held = true;
			
			//from stays set: update() and the subclasses read it until complete()
			
		}
	}
	
	//Release the sprites and remove this transition from the engine
	public final void complete() {
	 
	  if (from != null) from.held = false;
	  
	  if (to != null) {
      to.held = false;
      if (!to.isStarted()) to.start();
    }
	  
	  Engine.overlays.remove(this);
	  // A finished transition takes no later scene's events (do_midpoint).
	  Event.unsubscribe(this);
	}
	
	//Get source and target sprites
	private Sprite getFrom() { return from; }
	private Sprite getTo() { return to; }
	
}
