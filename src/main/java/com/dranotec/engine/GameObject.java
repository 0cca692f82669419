package com.dranotec.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Base of every object in the engine: an identity, a parent, child components (values, timers,
 * behaviours), tags, properties and triggers. Each incoming event is offered to the enabled
 * triggers; the GAME event "kill" aimed at the object takes it out of its parent. The first tick
 * raises the GAME event "initialize".
 */
public class GameObject extends Copyable implements Comparable<GameObject>
{
	/** The identifier given at construction; values and timers name their events after it. */
	public String id;
	/** The name that lookups by name compare. */
	public String name;
	/** The type chain, extended by each subclass, e.g. "GameObject:DrawableObject". */
	public String typeName = "GameObject";
	public GameObject parent;

	public boolean active = true;
	public boolean enabled = true;
	public boolean paused = false;
	public boolean disposed = false;
	public boolean destroyed = false;
	public boolean skipUpdate = false;
	/** Removal from the parent destroys the object. */
	public boolean autoDestroy = false;
	public boolean throwSuppressed = false;
	/** Made by inheritance from an asset; not written by serialize. */
	public boolean isCopy = false;
	public boolean inheritedAlready = false;
	public boolean changed = false;
	/** Set once the GAME event "kill" has taken the object out. */
	public boolean isKilled = false;
	/** Told with an event named removalEventName when the object is destroyed. */
	public GameObject removalListener;
	public String removalEventName;
	/** Set by initialize() right after the first update(); update() can guard one-time setup on it. */
	public boolean initialized = false;
	/** setUp() ran update() this frame; the tick that follows skips it. */
	private boolean setUpThisFrame = false;

	private final ArrayList<GameObject> components = new ArrayList<GameObject>();
	private final HashSet<String> tags = new HashSet<String>();
	private final HashMap<String, Object> properties = new HashMap<String, Object>();
	private final ArrayList<Trigger> triggers = new ArrayList<Trigger>();
	private float depth = 0;

	public GameObject(String id)
	{
		this.id = id;
		this.name = id;
	}

	public String getName()
	{
		return name;
	}

	public String describe()
	{
		return name + " (" + typeName + ")";
	}

	// ---- parent

	public GameObject getParent()
	{
		return parent;
	}

	public GameObject getOwner() { return getParent(); }

	public boolean hasAncestor(GameObject ancestor)
	{
		for(GameObject object = parent; object != null; object = object.parent)
		{
			if(object == ancestor)
			{
				return true;
			}
		}
		return false;
	}

	// ---- children and components

	/** Adds a component, or embeds a drawable object in a drawable parent. */
	public void addChild(GameObject child)
	{
		if(child == null)
		{
			return;
		}
		if(this instanceof DrawableObject && child instanceof DrawableObject)
		{
			((DrawableObject)this).addChild((DrawableObject)child);
			return;
		}
		if(child.parent != null && child.parent != this)
		{
			child.parent.removeChild(child);
		}
		child.parent = this;
		if(!components.contains(child))
		{
			components.add(child);
			child.onActivate();
		}
	}

	public void addComponent(GameObject child) { addChild(child); }
	public void addEffect(GameObject child) { addChild(child); }
	public void addValue(GameObject child) { addChild(child); }
	public void register(GameObject child) { addChild(child); }

	public void removeChild(GameObject child)
	{
		if(child == null)
		{
			return;
		}
		if(this instanceof DrawableObject && child instanceof DrawableObject)
		{
			((DrawableObject)this).removeChild((DrawableObject)child);
			return;
		}
		if(components.contains(child))
		{
			child.onDeactivate();
			components.remove(child);
			child.parent = null;
			if(child.autoDestroy)
			{
				child.destroy();
			}
		}
	}

	public void removeChild(String childName)
	{
		removeChild(getComponent(childName));
	}

	/** The component with the given name; null when there is none. */
	public GameObject getComponent(String childName)
	{
		for(GameObject child : components)
		{
			if(childName.equals(child.name))
			{
				return child;
			}
		}
		return null;
	}

	public GameObject findChild(String childName) { return getComponent(childName); }
	public GameObject getChild(String childName) { return getComponent(childName); }

	/** The component, or else the drawable child, with the given name; null when there is none. */
	public GameObject findObject(String childName)
	{
		GameObject found = getComponent(childName);
		return found != null || !(this instanceof DrawableObject) ? found : ((DrawableObject)this).getChildByName(childName);
	}

	public GameObject findByName(String childName) { return findObject(childName); }

	public boolean hasComponent(String childName)
	{
		return getComponent(childName) != null;
	}

	public boolean hasChild(String childName) { return hasComponent(childName); }
	public boolean hasEffect(String childName) { return hasComponent(childName); }

