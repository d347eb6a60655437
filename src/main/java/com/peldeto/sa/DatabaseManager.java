/*
 * Stores the app's trip data in a local SQLite database through one shared SQLiteOpenHelper
 * instance that callers get from getInstance. The database holds trip summaries, a single
 * latest-vehicle snapshot row, active and solved alerts, a one-row settings record in the Popup
 * table and the CGU consent values. insertTripItem skips trips with zero distance, may fold a new
 * trip into the previous one, and then moves the expected trip number forward. Vehicle messages
 * replace the snapshot row, turn an alert bitfield into active and solved rows, and stamp the
 * update time. Readers rebuild objects from cursors by fixed column positions, so the creation
 * statements and the position constants must change together.
 */
package com.peldeto.sa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.peldeto.sa.position.TripLocationInformation;
import com.peldeto.sa.protocol.TripMessage;
import com.peldeto.sa.protocol.TripProcessingResult;
import com.peldeto.sa.service.Alert;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The helper creates nothing when it is constructed. SQLiteOpenHelper opens the file on the first
 * getReadableDatabase or getWritableDatabase call and runs onCreate or onUpgrade at that point.
 * Most methods that touch the database catch and log exceptions and return a default value.
 * checkIfTripNumberAlreadyExists, addNewAlerts and the CGU readers let exceptions reach their
 * caller.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * These are public so that callers can read the map from getCguValidationValues by the same
     * keys. They must match the column names in CGU_KEYS_CREATION_REQUEST, because the
     * ContentValues inserts use them as column names.
     */
    public static final String CGU_COLUMN_GENERAL = "cgu_general";
    public static final String CGU_COLUMN_MILEAGE = "cgu_mileage";
    public static final String CGU_COLUMN_LOCATION = "cgu_location";
    /**
     * Database name and version
     */
    private static final String DATABASE_NAME = "SmartApp.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. onUpgrade drops
     * and recreates the trip, snapshot, popup and alert tables, so every stored trip is lost.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Tables name
     */
    private static final String VEHICLE_INFORMATION_TABLE_NAME = "VehicleInformationTable";
    private static final String TRIP_RESUME_TABLE_NAME = "TripResume";
    private static final String POPUP_TABLE_NAME = "Popup";
    private static final String ACTIVE_ALERTS_TABLE_NAME = "ActiveAlerts";
    private static final String SOLVED_ALERTS_TABLE_NAME = "SolvedAlerts";
    /**
     * The CGU creation request writes the table name CguKeys literally instead of using this
     * constant, so a rename has to be made in both places.
     */
    private static final String CGU_KEYS = "CguKeys";
    /**
     * Creation request of the trip table
     * NOTE: if we want to add a new field in trip table it must be always appended at the end as
     * the cursor list of requests
     * will be in the same order as the previous one
     */
    private static final String TRIP_TABLE_CREATION_REQUEST = "create table " + VEHICLE_INFORMATION_TABLE_NAME + "( tripNumber INTEGER primary key," +
            " startMileage INTEGER not null, startPositionPQI INTEGER not null," +
            " startPositionLatitude INTEGER not null, startPositionLongitude INTEGER not null, startPositionAltitude INTEGER not null," +
            " endDateTime INTEGER not null, endMileAge INTEGER not null," +
            " endPositionPQI INTEGER not null, endPositionLatitude INTEGER not null, endPositionLongitude INTEGER not null, endPositionAltitude INTEGER not null," +
            " destinationPositionLatitude INTEGER not null, destinationPositionLongitude INTEGER not null," +
            " distanceToNextMaintenance INTEGER not null, daysUntilNextMaintenance INTEGER not null, maintenancePassed INTEGER not null," +
            " fuelLevel INTEGER not null, fuelAutonomy INTEGER not null," +
            " otherEnergyType INTEGER not null, otherEnergyLevel INTEGER not null, otherEnergyAutonomy INTEGER not null," +
            " endPositionAddressTextLength INTEGER not null, " +
            "endPositionAddressText TEXT," +
            " destinationPositionAddressTextLength INTEGER not null, destinationAddressText TEXT" +
            ");";
    /**
     * Creation request of the trip resume table
     * NOTE: if we want to add a new field in trip resume table it must be always appended at the end as
     * the cursor list of requests
     * will be in the same order as the previous one
     */
    private static final String TRIP_RESUME_TABLE_CREATION_REQUEST = "create table " + TRIP_RESUME_TABLE_NAME + "( tripNumber INTEGER primary key," +
            " startDateTime INTEGER not null, travelTime INTEGER not null, distance REAL not null, tripFuelConsumption REAL not null," +
            " tripType INTEGER not null, isMerged INTEGER not null, isVisible INTEGER" +
            ");";
    /**
     * Creation request of the popup table
     */
    private static final String POPUP_TABLE_CREATION_REQUEST = "create table " + POPUP_TABLE_NAME + "( itemId INTEGER primary key," +
            " twoPhonesPopupFlagValue INTEGER not null, tripNumberExpected INTEGER not null, updatedOn INTEGER not null," +
            " isFirstStartUp INTEGER not null);";
    /**
     * Creation request of the active alerts table
     */
    private static final String ACTIVE_ALERTS_TABLE_CREATION_REQUEST = "create table " + ACTIVE_ALERTS_TABLE_NAME + "( tripNumber INTEGER, alertId INTEGER, alertdate INTEGER, primary key(alertdate,alertId));";
    /**
     * Creation request of the solved alerts table
     */
    private static final String SOLVED_ALERTS_TABLE_CREATION_REQUEST = "create table " + SOLVED_ALERTS_TABLE_NAME + "( tripNumber INTEGER, alertId INTEGER, alertdate INTEGER not null, primary key(alertdate,alertId));";
    /**
     * IF NOT EXISTS lets onUpgrade run this against a database that already has the table without
     * throwing. Columns 1 to 3 come after the autoincrement id at index 0, and the CGU readers
     * rely on that order.
     */
    private static final String CGU_KEYS_CREATION_REQUEST = "CREATE TABLE IF NOT EXISTS CguKeys (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " cgu_general INTEGER," +
            " cgu_mileage INTEGER," +
            " cgu_location INTEGER)";
    /**
     * IHM position
     */
    public static final int TRIP_ITEM_TRIP_NUMBER_POSITION = 1;
    /**
     * Together with the trip-number constant above, these are the 1-based bind positions of
     * insertTripItem's eight placeholders.
     */
    public static final int TRIP_ITEM_START_DATE_TIME_POSITION = 2;
    public static final int TRIP_ITEM_TIME_POSITION = 3;
    public static final int TRIP_ITEM_DISTANCE_POSITION = 4;
    public static final int TRIP_ITEM_VOLUME_POSITION = 5;
    public static final int TRIP_ITEM_TYPE_POSITION = 6;
    public static final int TRIP_ITEM_MERGED_POSITION = 7;
    public static final int TRIP_ITEM_ISVISIBLE_POSITION = 8;
    /**
     * Insert Request
     */
    public static final int INSERT_TRIP_NUMBER = 1;
    /**
     * These are 1-based bind positions for the 26 placeholders of the REPLACE statement in
     * insertVehicleData. Positions 3 to 26 follow the column order written in that statement.
     */
    public static final int INSERT_TRIP_START_MILEAGE = 2;
    /**
     * Despite their names, updateDateOfLastUpdate uses these two as bind positions 1 and 2: the
     * new updatedOn value, then the itemId of the Popup row.
     */
    private static final int INSERT_TRIP_UPDATED_ON = 1;
    private static final int INSERT_TRIP_UPDATED_ON_INFO = 2;
    /**
     * Each number equals the column's place in the REPLACE column list. Adding a column means
     * appending it there, in the creation request and here, with the next free number.
     */
    public static final int INSERT_TRIP_STARTPOSITIONPQI_POSITION = 3;
    public static final int INSERT_TRIP_STARTPOSITIONLATITUDE_POSITION = 4;
    public static final int INSERT_TRIP_STARTPOSITIONLONGITUDE_POSITION = 5;
    public static final int INSERT_TRIP_STARTPOSITIONALTITUDE_POSITION = 6;
    public static final int INSERT_TRIP_ENDDATETIME_POSITION = 7;
    public static final int INSERT_TRIP_ENDMILEAGE_POSITION = 8;
    public static final int INSERT_TRIP_ENDPOSITIONPQI_POSITION = 9;
    public static final int INSERT_TRIP_ENDPOSITIONLATITUDE_POSITION = 10;
    public static final int INSERT_TRIP_ENDPOSITIONLONGITUDE_POSITION = 11;
    public static final int INSERT_TRIP_ENDPOSITIONALTITUDE_POSITION = 12;
    public static final int INSERT_TRIP_DESTINATIONPOSITIONLATITUDE_POSITION = 13;
    public static final int INSERT_TRIP_DESTINATIONPOSITIONLONGITUDE_POSITION = 14;
    public static final int INSERT_TRIP_DISTANCETONEXTMAINTENANCE_POSITION = 15;
    public static final int INSERT_TRIP_DAYSUNTILNEXTMAINTENANCE_POSITION = 16;
    public static final int INSERT_TRIP_MAINTENANCEPASSED_POSITION = 17;
    public static final int INSERT_TRIP_FUELLEVEL_POSITION = 18;
    public static final int INSERT_TRIP_FUELAUTONOMY_POSITION = 19;
    public static final int INSERT_TRIP_OTHERENERGYTYPE_POSITION = 20;
    public static final int INSERT_TRIP_OTHERENERGYLEVEL_POSITION = 21;
    public static final int INSERT_TRIP_OTHERENERGYAUTONOMY_POSITION = 22;
    public static final int INSERT_TRIP_ENDPOSITIONADDRTEXTLENGTH_POSITION = 23;
    public static final int INSERT_TRIP_ENDPOSITIONADDRTEXT_POSITION = 24;
    public static final int INSERT_TRIP_DESTINATIONADDRTEXTLENGTH_POSITION = 25;
    public static final int INSERT_TRIP_DESTINATIONADDRTEXT_POSITION = 26;
    /**
     * Suppress old trips request positions
     */
    private static final int SUPPRESS_OLD_TRIPS_TRAVEL_TIME = 1;
    /**
     * Two statements in mergeOldTrips share these numbers. The FIRST_ names belong to the
     * four-placeholder update that turns a trip into a monthly report. The others belong to the
     * seven-placeholder update that adds a trip into an existing report.
     */
    private static final int SUPPRESS_OLD_TRIPS_FIRST_START_DATE = 1;
    private static final int SUPPRESS_OLD_TRIPS_FIRST_TRIP_FLAG = 2;
    private static final int SUPPRESS_OLD_TRIPS_DISTANCE = 2;
    private static final int SUPPRESS_OLD_TRIPS_FIRST_IS_VISIBLE = 3;
    private static final int SUPPRESS_OLD_TRIPS_VOLUME = 3;
    private static final int SUPPRESS_OLD_TRIPS_TRIP_TYPE = 4;
    private static final int SUPPRESS_OLD_TRIPS_FIRST_TRIP_NUMBER = 4;
    private static final int SUPPRESS_OLD_TRIPS_IS_MERGED = 5;
    private static final int SUPPRESS_OLD_TRIPS_IS_VISIBLE = 6;
    private static final int SUPPRESS_OLD_TRIPS_TRIP_NUMBER = 7;
    /**
     * Trip after start period parameters
     */
    private static final int TRIPS_AFTER_START_PERIOD_TRIP_NUMBER = 0;
    /**
     * These are the 0-based column indices of the select in suppressOldTrips, in its column order,
     * which is TripResume's table order.
     */
    private static final int TRIPS_AFTER_START_PERIOD_START_DATE = 1;
    /**
     * getAllTripItems and executeRequest read their SELECT * cursors with the same indices. This
     * works only while TripResume keeps tripNumber, startDateTime, travelTime, distance,
     * tripFuelConsumption, tripType and isMerged as its first seven columns.
     */
    private static final int TRIPS_AFTER_START_PERIOD_TRAVEL_TIME = 2;
    private static final int TRIPS_AFTER_START_PERIOD_DISTANCE = 3;
    private static final int TRIPS_AFTER_START_PERIOD_CONSO = 4;
    private static final int TRIPS_AFTER_START_PERIOD_TRIP_TYPE = 5;
    private static final int TRIPS_AFTER_START_PERIOD_IS_MERGED = 6;
    /**
     * Merge trips parameters
     */
    private static final int MERGE_TRIP_FUEL_CONSO_POSITION = 3;
    /**
     * These are bind positions 3 to 5 of the update in mergeTrips: added fuel volume, merged flag,
     * and the trip number in the where clause. Positions 1 and 2 are bound there with literal
     * numbers.
     */
    private static final int MERGE_TRIP_MERGED_POSITION = 4;
    private static final int MERGE_TRIP_NUMBER_POSITION = 5;
    /**
     * Update trip item request positions
     */
    private static final int UPDATE_TRIP_ITEM_DISTANCE = 3;
    private static final int UPDATE_TRIP_ITEM_VOLUME = 4;
    private static final int UPDATE_TRIP_ITEM_FLAG_TYPE = 5;
    private static final int UPDATE_TRIP_ITEM_MERGED = 6;
    private static final int UPDATE_TRIP_ITEM_TRIP_NUMBER_CONDITION = 7;
    /**
     * Trip position request columns
     */
    private static final int TRIP_POSITION_END_POSITION_LONGITUDE = 3;
    /**
     * These are 0-based column indices into the select in getLastestTripPosition. Columns 0 to 2
     * and the endDateTime at index 8 are read there with literal indices instead.
     */
    private static final int TRIP_POSITION_END_POSITION_ADDRESS_LEN = 4;
    private static final int TRIP_POSITION_END_ADDRESS_TEXT = 5;
    private static final int TRIP_POSITION_DESTINATION_POSITION_ADDRESS_LEN = 6;
    private static final int TRIP_POSITION_DESTINATION_ADDRESS_TEXT = 7;
    /**
     * Vehicle maintenance information positions
     */
    public static final int TRIP_INFO_DISTANCE_TO_NEXT_MAINTENANCE = 0;
    /**
     * Each index is used twice in getVehicleMaintenanceInformation, as the cursor column and as
     * the slot in the returned array. These are public so callers can read that array by name.
     */
    public static final int TRIP_INFO_DAYS_UNTIL_NEXT_MAINTENANCE = 1;
    public static final int TRIP_INFO_MAINTENANCE_PASSED = 2;
    /**
     * Popup table query position
     */
    private static final int POPUP_TABLE_NEXT_EXPECTED = 3;
    /**
     * These are bind positions 3 to 5 of the Popup row insert shared by initializePopupTable and
     * clearDataBase. Positions 1 and 2 (itemId and flag) are bound there with literal numbers.
     */
    private static final int POPUP_TABLE_UPDATED_ON = 4;
    private static final int POPUP_TABLE_IS_FIRST_STARTUP = 5;
    /**
     * Five minutes in seconds and one month in days
     */
    private static final int FIVE_MINUTES = 300;
    private static final int ONE_MONTH_IN_DAYS = 30;

    /**
     * This sizes the array returned by getVehicleMaintenanceInformation, with one slot for each
     * TRIP_INFO index from 0 to 2.
     */
    private static final int VEHICLE_MAINTENANCE_INFO_NUMBER = 3;
    /**
     * Together with TRIPS_RAW_DATA_POSITION and TRIPS_RESUME_DATA_POSITION, this indexes the outer
     * list from getLastVehicleInformation. Slot 0 holds raw vehicle data, slot 1 the last trip
     * summary and slot 2 the active alerts.
     */
    public static final int ALERT_DATA_POSITION = 2;
    /**
     * These are bind positions for the (tripNumber, alertId, alertDate) column list shared by
     * insertNewAlert and addAlertInSolvedList. The trip number is 1, the id is 2 and the date is
     * 3.
     */
    public static final int INSERT_ALERT_DATE_POSITION = 3;
    public static final int INSERT_ALERT_ID_POSITION = 2;
    public static final int INSERT_ALERT_TRIP_NUMBER_POSITION = 1;

    /**
     * ArrayList.add(index, value) accepts an index no larger than the current size.
     * getLastVehicleInformation must therefore add its lists in the order 0, 1, 2 that these
     * values give.
     */
    public static final int TRIPS_RAW_DATA_POSITION = 0;
    public static final int TRIPS_RESUME_DATA_POSITION = 1;

    /**
     * getInstance is the only place that sets this field. After the first call every caller shares
     * the same helper and the same open database handle.
     */
    private static DatabaseManager sInstance = null;
    // Context of the application using the database.
    private Context currentContext = null;

    /**
     * @param context the Context where we are
     * @return the currently instance of the database manager or create it if necessary
     */
    public static DatabaseManager getInstance(Context context) {
        // if we have never created the database manager.
        // Create the database manager with
        // the application context. The database manager is a
        // singleton that will be used across the entire
        // application - no need for multiple instances.
        if (sInstance == null) {
            // The application context is stored so that the singleton does not keep a short-lived
            // component alive. The first caller's context fixes the instance, and contexts passed
            // on later calls are ignored.
            sInstance = new DatabaseManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The constructor is private, so getInstance is the only way to get a helper and two instances
     * never open the same file.
     */
    private DatabaseManager(Context context) {
        // No cursor factory is passed. The name and version decide which file is opened and
        // whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        currentContext = context;
    }

    /**
     * Called when the database is created for the first time. This is where the creation of tables and the initial
     * population of the tables should happen.
     *
     * @param database The database.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        // The order is: both trip tables, the CGU table, the popup table with its seeded row, then
        // both alert tables. A failing statement skips every statement after it. The catch only
        // logs, so the open still completes with the later tables missing.
        try {
            database.execSQL(TRIP_TABLE_CREATION_REQUEST);
            database.execSQL(TRIP_RESUME_TABLE_CREATION_REQUEST);
            // Create CGU user accepts table
            database.execSQL(CGU_KEYS_CREATION_REQUEST);
            // This both creates the Popup table and inserts the row with itemId 1. Every getter
            // and setter of the settings record addresses that row.
            initializePopupTable(database);
            database.execSQL(ACTIVE_ALERTS_TABLE_CREATION_REQUEST);
            database.execSQL(SOLVED_ALERTS_TABLE_CREATION_REQUEST);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:onCreate fails", e);
        }
    }

    /**
     * Upgrade the database: the app is reset and the CguKeys table is created
     *
     * @param database   The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // first of all, reset the app, on the database being opened: getWritableDatabase() would
        // open it again from here
        resetApp(database);

        try {
            // resetApp does not drop CguKeys, so any consent row already stored survives the
            // upgrade. On databases from before the table existed, this statement creates it.
            database.execSQL(CGU_KEYS_CREATION_REQUEST);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:onUpgrade fails", e);
        }

        // While DATABASE_VERSION is below 3, any upgrade arrives with an oldVersion lower than it,
        // so this branch always runs. It leaves general consent at -1, which makes
        // checkCguValidation return false until insertCguValidation() stores all ones.
        if (oldVersion < 3) {
            try {
                // The private overload writes on the handle given by the helper and leaves it
                // open. The public overload closes the database, which must not happen while
                // onUpgrade is still running.
                insertCguValidation(database, -1, 1, 1);
            } catch (Exception e) {
                Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:onUpgrade fails", e);
            }
        }
    }

    /**
     * Add new trip information to the database
     *
     * @param tripMessage Trip item to insert in database
     * @return Return the status of insertion
     */
    public final TripProcessingResult insertTripItem(TripItem tripMessage) {
        // The default result is SUCCESS, and it stays SUCCESS for trips skipped because their
        // distance is zero. Only an exception changes it.
        TripProcessingResult tripProcessingResult = TripProcessingResult.SUCCESS;
        Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem");
        try {
            // do not register trips with a 0 distance
            if (tripMessage.getDistance() != 0) {
                Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:getDistance " + tripMessage.getDistance());
                // SQLite has no boolean type, so the merged flag is stored as 0 or 1, and readers
                // turn it back with "> 0".
                int tripMerged = 0;
                if (tripMessage.isMerged()) {
                    tripMerged = 1;
                }

                //check last tripNumber before new insertion
                int lastTripNumber = getLastTripNumber();

                // insertion
                String insertRequest = "INSERT into " + TRIP_RESUME_TABLE_NAME
                        + "(tripNumber, startDateTime,travelTime "
                        + ",distance ,tripFuelConsumption ,tripType ,isMerged, isVisible)" + "values (?,?,?,?,?,?,?,?);";

                // The highest stored trip number is read before this insert. Read afterwards, it
                // could be the new trip's own number, and the merge check below would then compare
                // the trip with itself.
                SQLiteStatement updateStatement = getWritableDatabase().compileStatement(insertRequest);

                // tripNumber is the primary key. Inserting a number that already exists makes
                // execute throw a constraint exception, which is an SQLException and is sorted out
                // in the handler below.
                updateStatement.bindLong(TRIP_ITEM_TRIP_NUMBER_POSITION, tripMessage.getTripNumber());
                updateStatement.bindLong(TRIP_ITEM_START_DATE_TIME_POSITION, tripMessage.getDate());
                updateStatement.bindLong(TRIP_ITEM_TIME_POSITION, tripMessage.getTime());
                updateStatement.bindDouble(TRIP_ITEM_DISTANCE_POSITION, tripMessage.getDistance());
                updateStatement.bindDouble(TRIP_ITEM_VOLUME_POSITION, tripMessage.getVolume());
                updateStatement.bindLong(TRIP_ITEM_TYPE_POSITION, tripMessage.getTripFlagType().getTripFlagValue());
                updateStatement.bindLong(TRIP_ITEM_MERGED_POSITION, tripMerged);
                // New trips are always visible. suppressOldTrips later sets isVisible to 0 on
                // monthly reports, and getAllTripItems(true) filters on this column.
                updateStatement.bindLong(TRIP_ITEM_ISVISIBLE_POSITION, 1);

                updateStatement.execute();
                updateStatement.close();
                //if we have inserted a new tripNumber, check if we must merged it with old one (in case of several session)
                if (tripMessage.getTripNumber() != lastTripNumber) {
                    // This merge runs when the new number differs from the stored maximum read
                    // before the insert. For example, if trip 41 started at 1000 and lasted 600,
                    // it ends at 1600. Trip 42 starting at 1800 is before 1600 + 300, so it is
                    // folded into 41 and its own row is deleted.
                    tryToMergeWithPreviousTrip(tripMessage, lastTripNumber);
                }
                // update tripNumber expected
                setTripNumberExpected(tripMessage.getTripNumber() + 1);
            } else {
                Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem :SUCCESS but trip not registered because too short");
                // pretend the trip was successful - just don't register it
                tripProcessingResult = TripProcessingResult.SUCCESS;
                // The expected trip number still moves past a zero-distance trip even though no
                // row is stored. For example, trip 57 with distance 0 leaves tripNumberExpected at
                // 58.
                setTripNumberExpectedInternalUpdate(tripMessage.getTripNumber() + 1);
            }
        } catch (SQLiteFullException e) {
            // SQLiteFullException is a subclass of SQLException, so Java requires this handler to
            // come before the general one. Full storage is reported as APPLICATION_FAILURE, with a
            // toast posted to the main thread.
            tripProcessingResult = TripProcessingResult.APPLICATION_FAILURE;
            displayDatabaseFullToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:APPLICATION_FAILURE", e);
        } catch (SQLException e) {
            // check if the problem is an already existing trip number
            if (checkIfTripNumberAlreadyExists(tripMessage.getTripNumber())) {
                // A duplicate trip number is reported as DATA_VALIDATION_FAILURE with no toast. An
                // SQL error thrown after the row was written, for example in the merge or the
                // expected-number update, also finds the number present and takes this branch.
                tripProcessingResult = TripProcessingResult.DATA_VALIDATION_FAILURE;
                Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem: Trip already exists in database :" + tripMessage.toString(), e);
            } else {
                // The number is absent, so the insert itself failed for some other database
                // reason. This is reported as APPLICATION_FAILURE and the user gets the generic
                // insertion-error toast.
                tripProcessingResult = TripProcessingResult.APPLICATION_FAILURE;
                displayDatabaseErrorToast();
                Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:Undefined error", e);
            }
        } catch (Exception e) {
            // Any non-SQL exception, such as a runtime error while reading the item's fields or
            // converting its flag type, is classed as invalid input rather than a storage problem.
            tripProcessingResult = TripProcessingResult.DATA_VALIDATION_FAILURE;
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:DATA_VALIDATION_FAILURE", e);
        }
        return tripProcessingResult;
    }

    /**
     * This method has no try block, so a database error here reaches its caller. When it is called
     * from insertTripItem's SQLException handler, that error leaves insertTripItem without a
     * result.
     */
    public boolean checkIfTripNumberAlreadyExists(long tripNumber) {
        // "select 1" checks the existence of an element in a table
        Cursor cursor = getWritableDatabase().rawQuery("select 1 from " + TRIP_RESUME_TABLE_NAME
                + " where tripNumber = ? ;", new String[]{String.valueOf(tripNumber)});
        // "select 1" returns one row per match without fetching columns. tripNumber is the primary
        // key, so the count is 0 or 1.
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Display a toast that will look like 'database is full'
     */
    private void displayDatabaseFullToast() {
        Log.i("MY_PEUGEOT_LOG_TRACE", "pop up for database full displayed");
        // Toast must be created on a thread with a Looper. This method can be reached from
        // database calls on any thread, so it posts the work to the main looper instead of showing
        // the toast directly.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // currentContext is the application context stored by the constructor, so the
                // toast does not depend on any screen being alive when the runnable runs.
                Toast databaseFull = Toast.makeText(currentContext, currentContext.getString(R.string.database_full),
                        Toast.LENGTH_LONG);
                databaseFull.show();
            }
        });
    }

    /**
     * Display a toast telling that the trip could not be inserted in the database
     */
    private void displayDatabaseErrorToast() {
        Log.i("MY_PEUGEOT_LOG_TRACE", "pop up for unknown error in database displayed");
        // This uses the same main-looper pattern as the full-database toast, with the generic
        // trip-insertion error text. insertTripItem, both vehicle-information inserts and
        // getVehicleMaintenanceInformation all reach it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast databaseError = Toast.makeText(currentContext, currentContext.getString(R.string.database_error_trip_insertion),
                        Toast.LENGTH_LONG);
                databaseError.show();
            }
        });
    }

    /**
     * Try to merge the potential new trip with the previous trip
     *
     * @param trip               The new Trip
     * @param previousTripNumber Trip number of the previous trip
     * @return True if we could merge.
     */
    private Boolean tryToMergeWithPreviousTrip(TripItem trip, int previousTripNumber) {
        // insertTripItem ignores the returned flag. The merge's only effect is on the TripResume
        // rows.
        Boolean hasMerged = false;
        Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : begin tryToMergeWithPreviousTrip");

        // Start times and travel times are compared in the same unit as FIVE_MINUTES, which is
        // seconds. The previous trip is looked up by the number that was the maximum before the
        // new insert.
        Cursor previousTripCursor = getReadableDatabase().rawQuery("select startDateTime, travelTime from " + TRIP_RESUME_TABLE_NAME + " where tripNumber = ?;", new String[]{previousTripNumber + ""});
        // With no matching row, moveToFirst returns false and getCount is 0, so the block is
        // skipped and the new trip stays on its own.
        previousTripCursor.moveToFirst();
        if (previousTripCursor.getCount() > 0) {
            long startDateTimePreviousTrip = previousTripCursor.getLong(0);
            long travelTimePreviousTrip = previousTripCursor.getLong(1);

            // The previous trip's end is its start plus its travel time. The merge window runs
            // from its start to five minutes after this end.
            long endDateTimePreviousTrip = startDateTimePreviousTrip + travelTimePreviousTrip;

            // five minutes windows here between start and end
            if (startDateTimePreviousTrip < trip.getDate() && trip.getDate() < (endDateTimePreviousTrip + FIVE_MINUTES)) {
                // Both bounds are strict. A trip starting exactly at the previous start, or
                // exactly at end + 300, is not merged.
                hasMerged = true;
                // This adds the new trip into the previous row and deletes the new row that
                // insertTripItem has just written.
                mergeTrips(trip, previousTripNumber);
            }
        }
        previousTripCursor.close();
        Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : end tryToMergeWithPreviousTrip");
        return hasMerged;
    }

    /**
     * Used to merged trips in db
     *
     * @param trip               The new Trip
     * @param previousTripNumber Trip number of the previous trip
     */
    private void mergeTrips(TripItem trip, int previousTripNumber) {
        // This runs two statements in order: an update that adds time, distance and fuel into the
        // previous row and sets isMerged to 1, then a delete of the new trip's row. After both,
        // only the previous trip number remains, holding the combined totals.
        Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : Begin mergeTrips");
        // update the main trip
        String updateRequest = "update " + TRIP_RESUME_TABLE_NAME + " set travelTime=travelTime+?, distance=distance+?, tripFuelConsumption=tripFuelConsumption+?, isMerged=? where tripNumber=?;";
        // The additions happen inside SQL (travelTime=travelTime+?), so the stored totals are
        // increased without reading them back into Java first.
        SQLiteStatement updateStatement = getWritableDatabase().compileStatement(updateRequest);

        updateStatement.bindLong(1, trip.getTime());
        updateStatement.bindDouble(2, trip.getDistance());
        updateStatement.bindDouble(MERGE_TRIP_FUEL_CONSO_POSITION, trip.getVolume());
        // The previous row is marked merged even if it was a single trip before, so readers can
        // tell combined trips apart.
        updateStatement.bindLong(MERGE_TRIP_MERGED_POSITION, 1);
        updateStatement.bindLong(MERGE_TRIP_NUMBER_POSITION, previousTripNumber);

        updateStatement.execute();
        updateStatement.close();
        // destroy the second trip
        updateRequest = "delete from " + TRIP_RESUME_TABLE_NAME + " where tripNumber=?;";
        updateStatement = getWritableDatabase().compileStatement(updateRequest);
        // TRIP_ITEM_TRIP_NUMBER_POSITION is 1, which is the delete's only placeholder.
        updateStatement.bindLong(TRIP_ITEM_TRIP_NUMBER_POSITION, trip.getTripNumber());
        updateStatement.execute();
        updateStatement.close();
        Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : End mergeTrips");
    }

    /**
     * Add new trip information to the database
     *
     * @param vehicleInformationMessage Trip information message to insert in database
     * @return Return the status of insertion
     */
    final TripProcessingResult insertVehicleInformation(TripMessage vehicleInformationMessage) {
        // The three steps run in order: replace the snapshot row, update the alerts from the
        // bitfield, then stamp updatedOn with the current local time. An exception in a later step
        // leaves the earlier steps written, while the returned result reports the failure.
        TripProcessingResult tripProcessingResult = TripProcessingResult.SUCCESS;
        Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertVehicleInformation");
        try {
            insertVehicleData(vehicleInformationMessage);
            // Newly raised and newly resolved alerts are dated with the message's start date and
            // tagged with its unsigned trip number.
            addNewAlerts(vehicleInformationMessage.getUnsignedTripNumberConverted(), vehicleInformationMessage.getMiscIndicatorsAndAlerts(), vehicleInformationMessage.getStartDateTime());
            // The no-argument overload computes the current local wall-clock time in seconds and
            // stores it as updatedOn in the Popup row.
            updateDateOfLastUpdate();
        } catch (SQLiteFullException e) {
            tripProcessingResult = TripProcessingResult.APPLICATION_FAILURE;
            displayDatabaseFullToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:APPLICATION_FAILURE", e);
        } catch (SQLException e) {
            // There is no duplicate check here, unlike insertTripItem. The snapshot is written
            // with REPLACE, so the same key never causes a constraint error.
            tripProcessingResult = TripProcessingResult.APPLICATION_FAILURE;
            displayDatabaseErrorToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:Undefined error", e);
        } catch (Exception e) {
            tripProcessingResult = TripProcessingResult.DATA_VALIDATION_FAILURE;
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:DATA_VALIDATION_FAILURE", e);
        }
        return tripProcessingResult;
    }

    /**
     * Add new trip information to the database
     *
     * @param vehicleInformationMessage Trip information message to insert in database
     * @return Return the status of insertion
     */
    final TripProcessingResult insertVehicleInformationImported(TripMessage vehicleInformationMessage,
                                                                ArrayList<Alert> activeAlerts, ArrayList<Alert> resolvedAlerts, long lastUpdate) {
        // This is used for imported data. The snapshot row is written the same way, but both alert
        // tables are replaced with the given lists, and updatedOn takes the supplied value instead
        // of the current time.
        TripProcessingResult tripProcessingResult = TripProcessingResult.SUCCESS;
        Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTrip");
        try {
            insertVehicleData(vehicleInformationMessage);
            // The existing alert tables are dropped before the imported lists are inserted, so
            // alerts not present in the lists are lost.
            addNewAlertsImported(activeAlerts, resolvedAlerts);
            // The imported timestamp is stored as given, with no conversion.
            updateDateOfLastUpdate(lastUpdate);
        } catch (SQLiteFullException e) {
            tripProcessingResult = TripProcessingResult.APPLICATION_FAILURE;
            displayDatabaseFullToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:APPLICATION_FAILURE", e);
        } catch (SQLException e) {
            tripProcessingResult = TripProcessingResult.APPLICATION_FAILURE;
            displayDatabaseErrorToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:Undefined error", e);
        } catch (Exception e) {
            tripProcessingResult = TripProcessingResult.DATA_VALIDATION_FAILURE;
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:insertTripItem:DATA_VALIDATION_FAILURE", e);
        }
        return tripProcessingResult;
    }


    /**
     * REPLACE deletes any row with the same primary key before inserting. tripNumber is always
     * bound to 1, so the table keeps at most one row, the latest snapshot, and every reader asks
     * for tripNumber 1.
     */
    private void insertVehicleData(TripMessage vehicleInformationMessage) {
        //if we want to repost old trip, the new trip information will erase the old data
        String insertRequest = "REPLACE into " + VEHICLE_INFORMATION_TABLE_NAME
                + "(tripNumber, startMileage, startPositionPQI, " +
                "startPositionLatitude, startPositionLongitude, startPositionAltitude, " +
                "endDateTime, endMileAge, endPositionPQI, " +
                "endPositionLatitude, endPositionLongitude, endPositionAltitude, " +
                "destinationPositionLatitude, destinationPositionLongitude," +
                " distanceToNextMaintenance, daysUntilNextMaintenance, maintenancePassed," +
                " fuelLevel, fuelAutonomy," +
                " otherEnergyType, otherEnergyLevel, otherEnergyAutonomy," +
                " endPositionAddressTextLength, endPositionAddressText, " +
                "destinationPositionAddressTextLength, destinationAddressText" +
                ")values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        // All 26 placeholders must be bound before execute. The position constants are what keep
        // each value lined up with its column.
        SQLiteStatement updateStatement = getWritableDatabase().compileStatement(insertRequest);

        // This is the fixed key of the single snapshot row, not the message's trip number.
        updateStatement.bindLong(INSERT_TRIP_NUMBER, 1);
        // The mileage is divided by Utils.CONVERSION_FACTOR_HECM_TO_KM, and the long cast drops
        // any fraction of the result.
        updateStatement.bindLong(INSERT_TRIP_START_MILEAGE, (long) (vehicleInformationMessage.getUnsignedStartMileageConverted() / Utils.CONVERSION_FACTOR_HECM_TO_KM));
        updateStatement.bindLong(INSERT_TRIP_STARTPOSITIONPQI_POSITION, vehicleInformationMessage.getStartPositionPQI());
        updateStatement.bindLong(INSERT_TRIP_STARTPOSITIONLATITUDE_POSITION, vehicleInformationMessage.getStartPositionLatitude());
        updateStatement.bindLong(INSERT_TRIP_STARTPOSITIONLONGITUDE_POSITION, vehicleInformationMessage.getStartPositionLongitude());
        updateStatement.bindLong(INSERT_TRIP_STARTPOSITIONALTITUDE_POSITION, vehicleInformationMessage.getStartPositionAltitude());
        updateStatement.bindLong(INSERT_TRIP_ENDDATETIME_POSITION, vehicleInformationMessage.getEndDateTime());
        updateStatement.bindLong(INSERT_TRIP_ENDMILEAGE_POSITION, (long) (vehicleInformationMessage.getUnsignedEndMileageConverted() / Utils.CONVERSION_FACTOR_HECM_TO_KM));
        updateStatement.bindLong(INSERT_TRIP_ENDPOSITIONPQI_POSITION, vehicleInformationMessage.getEndPositionPQI());
        updateStatement.bindLong(INSERT_TRIP_ENDPOSITIONLATITUDE_POSITION, vehicleInformationMessage.getEndPositionLatitude());
        updateStatement.bindLong(INSERT_TRIP_ENDPOSITIONLONGITUDE_POSITION, vehicleInformationMessage.getEndPositionLongitude());
        updateStatement.bindLong(INSERT_TRIP_ENDPOSITIONALTITUDE_POSITION, vehicleInformationMessage.getEndPositionAltitude());
        updateStatement.bindLong(INSERT_TRIP_DESTINATIONPOSITIONLATITUDE_POSITION, vehicleInformationMessage.getDestinationPositionLatitude());
        updateStatement.bindLong(INSERT_TRIP_DESTINATIONPOSITIONLONGITUDE_POSITION, vehicleInformationMessage.getDestinationPositionLongitude());
        updateStatement.bindLong(INSERT_TRIP_DISTANCETONEXTMAINTENANCE_POSITION, vehicleInformationMessage.getUnsignedDistanceToNextMaintenanceConverted());
        updateStatement.bindLong(INSERT_TRIP_DAYSUNTILNEXTMAINTENANCE_POSITION, vehicleInformationMessage.getUnsignedDaysUntilNextMaintenanceConverted());
        // The mask keeps only the low eight bits, so a value of -1 is stored as 255 rather than as
        // a negative number.
        updateStatement.bindLong(INSERT_TRIP_MAINTENANCEPASSED_POSITION, vehicleInformationMessage.getMaintenancePassed() & 0xFF);
        updateStatement.bindLong(INSERT_TRIP_FUELLEVEL_POSITION, vehicleInformationMessage.getUnsignedFuelLevelConverted());
        updateStatement.bindLong(INSERT_TRIP_FUELAUTONOMY_POSITION, vehicleInformationMessage.getUnsignedFuelAutonomyConverted());
        updateStatement.bindLong(INSERT_TRIP_OTHERENERGYTYPE_POSITION, vehicleInformationMessage.getOtherEnergyType());
        updateStatement.bindLong(INSERT_TRIP_OTHERENERGYLEVEL_POSITION, vehicleInformationMessage.getUnsignedOtherEnergyLevelConverted());
        updateStatement.bindLong(INSERT_TRIP_OTHERENERGYAUTONOMY_POSITION, vehicleInformationMessage.getUnsignedOtherEnergyAutonomyConverted());
        // The length is stored in its own column. Readers such as findLastVehicleInformation check
        // it before trusting the text column.
        updateStatement.bindLong(INSERT_TRIP_ENDPOSITIONADDRTEXTLENGTH_POSITION, vehicleInformationMessage.getEndPositionAddrTextLength());
        //bindString don't support null string
        if (vehicleInformationMessage.getEndPositionAddrTextLength() != 0) {
            // The address array is turned into a String only when its stated length is non-zero.
            // Otherwise an empty string is stored in place of NULL.
            updateStatement.bindString(INSERT_TRIP_ENDPOSITIONADDRTEXT_POSITION, new String(vehicleInformationMessage.getEndPositionAddrText()));
        } else {
            updateStatement.bindString(INSERT_TRIP_ENDPOSITIONADDRTEXT_POSITION, "");
        }
        // The destination address follows the same length-then-text pattern as the end address,
        // using positions 25 and 26.
        updateStatement.bindLong(INSERT_TRIP_DESTINATIONADDRTEXTLENGTH_POSITION, vehicleInformationMessage.getDestinationAddrTextLength());
        //bindString don't support null string
        if (vehicleInformationMessage.getDestinationAddrTextLength() != 0) {
            updateStatement.bindString(INSERT_TRIP_DESTINATIONADDRTEXT_POSITION, new String(vehicleInformationMessage.getDestinationAddrText()));
        } else {
            updateStatement.bindString(INSERT_TRIP_DESTINATIONADDRTEXT_POSITION, "");
        }
        updateStatement.execute();
        updateStatement.close();
    }

    /**
     * Merge the visible trips older than one year into monthly reports, to reduce the number of elements in the
     * database
     */
    public final void suppressOldTrips() {
        // Visible trips that started before a cutoff (day 1 of the current month, one year
        // earlier) are folded into one invisible report per month. Every error is logged, and the
        // method returns normally.
        try {
            Log.d("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : Enter suppressOldTrips");
            // set the time in seconds at the beginning of the month
            Calendar beginningOfMonthDate = Calendar.getInstance(TimeZone.getDefault());
            // The cutoff is built by moving the current time to day 1 at midnight of this month
            // and then going back one year. For a run in month M of year Y, the cutoff is day 1 of
            // month M in year Y-1.
            beginningOfMonthDate.set(Calendar.DAY_OF_MONTH, 1);
            beginningOfMonthDate.set(Calendar.HOUR, 0);
            beginningOfMonthDate.set(Calendar.MINUTE, 0);
            beginningOfMonthDate.set(Calendar.SECOND, 0);
            beginningOfMonthDate.set(Calendar.MILLISECOND, 0);

            // reduce a year to the date
            beginningOfMonthDate.set(Calendar.YEAR, beginningOfMonthDate.get(Calendar.YEAR) - 1);
            // Clearing AM_PM alongside the HOUR reset keeps the computed cutoff on the first day
            // of the month.
            beginningOfMonthDate.clear(Calendar.AM_PM);
            // The zone offset is added to the UTC milliseconds before converting to seconds. This
            // gives local wall-clock seconds, the same convention used by updateDateOfLastUpdate
            // and deleteOldAlerts. For example, an offset of one hour adds 3600 seconds.
            long endSeconds = (beginningOfMonthDate.getTimeInMillis() + beginningOfMonthDate.getTimeZone().getOffset(beginningOfMonthDate.getTimeInMillis())) / Utils.MILLISECOND_CONVERSION;
            String requestDeletedTrips = "select tripNumber,startDateTime,travelTime,distance,tripFuelConsumption,tripType,isMerged "
                    + " from " + TRIP_RESUME_TABLE_NAME + " where startDateTime<? and isVisible=?";
            // Only rows with isVisible 1 are selected. Monthly reports already have isVisible 0,
            // so they are not fed back into the merge on later runs.
            Cursor cursorDeletedTrips = getReadableDatabase().rawQuery(requestDeletedTrips,
                    new String[]{endSeconds + "", "1"});
            cursorDeletedTrips.moveToFirst();
            Log.d("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : check deleted trips");
            while (!cursorDeletedTrips.isAfterLast()) {
                // Each old trip is either added into an existing report for its month or becomes
                // that report itself.
                mergeOldTrips(cursorDeletedTrips);
                cursorDeletedTrips.moveToNext();
            }
            cursorDeletedTrips.close();
        } catch (SQLException e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : suppressOldTrips:SQLException", e);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : suppressOldTrips:Exception", e);
        }
        Log.d("SmartApp:DatabaseManager", "Finish suppressOldTrips");
    }

    /**
     * Merge the given trip into the report of its month, put on the first day of the month.
     * If the month report is already available, we merge the trip into it
     */
    private void mergeOldTrips(Cursor cursorDeletedTrips) {
        // retrieve current trip
        TripItem currentTripItem = new TripItem(cursorDeletedTrips.getLong(TRIPS_AFTER_START_PERIOD_TRIP_NUMBER),
                cursorDeletedTrips.getLong(TRIPS_AFTER_START_PERIOD_START_DATE),
                cursorDeletedTrips.getLong(TRIPS_AFTER_START_PERIOD_TRAVEL_TIME),
                cursorDeletedTrips.getDouble(TRIPS_AFTER_START_PERIOD_DISTANCE),
                cursorDeletedTrips.getDouble(TRIPS_AFTER_START_PERIOD_CONSO),
                TripFlagType.getType(cursorDeletedTrips.getInt(TRIPS_AFTER_START_PERIOD_TRIP_TYPE)),
                cursorDeletedTrips.getLong(TRIPS_AFTER_START_PERIOD_IS_MERGED) > 0);

        // beginning of the trip's month, in GMT
        Calendar beginningOfMonthCal = Calendar.getInstance();
        // Month starts are computed in GMT, unlike the local-time cutoff. The key that groups a
        // month's trips is then the same whatever zone the device is in.
        beginningOfMonthCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Trip dates are stored in seconds and Calendar works in milliseconds, hence the
        // multiplication.
        beginningOfMonthCal.setTimeInMillis(currentTripItem.getDate() * Utils.MILLISECOND_CONVERSION);
        beginningOfMonthCal.set(Calendar.DAY_OF_MONTH, 1);
        // HOUR_OF_DAY, HOUR and AM_PM are all set, so the time lands at midnight of day 1 no
        // matter which hour field Calendar resolves.
        beginningOfMonthCal.set(Calendar.HOUR_OF_DAY, 0);
        beginningOfMonthCal.set(Calendar.HOUR, 0);
        beginningOfMonthCal.set(Calendar.MINUTE, 0);
        beginningOfMonthCal.set(Calendar.SECOND, 0);
        beginningOfMonthCal.set(Calendar.MILLISECOND, 0);
        beginningOfMonthCal.set(Calendar.AM_PM, 0);
        // The GMT offset is 0, so this is the plain epoch second of midnight on day 1. For
        // example, a trip at 14:05 GMT on day 17 gets the key of 00:00 GMT on day 1 of that month.
        long beginningOfMonthDate = (beginningOfMonthCal.getTimeInMillis() + beginningOfMonthCal.getTimeZone().getOffset(beginningOfMonthCal.getTimeInMillis())) / Utils.MILLISECOND_CONVERSION;

        // check if there is a report for month already available - if available we merge the monthly reports
        Cursor cursorExistingMonthlyReport = getReadableDatabase().rawQuery("select tripNumber from " + TRIP_RESUME_TABLE_NAME
                        + " where startDateTime=? and tripNumber!=?",
                new String[]{beginningOfMonthDate + "", currentTripItem.getTripNumber() + ""});
        // The trip itself is excluded from the search, because a trip that starts exactly at
        // midnight of day 1 would otherwise match itself as its own report.
        cursorExistingMonthlyReport.moveToFirst();

        Log.d("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : check existing monthly");
        // if there is an existing monthly report we merge the last monthly trips into it
        if (cursorExistingMonthlyReport.getCount() > 0) {
            Log.d("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : check existing monthly found");
            // Only the tripNumber column is selected, so index 0 is correct here. If several rows
            // match, the first one receives the totals.
            long tripNumberFound = cursorExistingMonthlyReport.getLong(TRIPS_AFTER_START_PERIOD_TRIP_NUMBER);
            String updateRequest = "update " + TRIP_RESUME_TABLE_NAME + " set travelTime=travelTime+?, distance=distance+?,"
                    + " tripFuelConsumption=tripFuelConsumption+?,tripType=?, isMerged=?, isVisible=? where tripNumber=?;";
            SQLiteStatement updateTripItemStatement = getWritableDatabase().compileStatement(updateRequest);
            // The old trip's time, distance and fuel are added into the report. The report is then
            // forced to type ALL, merged and invisible.
            updateTripItemStatement.bindLong(SUPPRESS_OLD_TRIPS_TRAVEL_TIME, currentTripItem.getTime());
            updateTripItemStatement.bindDouble(SUPPRESS_OLD_TRIPS_DISTANCE, currentTripItem.getDistance());
            updateTripItemStatement.bindDouble(SUPPRESS_OLD_TRIPS_VOLUME, currentTripItem.getVolume());
            updateTripItemStatement.bindLong(SUPPRESS_OLD_TRIPS_TRIP_TYPE, TripFlagType.TRIP_FLAG_ALL.getTripFlagValue());
            updateTripItemStatement.bindLong(SUPPRESS_OLD_TRIPS_IS_MERGED, 1);
            updateTripItemStatement.bindLong(SUPPRESS_OLD_TRIPS_IS_VISIBLE, 0);
            updateTripItemStatement.bindLong(SUPPRESS_OLD_TRIPS_TRIP_NUMBER, tripNumberFound);
            updateTripItemStatement.execute();
            updateTripItemStatement.close();
            // The old trip's totals now live in the report, so its own row is removed. deleteTrip
            // logs any SQLException itself.
            deleteTrip(currentTripItem.getTripNumber());
        } else {
            Log.d("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : check existing monthly not found");
            // create a monthly report from the last available trip - and convert it with a MONTHLY
            String updateRequest = "update " + TRIP_RESUME_TABLE_NAME + " set startDateTime=?, tripType=?, isVisible=? where tripNumber=?;";
            SQLiteStatement updateTripItemStatement = getWritableDatabase().compileStatement(updateRequest);
            // When there is no report yet, the old trip becomes the report. Its start moves to the
            // month key, its type becomes ALL and it is hidden, while its totals stay. Later old
            // trips of the same month then find it and add into it.
            updateTripItemStatement.bindLong(SUPPRESS_OLD_TRIPS_FIRST_START_DATE, beginningOfMonthDate);
            updateTripItemStatement.bindLong(SUPPRESS_OLD_TRIPS_FIRST_TRIP_FLAG, TripFlagType.TRIP_FLAG_ALL.getTripFlagValue());
            updateTripItemStatement.bindLong(SUPPRESS_OLD_TRIPS_FIRST_IS_VISIBLE, 0);
            updateTripItemStatement.bindLong(SUPPRESS_OLD_TRIPS_FIRST_TRIP_NUMBER, currentTripItem.getTripNumber());
            updateTripItemStatement.execute();
            updateTripItemStatement.close();
        }
        cursorExistingMonthlyReport.close();

    }

    /**
     * @return the number of the next trip expected
     */
    public final int getTripNumberExpected() {
        // The result is 0 when the Popup row is missing or the query fails, which callers cannot
        // tell apart from a stored value of 0.
        int nextTripExpected = 0;
        try {
            String request = "SELECT tripNumberExpected FROM " + POPUP_TABLE_NAME + " WHERE itemId = ?;";
            // The settings record always lives in the row with itemId 1, as seeded by
            // initializePopupTable and clearDataBase.
            Cursor cursor = getReadableDatabase().rawQuery(request, new String[]{"1"});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                nextTripExpected = cursor.getInt(0);
            }
            Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : tripNumber expected = " + nextTripExpected);
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : getTripNumberExpected unknown Exception", e);
        }
        return nextTripExpected;
    }

    /**
     * Update the the 'Trip number expected' information into the database
     */
    private void setTripNumberExpected(long newtripNumber) {
        // If row 1 does not exist, the update matches nothing and no error is raised, so the value
        // is silently not stored.
        String updateRequest = "update " + POPUP_TABLE_NAME + " set tripNumberExpected=? where itemId=?;";
        SQLiteStatement updateStatement = getWritableDatabase().compileStatement(updateRequest);
        updateStatement.bindLong(1, newtripNumber);
        updateStatement.bindLong(2, 1);
        updateStatement.execute();
        updateStatement.close();
    }

    /**
     * Update the the 'date of last update' information into the database
     */
    private void updateDateOfLastUpdate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // This is UTC milliseconds plus the zone offset, divided into seconds, which is local
        // wall-clock time. For example, an offset of 7200000 ms adds 7200 seconds.
        long date = (calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis())) / Utils.MILLISECOND_CONVERSION;
        updateDateOfLastUpdate(date);
    }

    /**
     * Update the the 'date of last update' information into the database
     */
    private void updateDateOfLastUpdate(long lastUpdate) {
        // updatedOn is the value that getLastUpdate returns. Imports overwrite it with their own
        // timestamp through the overload with an argument.
        String updateRequest = "update " + POPUP_TABLE_NAME + " set updatedOn=? where itemId=?;";
        SQLiteStatement updateStatement = getWritableDatabase().compileStatement(updateRequest);
        updateStatement.bindLong(INSERT_TRIP_UPDATED_ON, lastUpdate);
        updateStatement.bindLong(INSERT_TRIP_UPDATED_ON_INFO, 1);
        updateStatement.execute();
        updateStatement.close();
    }

    /**
     * Update the the 'Trip number expected' information into the database
     */
    private void setTripNumberExpectedInternalUpdate(long newtripNumber) {
        // This writes the same column of the same row as setTripNumberExpected. insertTripItem
        // calls it on the zero-distance path.
        String updateRequest = "update " + POPUP_TABLE_NAME + " set tripNumberExpected=? where itemId=?;";
        SQLiteStatement updateStatement = getWritableDatabase().compileStatement(updateRequest);
        updateStatement.bindLong(1, newtripNumber);
        updateStatement.bindLong(2, 1);
        updateStatement.execute();
        updateStatement.close();
    }

    /**
     * Add a popup flag to the database with value 1
     */
    public final void addTwoPhoneDetectionPopupFlag() {
        // The flag is stored as 1 in row 1. isThereATwoPhoneDetectionPopupFlag treats only that
        // exact value as set, and removeTwoPhoneDetectionPopupFlag writes 0.
        try {
            Log.i("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : addTwoPhoneDetectionPopupFlag");
            String updateRequest = "update " + POPUP_TABLE_NAME + " set twoPhonesPopupFlagValue=? where itemId=?;";
            SQLiteStatement updateStatement = getWritableDatabase().compileStatement(updateRequest);
            updateStatement.bindLong(1, 1);
            updateStatement.bindLong(2, 1);
            updateStatement.execute();
            updateStatement.close();
        } catch (SQLException e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "addTwoPhoneDetectionPopupFlag : popup flag cannot be inserted in Popup", e);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "addTwoPhoneDetectionPopupFlag : problem with the database", e);
        }
    }

    /**
     * Remove a previously set popup flag from the database
     */
    public final void removeTwoPhoneDetectionPopupFlag() {
        try {
            Log.d("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : removeTwoPhoneDetectionPopupFlag");
            String updateRequest = "update " + POPUP_TABLE_NAME + " set twoPhonesPopupFlagValue=? where itemId=?;";
            SQLiteStatement updateStatement = getWritableDatabase().compileStatement(updateRequest);
            updateStatement.bindLong(1, 0);
            updateStatement.bindLong(2, 1);
            updateStatement.execute();
            updateStatement.close();
        } catch (SQLException e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "addTwoPhoneDetectionPopupFlag : pupup flag cannot be deleted from Popup", e);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "addTwoPhoneDetectionPopupFlag : problem with the database", e);
        }
    }

    /**
     * @return True if there is a popup flag available in the database
     */
    public final boolean isThereATwoPhoneDetectionPopupFlag() {
        // The method answers false when the row is missing or the query fails, so an error is
        // treated the same as an unset flag.
        boolean result = false;
        try {
            String request = "select twoPhonesPopupFlagValue from " + POPUP_TABLE_NAME + " where itemId=?";

            Cursor cursor = getReadableDatabase().rawQuery(request, new String[]{"1"});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // Only a stored value of exactly 1 counts.
                if (cursor.getLong(0) == 1) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : isThereATwoPhoneDetectionPopupFlag unknown Exception", e);
        }
        return result;
    }

    /**
     * Update the trip in database
     *
     * @param tripItem Trip item to update into the database
     */
    public final void updateTripItem(TripItem tripItem) {
        // The trip's date, time, totals, type and merged flag are all overwritten by trip number.
        // A number not in the table matches no row and changes nothing.
        try {
            int tripMerged = 0;
            if (tripItem.isMerged()) {
                tripMerged = 1;
            }
            String updateRequest = "update " + TRIP_RESUME_TABLE_NAME + " set startDateTime=?, travelTime=?, distance=?, tripFuelConsumption=?,"
                    + "tripType=?, isMerged=? where tripNumber=?;";
            SQLiteStatement updateStatement = getWritableDatabase().compileStatement(updateRequest);
            // The placeholders here are 1 startDateTime, 2 travelTime, 3 distance, 4
            // tripFuelConsumption, 5 tripType, 6 isMerged and 7 tripNumber; isVisible is left as
            // stored.
            updateStatement.bindLong(1, tripItem.getDate());
            updateStatement.bindLong(2, tripItem.getTime());
            updateStatement.bindDouble(UPDATE_TRIP_ITEM_DISTANCE, tripItem.getDistance());
            updateStatement.bindDouble(UPDATE_TRIP_ITEM_VOLUME, tripItem.getVolume());
            updateStatement.bindLong(UPDATE_TRIP_ITEM_FLAG_TYPE, tripItem.getTripFlagType().getTripFlagValue());
            updateStatement.bindLong(UPDATE_TRIP_ITEM_MERGED, tripMerged);
            // The trip number is only the where condition, so this method cannot change a trip's
            // number.
            updateStatement.bindLong(UPDATE_TRIP_ITEM_TRIP_NUMBER_CONDITION, tripItem.getTripNumber());
            updateStatement.execute();
            updateStatement.close();
        } catch (SQLException e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "updateTripItem : database is full", e);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "updateTripItem : trip was not sent correctly", e);
        }
    }

    /**
     * Drop and recreate the vehicle information, trip resume, popup and alerts tables
     */
    public final void resetApp(SQLiteDatabase database) {
        // VehicleInformation and TripResume are dropped and recreated here. Popup is only dropped,
        // because initializePopupTable issues its plain CREATE TABLE and would fail if the table
        // already existed. The alert tables are reset next. CguKeys is not touched. A failure
        // part-way is only logged, and the steps after it do not run.
        try {
            SQLiteStatement updateStatement = database.compileStatement("DROP TABLE IF EXISTS " + VEHICLE_INFORMATION_TABLE_NAME + ";");
            updateStatement.execute();
            Log.d("MY_PEUGEOT_LOG_TRACE", "deleteAllTripItems : DROP TABLE IF EXISTS");
            updateStatement = database.compileStatement(TRIP_TABLE_CREATION_REQUEST);
            updateStatement.execute();
            updateStatement = database.compileStatement("DROP TABLE IF EXISTS " + TRIP_RESUME_TABLE_NAME + ";");
            updateStatement.execute();
            updateStatement = database.compileStatement(TRIP_RESUME_TABLE_CREATION_REQUEST);
            updateStatement.execute();
            updateStatement = database.compileStatement("DROP TABLE IF EXISTS " + POPUP_TABLE_NAME + ";");
            updateStatement.execute();
            updateStatement.close();

            // The same handle is passed along, so this also works from onUpgrade without reopening
            // the database.
            resetAllAlerts(database);

            // This recreates the Popup table and seeds row 1 with its defaults: flag off, expected
            // trip 0, updatedOn 0, and first startup pending.
            initializePopupTable(database);
        } catch (SQLException e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:resetApp : SQLException", e);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:resetApp : Exception", e);
        }
    }

    /**
     * The creation statement has no IF NOT EXISTS, so callers must make sure Popup is absent.
     * onCreate runs on a new file, and resetApp drops the table just before calling this.
     */
    private void initializePopupTable(SQLiteDatabase database) {
        //create the popup table
        SQLiteStatement updateStatement = database.compileStatement(POPUP_TABLE_CREATION_REQUEST);
        updateStatement.execute();

        // Insert into the table
        String insertRequest = "INSERT into " + POPUP_TABLE_NAME + " (itemId, "
                + "twoPhonesPopupFlagValue, tripNumberExpected, updatedOn, isFirstStartUp) values (?,?,?,?,?);";
        updateStatement = database.compileStatement(insertRequest);
        // Row 1 starts with the two-phone flag off, tripNumberExpected 0, updatedOn 0 and
        // isFirstStartUp 1. clearDataBase writes the same defaults.
        updateStatement.bindLong(1, 1);
        updateStatement.bindLong(2, 0);
        updateStatement.bindLong(POPUP_TABLE_NEXT_EXPECTED, 0);
        updateStatement.bindLong(POPUP_TABLE_UPDATED_ON, 0);
        updateStatement.bindLong(POPUP_TABLE_IS_FIRST_STARTUP, 1);
        updateStatement.execute();
        updateStatement.close();
    }

    /**
     * @return true if we have recorded some vehicle information
     */
    public final boolean containsSomeVehicleInformation() {
        // COUNT(*) always returns exactly one row, even for an empty table, so reading column 0
        // after moveToFirst is valid. Since the snapshot table keeps at most one row, this answers
        // whether a snapshot was ever stored.
        boolean containsSomeTrips = false;
        try {
            String tripsNumberRequest = "SELECT COUNT(*) FROM " + VEHICLE_INFORMATION_TABLE_NAME;
            int tripsNumber = 0;
            Cursor countCursor = getReadableDatabase().rawQuery(tripsNumberRequest, new String[]{});
            countCursor.moveToFirst();
            tripsNumber = countCursor.getInt(0);
            countCursor.close();
            if (tripsNumber != 0) {
                containsSomeTrips = true;
            }
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:containsSomeVehicleInformation : Exception", e);
        }
        return containsSomeTrips;
    }

    /**
     * @return true if we have recorded some trips
     */
    public final boolean containsSomeTripInformation() {
        // The count includes hidden monthly reports, so this is true whenever any trip row exists,
        // visible or not.
        boolean containsSomeTrips = false;
        try {
            String tripsNumberRequest = "SELECT COUNT(*) FROM " + TRIP_RESUME_TABLE_NAME;
            int tripsNumber = 0;
            Cursor countCursor = getReadableDatabase().rawQuery(tripsNumberRequest, new String[]{});
            countCursor.moveToFirst();
            tripsNumber = countCursor.getInt(0);
            countCursor.close();
            if (tripsNumber != 0) {
                containsSomeTrips = true;
            }
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager:containsSomeVehicleInformation : Exception", e);
        }
        return containsSomeTrips;
    }

    /**
     * Delete a specific trip from the database
     *
     * @param tripNumber Trip number of the trip to be deleted
     */
    public final void deleteTrip(long tripNumber) {
        // Deleting a number that is not in the table affects no rows and throws nothing. Only
        // SQLException is caught here.
        Log.d("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : Enter deleteTrip");
        try {
            String deleteRequest = "delete from " + TRIP_RESUME_TABLE_NAME + " where tripNumber=?;";
            SQLiteStatement updateStatement = getWritableDatabase().compileStatement(deleteRequest);
            updateStatement.bindLong(1, tripNumber);
            updateStatement.execute();
            updateStatement.close();
        } catch (SQLException e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : deleteTrip:unexisting trip", e);
        }
        Log.d("MY_PEUGEOT_LOG_TRACE", "DatabaseManager : Finish deleteTrip");
    }

    /**
     * Return all the trips contains in the database
     */
    public final ArrayList<TripItem> getAllTripItems(boolean visibleTrips) {
        // With false, the selection is null and every row is returned, including the hidden
        // monthly reports. With true, only rows with isVisible=1 are returned.
        ArrayList<TripItem> tripListItem = new ArrayList<TripItem>();
        try {
            String request = null;
            if (visibleTrips) {
                request = "isVisible=1";
            }
            // Null columns means all columns in table order, which is the order the
            // TRIPS_AFTER_START_PERIOD indices expect.
            Cursor cursor = getReadableDatabase().query(TRIP_RESUME_TABLE_NAME, null, request, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A query with null columns returns TripResume in table order: 0 tripNumber, 1
                // startDateTime, 2 travelTime, 3 distance, 4 tripFuelConsumption, 5 tripType, 6
                // isMerged, 7 isVisible.
                tripListItem.add(new TripItem(cursor.getInt(TRIPS_AFTER_START_PERIOD_TRIP_NUMBER),
                        cursor.getInt(TRIPS_AFTER_START_PERIOD_START_DATE), cursor.getInt(TRIPS_AFTER_START_PERIOD_TRAVEL_TIME),
                        cursor.getDouble(TRIPS_AFTER_START_PERIOD_DISTANCE), cursor.getDouble(TRIPS_AFTER_START_PERIOD_CONSO),
                        TripFlagType.getType(cursor.getInt(TRIPS_AFTER_START_PERIOD_TRIP_TYPE)), cursor.getInt(TRIPS_AFTER_START_PERIOD_IS_MERGED) > 0));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "getAllTripItems failed", e);
        }
        return tripListItem;
    }

    /**
     * @param request the request about trips
     * @param args    the optional arguments
     * @return the list of trips
     */
    private ArrayList<TripItem> executeRequest(String request, String[] args) {
        // Callers must select TripResume's columns in table order (the getTrips overloads use
        // SELECT *). Any error is logged, and whatever rows were read before it are returned.
        ArrayList<TripItem> tripListItem = new ArrayList<TripItem>();
        try {
            Cursor cursor = getReadableDatabase().rawQuery(request, args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tripListItem.add(new TripItem(cursor.getInt(TRIPS_AFTER_START_PERIOD_TRIP_NUMBER),
                        cursor.getInt(TRIPS_AFTER_START_PERIOD_START_DATE), cursor.getInt(TRIPS_AFTER_START_PERIOD_TRAVEL_TIME),
                        cursor.getDouble(TRIPS_AFTER_START_PERIOD_DISTANCE), cursor.getDouble(TRIPS_AFTER_START_PERIOD_CONSO),
                        TripFlagType.getType(cursor.getInt(TRIPS_AFTER_START_PERIOD_TRIP_TYPE)), cursor.getInt(TRIPS_AFTER_START_PERIOD_IS_MERGED) > 0));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "trips items can't be retrieved", e);
        }
        return tripListItem;
    }

    /**
     * @param currentTripFlagType The trip type
     * @param from                Lower date limit
     * @param to                  Upper date limit
     * @return trip items whose 'trip type' is the one passed in parameter
     */
    public final ArrayList<TripItem> getTrips(TripFlagType currentTripFlagType, long from, long to) {
        ArrayList<TripItem> matchingSelectionTripItems = new ArrayList<>();
        try {
            // TRIP_FLAG_ALL means no filter on type. Both date bounds are inclusive, and results
            // come back in ascending start order.
            if (currentTripFlagType == TripFlagType.TRIP_FLAG_ALL) {
                // select all the trips between from and to
                String request = "SELECT * from " + TRIP_RESUME_TABLE_NAME + " WHERE startDateTime>=? AND startDateTime<=? ORDER BY startDateTime;";
                // The bounds are passed as strings. SQLite converts them to numbers because
                // startDateTime has INTEGER affinity, so the comparisons are numeric.
                String[] args = new String[]{from + "", to + ""};
                matchingSelectionTripItems = executeRequest(request, args);
            } else {
                String request = "SELECT * from " + TRIP_RESUME_TABLE_NAME + " WHERE tripType=? AND startDateTime>=? AND startDateTime<=? ORDER BY startDateTime;";
                String[] args = new String[]{currentTripFlagType.getTripFlagValue() + "", from + "", to + ""};
                matchingSelectionTripItems = executeRequest(request, args);
            }
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "trips items can't be retrieved", e);
        }
        return matchingSelectionTripItems;
    }

    /**
     * @param currentTripFlagType The trip type
     * @param currentDate         Date or time limit
     * @return trip items whose 'trip type' is the one passed in parameter
     */
    public final ArrayList<TripItem> getTrips(TripFlagType currentTripFlagType, long currentDate) {
        ArrayList<TripItem> matchingSelectionTripItems = new ArrayList<>();
        try {
            // With one date limit, every trip up to and including currentDate is returned,
            // starting with the oldest.
            if (currentTripFlagType == TripFlagType.TRIP_FLAG_ALL) {
                // select all the trips older than currentDay
                String request = "SELECT * from " + TRIP_RESUME_TABLE_NAME + " WHERE startDateTime<=? ORDER BY startDateTime;";
                String[] args = new String[]{currentDate + ""};
                matchingSelectionTripItems = executeRequest(request, args);
            } else {
                String request = "SELECT * from " + TRIP_RESUME_TABLE_NAME + " WHERE tripType=? AND startDateTime<=? ORDER BY startDateTime;";
                String[] args = new String[]{currentTripFlagType.getTripFlagValue() + "", currentDate + ""};
                matchingSelectionTripItems = executeRequest(request, args);
            }
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "trips items can't be retrieved", e);
        }
        return matchingSelectionTripItems;
    }

    public final ArrayList<Alert> getActiveAlerts() {
        String request = "SELECT * from " + ACTIVE_ALERTS_TABLE_NAME + ";";
        ArrayList<Alert> alertList = new ArrayList<>();
        try {
            // SELECT * returns tripNumber, alertId and alertdate in creation order, which matches
            // the three arguments of the Alert constructor.
            Cursor cursor = getReadableDatabase().rawQuery(request, new String[]{});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The columns are tripNumber, alertId and alertdate. Indices 0, 1 and 2 match the
                // (trip number, id, date) order that Alert is built with in addNewAlerts.
                alertList.add(new Alert(cursor.getInt(0),
                        cursor.getInt(1), cursor.getInt(2)));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "alert items can't be retrieved", e);
        }
        return alertList;
    }

    public final ArrayList<Alert> getSolvedAlerts() {
        String request = "SELECT * from " + SOLVED_ALERTS_TABLE_NAME + ";";
        ArrayList<Alert> alertList = new ArrayList<>();
        try {
            Cursor cursor = getReadableDatabase().rawQuery(request, new String[]{});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Solved alerts are rebuilt the same way as active ones. Their date is the
                // resolution date set by addNewAlerts before they were moved.
                Alert solvedAlert = new Alert(cursor.getInt(0),
                        cursor.getInt(1), cursor.getInt(2));
                alertList.add(solvedAlert);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "alert items can't be retrieved", e);
        }
        return alertList;
    }

    /**
     * Each bit j of byte i stands for alert id i*8+j. A set bit with no active row inserts one. A
     * clear bit with an active row moves that row to the solved table. For example, jda {5, 8} has
     * bits 0 and 2 of byte 0 and bit 3 of byte 1 set, so ids 0, 2 and 11 are on.
     */
    public final void addNewAlerts(long tripNumber, byte[] jda, long date) {
        // A null array throws here. insertVehicleInformation catches that as
        // DATA_VALIDATION_FAILURE after the snapshot row has already been written.
        int miscLength = jda.length;
        // The active list is read once, before the loop. Each id is visited only once, so alerts
        // inserted during the loop never need to be looked up again.
        ArrayList<Alert> activeAlert = getActiveAlerts();
        for (int i = 0; i < miscLength; i++) {
            for (int j = 0; j < 8; j++) {
                // Byte 1, bit 3 gives id 1*8+3 = 11. Ids therefore run from 0 to 8*length-1.
                int currentJDAIdx = i * 8 + j;
                // This returns the first active row with this id, whatever its trip number or
                // date.
                Alert foundedAlert = checkIfActiveAlert(currentJDAIdx, activeAlert);

                // Shift binds tighter than &, so this tests bit j of the byte. Sign extension of
                // negative bytes does not affect bits 0 to 7.
                if ((jda[i] >> j & 1) != 0) {
                    // alert is ON
                    if (null == foundedAlert) {
                        // we need to declare the alert as ON
                        Log.d("MY_PEUGEOT_LOG_TRACE", "addNewAlerts : ALERT ON");
                        // The new alert is tagged with the message's trip number and start date,
                        // and those become part of its primary key.
                        Alert newAlert = new Alert(tripNumber, currentJDAIdx, date);
                        insertNewAlert(newAlert);
                    }
                } else {
                    // the alert is no more active
                    if (null != foundedAlert) {
                        // we need to declare the alert as OFF
                        Log.d("MY_PEUGEOT_LOG_TRACE", "addNewAlerts : ALERT OFF");
                        // The date is overwritten with the resolution date before the copy. The
                        // solved row and the 30-day purge then use the time the alert cleared.
                        foundedAlert.setAlertDate(date);
                        // create the line in resolved alerts
                        addAlertInSolvedList(foundedAlert);
                    }
                }
            }
        }
        // Solved alerts older than 30 days are purged after every update, so the solved table
        // holds only recent history.
        deleteOldAlerts();
    }

    /**
     * The alert tables are emptied by dropping them, then the given lists are inserted. Active
     * alerts go in first because moving an alert to the solved table deletes active rows with the
     * same id and trip number. An imported active alert sharing both with a resolved one is
     * therefore removed again.
     */
    private void addNewAlertsImported(ArrayList<Alert> activeAlerts, ArrayList<Alert> resolvedAlerts) {
        // remove all the existing alerts
        resetAllAlerts(getWritableDatabase());
        // insert active alerts
        for (Alert alert : activeAlerts) {
            // we need to declare the alert as ON
            Log.d("MY_PEUGEOT_LOG_TRACE", "addNewAlerts : ALERT ON");

            // insertNewAlert catches its own errors. A duplicate (same date and id) is logged and
            // skipped, and the loop carries on.
            insertNewAlert(alert);
        }
        // insert solved alerts
        for (Alert alert : resolvedAlerts) {
            // we need to declare the alert as OFF
            Log.d("MY_PEUGEOT_LOG_TRACE", "addNewAlerts : ALERT OFF");

            // The imported alert's date is kept as given, unlike addNewAlerts, which restamps it.
            addAlertInSolvedList(alert);
        }
        deleteOldAlerts();
    }

    /**
     * This is a linear search by id that returns null when no active alert has it. Trip number and
     * date play no part in the match.
     */
    private Alert checkIfActiveAlert(int currentJDAIdx, ArrayList<Alert> activeAlerts) {
        Alert foundedAlert = null;
        for (Alert currentAlert : activeAlerts) {
            if (currentAlert.getAlertId() == currentJDAIdx) {
                foundedAlert = currentAlert;
                break;
            }
        }
        return foundedAlert;
    }

    private void deleteOldAlerts() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // This is the current local wall-clock time in seconds, the same convention used for alert
        // dates written from vehicle messages.
        long date = (calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis())) / Utils.MILLISECOND_CONVERSION;
        // SQLite column names are case-insensitive, so alertDate matches the alertdate column. The
        // bound cutoff is now minus 2592000 seconds. For example, a now of 5000000 deletes solved
        // alerts dated before 2408000.
        String request = "DELETE FROM " + SOLVED_ALERTS_TABLE_NAME + " WHERE alertDate<?";
        try {
            SQLiteStatement updateStatement = getWritableDatabase().compileStatement(request);
            //one month is 2592000 seconds
            updateStatement.bindLong(1, date - 2592000);
            updateStatement.execute();
            updateStatement.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "delete old alerts failed", e);
        }
    }

    /**
     * Both alert tables are dropped and recreated, so all alert history is lost. Callers pass
     * their own handle, which lets resetApp use it during onUpgrade.
     */
    private void resetAllAlerts(SQLiteDatabase database) {
        try {
            SQLiteStatement updateStatement = database.compileStatement("DROP TABLE IF EXISTS " + ACTIVE_ALERTS_TABLE_NAME + ";");
            updateStatement.execute();
            updateStatement = database.compileStatement(ACTIVE_ALERTS_TABLE_CREATION_REQUEST);
            updateStatement.execute();
            updateStatement = database.compileStatement("DROP TABLE IF EXISTS " + SOLVED_ALERTS_TABLE_NAME + ";");
            updateStatement.execute();
            updateStatement = database.compileStatement(SOLVED_ALERTS_TABLE_CREATION_REQUEST);
            updateStatement.execute();
            updateStatement.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "resetAllAlerts failed", e);
        }
    }

    /**
     * The primary key is (alertdate, alertId), so the same id can appear on different dates, but
     * not twice on one date. A clash is caught and logged.
     */
    private void insertNewAlert(Alert newAlert) {
        String request = "INSERT INTO " + ACTIVE_ALERTS_TABLE_NAME + " (tripNumber,alertId,alertDate)" + " values (?,?,?);";
        try {
            SQLiteStatement updateStatement = getWritableDatabase().compileStatement(request);
            updateStatement.bindLong(INSERT_ALERT_TRIP_NUMBER_POSITION, newAlert.getAlertTripNumber());
            updateStatement.bindLong(INSERT_ALERT_ID_POSITION, newAlert.getAlertId());
            updateStatement.bindLong(INSERT_ALERT_DATE_POSITION, newAlert.getAlertDate());
            updateStatement.execute();
            updateStatement.close();
        } catch (SQLiteFullException e) {
            displayDatabaseFullToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "insert new alert failed database full", e);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "insert new alert failed", e);
        }
    }

    /**
     * The alert is inserted into the solved table, then its active rows with the same id and trip
     * number are deleted. If the insert throws, the catch skips the delete and the alert stays
     * active.
     */
    private void addAlertInSolvedList(Alert alert) {
        String request = "INSERT INTO " + SOLVED_ALERTS_TABLE_NAME + " (tripNumber,alertId,alertDate)" + " values (?,?,?);";
        try {
            SQLiteStatement updateStatement = getWritableDatabase().compileStatement(request);
            updateStatement.bindLong(INSERT_ALERT_TRIP_NUMBER_POSITION, alert.getAlertTripNumber());
            updateStatement.bindLong(INSERT_ALERT_ID_POSITION, alert.getAlertId());
            updateStatement.bindLong(INSERT_ALERT_DATE_POSITION, alert.getAlertDate());
            // The delete matches on id and trip number but not on date, so every active row for
            // that pair is cleared.
            updateStatement.execute();
            // delete the line we copied in the other table
            request = "delete from " + ACTIVE_ALERTS_TABLE_NAME + " where alertId=? and tripNumber=?";
            updateStatement = getWritableDatabase().compileStatement(request);
            updateStatement.bindLong(1, alert.getAlertId());
            updateStatement.bindLong(2, alert.getAlertTripNumber());
            updateStatement.execute();
            updateStatement.close();
        } catch (SQLiteFullException e) {
            displayDatabaseFullToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "alert not inserted in solved list failed database full", e);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "alert not inserted in solved list failed", e);
        }
    }

    /**
     * @return Vehicle maintenance information
     */
    public final int[] getVehicleMaintenanceInformation() {
        // The array is allocated before the query, so when no snapshot exists the caller gets
        // three zeros rather than null.
        int[] result = null;
        try {
            result = new int[VEHICLE_MAINTENANCE_INFO_NUMBER];

            Cursor cursor = getReadableDatabase().rawQuery("select distanceToNextMaintenance,daysUntilNextMaintenance,maintenancePassed from "
                    + VEHICLE_INFORMATION_TABLE_NAME + " WHERE tripNumber = ?", new String[]{"1"});
            cursor.moveToFirst();
            // The snapshot row has key 1. With no row, the zeros stay in place.
            if (cursor.getCount() > 0) {
                result[TRIP_INFO_DISTANCE_TO_NEXT_MAINTENANCE] = cursor.getInt(TRIP_INFO_DISTANCE_TO_NEXT_MAINTENANCE);
                result[TRIP_INFO_DAYS_UNTIL_NEXT_MAINTENANCE] = cursor.getInt(TRIP_INFO_DAYS_UNTIL_NEXT_MAINTENANCE);
                result[TRIP_INFO_MAINTENANCE_PASSED] = cursor.getInt(TRIP_INFO_MAINTENANCE_PASSED);
            }
            cursor.close();
        } catch (Exception e) {
            displayDatabaseErrorToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "getVehicleMaintenanceInformation failed", e);
        }
        return result;
    }

    /**
     * @return the location information for this trip::this is the merge between the trip position and the destination
     * position + local time
     */
    public final TripLocationInformation getLastestTripPosition() {
        // The result is null when no snapshot row exists or the query fails. Each address is
        // passed as a two-element array of {stored length, stored text}.
        TripLocationInformation currentTripPosition = null;
        try {
            Cursor cursor = getReadableDatabase().rawQuery("select destinationPositionLatitude,destinationPositionLongitude," +
                    " endPositionLatitude,endPositionLongitude,endPositionAddressTextLength,endPositionAddressText," +
                    " destinationPositionAddressTextLength,destinationAddressText,endDateTime from "
                    + VEHICLE_INFORMATION_TABLE_NAME + " WHERE tripNumber = ?", new String[]{"1"});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // Indices 0 to 3 are destination latitude and longitude followed by end latitude
                // and longitude. Index 8 is endDateTime, last in the select.
                currentTripPosition = new TripLocationInformation(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(TRIP_POSITION_END_POSITION_LONGITUDE),
                        new Object[]{cursor.getLong(TRIP_POSITION_END_POSITION_ADDRESS_LEN), cursor.getString(TRIP_POSITION_END_ADDRESS_TEXT)}, new Object[]{cursor.getLong(TRIP_POSITION_DESTINATION_POSITION_ADDRESS_LEN), cursor.getString(TRIP_POSITION_DESTINATION_ADDRESS_TEXT)},
                        cursor.getLong(8));

            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "getLastestTripPosition failed", e);
        }
        return currentTripPosition;
    }

    /**
     * @return all the raw data included in the last Trip
     */
    public final ArrayList<Object> findLastVehicleInformation() {
        // The list is returned empty when there is no snapshot. Otherwise it holds the 26 columns
        // in table order. Adding at ascending indices 0 to 25 is the same as appending.
        ArrayList<Object> tripRawData = new ArrayList<Object>();
        try {
            Cursor cursor = getReadableDatabase()
                    .rawQuery(
                            "select tripNumber, startMileage, startPositionPQI, startPositionLatitude, startPositionLongitude, startPositionAltitude, endDateTime, endMileAge, endPositionPQI, endPositionLatitude, endPositionLongitude, endPositionAltitude, destinationPositionLatitude,"
                                    + " destinationPositionLongitude, distanceToNextMaintenance, daysUntilNextMaintenance, maintenancePassed, fuelLevel, fuelAutonomy, otherEnergyType, otherEnergyLevel, otherEnergyAutonomy, endPositionAddressTextLength,"
                                    + " endPositionAddressText, destinationPositionAddressTextLength, destinationAddressText from " + VEHICLE_INFORMATION_TABLE_NAME + " WHERE tripNumber = ?",
                            new String[]{"1"});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                tripRawData.add(0, cursor.getLong(0));
                tripRawData.add(1, cursor.getLong(1));
                tripRawData.add(2, cursor.getLong(2));
                tripRawData.add(3, cursor.getLong(3));
                tripRawData.add(4, cursor.getLong(4));
                tripRawData.add(5, cursor.getLong(5));
                tripRawData.add(6, cursor.getLong(6));
                tripRawData.add(7, cursor.getLong(7));
                tripRawData.add(8, cursor.getLong(8));
                tripRawData.add(9, cursor.getLong(9));
                tripRawData.add(10, cursor.getLong(10));
                tripRawData.add(11, cursor.getLong(11));
                tripRawData.add(12, cursor.getLong(12));
                tripRawData.add(13, cursor.getLong(13));
                tripRawData.add(14, cursor.getLong(14));
                tripRawData.add(15, cursor.getLong(15));
                tripRawData.add(16, cursor.getLong(16));
                tripRawData.add(17, cursor.getLong(17));
                tripRawData.add(18, cursor.getLong(18));
                tripRawData.add(19, cursor.getLong(19));
                tripRawData.add(20, cursor.getLong(20));
                tripRawData.add(21, cursor.getLong(21));
                // The stored length decides whether the text is read. A zero length yields "",
                // matching what insertVehicleData stores in that case.
                long lengthAddress = cursor.getLong(22);
                tripRawData.add(22, lengthAddress);
                if (lengthAddress != 0) {
                    tripRawData.add(23, cursor.getString(23));
                } else {
                    tripRawData.add(23, "");
                }
                lengthAddress = cursor.getLong(24);
                tripRawData.add(24, lengthAddress);
                if (lengthAddress != 0) {
                    tripRawData.add(25, cursor.getString(25));
                } else {
                    tripRawData.add(25, "");
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "findAllDataForLastTrip failed", e);
        }
        return tripRawData;
    }

    /**
     * @return trip number / trip start date / travel time / distance / fuel consumption / trip type / merged flag for
     * the last trip
     */
    private ArrayList<Object> findResumeDataForLastTrip() {
        // The last trip is the row with the greatest startDateTime. If several rows share that
        // value, the first returned is used. An empty table gives MAX of NULL, no matching row,
        // and an empty list.
        ArrayList<Object> tripResumeData = new ArrayList<Object>();
        try {
            // Distance and fuel are read with getDouble because those columns are REAL. The other
            // five columns are read as longs.
            Cursor cursor = getReadableDatabase().rawQuery("select tripNumber,startDateTime,travelTime,distance,"
                            + "tripFuelConsumption,tripType,isMerged from " + TRIP_RESUME_TABLE_NAME
                            + " WHERE startDateTime = (SELECT MAX(startDateTime) FROM " + TRIP_RESUME_TABLE_NAME + ")",
                    new String[]{});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                tripResumeData.add(0, cursor.getLong(0));
                tripResumeData.add(1, cursor.getLong(1));
                tripResumeData.add(2, cursor.getLong(2));
                tripResumeData.add(3, cursor.getDouble(3));
                tripResumeData.add(4, cursor.getDouble(4));
                tripResumeData.add(5, cursor.getLong(5));
                tripResumeData.add(6, cursor.getLong(6));
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "findResumeDataForLastTrip failed", e);
        }
        return tripResumeData;
    }

    /**
     * @return the currently active alerts
     */
    public final ArrayList<Object> findActiveAlerts() {
        // This returns the same rows as getActiveAlerts, but as a list of Object so it can sit
        // inside getLastVehicleInformation's nested list.
        return findAlerts(ACTIVE_ALERTS_TABLE_NAME);
    }

    /**
     * The table name is joined into the SQL text. It is only ever called with the two alert table
     * constants.
     */
    private ArrayList<Object> findAlerts(String tableName) {
        ArrayList<Object> tripAlertsData = new ArrayList<>();
        try {
            Cursor cursor = getReadableDatabase().rawQuery("select tripNumber,alertId,alertdate from " + tableName, new String[]{});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tripAlertsData.add(new Alert(cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2)));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "findAlertDataForLastTrip failed", e);
        }
        return tripAlertsData;
    }

    /**
     * @return the solved alerts
     */
    public final ArrayList<Object> findResolvedAlerts() {
        return findAlerts(SOLVED_ALERTS_TABLE_NAME);
    }

    /**
     * @return the latest trip information
     */
    public final ArrayList<ArrayList<Object>> getLastVehicleInformation() {
        // Each inner list may be empty when its source has no data. The outer list always has
        // three entries, at indices 0, 1 and 2.
        ArrayList<ArrayList<Object>> tripInformation = new ArrayList<ArrayList<Object>>();
        /* first elements are for raw data and the following are for display resume */
        ArrayList<Object> tripRawData = findLastVehicleInformation();
        tripInformation.add(TRIPS_RAW_DATA_POSITION, tripRawData);
        ArrayList<Object> tripResumeData = findResumeDataForLastTrip();
        tripInformation.add(TRIPS_RESUME_DATA_POSITION, tripResumeData);
        ArrayList<Object> tripAlertsData = findActiveAlerts();
        tripInformation.add(ALERT_DATA_POSITION, tripAlertsData);
        return tripInformation;
    }

    /**
     * @return the number of the last trip recorded on local database
     */
    public final int getLastTripNumber() {
        // MAX always returns one row, so the getCount guard passes even on an empty table, where
        // the value read is NULL. insertTripItem uses this result as the merge candidate.
        String request = " SELECT MAX(tripNumber) FROM " + TRIP_RESUME_TABLE_NAME;
        int currentTripNumber = 0;
        try {
            Cursor cursor = getReadableDatabase().rawQuery(request, new String[]{});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // Trip numbers are read as int, which is the type tryToMergeWithPreviousTrip
                // expects for the previous trip number.
                currentTripNumber = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "getLastTripNumber failed", e);
        }
        return currentTripNumber;
    }

    /**
     * @return the starting time if the last trip recorded on local database
     */
    public final long getLastTripDate() {
        // Hidden monthly reports take part in MAX, but their start is day 1 of an old month, so
        // they only win when no newer trip exists.
        String request = " SELECT MAX(startDateTime) FROM " + TRIP_RESUME_TABLE_NAME;
        long lastTripDate = 0;
        try {
            Cursor cursor = getReadableDatabase().rawQuery(request, new String[]{});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                lastTripDate = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "getLastTripDate failed", e);
        }
        return lastTripDate;
    }

    /**
     * @return the last update in the vehicle
     */
    public final long getLastUpdate() {
        // There is no where clause because the Popup table holds only row 1. The value is 0 as
        // seeded, or when the query fails.
        String request = " SELECT updatedOn FROM " + POPUP_TABLE_NAME;
        long lastUpdate = 0;
        try {
            Cursor cursor = getReadableDatabase().rawQuery(request, new String[]{});
            cursor.moveToFirst();
            lastUpdate = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "getLastUpdate failed", e);
        }
        return lastUpdate;
    }

    /**
     * Call to inform the database that the first start up has now been performed
     */
    public final void firstStartUpPerformed() {
        // Setting isFirstStartUp to 0 makes isFirstStartUp() return false until resetApp or
        // clearDataBase seeds the row again with 1.
        try {
            String request = "UPDATE " + POPUP_TABLE_NAME + " set isFirstStartUp=? WHERE itemId=?;";
            SQLiteStatement updateStatement = getWritableDatabase().compileStatement(request);
            updateStatement.bindLong(1, 0);
            updateStatement.bindLong(2, 1);
            updateStatement.execute();
            updateStatement.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "firstStartUpPerformed failed", e);
        }
    }

    /**
     * @return true if the application is starting up for the first time
     */
    public final boolean isFirstStartUp() {
        // The method answers true on any error, so a missing or unreadable Popup row is treated as
        // a first startup.
        boolean result = true;
        try {
            String request = "SELECT isFirstStartUp FROM " + POPUP_TABLE_NAME + " WHERE itemId=?;";
            Cursor cursor = getReadableDatabase().rawQuery(request, new String[]{"1"});
            cursor.moveToFirst();
            result = (cursor.getInt(0) == 1);
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "isFirstStartUp failed", e);
        }
        return result;
    }

    /**
     * Clear the tables
     */
    public final void clearDataBase() {
        // Rows are emptied but the tables are kept, unlike resetApp, which drops them. Popup is
        // refilled with the same default row as initializePopupTable. CguKeys is not touched.
        SQLiteDatabase database = getWritableDatabase();
        if (database != null) {
            try {
                database.delete(VEHICLE_INFORMATION_TABLE_NAME, null, null);
                database.delete(TRIP_RESUME_TABLE_NAME, null, null);
                database.delete(ACTIVE_ALERTS_TABLE_NAME, null, null);
                database.delete(SOLVED_ALERTS_TABLE_NAME, null, null);
                database.delete(POPUP_TABLE_NAME, null, null);
                // The insert runs on the same handle right after the delete, so row 1 exists again
                // before any getter runs.
                SQLiteStatement updateStatement = database.compileStatement("INSERT into " + POPUP_TABLE_NAME + " (itemId, twoPhonesPopupFlagValue, tripNumberExpected, updatedOn, isFirstStartUp) values (?,?,?,?,?);");

                updateStatement.bindLong(1, 1);
                updateStatement.bindLong(2, 0);
                updateStatement.bindLong(POPUP_TABLE_NEXT_EXPECTED, 0);
                updateStatement.bindLong(POPUP_TABLE_UPDATED_ON, 0);
                updateStatement.bindLong(POPUP_TABLE_IS_FIRST_STARTUP, 1);

                updateStatement.execute();
                updateStatement.close();
            } catch (SQLException e) {
                Log.w("MY_PEUGEOT_LOG_TRACE", "problems while clearing tables", e);
            } catch (Exception e) {
                Log.w("MY_PEUGEOT_LOG_TRACE", "problems while clearing tables", e);
            }
        }
    }

    /**
     * @return the number of trips stored in the database
     */
    public int getNumTripsStored() {
        // The count comes from the rows of a full select and includes hidden monthly reports.
        int cnt = 0;
        String countQuery = "SELECT  * FROM " + TRIP_RESUME_TABLE_NAME;
        try {
            Cursor cursor = getReadableDatabase().rawQuery(countQuery, null);
            cnt = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "getNumTripsStored failed", e);
        }
        return cnt;
    }

    /**
     * remember that the user have validated Cgu
     */
    public void insertCguValidation() {
        // Old rows are deleted first, so the table always ends with exactly one row of all ones.
        // The database is closed afterwards. SQLiteOpenHelper reopens it on the next get call.
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            // delete old entries in the CGU table (no need to store so useless data)
            database.execSQL("DELETE FROM " + CGU_KEYS);
            //then create new one with the key value of the user
            ContentValues values = new ContentValues();
            values.put(CGU_COLUMN_GENERAL, 1);
            values.put(CGU_COLUMN_MILEAGE, 1);
            values.put(CGU_COLUMN_LOCATION, 1);
            database.insert(CGU_KEYS, null, values);
            database.close();
        } catch (SQLiteFullException e) {
            displayDatabaseFullToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "insert cgu database full", e);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "insert cgu failed", e);
        }
    }

    /**
     * Store the given Cgu values
     */
    private void insertCguValidation(SQLiteDatabase database, int global, int mileage, int location) {
        // This is the same delete-then-insert as the public overload, with caller-chosen values,
        // on a handle supplied by onUpgrade.
        try {
            // delete old entries in the CGU table (no need to store so useless data)
            database.execSQL("DELETE FROM " + CGU_KEYS);
            //then create new one with the key value of the user
            ContentValues values = new ContentValues();
            values.put(CGU_COLUMN_GENERAL, global);
            values.put(CGU_COLUMN_MILEAGE, mileage);
            values.put(CGU_COLUMN_LOCATION, location);
            // The insert goes through ContentValues, so the CGU_COLUMN names must match real
            // column names or the insert fails and is logged.
            database.insert(CGU_KEYS, null, values);
            // the database is left open
        } catch (SQLiteFullException e) {
            displayDatabaseFullToast();
            Log.w("MY_PEUGEOT_LOG_TRACE", "insert cgu database full", e);
        } catch (Exception e) {
            Log.w("MY_PEUGEOT_LOG_TRACE", "insert cgu failed", e);
        }
    }

    /**
     * get the stored cgu for this usr
     *
     * @return true if user is valid
     */
    public boolean checkCguValidation() {
        // The default of -1 for each value means an empty table yields false. Consent counts only
        // when all three stored values are exactly 1. For example, the upgrade row (-1, 1, 1)
        // yields false.
        boolean cguGlobalValid = true;

        // SELECT  * FROM TABLE
        String selectQuery = "SELECT  * FROM " + CGU_KEYS;

        // default values
        int cguGeneral = -1;
        int cguMileage = -1;
        int cguLocation = -1;

        // This has no try block, so a missing table or a database error reaches the caller.
        Cursor cursor = getWritableDatabase().rawQuery(selectQuery, null);

        // Every row is read in turn and the last row's values are kept. With the
        // delete-before-insert writers there is at most one row.
        if (cursor.moveToFirst()) {
            do {
                // foreach row, get val and put into table
                cguGeneral = cursor.getInt(1);
                cguMileage = cursor.getInt(2);
                cguLocation = cursor.getInt(3);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Any value other than 1, including the -1 written during upgrade, makes consent invalid.
        if (cguGeneral != 1 || cguMileage != 1 || cguLocation != 1) cguGlobalValid = false;

        return cguGlobalValid;
    }

    /**
     * get the stored cgu for this user
     *
     * @return the stored cgu values, empty if none
     */
    public HashMap<String, Integer> getCguValidationValues() {
        // SELECT  * FROM TABLE
        String selectQuery = "SELECT  * FROM " + CGU_KEYS;

        // The map is left empty when the table has no rows, so callers must check for missing
        // keys.
        int cguGeneral;
        int cguMileage;
        int cguLocation;
        HashMap<String, Integer> cguValidation = new HashMap<>();

        // Columns 1 to 3 follow the id column. This has no try block, so a database error reaches
        // the caller.
        Cursor cursor = getWritableDatabase().rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // foreach row, get val and put into table
                cguGeneral = cursor.getInt(1);
                cguMileage = cursor.getInt(2);
                cguLocation = cursor.getInt(3);
            } while (cursor.moveToNext());

            // The keys are the public CGU_COLUMN constants, and the values come from the last row
            // read.
            cguValidation.put(CGU_COLUMN_GENERAL, cguGeneral);
            cguValidation.put(CGU_COLUMN_MILEAGE, cguMileage);
            cguValidation.put(CGU_COLUMN_LOCATION, cguLocation);
        }
        cursor.close();
        return cguValidation;
    }
}
