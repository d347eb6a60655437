package com.peldeto.sa;

import android.content.Context;

import com.peldeto.sa.protocol.TripMessage;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;

/**
 * Puts trips from the head unit into the app's database through the DatabaseManager inserts that
 * SmartAppService.processTrip calls (without its notification, which runs two seconds later).
 */
public final class StoredTrips {

    private StoredTrips() {
    }

    /** The database helper is a process-wide singleton that outlives a Robolectric test: empties it. */
    public static void clear(Context context) {
        DatabaseManager.getInstance(context).resetApp();
    }

    /** Stores the trip as processTrip does: the TripItem built from it, then the vehicle data and alerts. */
    public static void store(Context context, TripMessage trip) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        db.insertTripItem(new TripItem(trip.getUnsignedTripNumberConverted(), trip.getStartDateTime(),
                trip.getEndDateTime() - trip.getStartDateTime(),
                (trip.getUnsignedEndMileageConverted() - trip.getUnsignedStartMileageConverted()) / 10.0,
                trip.getTripFuelConsumptionConverted() / 1E6, TripFlagType.TRIP_FLAG_ALL, false));
        db.insertVehicleInformation(trip);
    }
}
