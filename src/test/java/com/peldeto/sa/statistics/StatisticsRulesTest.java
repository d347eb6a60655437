/*
 * Robolectric tests of the statistics rules: where each StatisticPeriod starts and ends, how many
 * daily graph points a since-the-first-trip view has, and which dates label the graph in a zone
 * behind UTC. Trips are stored through the TripsTestHelper functions startService, store and
 * settle. Their dates are seconds on the local wall clock, meaning UTC milliseconds plus the zone
 * offset divided by 1000, as in midnight() from StatisticsScreenTest.
 * StatisticsHelper.getRelevantTrips is queried directly for boundaries, while the screen tests
 * read GraphView's static point list or the text it draws.
 */
package com.peldeto.sa.statistics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.peldeto.sa.statistics.StatisticsScreenTest.midnight;
import static com.peldeto.sa.trips.TripsTestHelper.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatisticsRulesTest {

    /**
     * Sorting makes the comparison independent of the order in which trips are returned.
     */
    private static List<Long> numbers(List<TripItem> trips) {
        List<Long> numbers = new ArrayList<Long>();
        for (TripItem trip : trips) {
            numbers.add(trip.getTripNumber());
        }
        Collections.sort(numbers);
        return numbers;
    }

    @Test
    public void eachPeriodStartsItsDaysBeforeTodaysMidnightAndEndsNow() {
        SmartAppService service = startService();
        long midnight = midnight();
        // Days before today's midnight at which the first five periods start, in declaration
        // order; for the week, 6 days back plus today makes 7 days.
        long[] starts = {6, 30, 90, 180, 365};
        // newest first, so that no trip starts within the one before it (that would merge them)
        long now = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000L;
        // A trip that starts an hour in the future must fall in no period, even the open-ended
        // one.
        store(99, now + 3600, 600, 5, 0.5);
        for (int i = 0; i < starts.length; i++) {
            // Trip 10i+1 starts exactly on period i's first second and is included; trip 10i+2
            // starts one second earlier and first appears in period i+1. For example, the week
            // holds only trip 1, while the month holds 1, 2 and 11.
            store(10 * i + 1, midnight - starts[i] * 86400L, 600, 5, 0.5);
            store(10 * i + 2, midnight - starts[i] * 86400L - 1, 600, 5, 0.5);
        }
        StatisticPeriod[] periods = StatisticPeriod.values();
        List<Long> expected = new ArrayList<Long>();
        for (int i = 0; i < starts.length; i++) {
            expected.add(10L * i + 1);
            Collections.sort(expected);
            assertEquals(periods[i].name(), expected,
                    numbers(StatisticsHelper.getRelevantTrips(service, periods[i], TripFlagType.TRIP_FLAG_ALL)));
            // Added after the check, so every longer period expects it.
            expected.add(10L * i + 2);
        }
        Collections.sort(expected);
        // All ten boundary trips are expected here, but not trip 99.
        assertEquals(expected, numbers(StatisticsHelper.getRelevantTrips(service,
                StatisticPeriod.MORE_THAN_ONE_YEAR, TripFlagType.TRIP_FLAG_ALL)));
    }

    @Test
    public void sinceTheFirstTripCountsDailyPointsBackToTheOldestTrip() {
        startService();
        long now = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000L;
        store(2, now - 3600, 600, 10, 0.5);
        ((com.peldeto.sa.SmartAppApplication) RuntimeEnvironment.getApplication())
                .setStatsPeriod(StatisticPeriod.MORE_THAN_ONE_YEAR);
        ActivityController<StatisticsScreen> controller = Robolectric.buildActivity(StatisticsScreen.class).setup();
        StatisticsScreen screen = controller.get();
        settle();
        // a first trip within the last day: still two points
        assertEquals(2, ReflectionHelpers.<List<?>>getStaticField(GraphView.class, "listPoints").size());

        // 3.5 days back: one point a day, 4; and the average of the whole period, in the user's units
        // (changed in the settings, then back to this screen)
        store(1, now - 3 * 86400 - 43200, 600, 90, 4.5);
        PrefUtils.setConsumptionUnit(screen, screen.getString(R.string.unit_english));
        PrefUtils.setVolumeUnit(screen, screen.getString(R.string.unit_english));
        // A pause, stop, restart and resume cycle makes the screen reload with the new units, as
        // it would on return from Settings.
        controller.pause().stop().restart().start().resume();
        settle();
        assertEquals(4, ReflectionHelpers.<List<?>>getStaticField(GraphView.class, "listPoints").size());
        // 5 l over 100 km: 1.1 UK gallons, 56.5 mpg
        assertEquals("1.1", ((TextView) screen.findViewById(R.id.tile_label_total_value)).getText().toString());
        assertEquals("gal", ((TextView) screen.findViewById(R.id.tile_label_total_value_unit)).getText().toString());
        assertEquals("56.5", ((TextView) screen.findViewById(R.id.tile_value_conso)).getText().toString());
        assertEquals("mpg", ((TextView) screen.findViewById(R.id.tile_unit_conso)).getText().toString());
    }

    @Test
    public void graphDatesAreTheTripsDaysInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // New York is behind UTC, so local-clock seconds differ from UTC seconds; the finally
        // block restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            startService();
            store(1, midnight() - 2 * 86400L + 43200L, 600, 10, 0.5);
            StatisticsScreen screen = Robolectric.buildActivity(StatisticsScreen.class).setup().get();
            settle();
            GraphView graph = screen.findViewById(R.id.Graph);
            final List<String> dates = new ArrayList<String>();
            // The canvas subclass draws nothing and records only texts containing "/", which are
            // the date labels.
            graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    if (text.contains("/")) {
                        dates.add(text);
                    }
                }
            });
            // the week's last point is today, here
            assertEquals(7, dates.size());
            // The last label is today's date formatted in the default zone.
            assertEquals(new SimpleDateFormat("dd/MM").format(new Date()), dates.get(6));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
