package com.peldeto.sa.protocol.message;

/**
 * Authentication response holder. Both arrays are kept and returned by reference, without copies
 * or length checks.
 */
public class AuthenticationResponseMessage extends Message {

  /** signedChallenge. */
  private byte[] signedChallenge;

  /** vin. */
  private byte[] vin;

  /**
   * getter. signedChallenge
   * 
   * @return signedChallenge
   */
  public final byte[] getSignedChallenge() {
    return signedChallenge;
  }

  /**
   * setter. signedChallenge
   * 
   * @param cryptographicSignedChallenge
   */
  public final void setSignedChallenge(byte[] cryptographicSignedChallenge) {
    this.signedChallenge = cryptographicSignedChallenge;
  }

  /**
   * getter. Vin
   * 
   * @return vin
   */
  public final byte[] getVin() {
    return vin;
  }

  /**
   * setter. Vin
   * 
   * @param vehicleIdentificationNumber
   */
  public final void setVin(byte[] vehicleIdentificationNumber) {
    this.vin = vehicleIdentificationNumber;
  }
}
