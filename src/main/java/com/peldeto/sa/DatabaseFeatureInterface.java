package com.peldeto.sa;

import com.peldeto.sa.trips.TripItem;

import java.util.ArrayList;

/**
 * Defines special database features that are used in the application but not
 * all projects
 */
public interface DatabaseFeatureInterface {

	public abstract void resetApp();

	public abstract void updateTripItem(TripItem tripItem);

	/**
	 * onlyVisible true keeps only the visible trips; DataExtractionService passes false.
	 */
	public abstract ArrayList<TripItem> getAllTripItems(boolean onlyVisible);

	public abstract void deleteTrip(TripItem tripToDelete);

}
