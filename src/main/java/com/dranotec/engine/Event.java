package com.dranotec.engine;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * A named message of a type about an object (source). Objects subscribe to a type; sending an
 * event hands it to every subscriber of its type until one consumes it. markHandled() only marks
 * it answered, and it still goes on to the others.
 */
public class Event
{
	private static final EnumMap<EventType, ArrayList<GameObject>> listeners =
		new EnumMap<EventType, ArrayList<GameObject>>(EventType.class);
	private static final GameObject GLOBAL = new GameObject("global");

	public String name;
	public EventType type;
	public Object data;
	/** The object the event is from or about, and to which it is addressed. */
	public GameObject source;
	/** The object that sent it on, when that is not the source. */
	public GameObject sender;
	public boolean propagate = false;
	public boolean skipChildren = false;
	/** Consumed: handled, and no one else gets it (a send stops there). */
	private boolean consumed = false;
	/** Handled: some handler answered it; it still goes on to the others. */
	private boolean handled = false;

	public Event(GameObject source, EventType type, String name)
	{
		this(source, type, name, null);
	}

	public Event(GameObject source, EventType type, String name, Object data)
	{
		this.source = source;
		this.sender = source;
		this.type = type;
		this.name = name;
		this.data = data;
	}

	public void consume()
	{
		consumed = true;
		handled = true;
	}

	public boolean isConsumed()
	{
		return consumed;
	}

	public void markHandled()
	{
		handled = true;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void respond() { markHandled(); }
	public void commit() { markHandled(); }
	public void confirm() { markHandled(); }
	public void markAnswered() { markHandled(); }
	public void markApplied() { markHandled(); }
	public void stopPropagation() { consume(); }
	public void cancel() { consume(); }
	public void stop() { consume(); }
	public boolean isCancelled() { return isConsumed(); }
	public boolean isBlocked() { return isConsumed(); }

	public boolean isFrom(GameObject object)
	{
		return sender == object;
	}

	public void setSender(GameObject object)
	{
		sender = object;
	}

	public boolean targets(GameObject object)
	{
		return source == object;
	}

	/** Sends the event on to another object as its new addressee. */
	public void redirect(GameObject object)
	{
		source = object;
		if(object != null)
		{
			object.handleEvent(this);
		}
	}

	/** Action templates carry their data as given; nothing to prepare. */
	public void prepareData()
	{
	}

	public void prepareContext()
	{
	}

	/** The stand-in source of events that come from no object. */
	public static GameObject globalSource()
	{
		return GLOBAL;
	}

	// ---- listeners

	public static void register(GameObject object, EventType eventType)
	{
		ArrayList<GameObject> list = listeners.get(eventType);
		if(list == null)
		{
			list = new ArrayList<GameObject>();
			listeners.put(eventType, list);
		}
		if(!list.contains(object))
		{
			list.add(object);
		}
	}

	public static void listen(GameObject object, EventType eventType) { register(object, eventType); }
	public static void subscribe(GameObject object, EventType eventType) { register(object, eventType); }

	public static void unsubscribe(GameObject object, EventType eventType)
	{
		ArrayList<GameObject> list = listeners.get(eventType);
		if(list != null)
		{
			list.remove(object);
		}
	}

	/** Takes the object off every type it listens to. */
	public static void unsubscribe(GameObject object)
	{
		for(ArrayList<GameObject> list : listeners.values())
		{
			list.remove(object);
		}
	}

	public static void clearListeners()
	{
		listeners.clear();
	}

	// ---- sending

	/** Hands the event to each listener of its type until one consumes it. */
	public static void send(Event event)
	{
		ArrayList<GameObject> list = listeners.get(event.type);
		if(list == null)
		{
			return;
		}
		for(GameObject object : new ArrayList<GameObject>(list))
		{
			if(event.isConsumed())
			{
				break;
			}
			if(!object.disposed && object.handlingEvents)
			{
				object.handleEvent(event);
			}
		}
	}

	public static void send(GameObject source, EventType type, String name, Object data)
	{
		send(new Event(source, type, name, data));
	}

	public static void send(GameObject source, EventType type, String name)
	{
		send(new Event(source, type, name, null));
	}

	public static void dispatch(Event event) { send(event); }
	public static void dispatch(GameObject source, EventType type, String name, Object data) { send(source, type, name, data); }
	public static void dispatch(GameObject source, EventType type, String name) { send(source, type, name, null); }
	public static void post(Event event) { send(event); }
	public static void post(GameObject source, EventType type, String name, Object data) { send(source, type, name, data); }
	public static void post(GameObject source, EventType type, String name) { send(source, type, name, null); }
	public static void broadcast(Event event) { send(event); }
	public static void broadcast(GameObject source, EventType type, String name, Object data) { send(source, type, name, data); }
	public static void broadcast(GameObject source, EventType type, String name) { send(source, type, name, null); }
	public static void fire(Event event) { send(event); }
	public static void fire(GameObject source, EventType type, String name, Object data) { send(source, type, name, data); }
	public static void fire(GameObject source, EventType type, String name) { send(source, type, name, null); }
	public static void raise(Event event) { send(event); }
	public static void raise(GameObject source, EventType type, String name, Object data) { send(source, type, name, data); }
	public static void raise(GameObject source, EventType type, String name) { send(source, type, name, null); }
	public static void throwGlobal(Event event) { send(event); }
	public static void throwGlobal(GameObject source, EventType type, String name, Object data) { send(source, type, name, data); }
	public static void throwGlobal(GameObject source, EventType type, String name) { send(source, type, name, null); }

	// ---- data

	public void write(DataWriter writer)
	{
		writer.beginObject("Event");
		writer.writeString("type", type.name());
		writer.writeString("name", name);
		if(data != null)
		{
			writer.writeString("data_type", data.getClass().getSimpleName());
			writer.writeString("data", String.valueOf(data));
		}
		writer.endObject();
	}

	public static Event read(String encoded)
	{
		DataReader reader = new DataReader(encoded);
		Event event = new Event(null, EventType.NONE, "");
		String dataType = "String";
		String dataText = null;
		while(reader.hasNext())
		{
			String key = reader.next();
			if(key.equals("type"))
			{
				event.type = EventType.valueOf(reader.next());
			}
			else if(key.equals("name"))
			{
				event.name = reader.next();
			}
			else if(key.equals("data_type"))
			{
				dataType = reader.next();
			}
			else if(key.equals("data"))
			{
				dataText = reader.next();
			}
		}
		if(dataText != null)
		{
			if(dataType.equals("Float"))
			{
				event.data = Float.valueOf(dataText);
			}
			else if(dataType.equals("Integer"))
			{
				event.data = Integer.valueOf(dataText);
			}
			else if(dataType.equals("Boolean"))
			{
				event.data = Boolean.valueOf(dataText);
			}
			else
			{
				event.data = dataText;
			}
		}
		return event;
	}
}
