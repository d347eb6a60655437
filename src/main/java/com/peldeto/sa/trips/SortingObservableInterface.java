package com.peldeto.sa.trips;

/**
 * Every Observable (ie ColumnHeader) must implement this Interface.  
 */
public interface SortingObservableInterface {
    /**
     * Add an observer that will be notified in case of sorting event.
     * @param observer
     */
    void addObserverTripSorting(SortingObserverInterface observer);
}
