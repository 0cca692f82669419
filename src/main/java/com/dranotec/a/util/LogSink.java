/*
 * Is the logging output; the append methods return the sink so calls can be chained.
 */
package com.dranotec.a.util;

public interface LogSink
{

    LogSink append(CharSequence csq);

    LogSink appendSpaces(int count);

    void stop();
}
