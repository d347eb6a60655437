package com.peldeto.sa.protocol.message;

/**
 * Error Message.
 * 
 */
public class ErrorMessage extends Message {

  /** errorResult. */
  private final short errorResult;

  /**
   * getter.
   * 
   * @return errorResult
   */
  public final short getValue() {
    return errorResult;
  }

  /**
   * Error Message constructor.
   * 
   * @param errorCodeValue
   */
  public ErrorMessage(short errorCodeValue) {
    // The code is stored as given, with no check against known error results.
    this.errorResult = errorCodeValue;
  }

}
