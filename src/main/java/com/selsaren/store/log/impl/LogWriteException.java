package com.selsaren.store.log.impl;

/**
 * Exception thrown when writing to a log fails.
 */
public class LogWriteException extends Exception {

  /**
   * Carries an explanatory message and optionally the underlying cause.
   */
  private static final long serialVersionUID = 1L;

  public LogWriteException(String message, Throwable cause) {
    super(message, cause);
  }

  public LogWriteException(String message) {
    super(message);
  }

}
