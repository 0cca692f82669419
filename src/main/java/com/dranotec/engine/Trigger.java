package com.dranotec.engine;

import java.util.ArrayList;

public final class Trigger {
	
	//Trigger state
	public String name;
	public boolean enabled;
	private GameObject target;
	public Event[] conditions;
	private Event[] actions;
	private Scope scope;
	public SourceMatch source;
	public FinishPolicy finishPolicy;
	public HandlePolicy handlePolicy;
	public int repeatCount;
	private boolean[] fired;
	private boolean useSingleFrame;
	private float lastFrame;
	public boolean anyCondition; //Responds to any event type and name
  public boolean mirrorInput;
  public boolean dataPassthrough;
	
	//Create a new trigger with one condition and one action
	public Trigger(String name, Event condition, Event action, Scope scope) {
		
		this.name = name;
		enabled = true;
		conditions = new Event[] {condition};
		actions = new Event[] {action};
		this.scope = scope;
		
		source = SourceMatch.STRICT;
		finishPolicy = FinishPolicy.NONE;
		handlePolicy = HandlePolicy.HANDLE;
		repeatCount = 0;
		fired = new boolean[1];
		useSingleFrame = false;
		lastFrame = -1;
		anyCondition = false;
		mirrorInput = false;
		dataPassthrough = false;
		
	}
	
	//Create a new trigger with one condition and many actions
	public Trigger(String name, Event condition, Event[] actions, Scope scope) {

		this.name = name;
		enabled = true;
		conditions = new Event[] {condition};
		this.actions = actions;
		this.scope = scope;
		
		source = SourceMatch.STRICT;
		finishPolicy = FinishPolicy.NONE;
		handlePolicy = HandlePolicy.HANDLE;
		repeatCount = 0;
		fired = new boolean[1];
		useSingleFrame = false;
		lastFrame = -1;
		anyCondition = false;
		mirrorInput = false;
		dataPassthrough = false;
		
	}
	
	//Create a new trigger with many conditions and one action
	private Trigger(String name, Event[] conditions, Event action, Scope scope) {
		
		this.name = name;
		enabled = true;
		this.conditions = conditions;
		actions = new Event[] {action};
		this.scope = scope;
		
		source = SourceMatch.STRICT;
		finishPolicy = FinishPolicy.NONE;
		handlePolicy = HandlePolicy.HANDLE;
		repeatCount = 0;
		fired = new boolean[conditions.length];
		useSingleFrame = false;
		lastFrame = -1;
		anyCondition = false;
		mirrorInput = false;
		dataPassthrough = false;
		
	}
	
	//Create a new trigger with many conditions and many actions
	private Trigger(String name, Event[] conditions, Event[] actions, Scope scope) {
		
		this.name = name;
		enabled = true;
		this.conditions = conditions;
		this.actions = actions;
		this.scope = scope;
		
		source = SourceMatch.STRICT;
		finishPolicy = FinishPolicy.NONE;
		handlePolicy = HandlePolicy.HANDLE;
		repeatCount = 0;
		fired = new boolean[conditions.length];
		useSingleFrame = false;
		lastFrame = -1;
		anyCondition = false;
		mirrorInput = false;
		dataPassthrough = false;
		
	}
	
	//Set target based on scope
	public final void setTarget(GameObject obj) {
		
		if (scope == Scope.LOCAL || scope == Scope.TARGET) {
			for (Event c : conditions) {
				if (c.source != null) {
				
					if (c.source == target) {
						c.source = obj;
					}
					else if (c.source instanceof ObjectLink) {
						ObjectLink link = (ObjectLink) c.source;
						if (link.target == target) {
							link.target = obj;
						}
					}
					
				} else {
				  
				  c.source = Event.globalSource();
				  source = SourceMatch.ANY;
				  
				}
				
			}
			for (Event e : actions) {
				
				if (e.source == target) {
					e.source = obj;
				}
				else if (e.source instanceof ObjectLink) {
					ObjectLink link = (ObjectLink) e.source;
					if (link.target == target) {
						link.target = obj;
					}
				}
				
			}
		}
		
		target = obj;
		
	}
	
