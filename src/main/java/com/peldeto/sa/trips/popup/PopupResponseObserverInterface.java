/*
 * Callbacks a trip popup uses to report a confirmed deletion, a new flag picked for a trip, or a
 * confirmed merge with the next trip.
 */
package com.peldeto.sa.trips.popup;

import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;

public interface PopupResponseObserverInterface {
	public void notifySuppressTripConfirmation(TripItem itemToDelete);

	public void notifyFlagChange(TripItem itemToChange, TripFlagType flagType);

	public void notifyMergeTripWithNextOneConfirmation(TripItem itemToMerge);
}