	/** Looks a name up among the children, then among their descendants; '/' separates a path. */
	public GameObject getDescendant(String path)
	{
		int slash = path.indexOf('/');
		if(slash >= 0)
		{
			GameObject child = getDescendant(path.substring(0, slash));
			return child == null ? null : child.getDescendant(path.substring(slash + 1));
		}
		GameObject found = findObject(path);
		if(found != null)
		{
			return found;
		}
		for(GameObject child : getChildList())
		{
			found = child.getDescendant(path);
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** Components and drawable children. */
	private ArrayList<GameObject> getChildList()
	{
		ArrayList<GameObject> all = new ArrayList<GameObject>(components);
		if(this instanceof DrawableObject)
		{
			all.addAll(((DrawableObject)this).getChildren());
		}
		return all;
	}

	public ArrayList getChildren()
	{
		return new ArrayList<GameObject>(components);
	}

	public void removeFromParent()
	{
		if(parent != null)
		{
			parent.removeChild(this);
		}
		else if(autoDestroy)
		{
			destroy();
		}
	}

	// ---- tags and properties

	public void addTag(String tag)
	{
		tags.add(tag);
	}

	public boolean hasTag(String tag)
	{
		return tags.contains(tag);
	}

	public void removeTag(String tag)
	{
		tags.remove(tag);
	}

	public void addFlag(String tag) { addTag(tag); }
	public boolean hasFlag(String tag) { return hasTag(tag); }

	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	public void setProperty(String key, Object value)
	{
		properties.put(key, value);
	}

	public boolean hasProperty(String key)
	{
		return properties.containsKey(key);
	}

	public Object getAttribute(String key) { return getProperty(key); }
	public void setAttribute(String key, Object value) { setProperty(key, value); }
	public boolean hasAttribute(String key) { return hasProperty(key); }

	/** Keeps a record's deserialize_action text under the record's type. */
	public void deserializeAction(String type, String action) { setProperty(type, action); }
	public void addDeserializeAction(String type, String action) { setProperty(type, action); }
	public void applyAction(String type, String action) { setProperty(type, action); }

	/**
	 * Takes the tags, properties and triggers of a single-object OBJECT asset (a prefab); only
	 * the first call has an effect.
	 */
	public void inheritFrom(Asset asset)
	{
		if(inheritedAlready || asset == null)
		{
			return;
		}
		inheritedAlready = true;
		if(asset.size() != 1 || !(asset.get(0) instanceof GameObject))
		{
			return;
		}
		GameObject prefab = (GameObject)asset.get(0);
		tags.addAll(prefab.tags);
		properties.putAll(prefab.properties);
		for(Trigger trigger : prefab.triggers)
		{
			addTrigger(trigger.copy());
		}
	}

	// ---- triggers and events

	public void addTrigger(Trigger trigger)
	{
		trigger.setTarget(this);
		triggers.add(trigger);
	}

	public Trigger getTrigger(String triggerName)
	{
		for(Trigger trigger : triggers)
		{
			if(trigger.name.equals(triggerName))
			{
				return trigger;
			}
		}
		return null;
	}

	public void removeTrigger(Trigger trigger)
	{
		triggers.remove(trigger);
	}

	/**
	 * Offers the event to each enabled trigger, then acts on the GAME event "kill" addressed to
	 * this object. An event that is still unconsumed is offered to its components, except the one
	 * it came from (a button's CButton raises its GUI events on the button, for its CFunButton).
	 */
	public void handleEvent(Event event)
	{
		if(!triggers.isEmpty())
		{
			// Only the triggers enabled when the event arrives hear it: one that an action
			// enables (enable_trigger) waits for the next event.
			ArrayList<Trigger> enabledTriggers = new ArrayList<Trigger>();
			for(Trigger trigger : triggers)
			{
				if(trigger.enabled)
				{
					enabledTriggers.add(trigger);
				}
			}
			for(Trigger trigger : enabledTriggers)
			{
				if(trigger.enabled)
				{
					trigger.check(event);
				}
			}
		}
		if(event.type == EventType.GAME && event.source == this && "kill".equals(event.name))
		{
			event.consume();
			isKilled = true;
			removeFromParent();
		}
		if(!components.isEmpty())
		{
			for(GameObject child : new ArrayList<GameObject>(components))
			{
				if(event.isConsumed())
				{
					break;
				}
				if(child != event.source && child.parent == this && child.handlingEvents)
				{
					child.handleEvent(event);
				}
			}
		}
	}

	// ---- lifecycle

	public void start()
	{
	}

	/** The first update() and initialize(), once. */
	void setUp()
	{
		if(!initialized)
		{
			update();
			initialize();
			setUpThisFrame = true;
		}
	}

	/** Marks the object initialized and raises the GAME event "initialize" to it. */
	public void initialize()
	{
		initialized = true;
		handleEvent(new Event(this, EventType.GAME, "initialize"));
	}

	/** Hook run when the object has been added to a parent as a component. */
	public void onActivate()
	{
	}

	/** Hook run while the component leaves its parent, before parent is cleared. */
	public void onDeactivate()
	{
	}

	/** Hook run on a loaded object once its children are in place. */
	public void onLoaded()
	{
	}

	/**
	 * Called once per frame: update(), then update(frameTime), then the components. The very
	 * first update() is followed by initialize(); parents run that pair for a child before its
	 * first tick, so a tick override can use what update() set up.
	 */
	public void tick(float frameTime)
	{
		if(!initialized)
		{
			setUp();
			setUpThisFrame = false;
		}
		else if(setUpThisFrame)
		{
			setUpThisFrame = false;
		}
		else
		{
			update();
		}
		update(frameTime);
		if(!components.isEmpty())
		{
			for(GameObject child : new ArrayList<GameObject>(components))
			{
				if(child.active && !child.disposed && child.parent == this)
				{
					child.setUp();
					child.tick(frameTime);
				}
			}
		}
	}

	public void update()
	{
	}

	public void update(float frameTime)
	{
	}

	public void destroy()
	{
		if(destroyed)
		{
			return;
		}
		destroyed = true;
		Event.unsubscribe(this);
		if(removalListener != null)
		{
			removalListener.handleEvent(new Event(this, EventType.GAME, removalEventName));
		}
		for(GameObject child : new ArrayList<GameObject>(components))
		{
			child.destroy();
		}
	}

	public void dispose()
	{
		disposed = true;
		Event.unsubscribe(this);
		for(GameObject child : new ArrayList<GameObject>(components))
		{
			child.dispose();
		}
	}

	public float getDepth()
	{
		return depth;
	}

	public void setDepth(float depth)
	{
		this.depth = depth;
	}

	public int compareTo(GameObject other)
	{
		return other == null ? 0 : Float.compare(getDepth(), other.getDepth());
	}

	// ---- data

	/** Writes the GameObject part: names, tags, text properties, triggers and components. */
	public void serialize(DataWriter writer)
	{
		writer.begin("GameObject");
		writer.write("id", id);
		writer.write("name", name);
		for(String tag : tags)
		{
			writer.write("tag", tag);
		}
		for(String key : properties.keySet())
		{
			if(properties.get(key) instanceof String && !key.startsWith("<"))
			{
				writer.write("property", key + "=" + properties.get(key));
			}
		}
		for(Trigger trigger : triggers)
		{
			writer.writeKey("trigger");
			trigger.write(writer);
		}
		for(GameObject child : components)
		{
			if(!child.hasFlag("unserializable") && child instanceof Value)
			{
				writer.writeKey("component");
				child.serialize(writer);
			}
		}
		writer.end();
	}

	/** Reads a GameObject part (a "base" block) into target. */
	public static GameObject deserialize(String data, GameObject target)
	{
		DataReader reader = new DataReader(data);
		if(target == null)
		{
			target = new GameObject("");
		}
		while(reader.hasNext())
		{
			String key = reader.next();
			if(key.equals("id"))
			{
				target.id = reader.next();
			}
			else if(key.equals("name"))
			{
				target.name = reader.next();
			}
			else if(key.equals("tag"))
			{
				target.addTag(reader.next());
			}
			else if(key.equals("property"))
			{
				String entry = reader.next();
				int split = entry.indexOf('=');
				target.setProperty(entry.substring(0, split), entry.substring(split + 1));
			}
			else if(key.equals("trigger"))
			{
				target.addTrigger(Trigger.read(reader.next()));
			}
			else if(key.equals("component"))
			{
				target.addChild(Value.parse(reader.next(), null));
			}
			else
			{
				reader.next();
			}
		}
		return target;
	}

	/** Copies names, tags, properties, triggers and the cloneable components into dest. */
	@Override
	public Copyable copyInto(Copyable dest)
	{
		GameObject copy = dest == null ? new GameObject(id) : (GameObject)dest;
		copy.id = id;
		copy.name = name;
		copy.active = active;
		copy.enabled = enabled;
		copy.skipUpdate = skipUpdate;
		copy.tags.addAll(tags);
		copy.properties.putAll(properties);
		for(Trigger trigger : triggers)
		{
			copy.addTrigger(trigger.copy());
		}
		for(GameObject child : components)
		{
			if(!child.hasFlag("uncloneable"))
			{
				copy.addChild((GameObject)child.copy());
			}
		}
		return copy;
	}

	@Override
	public String toString()
	{
		return describe();
	}

	/** Components and drawable children (collision: Actor looks for its Body components). */
	public ArrayList getChildObjects() { return getChildList(); }

	/** The names of the properties set (Engine.save writes them). */
	public java.util.Set<String> getPropertyNames() { return properties.keySet(); }

	/** Cleared while the object should take no events (it re-sends one to its owner, redraws it, waits for a dialog); helicore. */
	public boolean handlingEvents = true;

	public void setTag(String tag) { addTag(tag); }

	/** The first collision Body among the components; null when there is none (objects). */
	public Body getBody()
	{
		for(GameObject child : components)
		{
			if(child instanceof Body)
			{
				return (Body)child;
			}
		}
		return null;
	}

	public GameObject get(String childName) { return getComponent(childName); }

	/** Adds a child; ControlModule overrides it to pass children on to its active sprite (objects). */
	public void forward(GameObject child) { addChild(child); }

	// ---- members added by helpers (insert above this line)
}
