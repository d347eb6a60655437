package com.peldeto.sa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardActivityTest {

    static final String VIN = "VF3XXXXXXXX000001";
    private Application app;
    private SmartAppService service;

    @Before
    public void setUp() throws Exception {
        // A fresh database and dashboard mode for each test (both are static in the app)
        Field instance = DatabaseManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Utils.setDashboardMode(null);
        app = RuntimeEnvironment.getApplication();
        PrefUtils.setVin(app, VIN);
        // The application has started SmartAppService: on a device it runs, and the screens bind to it
        service = Robolectric.buildService(SmartAppService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmartAppService.class), service.onBind(new Intent()));
    }

    /** Local wall-clock seconds, as the app dates trips. */
    static long now() {
        long ms = System.currentTimeMillis();
        return (ms + TimeZone.getDefault().getOffset(ms)) / 1000;
    }

    /** Stores a trip as SmartAppService.processTrip does: its TripItem, then the vehicle information. */
    static void storeTrip(long number, long start, long duration, int startHm, int endHm, int fuelMicroLitres,
                          int fuelLevel, int autonomyKm, byte[] alerts) {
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
        TripItem item = new TripItem(trip.getUnsignedTripNumberConverted(), trip.getStartDateTime(),
                trip.getEndDateTime() - trip.getStartDateTime(),
                (trip.getUnsignedEndMileageConverted() - trip.getUnsignedStartMileageConverted()) / 10.0,
                trip.getTripFuelConsumptionConverted() / 1E6, TripFlagType.TRIP_FLAG_ALL, false);
        assertEquals(TripProcessingResult.SUCCESS, db.insertTripItem(item));
        assertEquals(TripProcessingResult.SUCCESS, db.insertVehicleInformation(trip));
    }

    /** Two trips: 25 km with 2 l two days ago, then 45 km with 3 l in 1 h 02 min yesterday. */
    static void storeTwoTrips(int fuelLevel, int autonomyKm) {
        storeTrip(1, now() - 2 * 86400, 1800, 123000, 123250, 2000000, 60, 500, new byte[]{0});
        storeTrip(2, now() - 86400, 3725, 123250, 123700, 3000000, fuelLevel, autonomyKm, new byte[]{2});
    }

    static DashboardActivity startDashboard(Intent intent) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int drawable(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static float pointerAngle(Activity activity) {
        float[] m = new float[9];
        ((ImageView) activity.findViewById(R.id.stats_jauge_pointer)).getImageMatrix().getValues(m);
        return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    static String clickLeadsTo(Activity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void dashboardShowsTheValuesOfTheStoredTripsAndItsTilesOpenTheirScreens() throws Exception {
        storeTwoTrips(40, 432);
        DashboardActivity dashboard = startDashboard(new Intent(app, DashboardActivity.class));
        shoot(dashboard, "dashboard-two-trips");

        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_with_trip).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_waiting_first_trip).getVisibility());
        // Fuel range and gauge of the last trip
        assertEquals("432", text(dashboard, R.id.autonomy_value));
        assertEquals("km", text(dashboard, R.id.autonomy_unit));
        assertEquals(180f - 72f, pointerAngle(dashboard), 0.01f);
        assertEquals(R.drawable.dashboard_stats_jauge, drawable(dashboard, R.id.stats_jauge));
        // Consumption of the week: 5 l over 70 km
        assertEquals("7.1", text(dashboard, R.id.conso_value));
        assertEquals("l/100 km", text(dashboard, R.id.litre_cent));
        assertEquals("Last 7 days", text(dashboard, R.id.conso_period));
        // Odometer 12370 km, last trip 45 km in 1 h 02
        int[] digits = {R.id.first_number, R.id.second_number, R.id.third_number, R.id.fourth_number,
                R.id.fifth_number, R.id.sixth_number};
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
        assertTrue(revision, revision.startsWith("Next inspection in 1,500 km or before "));
        assertEquals("Alert", ((TextView) service.getChildAt(1)).getText().toString());

        // Tiles, header and tabs
        assertEquals(TripsScreen.class.getName(), clickLeadsTo(dashboard, dashboard.findViewById(R.id.tile_trips)));
        assertEquals(StatisticsScreen.class.getName(), clickLeadsTo(dashboard, dashboard.findViewById(R.id.tile_statistics)));
        assertEquals(ServiceScreen.class.getName(), clickLeadsTo(dashboard, service));
        assertEquals(Settings.class.getName(), clickLeadsTo(dashboard, dashboard.findViewById(R.id.button_header_settings)));
        int[] tabs = {R.id.button_stats, R.id.button_trips, R.id.button_home, R.id.button_position, R.id.button_services};
        Class<?>[] screens = {StatisticsScreen.class, TripsScreen.class, DashboardActivity.class,
                PositionActivity.class, ServiceScreen.class};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(screens[i].getName(), clickLeadsTo(dashboard, dashboard.findViewById(tabs[i])));
        }
        dashboard.findViewById(R.id.tile_position_car).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.find_car), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void withoutTripsTheWaitingLayoutShowsItsTwoButtons() throws Exception {
        DashboardActivity dashboard = startDashboard(new Intent(app, DashboardActivity.class));
        shoot(dashboard, "dashboard-waiting");

        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_waiting_first_trip).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_with_trip).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(VinScreen.class.getName(), clickLeadsTo(dashboard, dashboard.findViewById(R.id.button_change_vin)));
        // Continue without a connected car: the tiles, with zeros
        dashboard.findViewById(R.id.button_continue).performClick();
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_waiting_first_trip).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_disconnected).getVisibility());
        assertEquals("0", text(dashboard, R.id.autonomy_value));
        assertEquals("0", text(dashboard, R.id.trips_distance));
    }

    static void shoot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
