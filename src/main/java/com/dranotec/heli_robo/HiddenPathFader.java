package com.dranotec.heli_robo;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fade-in/out component for hidden paths.
 *
 */
public final class HiddenPathFader extends GameObject{
	/**
	 * The paths to fade-in/out when the sensor associated with this
	 * in/out component is activated.
	 */
	public ArrayList hiddenPaths=new ArrayList();
	/**
	 * Create a hidden path in/out autofading component.
	 */
	protected HiddenPathFader(){
		super("CHiddenPathFader");
	}
	/**
	 * Update the fading out/in component.
	 */
	public final void update(){
		if (skipUpdate==true) return;
		super.update();
		// sensor_off fades each path back to the alpha stored here.
		Iterator it=hiddenPaths.iterator();
		while(it.hasNext()==true){
			DrawableObject path=(DrawableObject)it.next();
			path.setProperty("initial_alpha",Float.valueOf(path.color.alpha));
		}
		this.parent.active=true;
	}
	/**
	 * Event handler. This should listen for sensor activation/deactivation.
	 * @param ev Incoming event to process.
	 */
	public final void handleEvent(final Event ev){
		System.err.println(ev.name);
		System.err.println(ev.source);
		if (ev.type==EventType.GAME){
			// Only sensor events from objects owned by the attached object are handled.
			if (ev.source.getOwner()==this.parent){
				if (ev.name.equals("sensor_on")){
					System.err.println("ON");
					Iterator it=hiddenPaths.iterator();
					while(it.hasNext()==true){
						DrawableObject path=(DrawableObject)it.next();
						// sensor_on fades every path to alpha 0 over 1, keeping its colour.
						path.color.tween(path.color.red,path.color.green,
							path.color.blue,0.0f,1.0f,EaseType.CONSTANT);
					}
					ev.consume();
				}else if (ev.name.equals("sensor_off")){
					System.err.println("OFF");
					Iterator it=hiddenPaths.iterator();
					while(it.hasNext()==true){
						DrawableObject path=(DrawableObject)it.next();
						// initial_alpha exists only for paths that were in the list during an
						// update.
						path.color.tween(path.color.red,path.color.green,
							path.color.blue,((Float)path.getProperty("initial_alpha")).floatValue(),1.0f,EaseType.CONSTANT);
					}
					ev.consume();
				}
			}
		}
		if (ev.isConsumed()==false) super.handleEvent(ev);
	}
}
