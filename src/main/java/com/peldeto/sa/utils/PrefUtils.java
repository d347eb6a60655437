/*
 * Static helpers that read and write the app's default SharedPreferences: a vehicle identifier,
 * three unit choices, a registration state and several one-time boolean flags. Each getter opens
 * the default preferences and returns the stored value or a fallback, and each setter writes one
 * key and commits it synchronously. Unit choices are stored as string indexes; the label methods
 * turn an index into an entry of a string-array resource and, on any failure, write the default
 * index back and look it up again. resetPrefs clears every key but keeps the three unit keys,
 * while resetUnitsPreferences removes only those three.
 */
package com.peldeto.sa.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peldeto.sa.R;

import java.util.Map;

public class PrefUtils {

    // Preference keys
    public static final String PREF_VIN = "pref_vin";
    /**
     * Absent key reads as true in getVinNotSet, so the identifier counts as not set until
     * setVinNotSet(false) is called.
     */
    public static final String PREF_VIN_NOT_SET = "waiting_vin_entry"; // Indicator
																		 // for
																		 // vin
																		 // entry
																		 // deferment
																		 // management
    public static final String PREF_KM = "pref_km";
    public static final String PREF_CONSO = "pref_conso";
    public static final String PREF_VOLUME = "pref_fuel";
    public static final String PREF_PENDING_REGISTRATION = "pref_pending_registration";
    public static final String PREF_CGU = "pref_cgu";
    public static final String PREF_FIRST_AUTHENTICATION_DATE = "pref_first_authentication_date";
    public final static String TUTO_PAGE_SEEN = "pref_tuto_page_seen";
    public final static String NEW_PAGE_SEEN = "pref_new_page_seen";
    public final static String TRIPS_EXPORTED = "pref_trips_exported";
    public final static String MYMARQUE_DEPLOYED = "pref_mymarque_deployed";

    // VIN
    public static String getVin(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns null when no identifier has been stored.
        return sp.getString(PREF_VIN, null);
    }

