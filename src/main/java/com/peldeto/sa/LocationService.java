package com.peldeto.sa;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.peldeto.sa.utils.Utils;

/**
 * Android service class that will periodically get and update current user position
 * Use of local broadcast system to transmit the location to any activity that need it.
 */
public class LocationService extends Service {
    /**
     * Action of the local broadcast carrying int "Latitude" and "Longitude" extras. One Intent
     * instance is reused for every update.
     */
    public static final String BROADCAST_ACTION = "com.peldeto.sa.LocationService";
    /**
     * In milliseconds, the same unit as Location.getTime().
     */
    private static final int ONE_MINUTE = 1000 * 60;
    Intent intent;
    int counter = 0;
    public Location previousBestLocation = null;
    public LocationManager locationManager;
    public MyLocationListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(BROADCAST_ACTION);
    }

    /**
     * Registers one listener on both the network and GPS providers, with a 4000 ms minimum
     * interval and no minimum distance.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A start while running keeps the listener, so onDestroy removes the only one registered.
        if (listener == null) {
            listener = new MyLocationListener();
        }
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 0, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean ret = false;
        if (currentBestLocation == null) {
                // A new location is always better than no location
                ret = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Fixes more than a minute apart are decided by age alone; within a minute, accuracy
            // decides.
            boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
            boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                // More than one minute newer than the current location: use the new location
                ret = true;
            } else if (isSignificantlyOlder) {
                // More than one minute older than the current location: it must be worse
                ret = false;
            } else {

                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // Accuracy is a radius in metres, so larger is worse. The cast drops the fraction,
                // e.g. 10.7 - 10.2 gives 0 and counts as equal.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // && binds tighter than ||. Accept when the fix is more accurate; or newer and not
                // less accurate; or newer, at most 200 m worse, and from the same provider.
                if (isMoreAccurate ||
                        isNewer && !isLessAccurate ||
                        isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    ret = true;
                }else{
                    ret = false;
                }
            }
        }
        return ret;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
        // Requires onStart to have run; locationManager is null before that.
        locationManager.removeUpdates(listener);
    }

    public class MyLocationListener implements LocationListener{
        @Override
        public void onLocationChanged(final Location loc) {

            Log.v("******************", " Location changed *****************"
                            + loc.getLatitude() + " *******  "
                            + loc.getLongitude());

            if (isBetterLocation(loc, previousBestLocation)) {
                previousBestLocation = loc;

                Bundle bundle = new Bundle();
                // In 1/100000 degree, the unit of the head unit's positions, e.g. 48.85 becomes 4885000.
                bundle.putInt("Latitude", (int) Math.round(loc.getLatitude() * Utils.CONVERT_LOCALISATION));
                bundle.putInt("Longitude", (int) Math.round(loc.getLongitude() * Utils.CONVERT_LOCALISATION));
                // putExtras merges into the shared intent, replacing the previous values.
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Disabled",Toast.LENGTH_SHORT ).show();

        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled",Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    /**
     * Starts the runnable at once on a new plain thread and returns the thread, so callers can
     * join or interrupt it.
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        final Thread t = new Thread() {
          @Override
          public void run() {
            runnable.run();
          }
        };
        t.start();
        return t;
      }

}
