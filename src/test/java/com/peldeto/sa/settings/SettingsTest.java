/*
 * Robolectric tests that drive the Settings preference screen through its rows and dialogs, then
 * check what the rest of the app reads back: unit conversions, started activities, the exported
 * trips file and the activation popup. Before each test, runTheService resets the app through
 * TestApp and starts SmartAppService, so Settings has a running service to bind to. The helpers
 * tap, confirm and choose find a row by its preference key in the list adapter, click it and drain
 * the main looper, so dialogs and listeners have run before any assertion. The state the tests
 * check lives in the app's shared preferences and trip database.
 */
package com.peldeto.sa.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.TestApp;
import com.peldeto.sa.activities.TutorialActivity;
import com.peldeto.sa.startup.VinScreen;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used as the context for preference reads, string lookups and
     * the content resolver.
     */
    private Application app;
    /**
     * The started service, which the activation test uses to push a status as the car would.
     */
    private SmartAppService service;

    /** The app runs SmartAppService; Settings binds to it (flag 0) when it starts. */
    @Before
    public void runTheService() {
        app = RuntimeEnvironment.getApplication();
        TestApp.reset();
        service = TestApp.startService();
    }

    private static Settings open() {
        // setup() runs create, start and resume, and idling the main looper then runs the work
        // those steps posted before the screen is handed back.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Taps the row of the preference; returns the dialog it opens, if any. */
    private static AlertDialog tap(Settings settings, String key) {
        ListAdapter adapter = settings.getListView().getAdapter();
        // Every adapter item is cast to Preference, so the list must hold only preferences; if no
        // key matches, nothing is clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                settings.getListView().performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        // This is the most recent dialog of the test, so a row that opens none, such as the
        // tutorial row, yields an earlier dialog or null.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row, then the dialog's OK. */
    private static void confirm(Settings settings, String key) {
        // Throws a NullPointerException when the row opened no dialog; idling afterwards lets the
        // OK handler's posted work finish.
        tap(settings, key).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of the list preference, then its n-th choice. */
    private static void choose(Settings settings, String key, int n) {
        // n is a zero-based entry index, so 1 picks the second entry (Miles, Gallons, mpg in the
        // units test).
        shadowOf(tap(settings, key)).clickOnItem(n);
        ShadowLooper.idleMainLooper();
    }

    /** The value shown on the row of the preference. */
    private static String shown(Settings settings, String key) {
        ListAdapter adapter = settings.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // A null convertView makes the adapter build and bind a fresh row, so the text
                // reflects the current preference value.
                View row = adapter.getView(i, null, settings.getListView());
                return ((TextView) row.findViewById(R.id.settings_current_value)).getText().toString();
            }
        }
        // Returned when no row carries the key.
        return null;
    }

    /** Left open: closing a ParcelFileDescriptor's stream under Robolectric needs java.io opened to it. */
    private static String read(InputStream in) throws Exception {
        // readAllBytes reads the stream to its end before the bytes are decoded as UTF-8.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void unitsChangeWhatScreensShowAndResetRestoresTheDefaults() {
        Settings settings = open();
        assertEquals("Kilometers", shown(settings, "pref_km"));

        choose(settings, "pref_km", 1);
        choose(settings, "pref_fuel", 1);
        choose(settings, "pref_conso", 1);
        assertEquals("Miles", shown(settings, "pref_km"));
        assertEquals("Gallons", shown(settings, "pref_fuel"));
        assertEquals("mpg", shown(settings, "pref_conso"));
        // what the dashboard and trips show
        assertEquals("mi", PrefUtils.getDistanceUnitAsLabelShort(app));
        // 100 km shows as 62.137 mi, a factor of about 0.62137.
        assertEquals(62.137, Utils.getValueForCurrentDistanceUnit(100, app), 0.001);
        // 10 litres is 2.1997 gallons, the 4.546-litre UK gallon.
        assertEquals(2.1997, Utils.getValueForCurrentVolumeUnit(10, app), 0.001);
        // 10 l over 100 km becomes 62.137 mi / 2.1997 gal ≈ 28.25 mpg.
        assertEquals(28.25, Utils.getValueForCurrentConsumptionUnit(10, 100, app), 0.01);

        // After the reset, conversions are the identity again: 10 stays 10.0 for both volume and
        // consumption.
        confirm(settings, "pref_reset_units");
        assertEquals("Kilometers", shown(settings, "pref_km"));
        assertEquals("l/100 km", shown(settings, "pref_conso"));
        assertEquals("km", PrefUtils.getDistanceUnitAsLabelShort(app));
        assertEquals(10.0, Utils.getValueForCurrentVolumeUnit(10, app), 0);
        assertEquals(10.0, Utils.getValueForCurrentConsumptionUnit(10, 100, app), 0);
    }

    @Test
    public void showingTheUnitRowsTellsTheListOfNoChange() {
        Settings settings = open();
        // A one-element array lets the anonymous observer increment a count that the test can read
        // afterwards.
        final int[] changes = {0};
        settings.getListView().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // each change has the list lay out and bind its rows anew
        shown(settings, "pref_km");
        shown(settings, "pref_fuel");
        // Binding the unit rows must not call notifyDataSetChanged; otherwise each bind would
        // trigger a new layout and bind in a loop.
        assertEquals(0, changes[0]);
    }

    @Test
    public void systemEntriesOpenTheTutorialAndResetTheVinAndTheMapChoice() {
        // A VIN, a non-default distance unit and one trip are stored so that the VIN reset can be
        // shown to clear the VIN and trips while keeping the units.
        PrefUtils.setVin(app, "VF3ABCDEFGH123456");
        PrefUtils.setDistanceUnit(app, "1");
        DatabaseManager.getInstance(app).insertTripItem(new TripItem(3, 1500000000L, 600, 5.0, 0.4, TripFlagType.TRIP_FLAG_ALL, false));
        Settings settings = open();

        // The tutorial row starts its activity directly, without a confirmation dialog.
        tap(settings, "pref_tutorial");
        Intent tutorial = shadowOf(settings).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra(TutorialActivity.EXTRA_VIEW_FROM_SETTINGS, false));

        // no map application chosen yet, then one chosen as home
        confirm(settings, "pref_reset_map");
        // With no preferred home activity recorded, the reset only shows this toast and starts
        // nothing.
        assertEquals(app.getString(R.string.reset_map_no_preference), ShadowToast.getTextOfLatestToast());
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Records a preferred activity for the HOME filter, so the reset now has a package whose
        // details screen it can open.
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName("com.example.maps", "com.example.maps.Home"));
        confirm(settings, "pref_reset_map");
        Intent details = shadowOf(settings).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details Uri is built from the package of the preferred component.
        assertEquals(Uri.parse("package:com.example.maps"), details.getData());

        confirm(settings, "pref_reset_vin");
        Intent vin = shadowOf(settings).getNextStartedActivity();
        assertEquals(VinScreen.class.getName(), vin.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK makes VinScreen the only screen of a new task, and
        // Settings finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, vin.getFlags());
        assertTrue(settings.isFinishing());
        assertNull(PrefUtils.getVin(app));
        // The distance unit set before the VIN reset survives it.
        assertEquals("1", PrefUtils.getDistanceUnit(app));
        assertEquals(0, DatabaseManager.getInstance(app).getNumTripsStored());
    }

    @Test
    public void exportByMailAttachesTheStoredTripsAsAStreamAMailAppCanRead() throws Exception {
        PrefUtils.setVin(app, "VF3ABCDEFGH123456");
        DatabaseManager.getInstance(app).insertTripItem(new TripItem(7, 1500000000L, 2700, 12.5, 0.9, TripFlagType.TRIP_FLAG_ALL, false));
        Settings settings = open();

        confirm(settings, "pref_export");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attachment is a content Uri from the app's export file provider, so a mail app reads
        // it through a content resolver rather than a file path.
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.authority_export_file_provider), stream.getAuthority());
        assertTrue(stream.getLastPathSegment().endsWith(".trips"));

        // The file is read back through the content resolver, as the receiving app would read it.
        JSONObject trips = new JSONObject(read(app.getContentResolver().openInputStream(stream)));
        assertEquals("VF3ABCDEFGH123456", trips.getString("vin"));
        assertEquals(1, trips.getJSONArray("trips").length());
        JSONObject trip = trips.getJSONArray("trips").getJSONObject(0);
        assertEquals(7, trip.getInt("id"));
        // The stored 2700 is exported as 2700 / 60 = 45.
        assertEquals(45, trip.getInt("tme"));
        // The stored 12.5 is exported as 12.5 × 1000 = 12500.0.
        assertEquals(12500.0, trip.getDouble("dst"), 0.001);
    }

    @Test
    public void anActivationStatusFromTheServiceWhileSettingsIsOpenShowsTheActivationPopup() {
        // AsyncTasks run inline on the thread that executes them, so their results are in place
        // when the looper is next idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Settings settings = open();
        // the car reports recording deactivated (MessageManager calls this on the protocol thread)
        service.notifyActivationStatus(false);
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof ActivationPopupWindow && popup.isShowing());
        // A deactivated status stores pref_registration as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_registration", true));

        // its activate button sends the activation through the service
        popup.getContentView().findViewById(R.id.dashboard_deactivated_activated).performClick();
        // Clicking activate dismisses the popup, sets pref_registration back to true and records
        // ACTIVATION as the pending registration state.
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_registration", false));
        assertEquals(ServiceStatusPending.ACTIVATION.getServiceStatusPending(), PrefUtils.getPendingRegistrationState(app));
    }
}
