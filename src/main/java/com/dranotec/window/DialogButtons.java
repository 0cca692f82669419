package com.dranotec.window;

/**
 * The buttons a Window dialog shows under its content: OK, CANCEL, or both (ALL).
 */
public enum DialogButtons {
  OK, CANCEL, ALL
}
