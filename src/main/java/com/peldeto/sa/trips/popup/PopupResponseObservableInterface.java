/*
 * Lets a popup accept the observer that receives the user's choices.
 */
package com.peldeto.sa.trips.popup;

public interface PopupResponseObservableInterface {
	public void addPopupObserver(PopupResponseObserverInterface observer);
}
