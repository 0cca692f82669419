/*
 * Playback states a sound moves through: playing, paused or stopped.
 */
package com.dranotec.engine;

public enum PlaybackState
{
    PLAYING,
    PAUSED,
    STOPPED
}
