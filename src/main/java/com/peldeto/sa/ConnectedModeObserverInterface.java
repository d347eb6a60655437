/*
 * Deprecated callback contract for activation, authentication and popup show or dismiss events.
 */
package com.peldeto.sa;

@Deprecated
public interface ConnectedModeObserverInterface {
	void notifyActivationStatus(boolean isActivated);
	
	void notifyAuthenticationPerformed();

	void dismissPopup(SmartAppPopupInterface popup);
	
	void showPopup(SmartAppPopupInterface popup);	
}
