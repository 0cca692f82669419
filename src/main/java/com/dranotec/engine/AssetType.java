package com.dranotec.engine;

/**
 * What an Asset holds: TEXTURE (data 0 is a Frame), SPRITE (data 0 is a template Sprite2), OBJECT
 * (the objects of a record file), MUSIC and SFX (data 0 is a libGDX Music or Sound), FONT (data 0
 * is a Font) and TEXT (the lines of a text file, from Asset.read).
 */
public enum AssetType
{
	TEXTURE, SPRITE, OBJECT, MUSIC, SFX, FONT, TEXT
}
