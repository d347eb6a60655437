package com.peldeto.sa.trips;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.TestApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;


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

    public static void shoot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
