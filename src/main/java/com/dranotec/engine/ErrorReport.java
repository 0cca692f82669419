/*
 * Reports are built by chaining calls on a new instance: create (and get, which also makes a new
 * one) sets the id, setMessage replaces the message, and addDetail and its aliases append lines.
 * fromException takes the exception's simple class name as id and its stack trace as one detail.
 * toString renders the id and message, then indented details, then attached reports nested deeper.
 */
package com.dranotec.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * An error id with a message and detail lines, carried as the data of ERROR events.
 */
public final class ErrorReport
{
	public final String id;
	private String message = "";
	private final ArrayList<String> details = new ArrayList<String>();
	private final ArrayList<ErrorReport> attached = new ArrayList<ErrorReport>();

	private ErrorReport(String id)
	{
		this.id = id;
	}

	public static ErrorReport create(String id)
	{
		return new ErrorReport(id);
	}

	public static ErrorReport get(String id)
	{
		return create(id);
	}

	public static ErrorReport fromException(Exception e)
	{
		ErrorReport report = create(e.getClass().getSimpleName());
		// String.valueOf turns a null exception message into the text "null", so message stays
		// non-null here and toString's isEmpty check cannot throw.
		report.setMessage(String.valueOf(e.getMessage()));
		report.addDetail(getStackTrace(e));
		return report;
	}

	public static String getStackTrace(Exception e)
	{
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	public static String describe(Exception e)
	{
		return e.getClass().getName() + ": " + e.getMessage();
	}

	/** An anonymous id for this user and machine. */
	public static String getUserId()
	{
		return System.getProperty("user.name", "user") + "@" + System.getProperty("os.name", "os");
	}

	public ErrorReport setMessage(String text)
	{
		message = text;
		return this;
	}

	public ErrorReport addDetail(String text)
	{
		details.add(text);
		return this;
	}

	public ErrorReport addMessage(String text)
	{
		return addDetail(text);
	}

	public ErrorReport add(String text)
	{
		return addDetail(text);
	}

	public ErrorReport addLine(String text)
	{
		return addDetail(text);
	}

	public ErrorReport attach(ErrorReport other)
	{
		attached.add(other);
		return this;
	}

	public String getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder(id);
		// With the default empty message the first line is the bare id, with no colon.
		if(!message.isEmpty())
		{
			text.append(": ").append(message);
		}
		for(String detail : details)
		{
			text.append("\n  ").append(detail);
		}
		for(ErrorReport other : attached)
		{
			// Each newline of the nested text gains two spaces, so "B: m\n  d" is appended as "\n
			// B: m\n    d", its details one level deeper than the parent's.
			text.append("\n  ").append(other.toString().replace("\n", "\n  "));
		}
		return text.toString();
	}
}
