package com.peldeto.sa.trips;

import java.util.Comparator;

/**
 * Interface allowing to bound an observer in order to notify whenever a sorting event is captured .
 */
public interface SortingObserverInterface {
    /**
     * Notify the observer in case of sorting.
     * @param comparator
     */
    void notifyTripSorting(Comparator<TripItem> comparator);
}
