package com.peldeto.sa.trips;

/**
 * Both callbacks receive the TripItem itself, whatever the parameter is called.
 */
public interface TripItemInteractionObserverInterface
{
    public void notifyTripItemSelected(TripItem tripNumber, boolean isMergeRequest);
    
    public void notifyTripSuppressed(TripItem tripNumber);
}
