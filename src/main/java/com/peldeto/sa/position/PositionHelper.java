/*
 * Static helpers that turn a TripLocationInformation into alert content and into map or navigation
 * intents. Coordinates arrive as longs and are divided by Utils.CONVERT_LOCALISATION before they
 * are displayed or placed in a URI. buildCarPositionAlert and buildContinueNavigationAlert fill a
 * caller's AlertDialog.Builder, whose positive button later calls launchGeolocalization or
 * launchNavigation. Both fall back to the matching WithError method when isInvalidPosition rejects
 * the data. timeStampInformation supplies the saved-time line shared by the alerts and
 * PositionActivity.
 */
package com.peldeto.sa.position;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class PositionHelper {
    /**
     * Opens a map view of the car position through an ACTION_VIEW geo: URI. The label suffix is
     * added when the maps package's versionName does not begin with 6 or 7, and also when that
     * package is absent.
     */
    public static void launchGeolocalization(final Context currentContext, final long carPositionLatitude, final long carPositionLongitude) {


        final double carPositionLatitudeFloat = carPositionLatitude / Utils.CONVERT_LOCALISATION;
        final double carPositionLongitudeFloat = carPositionLongitude / Utils.CONVERT_LOCALISATION;

        // Test if google Maps application is the version 6 or 7
        boolean isOldGMapsVersion = false;
        try {
            // Looks the package up by name with flags 0, and only its versionName is read.
            final PackageInfo pInfo = currentContext.getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
            if (pInfo.versionName.startsWith("6") || pInfo.versionName.startsWith("7")) {
                isOldGMapsVersion = true;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // A missing maps package is not treated as an error: isOldGMapsVersion stays false and
            // the intent goes to whatever app handles geo:.
            Log.w("MY_PEUGEOT_LOG_TRACE", "PositionHelper : no Google Maps application found");
            e.printStackTrace();
        }

        // For example, converted values 48.85 and 2.35 give geo:48.85,2.35?mode=w&q=48.85,2.35,
        // and in the newer-version case the my_car label is then appended in parentheses.
        String uriString = "geo:" + carPositionLatitudeFloat + "," + carPositionLongitudeFloat + "?mode=w&q=" + carPositionLatitudeFloat + "," + carPositionLongitudeFloat;

        if (!isOldGMapsVersion) {
            uriString += "(" + currentContext.getString(R.string.my_car) + ")";
        }

        final Intent intentGeolocalisation = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        // startActivity throws ActivityNotFoundException when no app handles the URI, and it is
        // not caught here.
        currentContext.startActivity(intentGeolocalisation);
    }

    /**
     * Builds a google.navigation: URI from the destination coordinates, each divided by
     * Utils.CONVERT_LOCALISATION. Unlike launchGeolocalization, it checks no app version and adds
     * no label.
     */
    public static void launchNavigation(final Context currentContext, final long destinationLatitude, final long destinationLongitude) {

        final String navigationURI = "google.navigation:q=" + destinationLatitude / Utils.CONVERT_LOCALISATION + "," + destinationLongitude / Utils.CONVERT_LOCALISATION + "&mode=w";
        final Intent intentNavigation = new Intent(Intent.ACTION_VIEW, Uri.parse(navigationURI));

        currentContext.startActivity(intentNavigation);
    }

    /**
     * Fills alertBuilder for the car position. Valid data gives the find_car title and a message
     * with my_car, the address or coordinates, and the saved time. It also adds a localize button
     * that opens the map and a cancel button that does nothing. Null or invalid data goes to
     * builderCarPositionWithError instead.
     */
    public static void buildCarPositionAlert(final Context currentContext, final AlertDialog.Builder alertBuilder, final TripLocationInformation triplocationInformation) {

        if (triplocationInformation != null && !isInvalidPosition(triplocationInformation.getEndPositionLatitude(), triplocationInformation.getEndPositionLongitude())) {
            // Branches on the stored length only: zero shows coordinates, and any other value
            // shows getEndAddrText as it is.
            if (triplocationInformation.getEndAddrTextLength() == 0L) {
                alertBuilder.setMessage(currentContext.getString(R.string.my_car) + "\n" + currentContext.getString(R.string.latitude) + " " + triplocationInformation.getEndPositionLatitude() / Utils.CONVERT_LOCALISATION + " " + currentContext.getString(R.string.longitude) + " " + triplocationInformation.getEndPositionLongitude() / Utils.CONVERT_LOCALISATION + "\n" + PositionHelper.timeStampInformation(currentContext, triplocationInformation.getEndDateTime())) //
                        .setTitle(R.string.find_car);
            } else {
                alertBuilder.setMessage(currentContext.getString(R.string.my_car) + "\n" + triplocationInformation.getEndAddrText() + "\n" + PositionHelper.timeStampInformation(currentContext, triplocationInformation.getEndDateTime())) //
                        .setTitle(R.string.find_car);
            }

            // The listener keeps references to currentContext and triplocationInformation and
            // reads the coordinates when clicked, so later changes to that object are seen.
            alertBuilder.setPositiveButton(R.string.localize, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    PositionHelper.launchGeolocalization(currentContext, triplocationInformation.getEndPositionLatitude(), triplocationInformation.getEndPositionLongitude());
                }
            });
            alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // User cancelled the dialog
                }
            });

            alertBuilder.setIcon(R.drawable.action_icon_car);

        } else {

            PositionHelper.builderCarPositionWithError(alertBuilder);

        }
    }

    /**
     * Rejects -1 in either coordinate, or both equal to 0. For example, (-1, 5) is invalid and (0,
     * 0) is invalid, but (0, 5) is valid because only the pair of zeros is rejected.
     */
    public static boolean isInvalidPosition(final long positionLatitude, final long positionLongitude) {
        return positionLatitude == -1 || positionLongitude == -1 || positionLatitude == 0 && positionLongitude == 0;
    }

    /**
     * Mirrors buildCarPositionAlert for the destination, with the resume_navigation title, a
     * destination label, and a positive button that starts navigation. The time shown is the trip
     * end time.
     */
    public static void buildContinueNavigationAlert(final Context currentContext, final AlertDialog.Builder alertBuilder, final TripLocationInformation triplocationInformation) {

        if (triplocationInformation != null && !isInvalidPosition(triplocationInformation.getDestinationPositionLatitude(), triplocationInformation.getDestinationPositionLongitude())) {

            if (triplocationInformation.getDestinationAddrTextLength() == 0L) {
                alertBuilder.setMessage(currentContext.getString(R.string.destination) + "\n" + currentContext.getString(R.string.latitude) + " " + triplocationInformation.getDestinationPositionLatitude() / Utils.CONVERT_LOCALISATION + " " + currentContext.getString(R.string.longitude) + " "
                        + triplocationInformation.getDestinationPositionLongitude() / Utils.CONVERT_LOCALISATION + "\n" + PositionHelper.timeStampInformation(currentContext, triplocationInformation.getEndDateTime())) //
                        .setTitle(R.string.resume_navigation);
            } else {
                alertBuilder.setMessage(currentContext.getString(R.string.destination) + "\n" + triplocationInformation.getDestinationAddrText() + "\n" + PositionHelper.timeStampInformation(currentContext, triplocationInformation.getEndDateTime())) //
                        .setTitle(R.string.resume_navigation);
            }

            // The button reuses the localize text, but clicking it starts navigation rather than a
            // map view.
            alertBuilder.setPositiveButton(R.string.localize, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    PositionHelper.launchNavigation(currentContext, triplocationInformation.getDestinationPositionLatitude(), triplocationInformation.getDestinationPositionLongitude());
                }
            });
            alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // User cancelled the dialog
                }
            });

            alertBuilder.setIcon(R.drawable.action_icon_destination);

        } else {

            PositionHelper.builderContinueNavigationWithError(alertBuilder);

        }

    }

    /**
     * Error variant: sets a fixed unavailable_position message and a single ok button that does
     * nothing. It adds no button that opens a map.
     */
    public static void builderCarPositionWithError(final AlertDialog.Builder alertBuilder) {
        alertBuilder.setTitle(R.string.find_car) //
                .setIcon(R.drawable.action_icon_car) //
                .setMessage(R.string.unavailable_position) //
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // User cancelled the dialog
                    }
                });
    }

    public static void builderContinueNavigationWithError(final AlertDialog.Builder alertBuilder) {
        // The dialog uses unavailable_destination_popup, which is a different string from the
        // unavailable_destination text in the activity.
        alertBuilder.setTitle(R.string.resume_navigation) //
                .setIcon(R.drawable.action_icon_destination) //
                .setMessage(R.string.unavailable_destination_popup)//
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // User cancelled the dialog
                    }
                });
    }

    /**
     * Returns an empty string when endDateTime is 0. Otherwise it returns position_saved_time
     * filled with a short date and a short time, both computed from endDateTime multiplied by
     * Utils.MILLISECOND_CONVERSION. The year is widened by text replacement, so a short pattern
     * M/d/yy becomes M/d/yyyy and shows four digits.
     */
    public static String timeStampInformation(final Context context, final long endDateTime) {
        // Display time stamp of the information
        String timeStampText = "";
        // Zero means no time is known, so callers append an empty line.
        if (endDateTime != 0L) {

            // Get short date format
            final SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            // add year to date format
            sdf.applyPattern(sdf.toPattern().replace("yy", "yyyy"));
            // set grinwitch meantime for date fomat
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Get time format
            final DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
            // set grinwitch meantime for time fomat
            tf.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Both formatters are set to GMT, so the shown clock time is not shifted to the
            // device's time zone.
            timeStampText = context.getString(R.string.position_saved_time, sdf.format(endDateTime * Utils.MILLISECOND_CONVERSION), tf.format(endDateTime * Utils.MILLISECOND_CONVERSION));
        }

        return timeStampText;
    }
}
