/*
 * Is a queued log item that writes itself to a Writer.
 */
package com.dranotec.a.util;

import java.io.IOException;
import java.io.Writer;

interface LogEntry
{

    void write(Writer out) throws IOException;
}
