package com.dranotec.engine;

import com.badlogic.gdx.Files.FileType;

/** Where Asset.read looks for a file. INTERNAL: beside the program or on its classpath. */
public enum FileLocation
{
	INTERNAL(FileType.Internal);

	final FileType type;

	FileLocation(FileType type)
	{
		this.type = type;
	}
}
