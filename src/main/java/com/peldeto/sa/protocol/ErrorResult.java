package com.peldeto.sa.protocol;

/**
 * Use getValue for the code, not ordinal(). They match now, but reordering the constants must not
 * change the codes.
 */
public enum ErrorResult {

	/**
	 Unknown error
	 */
	UNKNOWN_ERROR((short)0x00),
	/**
	 The protocol version used in the exchanged messages is not supported
	 */
	PROTOCOL_VERSION_NOT_SUPPORTED((short)0x01),
	/**
	 The encapsulated message is not syntactically  well formed
	 */
	MSG_SYNTAX_INCORRECT((short)0x02);
	
	private final short enumValue;
	
	private ErrorResult(short newValue){
		this.enumValue = newValue;
	}
	
	public short getValue() {
		return this.enumValue;
	}
}
