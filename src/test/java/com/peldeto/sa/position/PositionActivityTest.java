/*
 * Tests the position screen against a running service and an optional stored trip.
 * openPositionScreen resets state, starts the service, stores the trip when one is given and
 * builds the activity. confirmDialogOf clicks a section, presses the positive button of the latest
 * dialog and returns the next started activity, or null when nothing started. The tests cover the
 * texts built from the trip's end position and destination, the map and navigation intents, the
 * texts and empty results without trips, and a dialog that is gone after a recreate yet shows
 * again on a click.
 */
package com.peldeto.sa.position;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.TestApp;
import com.peldeto.sa.protocol.TripMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PositionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs SmartAppService as the screens bind to it, then opens the position screen. */
    private ActivityController<PositionActivity> openPositionScreen(TripMessage storedTrip) {
        // The trip is stored after the service starts and before the activity is built, so the
        // screen's first read can find it.
        TestApp.reset();
        TestApp.startService();
        if (storedTrip != null) {
            TestApp.store(storedTrip);
        }
        ActivityController<PositionActivity> screen = Robolectric.buildActivity(PositionActivity.class, new Intent(app, PositionActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Clicks a section of the screen and the positive button of the dialog it shows. */
    private static Intent confirmDialogOf(PositionActivity screen, int section) {
        screen.findViewById(section).performClick();
        ShadowLooper.idleMainLooper();
        // Takes the most recent dialog, so a caller reading ShadowDialog.getLatestDialog
        // afterwards gets this same one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Null when the positive button started no activity.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(PositionActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredPositionAndItsDialogsOpenTheMapAndTheNavigation() {
        TripMessage trip = new TripMessage();
        trip.setUnsignedTripNumber(1);
        trip.setStartDateTime(1700000000L);
        trip.setEndDateTime(1700000600L);
        trip.setUnsignedEndMileage(450);
        // Coordinates are integers scaled by 100000: 4885660 is shown as 48.8566 and 235220 as
        // 2.3522 in the asserted texts.
        trip.setEndPositionLatitude(4885660);
        trip.setEndPositionLongitude(235220);
        // 4574000 and 484000 give 45.74 and 4.84, shown without trailing zeros in the navigation
        // URI.
        trip.setDestinationPositionLatitude(4574000);
        trip.setDestinationPositionLongitude(484000);
        trip.setDestinationAddrText("Place Bellecour, Lyon".getBytes());
        // 32 bytes of indicators and alerts with no bit set.
        trip.setMiscIndicatorsAndAlerts(new byte[32]);
        PositionActivity screen = openPositionScreen(trip).get();

        // Only prefixes are checked, so whatever follows these lines in the text does not affect
        // the test.
        assertTrue(text(screen, R.id.text_find_car).startsWith("Latitude: 48.8566\nLongitude: 2.3522\nSaved on 11/14/2023 at 10:23"));
        assertTrue(text(screen, R.id.text_resume_navigation).startsWith("Place Bellecour, Lyon\nSaved on 11/14/2023"));

        Intent map = confirmDialogOf(screen, R.id.text_find_car);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .startsWith("My car\nLatitude: 48.8566 Longitude: 2.3522\nSaved on 11/14/2023"));
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map URI uses the same coordinates as centre and as the labelled marker, with mode=w.
        assertEquals("geo:48.8566,2.3522?mode=w&q=48.8566,2.3522(My car)", map.getDataString());
        // Navigation targets the destination coordinates, not the car's end position.
        assertEquals("google.navigation:q=45.74,4.84&mode=w", confirmDialogOf(screen, R.id.text_resume_navigation).getDataString());
    }

    @Test
    public void withoutTripsBothSectionsAreUnavailableAndTheDialogsOpenNothing() {
        PositionActivity screen = openPositionScreen(null).get();
        assertEquals("Position unavailable", text(screen, R.id.text_find_car));
        assertEquals("No destination pending", text(screen, R.id.text_resume_navigation));
        assertNull(confirmDialogOf(screen, R.id.text_find_car));
        assertNull(confirmDialogOf(screen, R.id.text_resume_navigation));
    }

    @Test
    public void aDialogShownWhenTheScreenTurnsClosesAndAClickShowsItAgain() {
        ActivityController<PositionActivity> screen = openPositionScreen(null);
        screen.get().findViewById(R.id.text_find_car).performClick();
        ShadowLooper.idleMainLooper();
        // recreate tears the activity down and rebuilds it; the find-car dialog fragment must not
        // come back under its tag.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("fragment_dialog_find_car"));
        // A click on the rebuilt screen must show a dialog again.
        screen.get().findViewById(R.id.text_find_car).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
