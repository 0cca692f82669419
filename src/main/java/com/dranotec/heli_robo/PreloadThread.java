package com.dranotec.heli_robo;

/**
 * A thread that runs the level manager's cleanup in the background.
 *
 * @see LevelManager
 *
 */
public final class PreloadThread extends Thread{
	/**
	 * Run the level manager's cleanup.
	 */
	public final void run(){
		// Cleanup runs on this thread rather than on the caller's thread.
		LevelManager.cleanup();
	}
}
