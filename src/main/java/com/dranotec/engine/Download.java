package com.dranotec.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * One file download set up by NetUtils: run() copies the remote channel into the file's stream
 * and closes both, deleting the file when the copy fails. A failed setup gives a Download with
 * no file, whose run() does nothing.
 */
public final class Download implements Runnable
{
	private final long size;
	private final File file;
	private final ReadableByteChannel channel;
	private final FileOutputStream stream;

	/**
	 * @param mode How NetUtils runs it (a SYNCHRONOUS one has run before it is returned).
	 * @param size The length the server gave, or -1 when unknown.
	 */
	public Download(DownloadMode mode, long size, File file, ReadableByteChannel channel, FileOutputStream stream)
	{
		this.size = size;
		this.file = file;
		this.channel = channel;
		this.stream = stream;
	}

	public void run()
	{
		if (channel == null || stream == null)
		{
			return;
		}
		boolean failed = false;
		try
		{
			long copied = stream.getChannel().transferFrom(channel, 0, size < 0 ? Long.MAX_VALUE : size);
			Logger.log(LogLevel.VERBOSE, "Downloaded " + copied + " bytes to " + file);
			// A connection that breaks partway ends the copy short, without an error.
			failed = size >= 0 && copied < size;
		}
		catch (IOException ex)
		{
			Logger.log(LogLevel.MAJOR, "Download to " + file + " failed: " + ex.getMessage());
			failed = true;
		}
		finally
		{
			try
			{
				try
				{
					channel.close();
				}
				finally
				{
					stream.close();
				}
			}
			catch (IOException ex)
			{
				Logger.log(LogLevel.MAJOR, "Download to " + file + " did not close: " + ex.getMessage());
			}
		}
		// A partial file is not left for the caller to take as the download.
		if (failed)
		{
			file.delete();
		}
	}
}
