/*
 * Writes a given number of spaces to the log, used for indentation.
 */
package com.dranotec.a.util;

import java.io.IOException;
import java.io.Writer;

final class IndentEntry implements LogEntry
{

    private final int count;

    public IndentEntry(final int count)
    {
        this.count = count;
    }

    @Override
    public final void write(final Writer out) throws IOException
    {
        // A count of zero or less writes nothing.
        for (int i = 0; i < count; i++)
        {
            out.append(" ");
        }
    }
}
