package com.peldeto.sa.protocol.message;

/**
 * Authentication request holder. The challenge array is stored and returned by reference, so later
 * changes by the caller show through.
 */
public class AuthenticationRequestMessage extends Message {

  /** challenge. */
  private byte[] challenge;

  /** btelType. */
  private short btelType;

  /** serviceStatus. */
  private short serviceStatus;

  /**
   * getter.
   * 
   * @return challenge
   */
  public final byte[] getChallenge() {
    return challenge;
  }

  /**
   * setter.
   * 
   * @param cryptographicChallenge
   */
  public final void setChallenge(byte[] cryptographicChallenge) {
    // No copy or length check is made, and null is stored as given.
    this.challenge = cryptographicChallenge;
  }

  /**
   * getter.
   * 
   * @return btelType
   */
  public final short getBtelType() {
    return btelType;
  }

  /**
   * setter.
   * 
   * @param btelTypeValue
   */
  public final void setBtelType(short btelTypeValue) {
    this.btelType = btelTypeValue;
  }

  /**
   * getter. ServiceStatus
   * 
   * @return serviceStatus
   */
  public final short getServiceStatus() {
    return serviceStatus;
  }

  /**
   * setter. ServiceStatus
   * 
   * @param serviceStatusValue
   */
  public final void setServiceStatus(short serviceStatusValue) {
    this.serviceStatus = serviceStatusValue;
  }
}
