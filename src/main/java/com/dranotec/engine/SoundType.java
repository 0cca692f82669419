/*
 * Separates music from sound effects, each scaled by its own global volume.
 */
package com.dranotec.engine;

public enum SoundType
{
    MUSIC,
    SFX
}
