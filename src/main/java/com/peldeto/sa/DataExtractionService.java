/*
 * Exports all stored trips as JSON broadcasts that only holders of a given permission receive.
 * onCreate picks the brand value, action and permission from the package name. onHandleIntent
 * loads trips, alerts and the last vehicle information from DatabaseManager, sorts the trips
 * newest first and asks splitTripsToJSONArrays for size-limited parts. The splitter builds each
 * trip through makeExportTripJSON, which walks mNextTripEndMileage backward from the stored
 * mileage, so trips must be handled in sorted order. Each part is broadcast with the shared extras
 * from makeBaseBundle; with no trips, sendNoTripBundle sends one summary instead, and both paths
 * mark the export as done.
 */
package com.peldeto.sa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.peldeto.sa.service.Alert;
import com.peldeto.sa.service.ServiceScreen;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataExtractionService extends IntentService {

	private static final String TAG = "DataExtractionService";

	private static final String EXTRA_TRIPS_JSON = "EXTRA_TRIPS_JSON";
	private static final String EXTRA_VIN = "EXTRA_VIN";
	private static final String EXTRA_TRIPS_COUNT = "EXTRA_TRIPS_COUNT";
	private static final String EXTRA_PARTS_COUNT = "EXTRA_PARTS_COUNT";
	private static final String EXTRA_MILEAGE = "EXTRA_MILEAGE";
	private static final String EXTRA_END_DATE = "EXTRA_END_DATE";
	private static final String EXTRA_BRAND = "EXTRA_BRAND";

	private String EXTRA_BRAND_VALUE ;
	private String BROADCAST_ACTION;
	private String BROADCAST_PERMISSION;
	
	/**
	 * Upper bound, in characters of JSON text, on one part's trips array before the vehicle
	 * wrapper is added.
	 */
	private static final int MAX_EXTRA_TRIPS_SIZE = 100000;

	private List<TripItem> mTrips;
	private List<Alert> mActiveAlerts;
	private List<Alert> mSolvedAlerts;
	private List<Object> mLastVehicleInfo;

	/**
	 * Running end mileage of the next trip to export, shared by splitTripsToJSONArrays and
	 * makeExportTripJSON: it is seeded when the newest trip is built and lowered by each trip's
	 * distance.
	 */
	private double mNextTripEndMileage;

	/**
	 * The lists start empty so the fields are not null before onHandleIntent replaces them with
	 * database results.
	 */
	public DataExtractionService() {
		super(TAG);
		mTrips = new ArrayList<TripItem>();
		mActiveAlerts = new ArrayList<Alert>();
		mSolvedAlerts = new ArrayList<Alert>();
		mLastVehicleInfo = new ArrayList<Object>();
	}

	/**
	 * Runs before onHandleIntent, so the brand value, broadcast action and permission used by
	 * every broadcast are set by then; any package name without the checked substring gets the
	 * second brand.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		if (getPackageName().contains("citroen")) {
			EXTRA_BRAND_VALUE = "CITROEN";
			BROADCAST_ACTION = "com.peldeto.mym.mycitroen.action.IMPORT_TRIPS";
			BROADCAST_PERMISSION = "com.peldeto.mym.mycitroen.permission.IMPORT_TRIPS";
		} else {
			EXTRA_BRAND_VALUE = "PEUGEOT";
			BROADCAST_ACTION = "com.peldeto.mym.mypeugeot.action.IMPORT_TRIPS";
			BROADCAST_PERMISSION = "com.peldeto.mym.mypeugeot.permission.IMPORT_TRIPS";
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// Everything is reloaded for each intent, replacing what a previous intent left in the
		// fields.
		DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
		mTrips = db.getAllTripItems(false);
		mActiveAlerts = db.getActiveAlerts();
		mSolvedAlerts = db.getSolvedAlerts();
		mLastVehicleInfo = db.findLastVehicleInformation();

		if (mTrips.size() != 0) {

			// Most recent trips first
			Collections.sort(mTrips, new Comparator<TripItem>() {

				@Override
				public int compare(TripItem lhs, TripItem rhs) {

					return Long.compare(rhs.getDate(), lhs.getDate());
				}
			});

			// Splitting comes after sorting because the mileage walk in makeExportTripJSON expects
			// the first trip it builds to be the newest one.
			List<JSONArray> splittedTrips = splitTripsToJSONArrays();

			Bundle baseBundle = makeBaseBundle(splittedTrips);

			for (JSONArray jsonArray : splittedTrips) {

				// Each part gets a copy of the shared extras plus its own JSON text under
				// EXTRA_TRIPS_JSON.
				Bundle bundle = new Bundle(baseBundle);
				bundle.putString(EXTRA_TRIPS_JSON, jsonArray.toString());

				Intent broadcast = new Intent(BROADCAST_ACTION);
				broadcast.putExtras(bundle);

				sendBroadcast(broadcast, BROADCAST_PERMISSION);
			}
			
			PrefUtils.setTripExportDone(this, true);

		} else {
			sendNoTripBundle();
			PrefUtils.setTripExportDone(this, true);
		}
	}

	/**
	 * Fills parts greedily in list order from a copy of mTrips, so mTrips keeps its order for the
	 * indexOf check in makeExportTripJSON; each returned element is a one-element array wrapping
	 * the VIN and that part's trips.
	 */
	private List<JSONArray> splitTripsToJSONArrays() {

		List<JSONArray> ret = new ArrayList<JSONArray>();
		List<TripItem> trips = new ArrayList<TripItem>(mTrips);

		while (trips.size() > 0) {

			// Fill JSONArray until size is too big
			JSONArray array = new JSONArray();
			while (trips.size() > 0) {

				// Saved before building, because makeExportTripJSON lowers mNextTripEndMileage as
				// a side effect.
				double tripEndMileage = mNextTripEndMileage;
				JSONObject trip = makeExportTripJSON(trips.get(0));
				// A trip that would push this part past the limit is left for the next part, which
				// builds it again from the same end mileage.
				if ((array.toString().length() + trip.toString().length()) > MAX_EXTRA_TRIPS_SIZE) {
					mNextTripEndMileage = tripEndMileage;
					break;
				}
				else {
					array.put(trip);
					trips.remove(0);
				}
			}

			if (array.length() > 0) {

				JSONObject vehicle = new JSONObject();
				try {
					String vin = PrefUtils.getVin(getApplicationContext());
					// A missing VIN is sent as an empty string rather than left out.
					if (vin == null) {
						vin = "";
					}
					vehicle.put("vin", vin);
					vehicle.put("trips", array);
					array = new JSONArray().put(vehicle);

					ret.add(array);
				} catch (JSONException e) {
				}
			}
		}

		return ret;
	}

	private JSONObject makeExportTripJSON(TripItem trip) {

		JSONObject ret = new JSONObject();

		try {

			ret.put("id", trip.getTripNumber());
			// Volume rounded to one decimal with half-even rounding, e.g. 6.25 becomes 6.2 and
			// 6.75 becomes 6.8.
			float consumption = new BigDecimal(trip.getVolume()).setScale(1, RoundingMode.HALF_EVEN).floatValue();
			ret.put("consumption", consumption);
			ret.put("startDateTime", trip.getDate());

			// Only the newest trip takes position, fuel and maintenance values from the last
			// vehicle information, whose element 7 seeds the mileage walk. Example: stored 12000
			// and distance 35.4 give startMileage 11964.6 and endMileage 12000.0, leaving 11964.6
			// as the next trip's end.
			if (mTrips.indexOf(trip) == 0) {

                try {
                    // Prepare variables to calculate starting mileage of trip
                    mNextTripEndMileage = ((Long) mLastVehicleInfo.get(7)).doubleValue();

                    ret.put("startMileage", round(mNextTripEndMileage - trip.getDistance(), 1));
                    ret.put("startPosLatitude", ((Long) mLastVehicleInfo.get(3)).doubleValue() / Utils.CONVERT_LOCALISATION);
                    ret.put("startPosLongitude", ((Long) mLastVehicleInfo.get(4)).doubleValue() / Utils.CONVERT_LOCALISATION);
                    ret.put("endDateTime", trip.getDate() + trip.getTime());
                    ret.put("endMileage", round(mNextTripEndMileage, 1));
                    ret.put("endPosLatitude", ((Long) mLastVehicleInfo.get(9)).doubleValue() / Utils.CONVERT_LOCALISATION);
                    ret.put("endPosLongitude", ((Long) mLastVehicleInfo.get(10)).doubleValue() / Utils.CONVERT_LOCALISATION);
                    ret.put("endPosAddress", (String) mLastVehicleInfo.get(23));
                    ret.put("destLatitude", ((Long) mLastVehicleInfo.get(12)).doubleValue() / Utils.CONVERT_LOCALISATION);
                    ret.put("destLongitude", ((Long) mLastVehicleInfo.get(13)).doubleValue() / Utils.CONVERT_LOCALISATION);
                    ret.put("destAddress", (String) mLastVehicleInfo.get(25));
                    ret.put("fuelLevel", (Long) mLastVehicleInfo.get(17));
                    // Integer division truncates, e.g. 456789 becomes 456.
                    ret.put("fuelAutonomy", ((Long) mLastVehicleInfo.get(18)).longValue() / 1000L);
                    ret.put("maintenanceDays", (Long) mLastVehicleInfo.get(15));
                    ret.put("maintenanceDistance", (Long) mLastVehicleInfo.get(14));
                    // Any positive stored value marks maintenance as passed, but 255 means no data.
                    long maintenancePassed = (Long) mLastVehicleInfo.get(16);
                    ret.put("maintenancePassed", maintenancePassed > 0L && maintenancePassed != ServiceScreen.EMPTY_MAINTENANCE_PASSED);
                    mNextTripEndMileage -= trip.getDistance();
                } catch (Exception e) {
                    // Last vehicle information unavailable: use default values
                    mNextTripEndMileage = 0.0;
                    // A missing list entry or a value of another type lands here; the walk
                    // restarts at 0.0, so a 12.3 trip gets startMileage -12.3 and endMileage 0.0.
                    ret.put("startMileage", round(mNextTripEndMileage - trip.getDistance(), 1));
                    ret.put("startPosLatitude", -1);
                    ret.put("startPosLongitude", -1);
                    ret.put("endDateTime", trip.getDate() + trip.getTime());
                    ret.put("endMileage", round(mNextTripEndMileage, 1));
                    ret.put("endPosLatitude", -1);
                    ret.put("endPosLongitude", -1);
                    ret.put("endPosAddress", "");
                    ret.put("destLatitude", -1);
                    ret.put("destLongitude", -1);
                    ret.put("destAddress", "");
                    ret.put("fuelLevel", 100);
                    ret.put("fuelAutonomy", 600);
                    ret.put("maintenanceDays", -1);
                    ret.put("maintenanceDistance", -1);
                    ret.put("maintenancePassed", false);
                    mNextTripEndMileage -= trip.getDistance();
                }

            } else {

                // Older trips end where the previous one started, e.g. after the 11964.6 above, a
                // 10.0 trip gets start 11954.6 and end 11964.6.
                ret.put("startMileage", round(mNextTripEndMileage - trip.getDistance(), 1));
                ret.put("startPosLatitude", -1);
                ret.put("startPosLongitude", -1);
                ret.put("endDateTime", trip.getDate() + trip.getTime());
                ret.put("endMileage", round(mNextTripEndMileage, 1));
                ret.put("endPosLatitude", -1);
                ret.put("endPosLongitude", -1);
                ret.put("endPosAddress", "");
                ret.put("destLatitude", -1);
                ret.put("destLongitude", -1);
                ret.put("destAddress", "");
                ret.put("fuelLevel", 0);
                ret.put("fuelAutonomy", 100);
                ret.put("maintenanceDays", -1);
                ret.put("maintenanceDistance", -1);
                ret.put("maintenancePassed", false);
                mNextTripEndMileage -= trip.getDistance();
            }

			// active alerts
			JSONArray alertCodes = new JSONArray();

			// Alerts are matched by trip number; each match adds an object with the alert id as
			// text under code, and a trip with no match gets an empty array.
			for (Alert a : mActiveAlerts) {

				if (a.getAlertTripNumber() == trip.getTripNumber()) {

					alertCodes.put(
								new JSONObject().put
				                            ("code", Integer.toString(a.getAlertId()))
							);
				}
			}
			ret.put("alertsActive", alertCodes);

			// resolved alerts
			alertCodes = new JSONArray();

			for (Alert a : mSolvedAlerts) {
				
				if (a.getAlertTripNumber() == trip.getTripNumber()) {
					
					alertCodes.put(
								new JSONObject().put
                                                ("code", Integer.toString(a.getAlertId()))
							);
				}
			}
			ret.put("alertsResolved", alertCodes);

		} catch (Exception e) {
		}

		// Returned even when an exception cut the object short, so a trip may lack later fields.
		return ret;
	}

	/**
	 * Sent once when there are no trips: count 0, end date 0, no parts count and no trips JSON;
	 * mileage comes from the stored cgu_mileage value, or -1 when it is absent.
	 */
	private void sendNoTripBundle() {

		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_VIN, PrefUtils.getVin(getApplicationContext()));
		bundle.putInt(EXTRA_TRIPS_COUNT, 0);
		
		Map<String, Integer> cguValues = DatabaseManager.getInstance(getApplicationContext())
                                                        .getCguValidationValues();
		if (cguValues != null && cguValues.containsKey("cgu_mileage")) {
			bundle.putInt(EXTRA_MILEAGE, cguValues.get("cgu_mileage"));
		} else {
			bundle.putInt(EXTRA_MILEAGE, -1);
		}
		bundle.putLong(EXTRA_END_DATE, 0);
		bundle.putString(EXTRA_BRAND, EXTRA_BRAND_VALUE);
		
		Intent broadcast = new Intent(BROADCAST_ACTION);
		broadcast.putExtras(bundle);
		
		sendBroadcast(broadcast, BROADCAST_PERMISSION);
	}

	/**
	 * Extras shared by every part: VIN, brand, total trip count and number of parts, plus mileage
	 * and end date read from the last vehicle information.
	 */
	private Bundle makeBaseBundle(List<JSONArray> splittedTrips) {

		Bundle ret = new Bundle();

		ret.putString(EXTRA_VIN, PrefUtils.getVin(getApplicationContext()));
		ret.putString(EXTRA_BRAND, EXTRA_BRAND_VALUE);
		ret.putInt(EXTRA_TRIPS_COUNT, mTrips.size());
		ret.putInt(EXTRA_PARTS_COUNT, splittedTrips.size());

		DatabaseManager.getInstance(getApplicationContext())
                .getCguValidationValues();
		if (mLastVehicleInfo.size() >= 8) {
            // Example: 12345.67 rounds to 12345.7 and is sent as 12345.
            double mileage = round(((Long) mLastVehicleInfo.get(7)).doubleValue(), 1);
			// The stored mileage is already in km: rounded to one decimal, then truncated to int.
			ret.putInt(EXTRA_MILEAGE, Double.valueOf(mileage).intValue());
		} else {
			ret.putInt(EXTRA_MILEAGE, 0);
		}

		// Element 6 supplies the end date; a list with fewer than eight entries sends 0.
		if (mLastVehicleInfo.size() > 7 ) {
			ret.putLong(EXTRA_END_DATE, (Long) mLastVehicleInfo.get(6));
		} else {
			ret.putLong(EXTRA_END_DATE, 0);
		}
		return ret;
	}

	/**
	 * Scales by 10 to the power places, rounds halves upward through Math.round and divides back,
	 * e.g. round(11964.649, 1) gives 119646.49, then 119646, then 11964.6. Negative places throw;
	 * a scaled value outside the long range is clamped by Math.round.
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();
	    long factor = (long) Math.pow(10, places);
	    long scaled = Math.round(value * factor);
	    return (double) scaled / factor;
	}



}
