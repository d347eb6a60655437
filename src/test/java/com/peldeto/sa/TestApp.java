package com.peldeto.sa;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.peldeto.sa.protocol.TripMessage;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's process-wide singletons outlive a Robolectric test, which gets a new application: tests
 * start from a fresh app with reset(), and run the service and store trips as the app does.
 */
public final class TestApp {

    private TestApp() {
    }

    /** Forgets the database (and the terms consent in it), the local broadcasts and the dashboard mode. */
    public static void reset() {
        DatabaseManager database = ReflectionHelpers.getStaticField(DatabaseManager.class, "sInstance");
        if (database != null) {
            database.close();
        }
        ReflectionHelpers.setStaticField(DatabaseManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Utils.setDashboardMode(null);
    }

    /** Creates SmartAppService, as the application's startService does, and lets the screens bind to it. */
    public static SmartAppService startService() {
        Application app = RuntimeEnvironment.getApplication();
        SmartAppService service = Robolectric.buildService(SmartAppService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmartAppService.class),
                service.onBind(new Intent(app, SmartAppService.class)));
        return service;
    }

    /**
     * Stores a trip of the head unit as SmartAppService.processTrip does: the TripItem built from it,
     * then the vehicle data and alerts (without its notification, which runs two seconds later).
     */
    public static void store(TripMessage trip) {
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        db.insertTripItem(new TripItem(trip.getUnsignedTripNumberConverted(), trip.getStartDateTime(),
                trip.getEndDateTime() - trip.getStartDateTime(),
                (trip.getUnsignedEndMileageConverted() - trip.getUnsignedStartMileageConverted()) / Utils.CONVERSION_FACTOR_HECM_TO_KM,
                trip.getTripFuelConsumptionConverted() / Utils.VOLUME_FACTOR, TripFlagType.TRIP_FLAG_ALL, false));
        db.insertVehicleInformation(trip);
    }

    /** Writes a PNG of the view under target/screens/, to look at (native graphics). */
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
