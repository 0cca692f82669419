package com.dranotec.engine;

/**
 * How NetUtils runs a Download: SYNCHRONOUS completes it before returning; an ASYNCHRONOUS one
 * is returned unstarted, for the caller to run (it is a Runnable).
 */
public enum DownloadMode
{
	SYNCHRONOUS,
	ASYNCHRONOUS
}
