/*
 * Lists the trip flags, each bound to the drawable resource that shows it, and maps a drawable id
 * back to its flag. TRIP_FLAG_ALL means no particular flag: the adapter draws no icon for it and
 * the filter keeps every trip under it.
 */
package com.peldeto.sa.trips;

import com.peldeto.sa.R;

public enum TripFlagType
{
    TRIP_FLAG_ALL(R.drawable.trip_flag_all),
    TRIP_FLAG_1(R.drawable.trip_flag_1),
    TRIP_FLAG_2(R.drawable.trip_flag_2),
    TRIP_FLAG_3(R.drawable.trip_flag_3);
    
    private int tripFlagValue;
    
    private TripFlagType(int value)
    {
        tripFlagValue = value;
    }
    
    public int getTripFlagValue()
    {
        return tripFlagValue;
    }
    
    /**
     * An id that matches no flag drawable falls back to TRIP_FLAG_ALL.
     */
    public static TripFlagType getType(int flagId)
    {
        TripFlagType result = TripFlagType.TRIP_FLAG_ALL;
        if (flagId == R.drawable.trip_flag_all)
        {
            result = TRIP_FLAG_ALL;
        }
        else if (flagId == R.drawable.trip_flag_1)
        {
            result = TRIP_FLAG_1;
        }
        else if (flagId == R.drawable.trip_flag_2)
        {
            result = TRIP_FLAG_2;
        }
        else if (flagId == R.drawable.trip_flag_3)
        {
            result = TRIP_FLAG_3;
        }   
        return result;
    }
}
