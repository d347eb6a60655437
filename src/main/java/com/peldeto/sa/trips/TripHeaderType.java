/*
 * Ties each trip list column header (date, unit, time, distance) to its view id in the layout.
 */
package com.peldeto.sa.trips;

import com.peldeto.sa.R;

public enum TripHeaderType
{
    DATE_HEADER(R.id.date_header),
    UNIT_HEADER(R.id.unit_header),
    TIME_HEADER(R.id.time_header),
    DISTANCE_HEADER(R.id.distance_header);
    
    private int headerViewId;
    
    private TripHeaderType(int value)
    {
        headerViewId = value;
    }

    public final int getTripHeaderValue()
    {
        return headerViewId;
    }

}
