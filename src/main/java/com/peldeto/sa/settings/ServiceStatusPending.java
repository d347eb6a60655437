package com.peldeto.sa.settings;

/**
 * Define the different authentication/registration status for connected mode
 */
public enum ServiceStatusPending {

	ACTIVATION(0),
	DEACTIVATION(1),
	ACTIVATION_PENDING(2),
	DEACTIVATION_PENDING(3),
	NONE(4);

	private int status;

	private ServiceStatusPending(int statusID) {
		status = statusID;
	}

	/**
	 * Returns the numeric id, from 0 for ACTIVATION to 4 for NONE.
	 */
	public int getServiceStatusPending() {
		return status;
	}

}
