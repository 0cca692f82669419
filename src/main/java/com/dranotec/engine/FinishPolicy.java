package com.dranotec.engine;

public enum FinishPolicy {
	NONE,   //Do nothing
	KILL,   //Trigger self-destructs
	TOGGLE  //Trigger disables itself
}
