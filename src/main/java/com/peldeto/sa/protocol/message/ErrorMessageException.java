package com.peldeto.sa.protocol.message;

/**
 * Carries only a short error code (callers here pass ErrorResult values). No message text or cause
 * is set.
 */
public class ErrorMessageException extends Exception {

  /** serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /** error type. */
  private final short currentErrorType;

  /**
   * constructor of this class.
   * 
   * @param errorType
   */
  public ErrorMessageException(short errorType) {
    this.currentErrorType = errorType;
  }

  /**
   * getter.
   * 
   * @return the error type
   */
  public final short getCurrentErrorType() {
    return currentErrorType;
  }
}
