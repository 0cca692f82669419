package com.dranotec.engine;

/**
 * The game's side of the engine setup, set in FileUtil.config: initialize() fills the fields below,
 * and loadObject turns a record of a game type into its object (FileUtil.load asks it for every
 * type the engine does not know).
 */
public abstract class EngineConfig
{
	/** Folder that files written by FileUtil go to; null means the working directory. */
	public String userPath;
	public float defaultScale = 1f;
	/** -1 while unknown. */
	public int buildNumber = -1;
	public ReleaseStage releaseStage;

	public abstract boolean initialize();

	public abstract Asset getDefaultAsset();

	/** The object for one record ("&lt;Type&gt;" text), or null for a type the game does not know. */
	public abstract Object loadObject(String entryText);

	public abstract boolean isValid(GameObject object);
}