	//Supply an event to test it against the conditions
	public final void check(Event ev) {
		
    if (anyCondition) {
      if (ev.isFrom(target)) return;
    }
    
		//Proper initializing of event state
		if (useSingleFrame) {
			if (lastFrame != Engine.frame) {
				lastFrame = Engine.frame;
				for (int i=0; i < fired.length; i++) {
					fired[i] = false;
				}
			}
		}
		
		GameObject evSource;

		evSource = ev.source == null?Event.globalSource():(ev.source);

		if (evSource != null && evSource instanceof ObjectLink) {
		  evSource = ((ObjectLink) evSource).resolve();
		}
		
		//Check against each condition
		for (int i=0; i < conditions.length; i++) {
			
			if (fired[i]) continue;
			
			Event condition = conditions[i];
			GameObject cSource;

			cSource = conditions[i].source;
			if (cSource != null && cSource instanceof ObjectLink) {
				cSource = ((ObjectLink) cSource).resolve();
			}
			
			//Check source
			if (source == SourceMatch.STRICT) {
				//Direct reference must be identical
				if (evSource != cSource) continue;
			} else if (source == SourceMatch.NAME) {
				//Source names must be idential
				if (!evSource.name.equals(cSource.name)) continue;
			} else if (source == SourceMatch.TYPE) {
				//Source types must be identical
				if (!evSource.typeName.equals(cSource.typeName)) continue;
			}
			
			//Match event type and name strictly if not set to "any-condition"
			if (ev.type != condition.type && !anyCondition) continue;
			if (!ev.name.equals(condition.name) && !anyCondition) continue;
			//and the data, when the condition carries one (e.g. a channel number)
			if (condition.data != null && !condition.data.equals(ev.data) && !anyCondition) continue;
			
			//Condition state achieved, now apply handling policy to underlying event
			if (handlePolicy == HandlePolicy.HANDLE) ev.consume();
			fired[i] = true;
			
			//Stop here unless all conditions are met
			if (conditions.length != 1) {
				for (int a=0; a < fired.length; a++) {
					if (!fired[a]) return;
				}
			}
			
			//Fire away
			
			//Clear
			for (int a=0; a < fired.length; a++) { fired[a] = false; }
			
			for (Event e : actions) {
				GameObject tar = e.source;
				
				if (tar != null && tar instanceof ObjectLink) {
					tar = ((ObjectLink) tar).resolve();
				}
				
				if (dataPassthrough) e.data = ev.data;
				e.prepareData();
				e.prepareContext();
				
				//Suppressed actions are not sent
				if (e.isConsumed()) continue;
				
				Event newEv = new Event(tar, e.type, e.name, e.data);
				if (mirrorInput) {
				  newEv.type = ev.type;
				  newEv.name = ev.name;
				  newEv.data = ev.data;
				  newEv.setSender(target);
				}
				if (scope == Scope.LOCAL) {
					target.handleEvent(newEv);
				} else if (scope == Scope.GLOBAL || tar == null) {
					Event.broadcast(newEv);
				} else {
					tar.handleEvent(newEv);
				}
			}
			
			//Do finish policy shenanigans
			if (finishPolicy == FinishPolicy.TOGGLE) enabled = false;
			
			//Determine repeatCount shenanigans: This is run when all conditions have been
			//met and every action has fired
			if (repeatCount == 0) {
				
				if (finishPolicy == FinishPolicy.KILL) target.removeTrigger(this);
				else enabled = false;
				
			} else {
				
				if (repeatCount != -1) repeatCount--;
				
			}
		}
	}

	//Write this trigger data to a data writer
	public final void write(DataWriter w) {
		
		//Start trigger
		w.beginObject("Trigger");
		
		//Write info
		w.writeString("name", name);
		w.writeBoolean("is_enabled", enabled);
		w.writeString("scope", scope.name());
		w.writeString("source", source.name());
		w.writeString("finish_policy", finishPolicy.name());
		w.writeString("handle_policy", handlePolicy.name());
		w.write("repeat_count", repeatCount);
		w.writeBoolean("use_single_frame_conditions", useSingleFrame);
		w.writeBoolean("any_condition", anyCondition);
    w.writeBoolean("mirror_input", mirrorInput);
    w.writeBoolean("data_passthrough", dataPassthrough);
		
		//Write each condition
		for (int i=0; i < conditions.length; i++) {
			w.writeKey("condition");
			conditions[i].write(w);
		}
		
		//Write each action
		for (int i=0; i < actions.length; i++) {
			w.writeKey("action");
			actions[i].write(w);
		}
		
		//Done with this trigger
		w.endObject();
		
	}
	
