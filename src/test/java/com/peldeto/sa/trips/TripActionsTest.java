/*
 * Drives the trips screen under Robolectric to check the actions a trip's popup offers: changing
 * its flag, merging it with the next trip in time and deleting it. It also checks the favourite
 * label editor and a list view of popup buttons. Before each test the app is reset with its
 * service running, three trips are stored and the screen is set up. After each click, settle runs
 * the main looper so that popups, dialogs and list refreshes happen before the assertions. tap
 * finds a row by trip number, not position, because sorting, merging and deleting move rows.
 */
package com.peldeto.sa.trips;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.fonts.PeugeotCustomTextView;
import com.peldeto.sa.trips.popup.PopupButtonListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.peldeto.sa.TestApp.shoot;
import static com.peldeto.sa.trips.TripsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripActionsTest {

    /**
     * Kept so the favourite test can pause and resume this same screen and see the new label.
     */
    private ActivityController<TripsScreen> controller;
    private TripsScreen screen;

    @Before
    public void threeStoredTrips() {
        startService();
        // Arguments are number, date, duration in seconds, km and litres. 21 is oldest and 23
        // newest, so 23 is the latest trip.
        store(21, 1700000000L, 3600, 40.0, 2.0);
        store(22, 1700100000L, 600, 10.0, 1.0);
        store(23, 1700200000L, 4000, 25.0, 1.5);
        controller = Robolectric.buildActivity(TripsScreen.class).setup();
        screen = controller.get();
        // Runs pending main-looper work so the list is filled before any row is looked up.
        settle();
    }

    /** Taps the row showing the trip and returns the popup it opens. */
    private View tap(long tripNumber) {
        ListView list = screen.findViewById(R.id.trips_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TripItem) list.getAdapter().getItem(i)).getTripNumber() == tripNumber) {
                // No row view is passed, only position and id i, so the screen's click handling
                // must work without one.
                list.performItemClick(null, i, i);
                settle();
                // The popup shown most recently in the application. The assertion fails the test
                // if it is no longer open.
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                assertTrue(popup.isShowing());
                return popup.getContentView();
            }
        }
        // Reached when the current adapter holds no such trip, for example after it was merged
        // away or deleted, or filtered out by a tab.
        throw new AssertionError("trip " + tripNumber + " not listed");
    }

    /**
     * Presses the positive button of the latest alert dialog, which merge and delete show before
     * acting.
     */
    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Reads the database, not the list, so a merged-away or deleted trip gives null.
     */
    private TripItem storedTrip(long number) {
        for (TripItem trip : stored()) {
            if (trip.getTripNumber() == number) {
                return trip;
            }
        }
        return null;
    }

    @Test
    public void popupReflagsDeletesAfterConfirmationAndMergesWithTheNextTrip() throws Exception {
        // the latest trip can't be merged; an older one can, with the one after it
        assertEquals(View.GONE, tap(23).findViewById(R.id.popup_list_item2).getVisibility());
        View popup = tap(21);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_list_item2).getVisibility());
        String label = ((TextView) popup.findViewById(R.id.popupLabelDate1)).getText().toString();
        // The first label holds the trip's date and start time, then on a new line its duration
        // and distance: 3600 s shows as "1 h 00 min" and 40 km as "40.0 km".
        assertTrue(label, label.startsWith("Tuesday, November 14, 2023\n10:13"));
        assertTrue(label, label.endsWith("\n1 h 00 min, 40.0 km."));
        shoot(popup.getRootView(), "trip-popup");

        // re-flag: a tab of the popup
        popup.findViewById(R.id.trips_tab_flag_2_bg).performClick();
        settle();
        // The new flag reaches the stored trip, not only the popup.
        assertEquals(TripFlagType.TRIP_FLAG_2, storedTrip(21).getTripFlagType());

        // merge 21 with 22, the next trip in time: 21 keeps its date and number and adds 22's figures
        tap(21).findViewById(R.id.popup_list_item2).performClick();
        confirm();
        TripItem merged = storedTrip(21);
        assertNull(storedTrip(22));
        assertEquals(1700000000L, merged.getDate());
        // The sums add up: 3600 + 600 = 4200 s, 40 + 10 = 50 km and 2 + 1 = 3 l. The flag set on
        // 21 before the merge stays.
        assertEquals(4200, merged.getTime());
        assertEquals(50.0, merged.getDistance(), 1e-9);
        assertEquals(3.0, merged.getVolume(), 1e-9);
        assertEquals(TripFlagType.TRIP_FLAG_2, merged.getTripFlagType());
        assertTrue(merged.isMerged());
        // Two rows remain: 21, which now holds 22's figures, and 23.
        assertEquals(2, ((ListView) screen.findViewById(R.id.trips_list)).getAdapter().getCount());

        // delete: nothing happens until it is confirmed
        tap(23).findViewById(R.id.popup_list_item).performClick();
        // The negative button cancels, so trip 23 must still be stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNotNull(storedTrip(23));
        tap(23).findViewById(R.id.popup_list_item).performClick();
        confirm();
        assertNull(storedTrip(23));
        // Only trip 21 is left, both in the store and in the list.
        assertEquals(1, stored().size());
        assertEquals(1, ((ListView) screen.findViewById(R.id.trips_list)).getAdapter().getCount());
    }

    @Test
    public void favouriteLabelNeedsBothFieldsAndShowsInTheEditBar() throws Exception {
        // Tab 3 is a favourite tab, so the edit bar and its icon are shown.
        screen.findViewById(R.id.trips_tab_flag_3_bg).performClick();
        settle();
        screen.findViewById(R.id.trips_bar_edit_icon).performClick();
        // The editor is built from the very intent the screen started, so it gets whatever extras
        // the screen put in it.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditFavoriteTripLabelActivity.class.getName(), intent.getComponent().getClassName());
        EditFavoriteTripLabelActivity edit = Robolectric.buildActivity(EditFavoriteTripLabelActivity.class, intent)
                .setup().get();
        shoot(edit.getWindow().getDecorView(), "favourite-label");

        // one field only: the form's alert, nothing stored
        ((EditText) edit.findViewById(R.id.depart_input_text)).setText("Home");
        edit.findViewById(R.id.validate_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(edit.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(edit);
        // With only one field filled, the form alerts and no start label is saved.
        assertFalse(prefs.contains(EditFavoriteTripLabelActivity.DEPART_FLAG3));

        ((EditText) edit.findViewById(R.id.destination_input_text)).setText("Work");
        edit.findViewById(R.id.validate_button).performClick();
        // With both fields filled, the editor saves both and finishes.
        assertTrue(edit.isFinishing());
        assertEquals("Home", prefs.getString(EditFavoriteTripLabelActivity.DEPART_FLAG3, null));
        assertEquals("Work", prefs.getString(EditFavoriteTripLabelActivity.DESTINATION_FLAG3, null));

        // back on the trips: the edit bar and the tab show the label
        controller.pause().resume();
        // The label is the two fields joined by a hyphen: "Home" and "Work" give "Home-Work".
        assertEquals("Home-Work", ((TextView) screen.findViewById(R.id.trips_bar_title_txt)).getText().toString());
        assertEquals("Home-Work", ((TextView) screen.findViewById(R.id.text_traject3)).getText().toString());
    }

    @Test
    public void mergeRules() {
        // only sorted by date, on all trips, and not on the latest trip
        screen.findViewById(R.id.distance_header).performClick();
        settle();
        assertEquals(View.GONE, tap(21).findViewById(R.id.popup_list_item2).getVisibility());
        // Two date taps after the distance sort leave the list in date order, oldest first, as the
        // next block relies on. Trip 23 is still the latest trip.
        screen.findViewById(R.id.date_header).performClick();
        screen.findViewById(R.id.date_header).performClick();
        settle();
        assertEquals(View.GONE, tap(23).findViewById(R.id.popup_list_item2).getVisibility());

        // oldest first: the next trip is the row below; a trip without favourite takes the next one's
        View popup = tap(22);
        // Only 22 gets favourite 3. 21 has none, so after the merge 21 takes 22's flag.
        popup.findViewById(R.id.trips_tab_flag_3_bg).performClick();
        settle();
        tap(21).findViewById(R.id.popup_list_item2).performClick();
        confirm();
        TripItem merged = storedTrip(21);
        assertNull(storedTrip(22));
        assertEquals(TripFlagType.TRIP_FLAG_3, merged.getTripFlagType());
        assertEquals(1700000000L, merged.getDate());
        // Same partner and same sum as in newest-first order, so the order of the rows does not
        // change which trip is merged.
        assertEquals(4200, merged.getTime());

        // the merged trip is marked in the list
        ListView list = screen.findViewById(R.id.trips_list);
        // With oldest first, row 0 is the merged trip 21.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.trip_combine).getVisibility());

        // in a favourite tab, no merge
        screen.findViewById(R.id.trips_tab_flag_3_bg).performClick();
        settle();
        // Trip 21 now carries favourite 3, so it is listed in that tab, yet merge stays hidden
        // there.
        assertEquals(View.GONE, tap(21).findViewById(R.id.popup_list_item2).getVisibility());
    }

    @Test
    public void aListOfPopupButtonsShowsEachButtonAsARow() {
        // Built directly, with no attribute set, instead of being inflated from a layout.
        PopupButtonListView buttons = new PopupButtonListView(screen, null);
        PeugeotCustomTextView delete = new PeugeotCustomTextView(screen, null);
        delete.setText(R.string.delete_trip);
        // as the layout inflater adds a child declared in the list
        buttons.addView(delete, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 88));
        // A full pass at exactly 320 by 200 px, so the result depends on no parent. After it, the
        // added button must still be the first child.
        buttons.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        buttons.layout(0, 0, 320, 200);
        assertSame(delete, buttons.getChildAt(0));
    }
}
