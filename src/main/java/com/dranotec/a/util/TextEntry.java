/*
 * Writes one stored piece of text to the log unchanged.
 */
package com.dranotec.a.util;

import java.io.IOException;
import java.io.Writer;

final class TextEntry implements LogEntry
{

    private final CharSequence text;

    public TextEntry(final CharSequence text)
    {
        this.text = text;
    }

    @Override
    public final void write(final Writer out) throws IOException
    {
        // By the Writer contract, a null text is written as the four characters "null".
        out.append(text);
    }
}
