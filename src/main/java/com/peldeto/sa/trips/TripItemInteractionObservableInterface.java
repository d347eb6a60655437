/*
 * Lets a listener register for trip selection and removal events.
 */
package com.peldeto.sa.trips;

public interface TripItemInteractionObservableInterface
{

    public void addTripItemSelectedObserver(TripItemInteractionObserverInterface observer);
    
}
