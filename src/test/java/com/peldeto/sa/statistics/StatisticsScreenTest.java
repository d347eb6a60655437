/*
 * Robolectric tests with native graphics for StatisticsScreen: its totals and consumption tiles,
 * the graph points for each period, the favourite filter, and where GraphView draws its axis and
 * scale. Before each test, seven trips are stored at noon from 500 to 2 days back, and trips 1 and
 * 7 are flagged as favourites through the service. choose opens the period popup and clicks a row,
 * and points copies GraphView's static point list. midnight() is shared with StatisticsRulesTest,
 * so both classes build trip dates the same way.
 */
package com.peldeto.sa.statistics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppApplication;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.peldeto.sa.TestApp.shoot;
import static com.peldeto.sa.trips.TripsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsScreenTest {

    private StatisticsScreen screen;

    /** Today's midnight in the seconds of the trips' dates (local wall clock), as the screen computes it. */
    static long midnight() {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The offset is taken at the current instant, not at midnight, so on a day when the offset
        // changes the result is shifted by that change.
        return (day.getTimeInMillis() + TimeZone.getDefault().getOffset(now.getTimeInMillis())) / 1000L;
    }

    /** A trip at noon, days ago. */
    private static TripItem trip(long number, int daysAgo, double km, double litres) {
        // 43200 s after midnight is noon, and each trip lasts 1800 s.
        return store(number, midnight() - daysAgo * 86400L + 43200L, 1800, km, litres);
    }

    @Before
    public void tripsOverSeveralWeeks() {
        SmartAppService service = startService();
        // Consumptions in l/100 km: trip 1 is 5, 2 is 8, 3 is 5, 4 is 7, 5 is 6, 6 is 8 and 7 is
        // 5.
        TripItem favourite = trip(1, 500, 80, 4.0);
        trip(2, 300, 60, 4.8);
        trip(3, 150, 40, 2.0);
        trip(4, 60, 100, 7.0);
        trip(5, 20, 50, 3.0);
        trip(6, 5, 30, 2.4);
        TripItem recent = trip(7, 2, 20, 1.0);
        for (TripItem trip : new TripItem[] {favourite, recent}) {
            trip.setTripFlagType(TripFlagType.TRIP_FLAG_1);
            // The flag change is saved through the service so the screen's queries see it.
            service.updateTripItem(trip);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void choose(int period) throws Exception {
        screen.findViewById(R.id.statistics_button).performClick();
        settle();
        ListView periods = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.statistic_popup_list);
        if (period == 1) {
            shoot(periods.getRootView(), "statistics-periods");
        }
        // The row position is the index of the period in the popup list; index 0 is the week.
        periods.performItemClick(null, period, period);
        settle();
    }

    /** The graph's points, one per interval, y -1 where no trip fell. */
    private static List<PointF> points() {
        // The list is copied so a later redraw cannot change what the test compares.
        return new ArrayList<PointF>(ReflectionHelpers.<List<PointF>>getStaticField(GraphView.class, "listPoints"));
    }

    @Test
    public void totalsAndGraphForEachPeriodAndFavourite() throws Exception {
        screen = Robolectric.buildActivity(StatisticsScreen.class).setup().get();
        settle();
        assertEquals("Last week", text(R.id.statistic_button_text));
        // week: trips of 5 and 2 days ago, 3.4 l over 50 km, averaged over the distance
        assertEquals("3.4", text(R.id.tile_label_total_value));
        assertEquals("l", text(R.id.tile_label_total_value_unit));
        // 3.4 l / 50 km × 100 = 6.8.
        assertEquals("6.8", text(R.id.tile_value_conso));
        assertEquals("l/100 km", text(R.id.tile_unit_conso));
        List<PointF> week = points();
        assertEquals(7, week.size());
        for (int i = 0; i < 7; i++) {
            // Index i is 6 − days ago, so the trips of 5 and 2 days ago sit at indexes 1 and 4;
            // other days are -1.
            assertEquals("day " + i, i == 1 || i == 4, week.get(i).y != -1);
        }
        // 8 l/100 km (5 days ago) is drawn higher than 5 l/100 km (2 days ago)
        assertTrue(week.get(1).y < week.get(4).y);
        shoot(screen.getWindow().getDecorView(), "statistics-week");

        // Cumulative totals are 6.4 l over 100 km, 13.4 over 200, 15.4 over 240 (6.42), 20.2 over
        // 300 (6.73) and 24.2 over 380 (6.37).
        String[][] periods = {
                {"Last month", "6.4", "6.4"}, {"Last 3 months", "13.4", "6.7"}, {"Last 6 months", "15.4", "6.4"},
                {"Last year", "20.2", "6.7"}, {"Since the first trip", "24.2", "6.4"}};
        for (int period = 1; period <= 5; period++) {
            choose(period);
            assertEquals(periods[period - 1][0], text(R.id.statistic_button_text));
            assertEquals(periods[period - 1][1], text(R.id.tile_label_total_value));
            assertEquals(periods[period - 1][2], text(R.id.tile_value_conso));
            // Every period longer than a week is drawn with 10 points.
            assertEquals(10, points().size());
        }
        SmartAppApplication app = (SmartAppApplication) RuntimeEnvironment.getApplication();
        // The last period chosen is kept on the application.
        assertEquals(StatisticPeriod.MORE_THAN_ONE_YEAR, app.getStatsPeriod());
        shoot(screen.getWindow().getDecorView(), "statistics-always");

        // a favourite: only its trips; then one without trips: the "no information" text
        screen.findViewById(R.id.trips_tab_flag_1_bg).performClick();
        settle();
        assertEquals(TripFlagType.TRIP_FLAG_1, app.getStatsFlagType());
        // Favourites 1 and 7 have 4 + 1 = 5 l over 80 + 20 = 100 km, so the average is 5 l/100 km.
        assertEquals("5", text(R.id.tile_label_total_value));
        assertEquals("5", text(R.id.tile_value_conso));
        assertEquals(View.GONE, screen.findViewById(R.id.statistic_no_information).getVisibility());
        // The back bar leaves the favourite view before the second tab is chosen.
        screen.findViewById(R.id.trips_bar_back).performClick();
        screen.findViewById(R.id.trips_tab_flag_2_bg).performClick();
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.statistic_no_information).getVisibility());
        // No trip carries the second flag, so the total reads 0.
        assertEquals("0", text(R.id.tile_label_total_value));
    }

    @Test
    public void aTripWithoutFuelLiesOnTheLowerEdgeAndTheScaleReadsThePoints() throws Exception {
        // this week: 8 l/100 km 5 days ago, no fuel 3 days ago, 5 l/100 km 2 days ago
        trip(8, 3, 20, 0.0);
        screen = Robolectric.buildActivity(StatisticsScreen.class).setup().get();
        settle();
        final List<Float> horizontal = new ArrayList<Float>();
        final List<String> scale = new ArrayList<String>();
        GraphView graph = screen.findViewById(R.id.Graph);
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                // Only horizontal lines are recorded: the x axis and the scale ticks.
                if (startY == stopY) {
                    horizontal.add(startY);
                }
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Matches labels such as "9.0", which are scale values and not "dd/MM" dates.
                if (text.matches("\\d+\\.\\d")) {
                    scale.add(text);
                }
            }
        });
        List<PointF> week = points();
        // the x axis is drawn first, then a tick for each value of the scale
        assertEquals(horizontal.get(0), week.get(3).y, 0.5f);
        // a value of the scale is drawn at the height of a point of that value
        assertEquals(List.of("9.0", "6.0", "3.0"), scale);
        for (int i = 0; i < scale.size(); i++) {
            double value = Double.parseDouble(scale.get(i));
            assertEquals(scale.get(i), week.get(4).y + (value - 5) * (week.get(1).y - week.get(4).y) / 3,
                    horizontal.get(i + 1), 1.0);
        }
    }
}
