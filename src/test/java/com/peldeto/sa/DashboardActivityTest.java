/*
 * Robolectric tests of the dashboard and the screens it opens. Trips are fed in by storeTrip,
 * which writes to DatabaseManager in the shape SmartAppService stores them. setUp resets the app,
 * stores a VIN and starts the service. Each test then stores trips, starts the dashboard through
 * startDashboard and reads its views. Separate tests cover distance and consumption units,
 * connection broadcasts, trip-file import and fuel values that mean no value. The static helpers
 * read text, drawable resource ids and the gauge pointer's rotation from views.
 */
package com.peldeto.sa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldeto.sa.position.PositionActivity;
import com.peldeto.sa.protocol.TripMessage;
import com.peldeto.sa.protocol.TripProcessingResult;
import com.peldeto.sa.service.ServiceScreen;
import com.peldeto.sa.settings.Settings;
import com.peldeto.sa.startup.VinScreen;
import com.peldeto.sa.statistics.StatisticsScreen;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.trips.TripsScreen;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardActivityTest {

    /**
     * The VIN stored in setUp. The import test replaces it in the exported text to make a file
     * that belongs to another car.
     */
    static final String VIN = "VF3XXXXXXXX000001";
    private Application app;
    /**
     * The service started in setUp. Tests broadcast connection states through it, export the
     * database with it and read trips back from it.
     */
    private SmartAppService service;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        PrefUtils.setVin(app, VIN);
        service = TestApp.startService();
    }

    /** Local wall-clock seconds, as the app dates trips. */
    static long now() {
        // Adds the time zone's offset at this instant to UTC milliseconds before dividing. For
        // example, at UTC+2, 1,000,000,000,000 ms plus 7,200,000 gives 1,000,007,200 s.
        long ms = System.currentTimeMillis();
        return (ms + TimeZone.getDefault().getOffset(ms)) / 1000;
    }

    /** Stores a trip as SmartAppService.processTrip does: its TripItem, then the vehicle information. */
    static void storeTrip(long number, long start, long duration, int startHm, int endHm, int fuelMicroLitres,
                          int fuelLevel, int autonomyKm, byte[] alerts) {
        // Fills a TripMessage with the arguments plus fixed maintenance data: 1500 km and 20 days
        // to go, not passed. The TripItem is then derived from the message's converted getters, so
        // the trip row and the vehicle information come from the same values.
        TripMessage trip = new TripMessage();
        trip.setUnsignedTripNumber((int) number);
        trip.setStartDateTime(start);
        trip.setEndDateTime(start + duration);
        trip.setUnsignedStartMileage(startHm);
        trip.setUnsignedEndMileage(endHm);
        trip.setTripFuelConsumption(fuelMicroLitres);
        trip.setUnsignedFuelLevel((byte) fuelLevel);
        trip.setUnsignedFuelAutonomy((short) autonomyKm);
        trip.setUnsignedDistanceToNextMaintenance(1500);
        trip.setUnsignedDaysUntilNextMaintenance((short) 20);
        trip.setMaintenancePassed(TripMessage.MAINTENANCE_NOT_PASSED);
        trip.setMiscIndicatorsAndAlerts(alerts);
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // Distance is the mileage difference divided by 10, and fuel is micro-litres divided by
        // 1E6. For trip 1, 123250 - 123000 = 250 gives 25.0 km, and 2000000 gives 2.0 l.
        TripItem item = new TripItem(trip.getUnsignedTripNumberConverted(), trip.getStartDateTime(),
                trip.getEndDateTime() - trip.getStartDateTime(),
                (trip.getUnsignedEndMileageConverted() - trip.getUnsignedStartMileageConverted()) / 10.0,
                trip.getTripFuelConsumptionConverted() / 1E6, TripFlagType.TRIP_FLAG_ALL, false);
        // Each insert must report SUCCESS, so any rejection fails the calling test here rather
        // than later on a screen.
        assertEquals(TripProcessingResult.SUCCESS, db.insertTripItem(item));
        assertEquals(TripProcessingResult.SUCCESS, db.insertVehicleInformation(trip));
    }

    /** Two trips: 25 km with 2 l two days ago, then 45 km with 3 l in 1 h 02 min yesterday. */
    static void storeTwoTrips(int fuelLevel, int autonomyKm) {
        // Trip 1 lasts 1800 s. Trip 2 moves the mileage from 123250 to 123700, which is 45.0 km,
        // in 3725 s, shown as 1:02. Together they make 70 km and 5 l, and 5 / 70 × 100 = 7.14 is
        // shown as 7.1 l/100 km.
        storeTrip(1, now() - 2 * 86400, 1800, 123000, 123250, 2000000, 60, 500, new byte[]{0});
        storeTrip(2, now() - 86400, 3725, 123250, 123700, 3000000, fuelLevel, autonomyKm, new byte[]{2});
    }

    static DashboardActivity startDashboard(Intent intent) {
        // setup() runs the activity through create, start and resume. Idling the main looper
        // afterwards lets posted work reach the views before the test reads them.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int drawable(Activity activity, int id) {
        // Returns the resource id the drawable was created from, so tests compare R.drawable ids
        // instead of pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static float pointerAngle(Activity activity) {
        float[] m = new float[9];
        ((ImageView) activity.findViewById(R.id.stats_jauge_pointer)).getImageMatrix().getValues(m);
        // The rotation angle of the image matrix, found as atan2 of the skew-Y (sine) and scale-X
        // (cosine) entries and converted to degrees between -180 and 180. A rotation of 108
        // degrees reads back as 108.
        return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    static String clickLeadsTo(Activity activity, View view) {
        // Each call takes the next started activity off the shadow's queue, so clicks made one
        // after another are checked in order.
        view.performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void dashboardShowsTheValuesOfTheStoredTripsAndItsTilesOpenTheirScreens() throws Exception {
        storeTwoTrips(40, 432);
        DashboardActivity dashboard = startDashboard(new Intent(app, DashboardActivity.class));
        TestApp.shoot(dashboard.getWindow().getDecorView(), "dashboard-two-trips");

        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_with_trip).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_waiting_first_trip).getVisibility());
        // The defaults of the settings are stored
        assertEquals(app.getString(R.string.default_unit_distance),
                PreferenceManager.getDefaultSharedPreferences(app).getString(PrefUtils.PREF_KM, null));
        // Fuel range and gauge of the last trip
        assertEquals("432", text(dashboard, R.id.autonomy_value));
        assertEquals("km", text(dashboard, R.id.autonomy_unit));
        // 72 is 40 % of 180, matching the fuel level of 40 stored for trip 2, and the expected
        // angle is 180 - 72 = 108.
        assertEquals(180f - 72f, pointerAngle(dashboard), 0.01f);
        assertEquals(R.drawable.dashboard_stats_jauge, drawable(dashboard, R.id.stats_jauge));
        // Consumption of the week: 5 l over 70 km
        assertEquals("7.1", text(dashboard, R.id.conso_value));
        assertEquals("l/100 km", text(dashboard, R.id.litre_cent));
        assertEquals("Last week", text(dashboard, R.id.conso_period));
        // Odometer 12370 km, last trip 45 km in 1 h 02
        int[] digits = {R.id.first_number, R.id.second_number, R.id.third_number, R.id.fourth_number,
                R.id.fifth_number, R.id.sixth_number};
        // The six-digit counter shows 12370 km as 012370, most significant digit first. The value
        // is 123700 / 10, taken from trip 2's end mileage.
        int[] expected = {R.drawable.dashboard_km_counter_0, R.drawable.dashboard_km_counter_1,
                R.drawable.dashboard_km_counter_2, R.drawable.dashboard_km_counter_3,
                R.drawable.dashboard_km_counter_7, R.drawable.dashboard_km_counter_0};
        for (int i = 0; i < digits.length; i++) {
            assertEquals(expected[i], drawable(dashboard, digits[i]));
        }
        assertEquals("45.0", text(dashboard, R.id.trips_distance));
        assertEquals("km", text(dashboard, R.id.tile_trips_distance_unit));
        assertEquals("1:02", text(dashboard, R.id.trips_time));
        assertEquals("h", text(dashboard, R.id.tile_trips_time_unit));
        // Next service and the active alert's section
        LinearLayout service = (LinearLayout) dashboard.findViewById(R.id.tile_service_main_layout);
        String revision = text(dashboard, R.id.tiles_service_revision_info);
        // Only the start of the text is checked. The 1,500 km come from storeTrip, and the date
        // that follows depends on the current day.
        assertTrue(revision, revision.startsWith("In 1,500 km or before "));
        assertEquals("Alert", ((TextView) service.getChildAt(1)).getText().toString());

        // Tiles, header and tabs
        assertEquals(TripsScreen.class.getName(), clickLeadsTo(dashboard, dashboard.findViewById(R.id.tile_trips)));
        // Each click must start the named activity, and clickLeadsTo consumes it from the queue so
        // the next click is checked alone.
        assertEquals(StatisticsScreen.class.getName(), clickLeadsTo(dashboard, dashboard.findViewById(R.id.tile_statistics)));
        assertEquals(ServiceScreen.class.getName(), clickLeadsTo(dashboard, service));
        assertEquals(Settings.class.getName(), clickLeadsTo(dashboard, dashboard.findViewById(R.id.button_header_settings)));
        // The tabs are checked in their on-screen order. The home tab starts DashboardActivity
        // itself.
        int[] tabs = {R.id.button_stats, R.id.button_trips, R.id.button_home, R.id.button_position, R.id.button_services};
        Class<?>[] screens = {StatisticsScreen.class, TripsScreen.class, DashboardActivity.class,
                PositionActivity.class, ServiceScreen.class};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(screens[i].getName(), clickLeadsTo(dashboard, dashboard.findViewById(tabs[i])));
        }
        // The position tile opens a find-car dialog instead of starting an activity.
        dashboard.findViewById(R.id.tile_position_car).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.find_car), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void withoutTripsTheWaitingLayoutShowsItsTwoButtons() throws Exception {
        DashboardActivity dashboard = startDashboard(new Intent(app, DashboardActivity.class));
        TestApp.shoot(dashboard.getWindow().getDecorView(), "dashboard-waiting");

        // With no stored trip, the waiting layout replaces both the tiles and the navigation bar.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_waiting_first_trip).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_with_trip).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(VinScreen.class.getName(), clickLeadsTo(dashboard, dashboard.findViewById(R.id.button_change_vin)));
        // Continue without a connected car: the tiles, with zeros
        dashboard.findViewById(R.id.button_continue).performClick();
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_waiting_first_trip).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_disconnected).getVisibility());
        // With no trip to read, the tiles show 0.
        assertEquals("0", text(dashboard, R.id.autonomy_value));
        assertEquals("0", text(dashboard, R.id.trips_distance));
    }

    @Test
    public void connectedScreenOpensOnStateConnectedAndClosesOnStateDisconnected() throws Exception {
        // A fuel level of 20 makes the connected screen's fuel image use drawable level 0.
        storeTwoTrips(20, 432);
        DashboardActivity dashboard = startDashboard(new Intent(app, DashboardActivity.class));

        // The state broadcast reaches the dashboard through the main looper. After idling, the
        // dashboard must have started ConnectedActivity.
        service.broadcastConnexionState(true);
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is built into a real activity so that its own views can be read.
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        TestApp.shoot(connected.getWindow().getDecorView(), "connected");
        assertEquals("7.1", text(connected, R.id.conso_value_reduced));
        assertEquals("Last week", text(connected, R.id.conso_period_reduced));
        // 20 % of fuel: the low level
        assertEquals(0, ((ImageView) connected.findViewById(R.id.autonomy)).getDrawable().getLevel());

        // A disconnection broadcast must make the connected screen finish itself.
        service.broadcastConnexionState(false);
        ShadowLooper.idleMainLooper();
        assertTrue(connected.isFinishing());
    }

    @Test
    public void anExportedFileOpenedOnAFreshInstallShowsItsTripsAndAnotherVinIsRefused() throws Exception {
        storeTwoTrips(40, 432);
        // The service writes the export into the cache dir and returns its file name. The file's
        // text is kept to build both import files below.
        String exported = new String(java.nio.file.Files.readAllBytes(
                new File(app.getCacheDir(), service.exportDatabaseInCache()).toPath()), "UTF-8");
        // Fresh install: same VIN entered, terms accepted, no trip
        DatabaseManager.getInstance(app).clearDataBase();
        DatabaseManager.getInstance(app).insertCguValidation();
        PrefUtils.setNewSeen(app, true);

        // A file of another car is refused with the code's message
        DashboardActivity dashboard = startDashboard(new Intent(app, DashboardActivity.class)
                .putExtra(Utils.FILE_URI, tripsFile("other.trips", exported.replace(VIN, "VF3XXXXXXXX000002"))));
        // The FILE_URI extra makes the dashboard ask whether to import. The copy with the other
        // VIN must then be refused with the import_vin_ko toast and store no trip.
        confirmImport();
        assertEquals(app.getString(R.string.import_vin_ko), ShadowToast.getTextOfLatestToast());
        assertTrue(service.getAllTripItems(false).isEmpty());

        // The car's own file, opened with the app: the splash passes it on to the dashboard
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(tripsFile("mine.trips", exported),
                "application/x-trips");
        // Resolving the ACTION_VIEW intent with its MIME type picks the activity the manifest
        // registers for trip files, which is then built with that same intent.
        ComponentName opener = view.resolveActivity(app.getPackageManager());
        Activity splash = Robolectric.buildActivity(Class.forName(opener.getClassName()).asSubclass(Activity.class),
                view).setup().get();
        // The activity moves on after a delay, so the test sleeps in real time and idles the
        // looper before reading the intent it started for the dashboard.
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        dashboard = startDashboard(shadowOf(splash).getNextStartedActivity());
        // The file has not been read yet, so the dashboard still waits for a first trip until
        // Import is confirmed.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_waiting_first_trip).getVisibility());
        confirmImport();
        TestApp.shoot(dashboard.getWindow().getDecorView(), "dashboard-imported");
        assertEquals(2, service.getAllTripItems(false).size());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_with_trip).getVisibility());
        assertEquals("45.0", text(dashboard, R.id.trips_distance));
        assertEquals("432", text(dashboard, R.id.autonomy_value));
        // The digit 7 of 012370 shows that the import restored the vehicle information as well as
        // the two trips.
        assertEquals(R.drawable.dashboard_km_counter_7, drawable(dashboard, R.id.fifth_number));
    }

    @Test
    public void tilesFollowTheDistanceAndConsumptionUnits() throws Exception {
        // Setting the English unit for both distance and consumption switches the tiles to miles
        // and miles per gallon.
        PrefUtils.setDistanceUnit(app, app.getString(R.string.unit_english));
        PrefUtils.setConsumptionUnit(app, app.getString(R.string.unit_english));
        storeTwoTrips(40, 432);
        DashboardActivity dashboard = startDashboard(new Intent(app, DashboardActivity.class));

        // 432 km / 1.609344 = 268.4 mi. Trip 2's 45 km give 27.96 mi, which is shown as 28.0.
        assertEquals("268.4", text(dashboard, R.id.autonomy_value));
        assertEquals("mi", text(dashboard, R.id.autonomy_unit));
        assertEquals("28.0", text(dashboard, R.id.trips_distance));
        assertEquals("mi", text(dashboard, R.id.tile_trips_distance_unit));
        // 12370 km are 7686 miles
        assertEquals(R.drawable.dashboard_km_counter_7, drawable(dashboard, R.id.third_number));
        assertEquals(R.drawable.dashboard_km_counter_6, drawable(dashboard, R.id.sixth_number));
        // 70 km (43.5 mi) on 5 l (1.1 gal)
        assertEquals("39.5", text(dashboard, R.id.conso_value));
        assertEquals("mpg", text(dashboard, R.id.litre_cent));
    }

    @Test
    public void fuelRangeOf0xFFFFAndFuelLevelOf255MeanNoValue() throws Exception {
        // Both values go into trip 2, the last trip, which is the trip the range and the gauge
        // read.
        storeTwoTrips(255, 0xFFFF);
        DashboardActivity dashboard = startDashboard(new Intent(app, DashboardActivity.class));
        // The pointer is compared by its absolute angle, because atan2 can return a half turn as
        // either 180 or -180.
        assertEquals("-", text(dashboard, R.id.autonomy_value));
        // An empty tank: pointer down to the left and the alert gauge
        assertEquals(180f, Math.abs(pointerAngle(dashboard)), 0.01f);
        assertEquals(R.drawable.dashboard_stats_jauge_alert, drawable(dashboard, R.id.stats_jauge));

        service.broadcastConnexionState(true);
        // The connected screen is built here without an intent and reads the stored trip itself. A
        // fuel level of 255 must give it drawable level 0.
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ImageView) connected.findViewById(R.id.autonomy)).getDrawable().getLevel());
    }

    private android.net.Uri tripsFile(String name, String content) throws Exception {
        // The content is written as UTF-8 under the app's files dir, and its file URI is what the
        // dashboard is given to import.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return android.net.Uri.fromFile(file);
    }

    /** Presses Import in the dashboard's question and waits for the file to be read. */
    private static void confirmImport() throws Exception {
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.confirm_import_trips),
                shadowOf(question).getMessage().toString());
        // Only the positive button starts the import.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click reaches the dashboard through the main looper; the file is then read
        // off the main thread behind a progress dialog
        ShadowLooper.idleMainLooper();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog found after idling must be a new one, the progress dialog, and not the
        // question.
        assertTrue(progress != question);
        // Polls at most 100 times with 100 ms sleeps, about 10 s, and idles the looper each time
        // so that the end of the read can close the progress dialog.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(!progress.isShowing());
    }
}
