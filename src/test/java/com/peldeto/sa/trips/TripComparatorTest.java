/*
 * Sorts small lists of trips with each TripComparator constant and compares the trip numbers that
 * come out. The cases cover dates beyond the int range, a distance or fuel of zero, and ties. trip
 * builds an unflagged, unmerged trip. sorted sorts a copy of its arguments and returns their
 * numbers in the sorted order.
 */
package com.peldeto.sa.trips;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class TripComparatorTest {

    private static TripItem trip(long number, long date, long time, double km, double litres) {
        return new TripItem(number, date, time, km, litres, TripFlagType.TRIP_FLAG_ALL, false);
    }

    private static List<Long> sorted(Comparator<TripItem> comparator, TripItem... trips) {
        List<TripItem> list = new ArrayList<TripItem>(Arrays.asList(trips));
        Collections.sort(list, comparator);
        List<Long> numbers = new ArrayList<Long>();
        for (TripItem trip : list) {
            numbers.add(trip.getTripNumber());
        }
        return numbers;
    }

    @Test
    public void sortingRules() {
        // dates further apart than an int holds still compare the right way
        TripItem old = trip(1, 0L, 60, 10, 1), late = trip(2, 5000000000L, 60, 10, 1);
        // 5000000000 is above Integer.MAX_VALUE, so comparing a difference cast to int could flip
        // the result. Ascending order must still give 1, then 2.
        assertEquals(List.of(1L, 2L), sorted(TripComparator.DATE_COMPARATOR, late, old));
        assertEquals(List.of(2L, 1L), sorted(TripComparator.DATE_COMPARATOR_REVERSE, old, late));

        // l/100 km: a trip without distance counts as 0, below every real consumption
        TripItem still = trip(3, 10, 60, 0, 0.2), thirsty = trip(4, 20, 60, 10, 1.2), frugal = trip(5, 30, 60, 20, 1);
        // Worked values: still is 0.2 l over 0 km, counted as 0; frugal is 1/20 × 100 = 5; thirsty
        // is 1.2/10 × 100 = 12. That gives the order 3, 5, 4.
        assertEquals(List.of(3L, 5L, 4L), sorted(TripComparator.VOLUME_OVER_DISTANCE_COMPARATOR, thirsty, still, frugal));
        assertEquals(List.of(4L, 5L, 3L), sorted(TripComparator.VOLUME_OVER_DISTANCE_COMPARATOR_REVERSE, still, frugal, thirsty));

        // km per volume: no distance is 0, distance without fuel is infinite and comes last
        TripItem coasting = trip(6, 40, 60, 5, 0);
        // km per litre: still 0, thirsty 10/1.2 ≈ 8.3, frugal 20/1 = 20 and coasting 5/0,
        // infinite. That gives 3, 4, 5, 6.
        assertEquals(List.of(3L, 4L, 5L, 6L),
                sorted(TripComparator.DISTANCE_OVER_VOLUME_COMPARATOR, coasting, frugal, still, thirsty));
        assertEquals(List.of(6L, 5L, 4L, 3L),
                sorted(TripComparator.DISTANCE_OVER_VOLUME_COMPARATOR_REVERSE, thirsty, still, frugal, coasting));

        // equal keys are equal both ways, so a sort keeps their order
        TripItem twin = trip(7, 20, 60, 10, 1.2);
        for (Comparator<TripItem> comparator : Arrays.asList(TripComparator.DATE_COMPARATOR,
                TripComparator.DATE_COMPARATOR_REVERSE, TripComparator.VOLUME_OVER_DISTANCE_COMPARATOR,
                TripComparator.VOLUME_OVER_DISTANCE_COMPARATOR_REVERSE, TripComparator.DISTANCE_OVER_VOLUME_COMPARATOR,
                TripComparator.DISTANCE_OVER_VOLUME_COMPARATOR_REVERSE, TripComparator.TIME_COMPARATOR,
                TripComparator.TIME_COMPARATOR_REVERSE, TripComparator.DISTANCE_COMPARATOR,
                TripComparator.DISTANCE_COMPARATOR_REVERSE)) {
            // Twin equals thirsty in date, time, km and litres and differs only in its number, so
            // every comparator must return 0. Collections.sort is stable and then keeps input
            // order.
            assertEquals(0, comparator.compare(thirsty, twin));
        }
    }
}
