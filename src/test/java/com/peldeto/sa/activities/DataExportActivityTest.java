/*
 * Walks DataExportActivity through its three steps and checks the trips that DataExtractionService
 * sends to the companion app. Trips go into the database directly, or through TestApp.store, which
 * also stores the car's vehicle data from a trip message. The package manager shadow makes the
 * companion installed, and pause then resume makes the screen choose its step again. The
 * extraction finishes asynchronously, so each test polls PrefUtils.isTripExportDone before reading
 * the import broadcasts, whose JSON may be split over several parts.
 */
package com.peldeto.sa.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.DataExtractionService;
import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.TestApp;
import com.peldeto.sa.headunit.HeadUnit;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.utils.PrefUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataExportActivityTest {

    private static final String COMPANION = "com.peldeto.mym.mypeugeot";

    @Test
    public void exportSendsTheStoredTripsToTheCompanionAppThenOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reset before getInstance so the database and the done flag start empty.
        TestApp.reset();
        DatabaseManager db = DatabaseManager.getInstance(app);
        db.insertTripItem(new TripItem(1, 1700000000L, 1200, 25.5, 1.8, TripFlagType.TRIP_FLAG_ALL, false));
        // The car's last trip: odometer 7078 km, no maintenance data
        TestApp.store(HeadUnit.trip(2, 1700100000L, 1700100600L, 70680, 70780, 700000));

        // Step 1: without the companion app the button leads to its store page
        ActivityController<DataExportActivity> screen = Robolectric.buildActivity(DataExportActivity.class).setup();
        assertStep(screen, R.string.title_detailed_info_step1, R.string.title_call_to_action_step1);
        screen.get().findViewById(R.id.action_button).performClick();
        // With the companion absent, the button opens its store page by package name.
        assertEquals("market://details?id=" + COMPANION, shadowOf(screen.get()).getNextStartedActivity().getDataString());

        // Step 2 once it is installed: the broadcast reaches the app's receiver, which starts the extraction
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName companionHome = new ComponentName(COMPANION, COMPANION + ".Home");
        packageManager.addActivityIfNotPresent(companionHome);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(companionHome, launcher);
        // Pausing and resuming makes the screen look at what is installed again.
        screen.pause().resume();
        assertStep(screen, R.string.title_detailed_info_step2, R.string.title_call_to_action_step2);
        screen.get().findViewById(R.id.action_button).performClick();
        // Delivers the broadcast to the app's receiver, which starts the extraction and shows the
        // progress overlay.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.progress_overlay).getVisibility());
        // Robolectric only records started services, so the test builds the extraction service
        // itself from the recorded intent.
        Intent extraction = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> DataExtractionService.class.getName().equals(i.getComponent().getClassName()))
                .findFirst().get();
        Robolectric.buildService(DataExtractionService.class, extraction).create().startCommand(0, 1);
        // Polls up to 100 times 50 ms for the export to finish.
        for (int i = 0; i < 100 && !PrefUtils.isTripExportDone(app); i++) {
            Thread.sleep(50);
        }
        assertTrue(PrefUtils.isTripExportDone(app));

        List<Intent> imports = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (COMPANION + ".action.IMPORT_TRIPS").equals(i.getAction()))
                .collect(Collectors.toList());
        // Two trips fit in one part, so exactly one import broadcast is sent.
        assertEquals(1, imports.size());
        Bundle extras = imports.get(0).getExtras();
        assertEquals("PEUGEOT", extras.getString("EXTRA_BRAND"));
        assertEquals(2, extras.getInt("EXTRA_TRIPS_COUNT"));
        assertEquals(1, extras.getInt("EXTRA_PARTS_COUNT"));
        // 7078 is the stored trip's end mileage, 70780, divided by ten.
        assertEquals(7078, extras.getInt("EXTRA_MILEAGE"));
        JSONArray trips = new JSONArray(extras.getString("EXTRA_TRIPS_JSON")).getJSONObject(0).getJSONArray("trips");
        assertEquals(2, trips.length());
        // Newest first: trip 2 started later than trip 1.
        assertEquals(2, trips.getJSONObject(0).getLong("id"));
        // The stored trip had no maintenance data, so it is not marked as passed.
        assertFalse(trips.getJSONObject(0).getBoolean("maintenancePassed"));
        assertEquals(1700000000L, trips.getJSONObject(1).getLong("startDateTime"));

        // Step 3 when the user is back: the button opens the companion app
        screen.pause().resume();
        assertStep(screen, R.string.title_detailed_info_step3, R.string.title_call_to_action_step3);
        screen.get().findViewById(R.id.action_button).performClick();
        assertEquals(companionHome, shadowOf(screen.get()).getNextStartedActivity().getComponent());
        // Opening the companion also finishes the export screen.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void tripsSplitIntoSeveralPartsKeepOneMileageChain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApp.reset();
        DatabaseManager db = DatabaseManager.getInstance(app);
        // one trip a day, 10 km each: too many for one part
        for (int n = 1; n < 400; n++) {
            // Trips 1 to 399, one day apart, each 10 km long.
            db.insertTripItem(new TripItem(n, 1600000000L + n * 86400L, 1200, 10, 0.8, TripFlagType.TRIP_FLAG_ALL, false));
        }
        // Trip 400 is the newest. Through store it gives the car's mileage, 70780, alongside the
        // trip.
        TestApp.store(HeadUnit.trip(400, 1600000000L + 400 * 86400L, 1600000000L + 400 * 86400L + 600, 70680, 70780, 700000));

        // Started directly without the screen; the broadcasts read below are all taken as import
        // parts.
        Robolectric.buildService(DataExtractionService.class, new Intent(app, DataExtractionService.class)).create().startCommand(0, 1);
        // Polls up to 200 times 50 ms, since 400 trips take longer than two.
        for (int i = 0; i < 200 && !PrefUtils.isTripExportDone(app); i++) {
            Thread.sleep(50);
        }
        JSONArray trips = new JSONArray();
        for (Intent part : shadowOf(app).getBroadcastIntents()) {
            JSONArray partTrips = new JSONArray(part.getStringExtra("EXTRA_TRIPS_JSON")).getJSONObject(0).getJSONArray("trips");
            for (int i = 0; i < partTrips.length(); i++) {
                trips.put(partTrips.get(i));
            }
        }
        assertTrue(shadowOf(app).getBroadcastIntents().size() > 1);
        // Joining the parts must give back every trip exactly once in count.
        assertEquals(400, trips.length());
        // newest first: each trip ends where the one after it in time starts
        for (int i = 1; i < trips.length(); i++) {
            // Each trip's start mileage must equal the end mileage of the next-older trip, which
            // follows it in the list, within 0.01. This holds across part boundaries too.
            assertEquals(trips.getJSONObject(i - 1).getDouble("startMileage"), trips.getJSONObject(i).getDouble("endMileage"), 0.01);
        }
    }

    /**
     * Checks both the detail text and the button text against the string resources of the expected
     * step.
     */
    private static void assertStep(ActivityController<DataExportActivity> screen, int info, int action) {
        assertEquals(screen.get().getString(info), ((TextView) screen.get().findViewById(R.id.detailed_info)).getText().toString());
        assertEquals(screen.get().getString(action), ((TextView) screen.get().findViewById(R.id.action_button)).getText().toString());
    }
}
