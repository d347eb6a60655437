package com.peldeto.sa.protocol;

/**
 * Use getValue for the code, not ordinal(). They match now, but reordering the constants must not
 * change the codes.
 */
public enum TripProcessingResult {
	
	/**
	  Trip processed successfully
	*/
	SUCCESS((short)0x00),
	/**
	 Trip data validation failed on application side
	 */
	DATA_VALIDATION_FAILURE((short)0x01),
	/**
	 Protocol stopped due to a termination of connection and application side failure
	 */
	APPLICATION_FAILURE((short)0x02);
	
	private final short enumValue;
	
	private TripProcessingResult(short newValue) {
		this.enumValue = newValue;
	}
	
	public short getValue() {
		return this.enumValue;
	}
}
