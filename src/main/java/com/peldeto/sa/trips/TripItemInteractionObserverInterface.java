/*
 * Callbacks for a trip being selected in, or removed from, the list.
 */
package com.peldeto.sa.trips;

public interface TripItemInteractionObserverInterface
{
    public void notifyTripItemSelected(TripItem tripItem, boolean isLastTrip);
    
    public void notifyTripSuppressed(TripItem tripItem);
}
