package com.dranotec.a.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * {@link LogSink} implementation that uses a background thread to buffer updates to a
 * {@link FileWriter}
 * 
 * Call {@link #start()} first; entries are then appended with {@link #append(CharSequence)} and
 * {@link #appendSpaces(int)}, and {@link #stop()} ends the writer thread.
 */
public final class AsyncLogWriter implements LogSink, Runnable
{

    private final BlockingQueue queue = new LinkedBlockingQueue();

    private volatile boolean started = false;
    private volatile boolean stopped = false;
    private final Writer writer;
    private File file;

    /**
     * @param file the file to which to write log entries
     * @throws IOException if the file can't be opened for writing
     */
    public AsyncLogWriter(final File file) throws IOException
    {
        writer = new BufferedWriter(new FileWriter(file));
    }

    /**
     * Queues the specified character sequence for writing.
     * 
     * @param csq the character sequence to be added
     */
    @Override
    public final LogSink append(final CharSequence csq)
    {
        if (!started)
        {
            throw new IllegalStateException(
                    "open() call expected before append()");
        }
        try
        {
            queue.put(new TextEntry(csq));
        } catch (final InterruptedException e)
        {
            queue.offer(new TextEntry(csq));
            Thread.currentThread().interrupt();
        }
        return this;
    }

    /**
     * Queues the specified number of spaces for writing.
     * 
     * @param numberOfSpaces the number of spaces to write
     */
    @Override
    public final LogSink appendSpaces(final int numberOfSpaces)
    {
        if (!started)
        {
            throw new IllegalStateException(
                    "open() call expected before append()");
        }
        try
        {
            queue.put(new IndentEntry(numberOfSpaces));
        } catch (final InterruptedException e)
        {
            queue.offer(new IndentEntry(numberOfSpaces));
            Thread.currentThread().interrupt();
        }
        return this;
    }

    /**
     * Starts the background writer thread; must be called before appending.
     */
    public final void start()
    {
        started = true;

        final Thread t = new Thread(this);
        t.start();
    }

    @Override
    public final void run()
    {
        while (!stopped)
        {
            try
            {
                final LogEntry e =
                        (LogEntry) queue.poll(100, TimeUnit.MICROSECONDS);
                if (e != null)
                {
                    try
                    {
                        e.write(writer);
                        writer.flush();
                    } catch (final IOException ex)
                    {
                    }
                }
            } catch (final InterruptedException e)
            {
                // wake up and check stopped
            }
        }

        try
        {
            writer.close();
        } catch (final IOException ex)
        {
        }
    }

    /**
     * Signals the writer thread to stop and close the log file. Entries still in the queue are not written.
     */
    @Override
    public final void stop()
    {
        stopped = true;
    }

    public final boolean hasPending()
    {
        return !queue.isEmpty();
    }
}
