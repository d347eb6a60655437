/*
 * Status of a VIN check as set by VinScreen and shown by VinStatusButton. Each constant also
 * carries a numeric code, exposed through getVinScreenError.
 */
package com.peldeto.sa.startup;

public enum VinScreenErrorStatus {
    VIN_SUCCESS(0),
    LENGTH_COMPLIANCE(1),
    PEUGEOT_WMI_COMPLIANCE(2),
    INCORRECT_LETTER_COMPLIANCE(3),
    WAITING_ENTRY(4),
    VIN_ERROR_CAR_MODEL(5);
	

	private int vinScreenError;
	
	private VinScreenErrorStatus(int value) {
		this.vinScreenError = value;
	}
	
	public int getVinScreenError() {
		return vinScreenError;
	}
   
}
