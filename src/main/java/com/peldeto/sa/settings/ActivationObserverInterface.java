package com.peldeto.sa.settings;

/**
 * Interface to used for ActivationPopupWindow and ActivationPreference to communicate with service.
 */
@Deprecated
public interface ActivationObserverInterface {
	/**
	 * To be called at the reception of ServiceStatusPending.
	 * 
	 * @param message: ServiceStatusPending message received.
	 */
	void notifyActivationStatusChanged(final ServiceStatusPending message);
}
