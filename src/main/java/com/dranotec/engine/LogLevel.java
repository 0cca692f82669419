/*
 * Severities that Logger compares by declaration order when filtering messages.
 */
package com.dranotec.engine;

public enum LogLevel
{
	/**
	 * Keep the order: Logger prints a message whose ordinal is at least Logger.level's, or any
	 * message when verbose is set.
	 */
	VERBOSE, MINOR, MAJOR
}
