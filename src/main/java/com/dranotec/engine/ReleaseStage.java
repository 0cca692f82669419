package com.dranotec.engine;

/**
 * The release stage of a build (EngineConfig.releaseStage). The title screen shows the build type
 * of anything but a RELEASE build.
 */
public enum ReleaseStage
{
	PRE_ALPHA, RELEASE
}
