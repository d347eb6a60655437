package com.peldeto.sa.trips;

/**
 * Define the sorting order type :  the two possible ways of sorting Trips.
 */
public enum SortingOrder {
    /** The sorting order is UP. */
    SORTING_UP(0),
    /** The sorting order is DOWN. */
    SORTING_DOWN(1);
    
    /** The id of sorting order. */
    private int tripSortingValue;
    
    /**
     * Instantiates a new sorting order.
     * @param tripSortingValueIdentifier the trip sorting value identifier
     */
    SortingOrder(final int tripSortingValueIdentifier) {
        // The ids are fixed: SORTING_UP is 0 and SORTING_DOWN is 1. Unlike ordinal(), they do not
        // change if the constants are reordered.
        tripSortingValue = tripSortingValueIdentifier;
    }
    
    /**
     * Gets the associated sorting order id.
     * @return the trip sorting value
     */
    public int getSortingOrderValue() {
        return tripSortingValue;
    }
}
