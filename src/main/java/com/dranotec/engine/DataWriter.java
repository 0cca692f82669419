package com.dranotec.engine;

/**
 * Writes the engine's text format: an object is a "&lt;Type&gt;" line, its key and value lines in
 * any order, and a "&lt;/Type&gt;" line. A key on a line of its own is followed by a nested object.
 * Line breaks inside values are escaped.
 */
public final class DataWriter
{
	private final StringBuilder text = new StringBuilder();
	private final java.util.ArrayDeque<String> open = new java.util.ArrayDeque<String>();
	private int indent = 0;

	private void line(String content)
	{
		for(int i = 0; i < indent; i++)
		{
			text.append("  ");
		}
		text.append(content).append("\r\n");
	}

	static String escape(String value)
	{
		return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
	}

	/** Opens an object of the given type. */
	public void begin(String type)
	{
		line("<" + type + ">");
		open.push(type);
		indent++;
	}

	public void beginObject(String type) { begin(type); }

	/** Closes the object opened last. */
	public void end()
	{
		indent--;
		line("</" + open.pop() + ">");
	}

	public void endObject() { end(); }

	public void write(String key, String value)
	{
		line(key + " " + escape(String.valueOf(value)));
	}

	public void write(String key, float value)
	{
		line(key + " " + value);
	}

	public void write(String key, int value)
	{
		line(key + " " + value);
	}

	public void write(String key, long value)
	{
		line(key + " " + value);
	}

	public void write(String key, boolean value)
	{
		line(key + " " + value);
	}

	public void put(String key, String value) { write(key, value); }
	public void put(String key, float value) { write(key, value); }
	public void put(String key, int value) { write(key, value); }
	public void put(String key, boolean value) { write(key, value); }
	public void writeString(String key, String value) { write(key, value); }
	public void writeBoolean(String key, boolean value) { write(key, value); }
	public void writeFloat(String key, float value) { write(key, value); }

	/** Writes a key whose value is the object written next. */
	public void writeKey(String key)
	{
		line(key);
	}

	public void name(String key) { writeKey(key); }

	/** Leaves the value of the key written last empty. */
	public void writeEmpty()
	{
	}

	/** Inserts text that is already in this format, at the current indent. */
	public void beginBlock(String block)
	{
		for(String row : block.split("\r?\n"))
		{
			line(row.trim());
		}
	}

	public int getIndent()
	{
		return indent;
	}

	public void setIndent(int indent)
	{
		this.indent = indent;
	}

	public String getText()
	{
		return text.toString();
	}

	@Override
	public String toString()
	{
		return getText();
	}

	public void setAttribute(String key, String value) { write(key, value); }
	public void setAttribute(String key, float value) { write(key, value); }
	public void setAttribute(String key, int value) { write(key, value); }
}
