/*
 * Opens the trips screen under Robolectric over three stored trips, one of them flagged favourite
 * 1. It checks the order and cell texts, sorting by each column header both ways, and the
 * favourite tab with its edit bar. It also checks that a broadcast new trip appears at once and
 * that the chosen sort is kept when the screen is opened again. shown reads trip numbers in row
 * order, cell builds a fresh view for one row, and click taps a view and then settles the main
 * looper so the list is updated before the next check.
 */
package com.peldeto.sa.trips;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static com.peldeto.sa.TestApp.shoot;
import static com.peldeto.sa.trips.TripsTestHelper.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripsScreenTest {

    private TripsScreen screen;

    @Before
    public void threeStoredTrips() {
        SmartAppService service = startService();
        // oldest first: 40 km in 1 h with 2 l, 10 km in 10 min with 1 l, 25 km in 1 h 06 with 1.5 l
        store(11, 1700000000L, 3600, 40.0, 2.0);
        TripItem favourite = store(12, 1700100000L, 600, 10.0, 1.0);
        store(13, 1700200000L, 4000, 25.0, 1.5);
        // The flag is set after the insert and saved through the running service, so the stored
        // trip carries favourite 1.
        favourite.setTripFlagType(TripFlagType.TRIP_FLAG_1);
        service.updateTripItem(favourite);
    }

    private List<Long> shown() {
        ListView list = screen.findViewById(R.id.trips_list);
        List<Long> numbers = new ArrayList<Long>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            numbers.add(((TripItem) list.getAdapter().getItem(i)).getTripNumber());
        }
        return numbers;
    }

    private String cell(int row, int id) {
        ListView list = screen.findViewById(R.id.trips_list);
        // The adapter gets no view to reuse, so the texts come from the item now at that row.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    @Test
    public void listsSortsFiltersAndShowsANewTrip() throws Exception {
        // Each test builds its own screen, after @Before has stored the trips.
        screen = Robolectric.buildActivity(TripsScreen.class).setup().get();
        settle();
        shoot(screen.getWindow().getDecorView(), "trips-list");

        // newest first, each column in the user's units
        assertEquals(List.of(13L, 12L, 11L), shown());
        assertEquals("l/100 km", ((TextView) screen.findViewById(R.id.unit_text)).getText().toString());
        assertEquals("14/11", cell(2, R.id.date));
        assertEquals("Tue", cell(2, R.id.day));
        // Trip 11 uses 2 l over 40 km: 2/40 × 100 = 5 l/100 km.
        assertEquals("5", cell(2, R.id.volume));
        assertEquals("1h00", cell(2, R.id.duration));
        assertEquals("40 km", cell(2, R.id.distanceValue));
        // 4000 s is 1 h 06 min and shows as "1h06". 600 s is under an hour and shows as "10min".
        assertEquals("1h06", cell(0, R.id.duration));
        assertEquals("10min", cell(1, R.id.duration));

        // each column: a first tap sorts one way, a second tap the other way
        click(R.id.date_header);
        assertEquals(List.of(11L, 12L, 13L), shown());
        click(R.id.date_header);
        assertEquals(List.of(13L, 12L, 11L), shown());
        click(R.id.unit_header);
        // Consumption is 5 for trip 11, 10 for trip 12 and 1.5/25 × 100 = 6 for trip 13. The first
        // tap puts the highest first, the second tap the lowest.
        assertEquals(List.of(12L, 13L, 11L), shown());
        click(R.id.unit_header);
        assertEquals(List.of(11L, 13L, 12L), shown());
        click(R.id.time_header);
        // Durations are 4000, 3600 and 600 s. The first tap puts the longest first.
        assertEquals(List.of(13L, 11L, 12L), shown());
        click(R.id.time_header);
        assertEquals(List.of(12L, 11L, 13L), shown());
        click(R.id.distance_header);
        // Distances are 40, 25 and 10 km. The first tap puts the longest first.
        assertEquals(List.of(11L, 13L, 12L), shown());
        click(R.id.distance_header);
        assertEquals(List.of(12L, 13L, 11L), shown());

        // favourite tab: only its trips, and the edit bar with its label instead of the tabs
        click(R.id.trips_tab_flag_1_bg);
        // Only trip 12 carries favourite 1.
        assertEquals(List.of(12L), shown());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_trips_bar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.trips_tabs).getVisibility());
        // No label has been saved for favourite 1, so the bar shows this default title.
        assertEquals("Favourite 1", ((TextView) screen.findViewById(R.id.trips_bar_title_txt)).getText().toString());
        shoot(screen.getWindow().getDecorView(), "trips-favourite");
        // Back leaves the tab, and all three trips and the tabs return.
        click(R.id.trips_bar_back);
        assertEquals(3, shown().size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.trips_tabs).getVisibility());

        // a trip stored and broadcast by the service while the screen is open shows at once
        TripItem fourth = store(14, 1700300000L, 900, 12.0, 0.9);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(SmartAppService.ACTION_BROADCAST_NEW_TRIP).putExtra("trip", fourth));
        settle();
        assertEquals(4, shown().size());
    }

    @Test
    public void theSortingShownIsKeptWhenTheScreenOpensAgain() {
        ActivityController<TripsScreen> first = Robolectric.buildActivity(TripsScreen.class).setup();
        screen = first.get();
        settle();
        // Two taps on the consumption header put the lowest first.
        click(R.id.unit_header);
        click(R.id.unit_header);
        // lowest l/100 km first, the arrow up
        assertEquals(List.of(11L, 13L, 12L), shown());

        // another screen covers it (Android saves its state), then the trips are opened again
        first.pause().stop().saveInstanceState(new Bundle());
        screen = Robolectric.buildActivity(TripsScreen.class).setup().get();
        settle();
        // Both the header's up arrow and the lowest-first order come back.
        assertEquals(TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_UP,
                ((TripColumnsHeaderContainer) screen.findViewById(R.id.unit_header)).getColumnArrowStatus());
        assertEquals(List.of(11L, 13L, 12L), shown());
    }
}
