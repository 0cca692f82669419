/*
 * Runs one asset load on its own thread. run builds a trace file path in the user's home directory
 * and opens a writer to it. It then calls Asset.load on the stored path, records whether the
 * result reports itself loaded, and sets finished last. Failures go to the trace and to standard
 * error instead of being thrown. Threads order by their priority field in ascending order through
 * compareTo.
 */
package com.dranotec.engine;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class AssetLoadThread extends Thread implements Comparable {
	private String assetPath;
	
	// Once the thread is finished, you can request the data
	private boolean loaded;
	private boolean finished;
	
	// Ordering used by compareTo
	private int priority;
	

	public AssetLoadThread(String assetPath) {
		this.assetPath = assetPath;
		this.loaded = false;
		this.finished = false;
		// Nothing else in the class assigns priority, so every instance keeps -1 and any two
		// threads compare equal.
		this.priority = -1;
	}
	
	private int comparePriority(AssetLoadThread other) {
		AssetLoadThread tt = other;
		if (this.priority < tt.priority) {
			return -1;
		} else if (this.priority > tt.priority) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * If the file cannot be created, this falls back to a writer over an in-memory StringWriter.
	 * run therefore never gets null, and its trace writes are simply discarded.
	 */
	private static BufferedWriter openTrace(String name) {
		try {
			return new BufferedWriter(new FileWriter(name));
		} catch (IOException e) {
			return new BufferedWriter(new StringWriter());
		}
	}
	
	private String getAssetPath() {
		return this.assetPath;
	}
	
	@Override
	public final void start() {
		super.start();
	}
	
	@Override
	public final void run() {
		String assetName;
		{
			String path = System.getProperty("user.home");
			// Backslashes become forward slashes, and a slash is added only when missing. For
			// example, "C:\Users\me" ends up as "C:/Users/me/tas.txt" and "/home/me" as
			// "/home/me/tas.txt".
			path = path.replace("\\", "/");
			
			if (path.charAt(path.length() - 1) != '/') {
				path += "/";
			}
			
			assetName = path + "tas.txt";
		}
		
		try (BufferedWriter tas = openTrace(assetName)) {
			tas.write("opened writer");
			
			try {
				Asset asset = Asset.load(this.assetPath);
				
				if (asset.isLoaded()) {
					this.loaded = true;
				}
			} catch (Exception e) {
				tas.write("caught exception");
				
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				
				// The full stack trace is copied into the trace file before it is also printed to
				// standard error below.
				tas.write(sw.toString());
				// A load that throws does not count as loaded.
				this.loaded = false;
				
				System.err.println("Caught general serialization error:");
				e.printStackTrace();
			}
			
			tas.close();
		} catch (Exception e) {
			
		}
		
		// This is reached even when writing the trace throws, because the outer catch swallows
		// that exception.
		this.finished = true;
	}
	
	private boolean isFinished() {
		return this.finished;
	}
	
	private boolean isLoaded() {
		return this.loaded;
	}
	
	@Override
	public final int compareTo(Object other) {
		return this.comparePriority((AssetLoadThread) other);
	}
}
