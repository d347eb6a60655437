/*
 * Callback receiving the TripFlagType of the tab the user selected.
 */
package com.peldeto.sa.tabs;

import com.peldeto.sa.trips.TripFlagType;

public interface TabsViewObserverInterface {
	public void notifyTabViewChange(TripFlagType tripFlagType);
}
