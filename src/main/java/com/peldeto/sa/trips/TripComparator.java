/*
 * Holds shared comparators that order TripItems by date, trip time, distance, volume per distance
 * or distance per volume, each in an ascending form and a descending _REVERSE form. Each
 * comparator reads the two items' getters and turns the comparison into -1, 0 or 1 with explicit
 * less-than and greater-than tests. When TripsAdapter.sort receives one of the two date
 * comparators, it records it in DATE_COMPARATOR_STATE. TripsAdapter.mergeTripWithNextOne then
 * reads that field to pick the neighbouring row. The class has only static members and cannot be
 * instantiated.
 */
package com.peldeto.sa.trips;

import java.util.Comparator;

public final class TripComparator
{
    /**
     * Scale applied to both ratios, so a volume of 6 over a distance of 100 gives 6.0 rather than
     * 0.06.
     */
    public static final int PERCENT = 100;
    
    private TripComparator()
    {
        // prevent instantiation
    }
    
    /**
     * Last date comparator passed to TripsAdapter.sort, or null before any date sort. It is static
     * and public, so every adapter shares it. Merging only finds a neighbour while it holds one of
     * the two date comparators. Sorting by any other comparator leaves it unchanged.
     */
    public static Comparator<? super TripItem> DATE_COMPARATOR_STATE = null;
    
    /**
     * Orders oldest date first. Testing the longs with less-than and greater-than gives -1, 0 or 1
     * directly; subtracting them and casting to int could overflow and flip the sign.
     */
    public static final Comparator<TripItem> DATE_COMPARATOR = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            long dateLsh = lhs.getDate();
            long dateRsh = rhs.getDate();
            int result;
            if (dateLsh < dateRsh)
            {
                result = -1;
            }
            else if (dateLsh > dateRsh)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * Newest date first, using the same tests as DATE_COMPARATOR with the branches swapped. Equal
     * dates still give 0, so a stable sort keeps their existing order.
     */
    public static final Comparator<TripItem> DATE_COMPARATOR_REVERSE = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            long dateLsh = lhs.getDate();
            long dateRsh = rhs.getDate();
            int result;
            if (dateLsh > dateRsh)
            {
                result = -1;
            }
            else if (dateLsh < dateRsh)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * Orders by PERCENT times volume divided by distance, lowest first. Example: volume 6 over
     * distance 100 gives 6.0, and volume 9 over 150 also gives 6.0, so those two compare equal.
     */
    public static final Comparator<TripItem> VOLUME_OVER_DISTANCE_COMPARATOR = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            double currentConsumptionLhs = 0.0d;
            double currentConsumptionRhs = 0.0d;
            
            // A zero distance leaves the ratio at 0.0, so such trips sort with the lowest ratios
            // instead of being divided by zero.
            if (lhs.getDistance() != 0.0d)
            {
                currentConsumptionLhs = PERCENT * lhs.getVolume() / lhs.getDistance();
            }
            if (rhs.getDistance() != 0.0d)
            {
                currentConsumptionRhs = PERCENT * rhs.getVolume() / rhs.getDistance();
            }
            
            int result;
            if (currentConsumptionLhs < currentConsumptionRhs)
            {
                result = -1;
            }
            else if (currentConsumptionLhs > currentConsumptionRhs)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * Highest volume-per-distance ratio first; the ratios are worked out as in
     * VOLUME_OVER_DISTANCE_COMPARATOR, including 0.0 for a zero distance.
     */
    public static final Comparator<TripItem> VOLUME_OVER_DISTANCE_COMPARATOR_REVERSE = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            double currentConsumptionLhs = 0.0d;
            double currentConsumptionRhs = 0.0d;
            
            if (lhs.getDistance() != 0.0d)
            {
                currentConsumptionLhs = PERCENT * lhs.getVolume() / lhs.getDistance();
            }
            if (rhs.getDistance() != 0.0d)
            {
                currentConsumptionRhs = PERCENT * rhs.getVolume() / rhs.getDistance();
            }
            int result;
            if (currentConsumptionLhs > currentConsumptionRhs)
            {
                result = -1;
            }
            else if (currentConsumptionLhs < currentConsumptionRhs)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * Orders by PERCENT times distance divided by volume, lowest first. Example: distance 500 over
     * volume 40 gives 1250.0. The ratio stays 0.0 when the distance is zero.
     */
    public static final Comparator<TripItem> DISTANCE_OVER_VOLUME_COMPARATOR = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            double currentConsumptionLhs = 0.0d;
            double currentConsumptionRhs = 0.0d;
            
            if (lhs.getDistance() != 0.0d)
            {
                currentConsumptionLhs = PERCENT * lhs.getDistance() / lhs.getVolume();
            }
            if (rhs.getDistance() != 0.0d)
            {
                currentConsumptionRhs = PERCENT * rhs.getDistance() / rhs.getVolume();
            }
            
            int result;
            if (currentConsumptionLhs < currentConsumptionRhs)
            {
                result = -1;
            }
            else if (currentConsumptionLhs > currentConsumptionRhs)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * Highest distance-per-volume ratio first, computed exactly as in
     * DISTANCE_OVER_VOLUME_COMPARATOR.
     */
    public static final Comparator<TripItem> DISTANCE_OVER_VOLUME_COMPARATOR_REVERSE = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            double currentConsumptionLhs = 0.0d;
            double currentConsumptionRhs = 0.0d;
            
            if (lhs.getDistance() != 0.0d)
            {
                currentConsumptionLhs = PERCENT * lhs.getDistance() / lhs.getVolume();
            }
            if (rhs.getDistance() != 0.0d)
            {
                currentConsumptionRhs = PERCENT * rhs.getDistance() / rhs.getVolume();
            }
            int result;
            if (currentConsumptionLhs > currentConsumptionRhs)
            {
                result = -1;
            }
            else if (currentConsumptionLhs < currentConsumptionRhs)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * Orders by the getTime value, shortest first. TripsAdapter shows a negative time as " ... ",
     * and such trips sort before every non-negative time.
     */
    public static final Comparator<TripItem> TIME_COMPARATOR = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            long timeLsh = lhs.getTime();
            long timeRsh = rhs.getTime();
            int result;
            if (timeLsh < timeRsh)
            {
                result = -1;
            }
            else if (timeLsh > timeRsh)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * Longest time first; trips with a negative time end up last.
     */
    public static final Comparator<TripItem> TIME_COMPARATOR_REVERSE = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            long timeLsh = lhs.getTime();
            long timeRsh = rhs.getTime();
            int result;
            if (timeLsh > timeRsh)
            {
                result = -1;
            }
            else if (timeLsh < timeRsh)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * Orders by the raw getDistance value, shortest first, before any conversion to the display
     * unit.
     */
    public static final Comparator<TripItem> DISTANCE_COMPARATOR = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            double distanceLsh = lhs.getDistance();
            double distanceRsh = rhs.getDistance();
            int result;
            if (distanceLsh < distanceRsh)
            {
                result = -1;
            }
            else if (distanceLsh > distanceRsh)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * Longest distance first; equal distances give 0.
     */
    public static final Comparator<TripItem> DISTANCE_COMPARATOR_REVERSE = new Comparator<TripItem>()
    {
        @Override
        public int compare(TripItem lhs, TripItem rhs)
        {
            double distanceLsh = lhs.getDistance();
            double distanceRsh = rhs.getDistance();
            int result;
            if (distanceLsh > distanceRsh)
            {
                result = -1;
            }
            else if (distanceLsh < distanceRsh)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
    };
}
