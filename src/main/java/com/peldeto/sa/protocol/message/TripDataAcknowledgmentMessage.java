/*
 * Immutable message holding a single acknowledgment short, set once by the constructor and read
 * back through getValue.
 */
package com.peldeto.sa.protocol.message;

/**
 * TripDataAcknowledgment Message.
 * 
 */
public class TripDataAcknowledgmentMessage extends Message {

  /** acknowledgment. */
  private final short acknowledgment;

  /**
   * getter.
   * 
   * @return acknowledgment
   */
  public final short getValue() {
    return acknowledgment;
  }

  public TripDataAcknowledgmentMessage(short acknowledgmentValue) {
    this.acknowledgment = acknowledgmentValue;
  }

}
