/*
 * Drives SmartAppService under Robolectric against a simulated car. Each test starts the service
 * through HeadUnitLink, connects a HeadUnit that authenticates and sends messages, then checks
 * what the service stored in DatabaseManager, showed, broadcast or asked for. The main looper only
 * runs when the test idles it, so posted work happens at chosen points. Work done on the link's
 * own threads is waited for by polling with short sleeps. tearDown destroys the service and
 * releases the link so the next test starts without either.
 */
package com.peldeto.sa;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.peldeto.sa.headunit.HeadUnit;
import com.peldeto.sa.protocol.ActivationRequestMessage;
import com.peldeto.sa.protocol.TripMessage;
import com.peldeto.sa.service.Alert;
import com.peldeto.sa.settings.ServiceStatusPending;
import com.peldeto.sa.trips.TripItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartAppServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from listenLocally with the action of each local broadcast, in the
     * order received. Repeats are kept so count() can tell one broadcast from two.
     */
    private final List<String> localBroadcasts = new ArrayList<>();
    /**
     * Stays null until a test starts the service, which is why tearDown checks it.
     */
    private ServiceController<SmartAppService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // Runs even when the test failed before starting a service, so a half-open link never
        // reaches the next test.
        HeadUnitLink.release();
    }

    @Test
    public void carLinksAndItsTripsAreStoredAcknowledgedNotifiedBroadcastAndItLinksAgainAfterBluetoothOffOn() throws Exception {
        service = HeadUnitLink.startService(HeadUnitLink.VIN);
        // Registered before the car connects, otherwise the CONNECTED broadcast would already be
        // gone.
        listenLocally(SmartAppService.ACTION_BROADCAST_STATE_CONNECTED, SmartAppService.ACTION_BROADCAST_NEW_TRIP,
                SmartAppService.ACTION_BROADCAST_STATE_DISCONNECTED);
        HeadUnit car = HeadUnitLink.connect(HeadUnitLink.VIN);
        assertTrue(car.authenticate());

        // Trip times are in seconds, so the trips below end between one and two hours ago.
        long now = System.currentTimeMillis() / 1000;
        assertEquals(0, car.sendTrip(HeadUnit.trip(1, now - 7200, now - 6000, 123000, 123250, 2500000)));
        TripMessage second = HeadUnit.trip(2, now - 3600, now - 3000, 123250, 123400, 1000000);
        second.getMiscIndicatorsAndAlerts()[1] = 0x04;
        assertEquals(0, car.sendTrip(second));
        // the same trip again is refused as invalid
        assertEquals(1, car.sendTrip(second));

        DatabaseManager database = DatabaseManager.getInstance(app);
        List<TripItem> trips = database.getAllTripItems(true);
        assertEquals(2, trips.size());
        // Mileage differences of 250 and 150 give 25.0 and 15.0. The sum is checked because the
        // order of the two items is not fixed.
        assertEquals(25.0 + 15.0, trips.get(0).getDistance() + trips.get(1).getDistance(), 0.001);
        List<Alert> alerts = database.getActiveAlerts();
        assertEquals(1, alerts.size());
        // Only the second trip carries the 0x04 byte, and the test expects exactly one active
        // alert, with id 10.
        assertEquals(10, alerts.get(0).getAlertId());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after a delay from another thread, so this polls up to 40
        // times 250 ms, about ten seconds, and stops at the first one.
        for (int i = 0; i < 40 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper();
        }
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // Counts the two accepted trips only; the refused duplicate is not added.
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("2 trips received"));
        assertEquals(1, count(SmartAppService.ACTION_BROADCAST_STATE_CONNECTED));
        assertEquals(2, count(SmartAppService.ACTION_BROADCAST_NEW_TRIP));
        Intent vehicle = null;
        // The loop keeps the last UPDATE_VEHICLE_DATA broadcast, which comes from the latest trip.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.peldeto.sa.UPDATE_VEHICLE_DATA".equals(broadcast.getAction())) {
                vehicle = broadcast;
            }
        }
        assertNotNull(vehicle);
        // 12340 is the last trip's end mileage, 123400, divided by ten.
        assertEquals(12340, vehicle.getIntExtra("mileage", 0));
        assertEquals(HeadUnitLink.VIN, vehicle.getStringExtra("vin"));

        // Bluetooth going off must drop the link and broadcast the disconnection once.
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(1, count(SmartAppService.ACTION_BROADCAST_STATE_DISCONNECTED));
        bluetooth(BluetoothAdapter.STATE_ON);
        // After Bluetooth is back, a new connection must authenticate and have trip 3 accepted,
        // which proves the service listens again.
        HeadUnit again = HeadUnitLink.connect(HeadUnitLink.VIN);
        assertTrue(again.authenticate());
        assertEquals(0, again.sendTrip(HeadUnit.trip(3, now - 600, now - 60, 123400, 123500, 800000)));
    }

    @Test
    public void aTripSentAgainIsRefusedWithoutTheTwoPhonesPopupWhileATripAheadIsStoredWithIt() throws Exception {
        service = HeadUnitLink.startService(HeadUnitLink.VIN);
        List<SmartAppPopupInterface> popups = new ArrayList<>();
        // The observer only records shown popups, so the test can count them after each step.
        service.get().changeConnectedModeSystemObserver(new ConnectedModeObserverInterface() {
            public void notifyActivationStatus(boolean connectedMode) {
            }

            public void notifyAuthenticationPerformed() {
            }

            public void dismissPopup(SmartAppPopupInterface popup) {
            }

            public void showPopup(SmartAppPopupInterface popup) {
                popups.add(popup);
            }
        });
        HeadUnit car = HeadUnitLink.connect(HeadUnitLink.VIN);
        assertTrue(car.authenticate());
        long now = System.currentTimeMillis() / 1000;
        TripMessage fifth = HeadUnit.trip(5, now - 7200, now - 6000, 123000, 123250, 2500000);
        assertEquals(0, car.sendTrip(fifth));
        // sent again, as the car does when the acknowledgement was lost
        assertEquals(1, car.sendTrip(fifth));
        settle();
        assertEquals(0, popups.size());

        // another phone took trips 6 and 7
        assertEquals(0, car.sendTrip(HeadUnit.trip(8, now - 3600, now - 3000, 123400, 123500, 1000000)));
        settle();
        assertEquals(1, popups.size());
        assertEquals(2, DatabaseManager.getInstance(app).getAllTripItems(true).size());
    }

    @Test
    public void activationAskedWhileDisconnectedIsSentAfterTheNextAuthenticationAndAcknowledged() throws Exception {
        service = HeadUnitLink.startService(HeadUnitLink.VIN);
        ActivationRequestMessage activation = new ActivationRequestMessage();
        activation.setDeactivateServiceonHU(false);
        // With no car connected the request cannot go out. The call returns false and leaves the
        // ACTIVATION code in the pending preference.
        assertFalse(service.get().sendActivation(activation));
        assertEquals(ServiceStatusPending.ACTIVATION.getServiceStatusPending(), pendingRegistration());

        HeadUnit car = HeadUnitLink.connect(HeadUnitLink.VIN);
        assertTrue(car.authenticate());
        // the pending request leaves five seconds after the authentication, which the app records
        // once its answer is written
        ActivationRequestMessage received = null;
        // Each round advances the main looper clock by 500 ms and then waits up to 50 ms for the
        // car to receive the request. The five-second delay therefore passes after about ten
        // rounds; the 200-round cap bounds a failure.
        for (int i = 0; i < 200 && received == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            received = car.awaitActivationRequest(50);
        }
        assertNotNull(received);
        // The request was built with setDeactivateServiceonHU(false), so it arrives asking for
        // activation.
        assertTrue(received.getActivationStatus());
        // The preference is cleared on the link's thread once the answer is handled, so this polls
        // up to 100 times 20 ms.
        for (int i = 0; i < 100 && pendingRegistration() != -1; i++) {
            Thread.sleep(20);
        }
        // activationResponse got the acknowledgement: nothing is pending any more
        assertEquals(-1, pendingRegistration());
    }

    @Test
    public void anInvalidEndPositionOfTheCarTakesThePhonesFixIn100000thsOfADegree() throws Exception {
        service = HeadUnitLink.startService(HeadUnitLink.VIN);
        // The permission is granted before LocationService starts, because it is needed before
        // location updates are requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationService> location = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        // five seconds later, a fix 500 m less accurate is worse than the one kept
        Location vague = new Location(fix);
        vague.setLatitude(45.764);
        vague.setAccuracy(500);
        vague.setTime(fix.getTime() + 5000);
        vague.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + TimeUnit.SECONDS.toNanos(5));
        shadowOf(locationManager).simulateLocation(vague);
        ShadowLooper.idleMainLooper();

        HeadUnit car = HeadUnitLink.connect(HeadUnitLink.VIN);
        assertTrue(car.authenticate());
        long now = System.currentTimeMillis() / 1000;
        // Going by the test's name, the trip built here carries an end position the service treats
        // as invalid, so the phone's kept fix is stored instead.
        assertEquals(0, car.sendTrip(HeadUnit.trip(7, now - 1200, now - 600, 5000, 5100, 500000)));
        // 48.8566 times 100000 gives 4885660, the first fix; the vague latitude would have given
        // 4576400.
        assertEquals(4885660, DatabaseManager.getInstance(app).getLastestTripPosition().getEndPositionLatitude());
        // 2.3522 times 100000 gives 235220.
        assertEquals(235220, DatabaseManager.getInstance(app).getLastestTripPosition().getEndPositionLongitude());
        // started again while it runs, the service still leaves no listener when it stops
        location.startCommand(0, 2).destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aTripsFileIsReadToItsEndThoughItsStreamHasOnlyAPartAvailable() {
        service = HeadUnitLink.startService(HeadUnitLink.VIN);
        String file = "{\"vin\":\"" + HeadUnitLink.VIN + "\",\"trips\":[]}";
        // A SequenceInputStream's available() only counts its current part, the first 10 bytes
        // here. Reading must therefore go on to end of stream to return the whole text.
        SequenceInputStream stream = new SequenceInputStream(new ByteArrayInputStream(file.substring(0, 10).getBytes()),
                new ByteArrayInputStream(file.substring(10).getBytes()));
        assertEquals(file, service.get().extractDataFromFile(stream));
    }

    /** Runs what the link posted to the main thread, the popup tasks it started, and what they posted back. */
    private static void settle() {
        ShadowLooper.idleMainLooper();
        assertTrue(HeadUnitLink.awaitTasks());
        ShadowLooper.idleMainLooper();
    }

    private int pendingRegistration() {
        // -1 is returned when the key is absent, which the tests read as nothing pending.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_pending_registration", -1);
    }

    private void bluetooth(int state) {
        // The adapter state is set to match the broadcast before sending it, so code that reads
        // the adapter sees the same state the broadcast announces.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    private int count(String action) {
        // Queued local broadcasts are delivered before counting, or recent ones would be missed.
        ShadowLooper.idleMainLooper();
        int count = 0;
        for (String broadcast : localBroadcasts) {
            if (broadcast.equals(action)) {
                count++;
            }
        }
        return count;
    }

    private void listenLocally(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered; it records actions for the rest of the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent.getAction());
            }
        }, filter);
    }
}