	//Read a trigger from a data string
	public static Trigger read(String encoded) {
		DataReader r = new DataReader(encoded);
		
		//Is this a trigger?
		if (!r.header().equals("<Trigger>")) {
			ErrorReport report;
			report = ErrorReport.create("data_cast_fail");
			report.addDetail(r.header() + " =/= <Trigger>");
			Event.fire(null, EventType.ERROR, "data_cast_fail", report);
		}
		
		//Create dummy's to hold the real thing
		Trigger quasi = new Trigger("", new Event[1], new Event[1], null);
		
		//Keep note of what we find
		ArrayList tmpCs = new ArrayList();
		ArrayList tmpAs = new ArrayList();
		
		//Extract properties, stop at end of the object
		while (r.hasNext()) {
			
			String k = r.next();
			
			if (k.equals("name")) {
				quasi.name = r.next();
			} else if (k.equals("is_enabled")) {
				quasi.enabled = r.nextBoolean();
			} else if (k.equals("scope")) {
				quasi.scope = Scope.valueOf(r.next());
			} else if (k.equals("source")) {
				quasi.source = SourceMatch.valueOf(r.next());
			} else if (k.equals("finish_policy")) {
				quasi.finishPolicy = FinishPolicy.valueOf(r.next());
			} else if (k.equals("handle_policy")) {
				quasi.handlePolicy = HandlePolicy.valueOf(r.next());
			} else if (k.equals("repeat_count")) {
				quasi.repeatCount = r.nextInt();
			} else if (k.equals("use_single_frame_conditions")) {
				quasi.useSingleFrame = r.nextBoolean();
			} else if (k.equals("any_condition")) {
				quasi.anyCondition = r.nextBoolean();
			} else if (k.equals("mirror_input")) {
				quasi.mirrorInput = r.nextBoolean();
			} else if (k.equals("data_passthrough")) {
				quasi.dataPassthrough = r.nextBoolean();
			} else if (k.equals("condition")) {
				tmpCs.add(Event.read(r.next()));
			} else if (k.equals("action")) {
				tmpAs.add(Event.read(r.next()));
			}
			
		}
		
		//Add data to trigger
		quasi.conditions = (Event[]) tmpCs.toArray(new Event[tmpCs.size()]);
		quasi.actions = (Event[]) tmpAs.toArray(new Event[tmpAs.size()]);
		quasi.fired = new boolean[tmpCs.size()];
		
		return quasi;
	}
	
	//Get a copy of this trigger
	public final Trigger copy() {
		
		Event[] newConditions = new Event[conditions.length];
		
		for (int i=0; i < conditions.length; i++) {
			
			GameObject mef = conditions[i].source;
			
			if (!(mef instanceof ObjectLink)) {
				newConditions[i] = new Event(conditions[i].source, conditions[i].type, conditions[i].name, conditions[i].data);
			} else {
				newConditions[i] = new Event((ObjectLink) conditions[i].source.copy(), conditions[i].type, conditions[i].name, conditions[i].data);
			}
			
		}
		
		Event[] newActions = new Event[actions.length];
		
		for (int i=0; i < actions.length; i++) {
			
			GameObject mef = actions[i].source;
			
			if (!(mef instanceof ObjectLink)) {
				newActions[i] = new Event(actions[i].source, actions[i].type, actions[i].name, actions[i].data);
			} else {
				newActions[i] = new Event((ObjectLink) actions[i].source.copy(), actions[i].type, actions[i].name, actions[i].data);
			}
			
		}
		
		Trigger quail = new Trigger(name, newConditions, newActions, scope);
		
		for (int i=0; i < fired.length; i++)
			quail.fired[i] = fired[i];
		
		quail.useSingleFrame = useSingleFrame;
		quail.lastFrame = lastFrame;
		
		quail.source = source;
		quail.finishPolicy = finishPolicy;
		quail.handlePolicy = handlePolicy;
		quail.repeatCount = repeatCount;
		quail.enabled = enabled;
		quail.anyCondition = anyCondition;
		quail.mirrorInput = mirrorInput;
    quail.dataPassthrough = dataPassthrough;
		
		quail.target = target;
		
		return quail;
	}
	@Override
	public final Object clone() {
		return copy();
	}
		
}
