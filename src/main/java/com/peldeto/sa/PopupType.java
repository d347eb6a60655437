package com.peldeto.sa;

/**
 * Enumeration used to know which popup is active into a SmartAppActivity
 */
public enum PopupType {

	/**
	 * Values run from 0 to 4 in declaration order and are unique.
	 */
	ACTIVATION(0),

	CONNECTION(1),

	TWOPHONES(2),

	AUTH_FAILURE_FIRST_USE(3),

	DISMISS_CONNECTION(4);

	/**
	 * Explicit value kept apart from ordinal(); read it through getPopupType.
	 */
	private int popupTypeValue;
	
	/**
	 * Initialize the enumeration type into the specified value
	 * 
	 * @param typeValue : Value of the type
	 */
	private PopupType(final int typeValue) {
		this.popupTypeValue = typeValue;
	}

	/**
	 * Get the value of the enumeration
	 * 
	 * @return : An interger value
	 */
	public int getPopupType() {
		return this.popupTypeValue;
	}
	
}
