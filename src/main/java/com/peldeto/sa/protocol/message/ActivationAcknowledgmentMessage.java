/*
 * Holds the fields of an activation acknowledgment: a result word whose lowest bit reports whether
 * the service is active, plus a trip count. setServiceActive and isServiceActive work only through
 * bit 0 of that word, while setActivationResult replaces the whole word.
 */
package com.peldeto.sa.protocol.message;

public class ActivationAcknowledgmentMessage extends Message {

  public static final short PAYLOAD_ACTIVATION_ACK_ACTIVATE_STATUS_MASK = 0x01;

  public static final short PAYLOAD_ACTIVATION_ACK_INACTIVATE_STATUS_MASK = (short) 0xFE;

  private short activationResult;

  private short tripCount;

  /**
   * getter.
   * 
   * @return activationResult
   */
  public final short getActivationResult() {
    return activationResult;
  }

  public final void setServiceActive(boolean serviceStatus) {
    if (serviceStatus) {
      // Setting ORs in bit 0 and leaves every other bit unchanged.
      this.activationResult |= PAYLOAD_ACTIVATION_ACK_ACTIVATE_STATUS_MASK;
    } else {
      // The mask is 0x00FE as a short, so this clears bit 0 and also bits 8 to 15; for example
      // 0x0103 becomes 0x0002.
      this.activationResult &= PAYLOAD_ACTIVATION_ACK_INACTIVATE_STATUS_MASK;
    }
  }

  public final boolean isServiceActive() {
    return (this.activationResult & PAYLOAD_ACTIVATION_ACK_ACTIVATE_STATUS_MASK) == PAYLOAD_ACTIVATION_ACK_ACTIVATE_STATUS_MASK;
  }

  /**
   * setter.
   * 
   * @param activationResultValue
   */
  public final void setActivationResult(short activationResultValue) {
    this.activationResult = activationResultValue;
  }

  /**
   * getter.
   * 
   * @return tripCount
   */
  public final short getTripCount() {
    return tripCount;
  }

  /**
   * setter.
   * 
   * @param tripCountValue
   */
  public final void setTripCount(short tripCountValue) {
    this.tripCount = tripCountValue;
  }
}
