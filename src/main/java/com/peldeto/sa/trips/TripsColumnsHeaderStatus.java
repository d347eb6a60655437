package com.peldeto.sa.trips;

/**
 * Header text state; getHeaderStatusValue returns 0 for pressed and 1 for unpressed.
 */
public enum TripsColumnsHeaderStatus {

	COLUMNS_TEXT_PRESSED(0), COLUMNS_TEXT_UNPRESSED(1);

	private int status;

	TripsColumnsHeaderStatus(final int value) {
		status = value;
	}

	public int getHeaderStatusValue() {
		return status;
	}
}
