package com.dranotec.engine;

public enum HandlePolicy {
	HANDLE,  //Consume attached event when condition is met
	CATCH    //Read attached event when condition is met
}
