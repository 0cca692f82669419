/*
 * Turns the text into a flat list of tokens when constructed, then hands them out in order through
 * next() and its typed forms. The first non-blank line becomes the header, and reading stops at
 * the first closing tag at this level. Each key line gives a key token and a value token, so keys
 * and values alternate. A nested object is kept whole, brackets included, as a single value token
 * for its own DataReader to parse.
 */
package com.dranotec.engine;

import java.util.ArrayList;

/**
 * Reads one object of the text that DataWriter writes. The header is its "&lt;Type&gt;" line; then
 * next() gives keys and values in turn, and a nested object comes back whole as one value.
 */
public final class DataReader
{
	private String header = "";
	private final ArrayList<String> tokens = new ArrayList<String>();
	/**
	 * Index of the next token; it only moves forward, so each reader can be read through once.
	 */
	private int position = 0;

	public DataReader(String data)
	{
		String[] lines = data == null ? new String[0] : data.split("\r?\n");
		int i = 0;
		while(i < lines.length && lines[i].trim().isEmpty())
		{
			i++;
		}
		// Null, empty or all-blank input leaves the header as "" and no tokens, so hasNext is
		// false at once.
		if(i >= lines.length)
		{
			return;
		}
		header = lines[i].trim();
		i++;
		while(i < lines.length)
		{
			String row = lines[i].trim();
			if(row.isEmpty())
			{
				i++;
				continue;
			}
			if(row.startsWith("</"))
			{
				break;
			}
			if(row.startsWith("<"))
			{
				// The lines from a nested object's opening tag to its matching close become one
				// token, joined with \r\n.
				int end = closing(lines, i);
				tokens.add(join(lines, i, end));
				i = end + 1;
				continue;
			}
			int space = row.indexOf(' ');
			if(space < 0)
			{
				tokens.add(row);
				// A bare key whose next line opens an object takes that object as its value;
				// otherwise an empty value is added so keys and values stay paired.
				String following = i + 1 < lines.length ? lines[i + 1].trim() : "";
				if(!following.startsWith("<") || following.startsWith("</"))
				{
					tokens.add("");
				}
			}
			else
			{
				tokens.add(row.substring(0, space));
				// The value is cut from the untrimmed line, so trailing spaces survive: "  name a
				// b " gives key "name" and value "a b ".
				tokens.add(unescape(lines[i].substring(lines[i].indexOf(row) + space + 1)));
			}
			i++;
		}
	}

	/** Index of the line that closes the object opened at line start. */
	private static int closing(String[] lines, int start)
	{
		int depth = 0;
		for(int i = start; i < lines.length; i++)
		{
			String row = lines[i].trim();
			if(row.startsWith("</"))
			{
				depth--;
			}
			else if(row.startsWith("<") && row.endsWith(">") && row.indexOf(' ') < 0)
			{
				depth++;
			}
			if(depth == 0)
			{
				return i;
			}
		}
		// With no matching close, the nested object runs to the last line.
		return lines.length - 1;
	}

	private static String join(String[] lines, int from, int to)
	{
		StringBuilder text = new StringBuilder();
		for(int i = from; i <= to; i++)
		{
			text.append(lines[i]).append("\r\n");
		}
		return text.toString();
	}

	private static String unescape(String value)
	{
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if(c == '\\' && i + 1 < value.length())
			{
				char n = value.charAt(++i);
				// A backslash keeps the next character as it is, except n and r, which become line
				// breaks; a lone trailing backslash stays.
				text.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			}
			else
			{
				text.append(c);
			}
		}
		return text.toString();
	}

	/** The object's type line, with its brackets, e.g. "&lt;Trigger&gt;". */
	public String header()
	{
		return header;
	}

	public String getHeader() { return header(); }
	public String readHeader() { return header(); }
	public String getType() { return header(); }
	public String readType() { return header(); }
	public String readTypeName() { return header(); }
	public String readTag() { return header(); }

	public boolean hasNext()
	{
		return position < tokens.size();
	}

	public boolean hasMore() { return hasNext(); }

	/** The next key or value; a nested object as its whole text. */
	public String next()
	{
		// Reading past the end gives "" rather than throwing.
		return position < tokens.size() ? tokens.get(position++) : "";
	}

	public String readString() { return next(); }
	public String nextString() { return next(); }
	public String nextKey() { return next(); }
	public String readKey() { return next(); }
	public String read() { return next(); }

	public float nextFloat()
	{
		return Float.parseFloat(next().trim());
	}

	public float readFloat() { return nextFloat(); }

	public int nextInt()
	{
		String value = next().trim();
		try
		{
			return Integer.parseInt(value);
		}
		catch(NumberFormatException e)
		{
			// A decimal value is cut toward zero, so "3.7" gives 3.
			return (int)Float.parseFloat(value);
		}
	}

	public int readInt() { return nextInt(); }

	public boolean nextBoolean()
	{
		// Only "true", in any letter case, reads as true; anything else, including an empty value,
		// is false.
		return Boolean.parseBoolean(next().trim());
	}

	public boolean readBoolean() { return nextBoolean(); }

	public long nextLong()
	{
		return Long.parseLong(next().trim());
	}
}
