package com.dranotec.engine;

public enum SourceMatch {
	ANY,    //Any source will suffice
	STRICT, //Direct reference to same GameObject
	NAME,   //Same name
	TYPE    //Same type
}
