package com.peldeto.sa.trips;

import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.TestApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Puts trips in the DB as the service stores them and runs SmartAppService as the application does. */
public final class TripsTestHelper {

    private TripsTestHelper() {
    }

    /**
     * A fresh app whose SmartAppService runs, as SmartAppApplication's startService does.
     */
    public static SmartAppService startService() {
        TestApp.reset();
        SmartAppService service = TestApp.startService();
        // the screens load their trips in an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return service;
    }

    /** Stores a trip as SmartAppService.processTrip builds it from the head unit's message. */
    public static TripItem store(long number, long date, long seconds, double km, double litres) {
        TripItem trip = new TripItem(number, date, seconds, km, litres, TripFlagType.TRIP_FLAG_ALL, false);
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).insertTripItem(trip);
        return trip;
    }

    /** The trips the screens read, as the service gives them. */
    public static java.util.List<TripItem> stored() {
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getAllTripItems(true);
    }

    public static void settle() {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
        }
    }
}
