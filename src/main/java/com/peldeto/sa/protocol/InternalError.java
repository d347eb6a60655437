package com.peldeto.sa.protocol;

/**
 * Use getValue for the code, not ordinal(). They match now, but reordering the constants must not
 * change the codes.
 */
public enum InternalError {
	/** 
	  Any problem with encrypt/decrypt data
	  */
	ENCRYPTION_FAILS((short)0x00),
	/** 
	  Sequence not follow defined protocol
	  */
	INCORRECT_SEQUENCE((short)0x01),
	/** 
	  Message received is not expected due to current protocol state
	  */	
	MESSAGE_NOT_EXPECTED((short)0x02);
	
	private final short enumValue;
	
	private InternalError( short newValue) {
		this.enumValue = newValue;
	}

	public short getValue() {
		return this.enumValue;
	}
}