    public static void setVin(Context context, String vin) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // commit writes to storage synchronously and returns whether it succeeded; that result is
        // not checked here.
        sp.edit().putString(PREF_VIN, vin).commit();
    }

    // VIN NOT SET
    public static boolean getVinNotSet(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_VIN_NOT_SET, true);
    }

    public static void setVinNotSet(Context context, boolean isVinNotSet) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_VIN_NOT_SET, isVinNotSet).commit();
    }

    // KILOMETER UNITS
    public static String getDistanceUnit(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is a numeric index held as a string, not a label; the resource default is used
        // when the key is absent.
        return sp.getString(PREF_KM, context.getString(R.string.default_unit_distance));
    }

    public static String getDistanceUnitAsLabel(Context context) {
        String dunit;
        try {
            // For a stored "1", Integer.valueOf gives 1 and the second entry of units_distance is
            // returned. A non-numeric value throws NumberFormatException and an index past the
            // array's end throws ArrayIndexOutOfBoundsException, and both go to the catch block.
            dunit = context.getResources().getStringArray(R.array.units_distance)[Integer.valueOf(getDistanceUnit(context))];
        } catch (Exception e) {
            // Overwriting the bad value with the default lets later calls succeed in the try
            // block. If the default string is not itself a valid index, the lookup on the next
            // line throws out of this method.
            setDistanceUnit(context, context.getString(R.string.default_unit_distance));
            dunit = context.getResources().getStringArray(R.array.units_distance)[Integer.valueOf(context.getString(R.string.default_unit_distance))];
        }
        return dunit;
    }

    public static String getDistanceUnitAsLabelShort(Context context) {
        String dunit;
        try {
            // Reads the same PREF_KM index as the long-label method, so units_distance and
            // units_distance_short must list their units in the same order.
            dunit = context.getResources().getStringArray(R.array.units_distance_short)[Integer.valueOf(getDistanceUnit(context))];
        } catch (Exception e) {
            setDistanceUnit(context, context.getString(R.string.default_unit_distance));
            dunit = context.getResources().getStringArray(R.array.units_distance_short)[Integer.valueOf(context.getString(R.string.default_unit_distance))];
        }
        return dunit;
    }

    public static void setDistanceUnit(Context context, String dunit) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KM, dunit).commit();
    }

    // FUEL VOLUME UNITS
    public static String getVolumeUnit(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_VOLUME, context.getString(R.string.default_unit_volume));
    }

    public static String getVolumeUnitAsLabel(Context context) {
        String vunit;
        try {
            // Same index-to-label lookup as for distance, applied to PREF_VOLUME and units_volume.
            vunit = context.getResources().getStringArray(R.array.units_volume)[Integer.valueOf(getVolumeUnit(context))];
        } catch (Exception e) {
            setVolumeUnit(context, context.getString(R.string.default_unit_volume));
            vunit = context.getResources().getStringArray(R.array.units_volume)[Integer.valueOf(context.getString(R.string.default_unit_volume))];
        }
        return vunit;
    }

    public static String getVolumeUnitAsLabelShort(Context context) {
        String vunit;
        try {
            // Shares PREF_VOLUME with the long-label method, so units_volume_short must follow the
            // order of units_volume.
            vunit = context.getResources().getStringArray(R.array.units_volume_short)[Integer.valueOf(getVolumeUnit(context))];
        } catch (Exception e) {
            setVolumeUnit(context, context.getString(R.string.default_unit_volume));
            vunit = context.getResources().getStringArray(R.array.units_volume_short)[Integer.valueOf(context.getString(R.string.default_unit_volume))];
        }
        return vunit;
    }

    public static void setVolumeUnit(Context context, String vunit) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_VOLUME, vunit).commit();
    }

    // Consumption UNITS
    public static String getConsumptionUnit(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_CONSO, context.getString(R.string.default_unit_consumption));
    }

    public static String getConsumptionUnitAsLabel(Context context) {
        String cunit;
        try {
            // Same lookup for PREF_CONSO. Bad values are replaced by the consumption default.
            cunit = context.getResources().getStringArray(R.array.units_consumption)[Integer.valueOf(getConsumptionUnit(context))];
        } catch (Exception e) {
            setConsumptionUnit(context, context.getString(R.string.default_unit_consumption));
            cunit = context.getResources().getStringArray(R.array.units_consumption)[Integer.valueOf(context.getString(R.string.default_unit_consumption))];
        }
        return cunit;
    }

    public static void setConsumptionUnit(Context context, String cunit) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_CONSO, cunit).commit();
    }

    public static void resetUnitsPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();

        // After removal each unit getter falls back to its resource default again. The single
        // commit below applies all three removals together.
        ed.remove(PREF_CONSO);
        ed.remove(PREF_VOLUME);
        ed.remove(PREF_KM);

        ed.commit();
    }

    // Pending registration

    public static int getPendingRegistrationState(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means no pending registration, the same sentinel isPendingRegistration compares
        // against.
        return sp.getInt(PREF_PENDING_REGISTRATION, -1);
    }

    public static boolean isPendingRegistration(Context context) {
        // A key that is absent and a stored -1 both give false.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_PENDING_REGISTRATION, -1) != -1;
    }

    /**
     * Writing -1 clears the pending state as far as isPendingRegistration is concerned.
     */
    public static void setPendingRegistrationState(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(PREF_PENDING_REGISTRATION, value).commit();
    }

    /**
     * Reset ALL preferences except the unit preferences
     */
    public static void resetPrefs(Context context) {

        // save the current preference
        Map<String, ?> preferences = PreferenceManager
                .getDefaultSharedPreferences(context).getAll();
        // The unit values are read before clear below. A key that was never set gives null here,
        // and putString with a null value acts as a removal, so an unset unit stays unset after
        // the reset.
        String preferenceKmValue = (String) preferences.get(PREF_KM);
        String preferenceConso = (String) preferences.get(PREF_CONSO);
        String preferenceVolumen = (String) preferences.get(PREF_VOLUME);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        // Within one Editor, clear is applied before the puts when commit runs, whatever the call
        // order, so the restored unit values survive the clear.
        ed.clear();
        // restore the units preference
        ed.putString(PREF_KM, preferenceKmValue);
        ed.putString(PREF_CONSO, preferenceConso);
        ed.putString(PREF_VOLUME, preferenceVolumen);

        ed.commit();
    }

    /*
     * --- CGU Validation method ---
     */

    public static boolean getCguValidation(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false until the key has been stored as true.
        return sp.getBoolean(PREF_CGU, false);
    }

    /*
     * --- One-shot informations ---
     */

    public static boolean isTutoSeen(Context context) {
        // Like the other one-time flags, this reads false until the matching setter stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TUTO_PAGE_SEEN, false);
    }

    public static void setTutoSeen(Context context, boolean seen) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TUTO_PAGE_SEEN, seen).commit();
    }

    public static boolean isNewSeen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NEW_PAGE_SEEN, false);
    }

    public static void setNewSeen(Context context, boolean seen) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NEW_PAGE_SEEN, seen).commit();
    }

    /*
     * Trip export done
     */
    public static boolean isTripExportDone(Context context) {
        // Reads false until setTripExportDone stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TRIPS_EXPORTED, false);
    }

    public static void setTripExportDone(Context context, boolean exportOk) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TRIPS_EXPORTED, exportOk).commit();
    }

    /*
    My Marque features
    */
    public static void setMyMarqueDeployed(Context context, boolean deployed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(MYMARQUE_DEPLOYED, deployed).commit();
    }

    public static boolean isMyMarqueDeployed(Context context) {
        // Reads false when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MYMARQUE_DEPLOYED, false);
    }


}
