/*
 * Tests the service screen's list rows and its static helpers. Trips built by trip carry fixed
 * mileage, position and maintenance values plus an alert bitmap. They are stored into a reset
 * database behind a running service, and the opened screen's ListView adapter is then read row by
 * row. Other tests call buildServiceString and fillAlertData directly, check that no binding
 * remains after the service disconnects and the screen stops, and check that the no-data
 * maintenance flag is stored as the screen's empty value. Some tests change the default locale,
 * and it is restored after each test.
 */
package com.peldeto.sa.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.TestApp;
import com.peldeto.sa.protocol.TripMessage;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes it, so restoreLocale can
     * put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** An empty database and the running SmartAppService, as the screens bind to it. */
    private void runService() {
        TestApp.reset();
        TestApp.startService();
    }

    /** A trip as PayloadTripDataMessage.decode builds it from the head unit's bytes. */
    private static TripMessage trip(int number, long start, int... alertIds) {
        TripMessage trip = new TripMessage();
        trip.setUnsignedTripNumber(number);
        trip.setStartDateTime(start);
        // Each trip lasts 600 s and ends with a mileage 450 above its start.
        trip.setEndDateTime(start + 600);
        trip.setUnsignedStartMileage(100000);
        trip.setUnsignedEndMileage(100450);
        trip.setEndPositionLatitude(4885660);
        trip.setEndPositionLongitude(235220);
        // 900 to the next maintenance and 30 days feed the inspection row, asserted below as "In
        // 900 km or before" a date.
        trip.setUnsignedDistanceToNextMaintenance(900);
        trip.setUnsignedDaysUntilNextMaintenance((short) 30);
        trip.setMaintenancePassed(TripMessage.MAINTENANCE_NOT_PASSED);
        byte[] misc = new byte[32];
        // Each alert id sets one bit: byte id / 8, bit id % 8. For 17 that is byte 2, bit 1; for
        // 3, byte 0, bit 3.
        for (int id : alertIds) {
            misc[id / 8] |= 1 << (id % 8);
        }
        trip.setMiscIndicatorsAndAlerts(misc);
        return trip;
    }

    private ListAdapter openServiceScreen() {
        ServiceScreen screen = Robolectric.buildActivity(ServiceScreen.class, new Intent(app, ServiceScreen.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // The rows are read through the adapter of the list with the platform list id, not through
        // the views on screen.
        return ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsInspectionActiveAndSolvedAlertsAndOpensTheDealer() {
        Locale.setDefault(Locale.FRANCE);
        // Installs a package under the dealer app's name with a MAIN/LAUNCHER activity, so the
        // package manager can resolve a launch for it.
        ComponentName dealerApp = new ComponentName(Utils.PACKAGE_NAME_MY_PEUGEOT, Utils.PACKAGE_NAME_MY_PEUGEOT + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = Utils.PACKAGE_NAME_MY_PEUGEOT;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dealerApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dealerApp, launcher);

        runService();
        long now = System.currentTimeMillis() / 1000;
        // Trip 1, two hours ago, raises alerts 3, 5 and 17; trip 2, one hour ago, raises only 3
        // and 17, so 5 is shown as solved.
        TestApp.store(trip(1, now - 7200, 3, 5, 17));
        TestApp.store(trip(2, now - 3600, 3, 17));

        ListAdapter rows = openServiceScreen();
        // Seven rows against four with no trips: rows 3 and 4 hold the still active alerts 3 and
        // 17, and row 6 the solved alert 5.
        assertEquals(7, rows.getCount());
        View inspection = rows.getView(1, null, null);
        assertTrue(text(inspection, R.id.service_text_content).startsWith("Next inspection\nIn 900 km or before "));
        String[] alerts = {"Alert 3\nVehicle alert 003", "Alert 17\nVehicle alert 017", "Solved on "};
        int[] positions = {3, 4, 6};
        for (int i = 0; i < 3; i++) {
            View row = rows.getView(positions[i], null, null);
            // The row text doubles as the failure message, so a mismatch shows what was rendered.
            assertTrue(text(row, R.id.service_text_content), text(row, R.id.service_text_content).contains(alerts[i]));
            // Active and solved alert rows alike use the danger icon and hide the dealer button.
            assertEquals(R.drawable.alert_danger,
                    shadowOf(((ImageView) row.findViewById(R.id.service_icon)).getBackground()).getCreatedFromResId());
            assertEquals(View.GONE, row.findViewById(R.id.button_open_dealer).getVisibility());
        }
        assertTrue(text(rows.getView(6, null, null), R.id.service_text_content).endsWith("\nVehicle alert 005"));
        // The URL of alert 17's row ends in its id.
        assertEquals("www.peldeto.example/smartapp/alerts/17", text(rows.getView(4, null, null), R.id.service_item_url));

        // The inspection row shows the dealer button here, where the dealer app is installed; with
        // no trips it is gone.
        View dealer = inspection.findViewById(R.id.button_open_dealer);
        assertEquals(View.VISIBLE, dealer.getVisibility());
        dealer.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Utils.PACKAGE_NAME_MY_PEUGEOT, opened.getComponent().getPackageName());
        // The launch carries the extra view set to dealer.
        assertEquals("dealer", opened.getStringExtra("view"));
    }

    @Test
    public void withoutTripsTheInspectionIsUnknownAndNoAlertIsListed() {
        runService();
        ListAdapter rows = openServiceScreen();
        // Four rows without trips: the seven of the first test minus its three alert rows.
        assertEquals(4, rows.getCount());
        View inspection = rows.getView(1, null, null);
        assertEquals("Next inspection\nIn - km", text(inspection, R.id.service_text_content));
        assertEquals(View.GONE, inspection.findViewById(R.id.button_open_dealer).getVisibility());
    }

    @Test
    public void theScreenStoppedAfterTheServiceWentAwayLeavesNoBinding() {
        runService();
        ActivityController<ServiceScreen> screen = Robolectric.buildActivity(ServiceScreen.class, new Intent(app, ServiceScreen.class)).setup();
        ShadowLooper.idleMainLooper();
        // Calls onServiceDisconnected on the connection the screen bound, as if the service had
        // gone away.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, SmartAppService.class));
        screen.pause().stop();
        // After stop, no bound connection may remain, even though the service had already
        // disconnected.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void inspectionTextFollowsDistanceUnitDateAndPassedFlag() {
        long lastUpdate = 1000000000L;
        // The expected date is the last update plus 30 days (30 × 86400 s), turned into
        // milliseconds and formatted in the short date style.
        String date = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date((30 * 86400 + lastUpdate) * 1000));
        // Array slots as these cases use them: distance, days, passed flag. The last argument adds
        // the date; 65535 days drops it; a distance of -1 prints a dash; a passed flag of 1 gives
        // overdue; 255 with the other two empty gives a bare dash.
        assertEquals("In 1,234 km or before " + date, ServiceScreen.buildServiceString(app, new int[]{1234, 30, 0}, lastUpdate, true));
        assertEquals("In 1,234 km", ServiceScreen.buildServiceString(app, new int[]{1234, 30, 0}, lastUpdate, false));
        assertEquals("In 1,234 km", ServiceScreen.buildServiceString(app, new int[]{1234, 65535, 0}, lastUpdate, true));
        assertEquals("In - km", ServiceScreen.buildServiceString(app, new int[]{-1, 0, 0}, lastUpdate, true));
        assertEquals("Inspection overdue", ServiceScreen.buildServiceString(app, new int[]{0, 10, 1}, lastUpdate, true));
        assertEquals("-", ServiceScreen.buildServiceString(app, new int[]{-1, 65535, 255}, lastUpdate, true));
        PrefUtils.setDistanceUnit(app, app.getString(R.string.unit_english));
        // In miles, 1234 km becomes 766.8 with one decimal, while the date part is unchanged.
        assertEquals("In 766.8 mi or before " + date, ServiceScreen.buildServiceString(app, new int[]{1234, 30, 0}, lastUpdate, true));
        // The head unit's "no maintenance data" flag (0xFF) is stored as the 255 the screen reads
        runService();
        TripMessage noData = trip(1, lastUpdate);
        noData.setMaintenancePassed(TripMessage.MAINTENANCE_NO_DATA);
        TestApp.store(noData);
        // Read back through DatabaseManager at the maintenance-passed index of the vehicle
        // information array.
        assertEquals(ServiceScreen.EMPTY_MAINTENANCE_PASSED, DatabaseManager.getInstance(app)
                .getVehicleMaintenanceInformation()[DatabaseManager.TRIP_INFO_MAINTENANCE_PASSED]);
    }

    @Test
    public void alertTextAndIconAreLookedUpByNameFromTheAlertId() {
        int[] ids = {3, 142, 14, 24, 4};
        // An empty text or a 0 icon means nothing was found by name for that id: 14 gets text
        // only, 24 gets the icon only, 4 gets neither.
        String[] texts = {"Vehicle alert 003", "Vehicle alert 142 (km/h)", "Vehicle alert 014", "", ""};
        int[] icons = {R.drawable.alert_danger, R.drawable.alert_danger, 0, R.drawable.alert_danger, 0};
        for (int i = 0; i < ids.length; i++) {
            // Only the middle argument, the alert id, varies between these alerts.
            Alert alert = new Alert(1, ids[i], 0);
            ServiceScreen.fillAlertData(alert, app);
            assertEquals(texts[i], alert.getAlertDescription());
            assertEquals(icons[i], alert.getAlertIconId());
        }
        // Switching the distance unit turns km/h into mph inside the text of alert 142.
        PrefUtils.setDistanceUnit(app, app.getString(R.string.unit_english));
        Alert speed = new Alert(1, 142, 0);
        ServiceScreen.fillAlertData(speed, app);
        assertEquals("Vehicle alert 142 (mph)", speed.getAlertDescription());
    }
}
