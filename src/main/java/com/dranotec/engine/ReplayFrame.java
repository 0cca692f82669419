/*
 * One recorded step of input: its time, its speed, the controller states and key names for that
 * step, and an optional initial-state string. serialize writes these under fixed keys, each
 * controller state as a nested ControllerState object and each key as its own entry. parseFrame
 * reads those keys back into a frame that starts from the no-arg constructor's defaults.
 */
package com.dranotec.engine;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A ReplayFrame represents a single unit of recorded input
 * at a particular time
 */
public final class ReplayFrame extends GameObject
{
	private int frameId;
	//a string representation of the initial game state
	public String initialState;
	
	public float time;
	public float speed;
	
	//a list of all controller states
	public ArrayList controllerStates;
	//a list of all keys pressed in this frame
	public ArrayList keys;
	
	public ReplayFrame()
	{
		super("ReplayFrame");
		
		// -1 marks a frame that has no id until parseFrame reads one.
		frameId = -1;
		
		initialState = null;
		
		time = 0f;
		// A default speed of 1/60, about 0.0167, also applies when a parsed frame has no "speed"
		// key.
		speed = 1 / 60f;
		
		controllerStates = new ArrayList();
		keys = new ArrayList();
	}
	
	public ReplayFrame(int frameId,
					   float time,
					   float speed,
					   ArrayList controllerStates,
					   ArrayList keys)
	{
		super("ReplayFrame");
		
		this.frameId = frameId;
		
		initialState = null;
		
		this.time = time;
		this.speed = speed;
		
		// Both lists are stored by reference, so later changes the caller makes to them show up in
		// this frame.
		this.controllerStates = controllerStates;
		this.keys = keys;
	}
	
	@Override
	public void serialize(DataWriter doc)
	{
		doc.beginObject("ReplayFrame");
					
		// The id is always written, but initial_state appears only when it is set, which lets
		// parseFrame leave it null otherwise.
		doc.write("id", frameId);
		
		if (initialState != null)
		{
			doc.write("initial_state", initialState);
		}
		
		doc.write("time", time);
		doc.write("speed", speed);
		
		for (Iterator it = controllerStates.iterator();
			 it.hasNext(); )
		{
			// Every element must be a ControllerState and every key entry a String, or the cast
			// throws ClassCastException.
			ControllerState thisState = (ControllerState)it.next();
			doc.writeKey("controller_state");
			doc.beginObject("ControllerState");
			doc.write("type", thisState.type.toString());
			doc.write("id", thisState.index);
			doc.write("button_north_down", thisState.buttonNorthDown);
			doc.write("button_east_down", thisState.buttonEastDown);
			doc.write("button_south_down", thisState.buttonSouthDown);
			doc.write("button_west_down", thisState.buttonWestDown);
			doc.write("button_l1_down", thisState.buttonL1Down);
			doc.write("button_l2_down", thisState.buttonL2Down);
			doc.write("button_l3_down", thisState.buttonL3Down);
			doc.write("button_r1_down", thisState.buttonR1Down);
			doc.write("button_r2_down", thisState.buttonR2Down);
			doc.write("button_r3_down", thisState.buttonR3Down);
			doc.write("button_start_down", thisState.buttonStartDown);
			doc.write("button_select_down", thisState.buttonSelectDown);
			doc.write("dpad_up_down", thisState.dpadUpDown);
			doc.write("dpad_right_down", thisState.dpadRightDown);
			doc.write("dpad_down_down", thisState.dpadDownDown);
			doc.write("dpad_left_down", thisState.dpadLeftDown);
			doc.write("stick_l_x", thisState.stickX);
			doc.write("stick_l_y", thisState.stickY);
			doc.write("stick_r_x", thisState.stickRX);
			doc.write("stick_r_y", thisState.stickRY);
			doc.endObject();
		}
		
		for (Iterator it = keys.iterator();
			 it.hasNext(); )
		{
			String key = (String)it.next();
			// Each key becomes a separate "key" entry, so duplicates and their order survive a
			// round trip.
			doc.write("key", key);
		}
		
		doc.endObject();
	}
	
	public static ReplayFrame parseFrame(String data)
	{
		DataReader doc = new DataReader(data);
		
		// A wrong header is reported as an error event and printed, but the fields are still read.
		if (!doc.readHeader().equals("<ReplayFrame>"))
		{
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(doc.readHeader() + " =/= <ReplayFrame>");
			
			Event.send(null,
					   EventType.ERROR,
					   "data_cast_fail",
					   report);
			
			(new Exception()).printStackTrace();
			System.err.println(data);
		}
		
		ReplayFrame current = new ReplayFrame();
		
		String command;
		while(doc.hasNext())
		{
			command = doc.readString();
			if (command.equals("id"))
			{
				current.frameId = doc.readInt();
			}
			if (command.equals("initial_state"))
			{
				current.initialState = doc.readString();
			}
			else if (command.equals("time"))
			{
				current.time = doc.readFloat();
			}
			else if (command.equals("speed"))
			{
				current.speed = doc.readFloat();
			}
			else if (command.equals("controller_state"))
			{
				// Each nested controller object is decoded by ControllerState.parse and appended
				// in file order.
				current.controllerStates.add(ControllerState.parse(doc.readString()));
			}
			else if (command.equals("key"))
			{
				current.keys.add(doc.readString());
			}
		}
		
		return current;
	}
}
