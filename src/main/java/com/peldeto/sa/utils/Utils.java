/*
 * Gathers app-wide constants and static helpers: unit conversions for consumption, distance and
 * volume chosen by the units stored through PrefUtils, trip logging, package and store navigation,
 * locale lookups, and a remote check of whether the companion app is deployed for a country. The
 * conversion getters take kilometres and litres and pick the output unit by comparing the stored
 * preference string with string resources. The dashboard mode is process-wide static state shared
 * through a setter and getter pair. isMyMarqueAvailable performs a blocking HTTP request and
 * stores its outcome through PrefUtils, so it has to run off the main thread to return anything
 * but false.
 */
package com.peldeto.sa.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.peldeto.sa.R;
import com.peldeto.sa.protocol.TripMessage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {

    public static final double CONVERT_LOCALISATION = 100000.0d;
    public static final double CONVERSION_FACTOR_HECM_TO_KM = 10.0d;

    // Dashboard mode
    public enum DASHBOARD_MODE {
        CONNECTED, DISCONNECTED, WITHOUT_TRIP
    }

    public static final double VOLUME_FACTOR = 1000000;
    public static final int CONVERSION_FACTOR_METERS_TO_HECM = 100;
    public static final int CONVERSION_FACTOR_METERS_TO_KM = 1000;
    private static final int MAX_CONSO_L_100KM = 30;
    /**
     * Process-wide dashboard state shared by every caller of getDashboardMode and
     * setDashboardMode; it stays null until setDashboardMode is first called and is not persisted,
     * so it is null again after the process restarts.
     */
    private static DASHBOARD_MODE mDashboardMode = null;

    // vehicle
    public static final String VEHICLE_HMZ = "HMZ";
    public static final String VEHICLE_5FV = "5FV";
    public static final String VEHICLE_5FA = "5FA";
    public static final String VEHICLE_9HP = "9HP";
    public static final String VEHICLE_9HC = "9HC";
    // vehicle level1 comparison fuel consumption values
    public static final double VEHICLE_HMZ_LEVEL1 = 8.3;
    public static final double VEHICLE_5FV_LEVEL1 = 10.3;
    public static final double VEHICLE_5FA_LEVEL1 = 9.9;
    public static final double VEHICLE_9HP_LEVEL1 = 6.8;
    public static final double VEHICLE_9HC_LEVEL1 = 7.0;
    // vehicle level2 comparison fuel consumption values
    public static final double VEHICLE_HMZ_LEVEL2 = 7.2;
    public static final double VEHICLE_5FV_LEVEL2 = 8.8;
    public static final double VEHICLE_5FA_LEVEL2 = 8.3;
    public static final double VEHICLE_9HP_LEVEL2 = 5.9;
    public static final double VEHICLE_9HC_LEVEL2 = 6.0;
    // vehicle level3 comparison fuel consumption values
    public static final double VEHICLE_HMZ_LEVEL3 = 6.8;
    public static final double VEHICLE_5FV_LEVEL3 = 8.2;
    public static final double VEHICLE_5FA_LEVEL3 = 7.7;
    public static final double VEHICLE_9HP_LEVEL3 = 5.4;
    public static final double VEHICLE_9HC_LEVEL3 = 5.6;
    // vehicle level4 comparison fuel consumption values
    public static final double VEHICLE_HMZ_LEVEL4 = 6.3;
    public static final double VEHICLE_5FV_LEVEL4 = 7.6;
    public static final double VEHICLE_5FA_LEVEL4 = 7.1;
    public static final double VEHICLE_9HP_LEVEL4 = 5.0;
    public static final double VEHICLE_9HC_LEVEL4 = 5.2;

    public static final int ONE_HOUR_IN_SECOND = 60 * 60;
    /**
     * 86400, that is 3600 seconds times 24.
     */
    public static final int ONE_DAY_IN_SECOND = ONE_HOUR_IN_SECOND * 24;

    public static final String PERMISSION_WRITE_SMART_APP_DATA =
            "com.peldeto.sa.permission.WRITE_DATA";
    public static final String PERMISSION_READ_SMART_APP_DATA =
            "com.peldeto.sa.permission.READ_DATA";

    public static final String PACKAGE_NAME_MY_PEUGEOT = "com.peldeto.mym.mypeugeot";

    public static final String PERMISSION_IMPORT_SMARTAPP_PEUGEOT_DATA = "com.peldeto.sa.permission.EXPORT_TRIPS";
    public static final String ACTION_EXPORT_TRIP_SMARTAPP_PEUGEOT = "com.peldeto.sa.action.EXPORT_TRIPS";

    public static final String PERMISSION_IMPORT_MY_PEUGEOT_DATA = "com.peldeto.mym.mypeugeot.permission.IMPORT_TRIPS";
    public static final String ACTION_IMPORT_TRIP_MY_PEUGEOT = "com.peldeto.mym.mypeugeot.action.IMPORT_TRIPS";

    public static final String FILE_URI = "FILE_URI";
    public static final String IS_NEW_START = "IS_NEW_START";
    public static final String IS_LAST_TIME = "IS_LAST_TIME";
    public static final String USE_TIMES = "use_times";
    public static final String IS_FILE_IMPORT_POPUP_DISPLAYED = "is_file_exported";

    public static final int USE_LIMIT1 = 20;
    public static final int USE_LIMIT2 = 40;
    public static final int USE_LIMIT3 = 60;

    public static final String LINK_MY_PEUGEOT_URL = "https://play.google.com/store/apps/details?id=com.peldeto.sa&hl=fr";
    public static final String LINK_MY_CITROEN_URL = "https://play.google.com/store/apps/details?id=com.peldeto.citroen&hl=fr";

    public static final String EXTRA_ORIGIN = "app";
    public static final String EXTRA_MILEAGE = "mileage";
    public static final String EXTRA_VIN = "vin";
    public static final String EXTRA_SYSTEM_UNIT = "systemunit";

    public static final String LAST_PERIOD_SELECTED = "0";
    public static final String LAST_FLAG_SELECTED = "1";
    public static final int PERCENT = 100;

    // Screen identifiers
    public static final int SPLASH_SCREEN = 0;
    public static final int VIN_SCREEN = 1;
    public static final int WELCOME_SCREEN = 2;
    public static final int DASHBOARD_SCREEN = 3;
    public static final int SERVICE_SCREEN = 4;
    public static final int SETTINGS_SCREEN = 5;
    public static final int STATISTICS_SCREEN = 6;
    public static final int TRIPS_SCREEN = 7;

    // APP_CONFIGURATION
    public static final String APP_CONFIG_PEUGEOT = "Peugeot";
    public static final String APP_CONFIG_CITROEN = "Citroen";

    public static final boolean VIN_FILTER = true;

    // Function constants - boolean
    public static final boolean SHOW_EXPORT_TRACES_PREFERENCE = false;
    public static final boolean SHOW_ACTIVATE_TRIP_RECORD_PREFERENCE = false;

    // Google Tag Manager
    public static boolean GOOGLE_TAG_MANAGER_ACTIVATION = true;

    /**
     * Upper caps for the miles-per-gallon and km-per-litre results; being floats, they widen to a
     * double close to but not exactly 999.9 when returned from getValueForCurrentConsumptionUnit.
     */
    private static final float MAX_CONSO_MPG = 999.90f;
    private static final float MAX_CONSO_KM_L = 999.90f;
    private static final double ONE_LITER_IN_IMPERIAL_GALLON = 0.21996924829; // 1l => 0.21996924829 imperial gallon
    private static final double ONE_KM_IN_MILE = 0.62137119223; // 1km => 0.62137119223 mile

    public static final int MILLISECOND_CONVERSION = 1000;

    /**
     * Matched case-sensitively against the JVM default locale's country by
     * isMyPeugeotAvailableForUserCountry; Arrays.asList gives a fixed-size list, so add or remove
     * throw UnsupportedOperationException.
     */
    public static final List<String> COUNTRY_CODES_MY_PEUGEOT =
            Arrays.asList("BE", "CH", "DE", "ES", "FR", "IT", "LU", "NL", "PL", "PT", "RU", "SK");

    public static final String ACTION_EXPORT_TRIP_SMARTAPP_CITROEN = "com.peldeto.citroen.action.EXPORT_TRIPS";
    public static final String PERMISSION_IMPORT_SMARTAPP_CITROEN_DATA = "com.peldeto.citroen.permission.EXPORT_TRIPS";
    public static final String PACKAGE_NAME_MY_CITROEN = "com.peldeto.mym.mycitroen";
    public static final String ACTION_IMPORT_TRIP_MY_CITROEN = "com.peldeto.mym.mycitroen.action.IMPORT_TRIPS";
    public static final String PERMISSION_IMPORT_MY_CITROEN_DATA = "com.peldeto.mym.mycitroen.permission.IMPORT_TRIPS";

    public static final int ONE_MINUTE_IN_SECOND = 60;

    /* ---------------------------------
     * GETTERS
     * --------------------------------- */

    public static final double getValueForCurrentConsumptionUnit(double pConsumedVolume, double pDistance,
                                                                 Context pContext) {

        // A zero volume or distance returns 0 before any division, so no unit can yield Infinity
        // or NaN; a trip with 0 km shows 0 rather than an unbounded figure.
        if (pDistance == 0.0d || pConsumedVolume == 0.0d) {
            return 0.0d;
        }

        double lConsumption;

        // English units give imperial miles per gallon: 5 L over 100 km is about 1.0998 gal and
        // 62.137 mi, so about 56.5 mpg, capped at MAX_CONSO_MPG.
        if (PrefUtils.getConsumptionUnit(pContext).equals(pContext.getString(R.string.unit_english))) {
            double lConsumedVolumeInGal = pConsumedVolume * ONE_LITER_IN_IMPERIAL_GALLON;
            double lDistanceInMile = pDistance * ONE_KM_IN_MILE;
            lConsumption = lDistanceInMile / lConsumedVolumeInGal;
            if (lConsumption > MAX_CONSO_MPG) {
                lConsumption = MAX_CONSO_MPG;
            }

        } else if (PrefUtils.getConsumptionUnit(pContext).equals(
                pContext.getString(R.string.unit_amlat))) {
            // This unit gives km per litre: 5 L over 100 km yields 20 km/L, capped at
            // MAX_CONSO_KM_L.
            lConsumption = pDistance / pConsumedVolume;
            if (lConsumption > MAX_CONSO_KM_L) {
                lConsumption = MAX_CONSO_KM_L;
            }

        } else {
            // Any other unit setting falls back to litres per 100 km: 5 L over 100 km gives 5.0,
            // while 2 L over 5 km gives 40 and is clamped to MAX_CONSO_L_100KM, 30.
            lConsumption = pConsumedVolume * 100d / pDistance;
            if (lConsumption > MAX_CONSO_L_100KM) {
                lConsumption = MAX_CONSO_L_100KM;
            }
        }
        return lConsumption;
    }

    public static final double getValueForCurrentDistanceUnit(double pValueInKilometre, Context pContext) {
        // Only the English distance unit converts; 100 km becomes about 62.14 miles, and every
        // other setting returns the kilometres unchanged.
        if (PrefUtils.getDistanceUnit(pContext).equals(pContext.getString(R.string.unit_english))) {

            return pValueInKilometre * ONE_KM_IN_MILE;
        }

        return pValueInKilometre;
    }

    public static final double getValueForCurrentVolumeUnit(double pValueInLiters, Context pContext) {
        // Only the English volume unit converts to imperial gallons; 50 L becomes about 11.0 gal,
        // and every other setting returns the litres unchanged.
        if (PrefUtils.getVolumeUnit(pContext).equals(pContext.getString(R.string.unit_english))) {

            return pValueInLiters * ONE_LITER_IN_IMPERIAL_GALLON;
        }

        return pValueInLiters;
    }

    /**
     * Utility function to log trip.
     *
     * @param tripMessage
     */
    public static void logTrip(TripMessage tripMessage) {
        // Each field goes to the info log under one fixed tag; numeric counters and mileages are
        // printed through TripMessage's unsigned converted getters.
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "TripNumber : " + Long.toString(tripMessage.getUnsignedTripNumberConverted()));
        Log.i("MY_PEUGEOT_LOG_TRACE", "StartDateTime : " + tripMessage.getStartDateTime());
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "StartMileage : " + Long.toString(tripMessage.getUnsignedStartMileageConverted()));
        Log.i("MY_PEUGEOT_LOG_TRACE", "StartPositionPQI : " + tripMessage.getStartPositionPQI());
        Log.i("MY_PEUGEOT_LOG_TRACE", "StartPositionLatitude : " + tripMessage.getStartPositionLatitude());
        Log.i("MY_PEUGEOT_LOG_TRACE", "StartPositionLongitude : " + tripMessage.getStartPositionLongitude());
        Log.i("MY_PEUGEOT_LOG_TRACE", "StartPositionAltitude : " + tripMessage.getStartPositionAltitude());
        Log.i("MY_PEUGEOT_LOG_TRACE", "EndDateTime : " + tripMessage.getEndDateTime());
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "EndMileage : " + Long.toString(tripMessage.getUnsignedEndMileageConverted()));
        Log.i("MY_PEUGEOT_LOG_TRACE", "EndPositionPQI : " + tripMessage.getEndPositionPQI());
        Log.i("MY_PEUGEOT_LOG_TRACE", "EndPositionLatitude : " + tripMessage.getEndPositionLatitude());
        Log.i("MY_PEUGEOT_LOG_TRACE", "EndPositionLongitude : " + tripMessage.getEndPositionLongitude());
        Log.i("MY_PEUGEOT_LOG_TRACE", "EndPositionAltitude : " + tripMessage.getEndPositionAltitude());
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "DestinationPositionLatitude : " + tripMessage.getDestinationPositionLatitude());
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "DestinationPositionLongitudeLatitude : " + tripMessage.getDestinationPositionLongitude());
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "TripFuelConsumption : " + Float.toString(tripMessage.getTripFuelConsumptionConverted()));
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "DistanceToNextMaintenance : "
                        + Long.toString(tripMessage.getUnsignedDistanceToNextMaintenanceConverted()));
        Log.i("MY_PEUGEOT_LOG_TRACE", "DaysUntilNextMaintenance : "
                + Long.toString(tripMessage.getUnsignedDaysUntilNextMaintenanceConverted()));
        Log.i("MY_PEUGEOT_LOG_TRACE", "MaintenancePassed : " + tripMessage.getMaintenancePassed());
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "FuelLevel : " + Integer.toString(tripMessage.getUnsignedFuelLevelConverted()));
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "FuelAutonomy : " + Integer.toString(tripMessage.getUnsignedFuelAutonomyConverted()));
        Log.i("MY_PEUGEOT_LOG_TRACE", "OtherEnergyType : " + tripMessage.getOtherEnergyType());
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "OtherEnergyLevel : " + Integer.toString(tripMessage.getUnsignedOtherEnergyLevelConverted()));
        Log.i("MY_PEUGEOT_LOG_TRACE", "OtherEnergyAutonomy : "
                + Integer.toString(tripMessage.getUnsignedOtherEnergyAutonomyConverted()));
        // The alert bytes are rendered by getJDAAlerts as a comma-separated list of set bit
        // indexes.
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "MiscIndicatorsAndAlerts : JDA " + Utils.getJDAAlerts(tripMessage.getMiscIndicatorsAndAlerts()));
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "EndPositionAddrTextLength : " + tripMessage.getEndPositionAddrTextLength());
        // Address bytes are decoded with the platform default charset only when the reported
        // length is nonzero; a zero length logs just the length line, and the destination address
        // below follows the same rule.
        if (tripMessage.getEndPositionAddrTextLength() != 0) {
            Log.i("MY_PEUGEOT_LOG_TRACE",
                    "EndPositionAddrText : " + new String(tripMessage.getEndPositionAddrText()));
        }
        Log.i("MY_PEUGEOT_LOG_TRACE",
                "DestinationAddrTextLength : " + tripMessage.getDestinationAddrTextLength());
        if (tripMessage.getDestinationAddrTextLength() != 0) {
            Log.i("MY_PEUGEOT_LOG_TRACE",
                    "DestinationAddrText : " + new String(tripMessage.getDestinationAddrText()));
        }
    }

    /**
     * Returns JDA alerts.
     *
     * @param jda
     * @return JDA alerts.
     */
    private static String getJDAAlerts(byte[] jda) {
        String alerts = "";
        // Scans every byte least significant bit first and appends the global index byteCounter *
        // 8 + bitCounter; for {0x05, (byte) 0x80}, bits 0 and 2 of byte 0 and bit 7 of byte 1 give
        // "0, 2, 15".
        for (int byteCounter = 0; byteCounter < jda.length; byteCounter++) {
            for (int bitCounter = 0; bitCounter < BITS_IN_BYTE; bitCounter++) {
                // The shift sign-extends negative bytes, but only bits 0 to 7 are tested, so the
                // byte's own eight bits are read unchanged.
                if (((jda[byteCounter] >> bitCounter) & 1) != 0) {
                    alerts += byteCounter * BITS_IN_BYTE + bitCounter + ", ";
                }
            }
        }
        // Every appended index adds at least three characters, so a length above 2 means a bit was
        // found and the trailing separator is trimmed; an empty array yields "No alerts".
        if (alerts.length() > 2) {
            alerts = alerts.substring(0, alerts.length() - 2);
        } else {
            alerts = "No alerts";
        }
        return alerts;
    }

    /**
     * Used by getJDAAlerts above; a method body may refer to a static field declared later in the
     * class.
     */
    private static final int BITS_IN_BYTE = 8;

    public static boolean isMyPeugeotInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean myPeugeotInstalled = false;

        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // the flag false; the returned info is discarded, so only whether the lookup succeeds
            // matters.
            pm.getPackageInfo(Utils.PACKAGE_NAME_MY_PEUGEOT, PackageManager.GET_ACTIVITIES);
            myPeugeotInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return myPeugeotInstalled;
    }

    public static boolean isMyPeugeotAvailableForUserCountry() {

        // Uses the JVM default locale's country, which can differ from the resources configuration
        // locale that isMyMarqueAvailable reads.
        return COUNTRY_CODES_MY_PEUGEOT.contains(getDeviceCountryCode());
    }

    public static void goToPlayStoreMyPeugeotPage(Context context) {
        try {
            // The market scheme opens the store app directly; when no activity handles it, the web
            // store page is opened instead, and if that also finds no handler the
            // ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + Utils.PACKAGE_NAME_MY_PEUGEOT)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + Utils.PACKAGE_NAME_MY_PEUGEOT)));
        }
    }

    public static void goToPlayStoreMyMarquePage(Context context) {
        String packageName;
        // The target package follows the running app's own package name: a name containing the
        // brand substring tested here selects PACKAGE_NAME_MY_CITROEN, any other selects
        // PACKAGE_NAME_MY_PEUGEOT; the same fallback from market scheme to web page then applies.
        if (context.getPackageName().contains("citroen")) {
            packageName = PACKAGE_NAME_MY_CITROEN;
        } else {
            packageName = PACKAGE_NAME_MY_PEUGEOT;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void goToMyPeugeotHome(Context context) {
        // getLaunchIntentForPackage returns null when the package has no launch activity, so
        // callers must first confirm installation, for example with isMyPeugeotInstalled, or
        // putExtra throws NullPointerException.
        Intent myPeugetIntent = context.getPackageManager().getLaunchIntentForPackage(Utils.PACKAGE_NAME_MY_PEUGEOT);
        // The view extra is the only difference from goToMyPeugeotDealer, which sends dealer
        // instead of home.
        myPeugetIntent.putExtra("view", "home");
        myPeugetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(myPeugetIntent);
    }

    public static void goToMyPeugeotDealer(Context context) {
        Intent myPeugetIntent = context.getPackageManager().getLaunchIntentForPackage(Utils.PACKAGE_NAME_MY_PEUGEOT);
        myPeugetIntent.putExtra("view", "dealer");
        myPeugetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(myPeugetIntent);
    }

    public static String getDeviceCountryCode() {
        // Both locale getters read the JVM default locale; getCountry returns an uppercase ISO
        // 3166 code and getLanguage a lowercase ISO 639 code.
        return (Locale.getDefault().getCountry());
    }

    public static String getDeviceLanguage() {
        return (Locale.getDefault().getLanguage());
    }

    public static DASHBOARD_MODE getDashboardMode() {
        return mDashboardMode;
    }

    public static void setDashboardMode(DASHBOARD_MODE pDashboardMode) {
        mDashboardMode = pDashboardMode;
    }

    public static boolean canShowTutorial(Context context) {

        boolean lShowTuto = false;
        // Both the tuto boolean resource and a drawable named tuto_page_0 in this app's package
        // are required; getIdentifier returns 0 for a missing name, and a NotFoundException while
        // loading leaves the result false.
        if (context.getResources().getBoolean(R.bool.tuto)) {
            int lImageId = context.getResources().getIdentifier("tuto_page_0", "drawable", context.getPackageName());
            if (lImageId > 0) {
                try {
                    context.getResources().getDrawable(lImageId);
                    lShowTuto = true;
                } catch (Resources.NotFoundException lException) {
                }
            }
        }
        return lShowTuto;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;

        try {
            // Same lookup as isMyPeugeotInstalled for any package name: a missing package is
            // reported as false instead of being thrown.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    public static boolean isMyMarqueAvailable(Context context, String forcedCountry) {
        boolean answer = false;
        String urlapi;

        // The deploy API base follows the app's package name as in goToPlayStoreMyMarquePage;
        // System.getProperty then returns that base unchanged unless sa.deploy.url is set.
        if (context.getPackageName().contains("citroen")) {
            urlapi = "https://marque-c.example/api/deploy/countries/";
        } else {
            urlapi = "https://marque-p.example/api/deploy/countries/";
        }
        // Where the deploy API can't be reached, the system property sa.deploy.url points at a stand-in
        urlapi = System.getProperty("sa.deploy.url", urlapi);

        // A non-empty forcedCountry wins over the resources configuration country, and either is
        // appended bare to the base, so forcedCountry FR requests the base followed by FR; null or
        // empty falls back to the locale.
        if (forcedCountry != null && forcedCountry.length() > 0) {
            urlapi = urlapi + forcedCountry;

        } else {
            urlapi = urlapi + context.getResources().getConfiguration().locale.getCountry();
        }

        // A new client is made for each call, and the finally block shuts its connection manager
        // down on every path, releasing its connections.
        HttpClient httpclient = new DefaultHttpClient();

        try {
            // Execute HTTP GET request
            HttpGet getRequest = new HttpGet(urlapi);
            // This blocks the calling thread; on the Android main thread the platform throws
            // NetworkOnMainThreadException, which the catch below swallows, so the result is
            // false.
            HttpResponse response = httpclient.execute(getRequest);
            StatusLine statusLine = response.getStatusLine();

            // Only HTTP 200 reads the body; any other status closes the entity stream so the
            // connection can be released, and answers false.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                // ByteArrayOutputStream.toString decodes with the platform default charset, and
                // only a body exactly equal to 1, with no whitespace or newline, counts as
                // deployed.
                String responseString = out.toString();
                out.close();

                if (responseString.equals("1")) {
                    answer = true;
                }
            } else {
                // Closes the connection.
                response.getEntity().getContent().close();
                answer = false;
            }
        } catch (Exception e) {
            // Any failure, such as a network or IO error, is printed and leaves answer at false.
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // The outcome is stored on every path, so a failed request overwrites a previously stored
        // true with false.
        PrefUtils.setMyMarqueDeployed(context, answer);
        return answer;
    }
}
