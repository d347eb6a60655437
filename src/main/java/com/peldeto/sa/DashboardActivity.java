package com.peldeto.sa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.position.PositionHelper;
import com.peldeto.sa.position.TripLocationInformation;
import com.peldeto.sa.service.Alert;
import com.peldeto.sa.service.AlertItem;
import com.peldeto.sa.service.EntryItem;
import com.peldeto.sa.service.ServiceListItemType;
import com.peldeto.sa.service.ServiceScreen;
import com.peldeto.sa.service.ServiceScreenFacilities;
import com.peldeto.sa.settings.ActivationPopupWindow;
import com.peldeto.sa.settings.Settings;
import com.peldeto.sa.startup.DashboardConnectedPopupWindow;
import com.peldeto.sa.startup.VinScreen;
import com.peldeto.sa.statistics.StatisticPeriod;
import com.peldeto.sa.statistics.StatisticsHelper;
import com.peldeto.sa.statistics.StatisticsScreen;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.trips.TripsScreen;
import com.peldeto.sa.ui.view.NavigationBar;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;
import com.peldeto.sa.utils.Utils.DASHBOARD_MODE;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * @description The DashboardActivity is the main screen of the application (home screen). <br>
 * It contains all the main tiles : trips, statistics, position, service <br>
 * This screen can display several background depending on the type state of the main tile (disconnect, connected,
 * waiting for first trip)
 */
public class DashboardActivity extends BaseActivity implements ConnectedModeObserverInterface {

    /**
     * Dashboard GTM page name. Corresponding to home page
     */
    public static final String GTM_PAGE_PATH = "/homepage";

    /**
     * Dashboard GTM page name. Corresponding to homepage when user has no trip
     */
    public static final String GTM_PAGE_NO_TRIP = "/link-car/step2";

    private static final int ROTATE_180_ANGLE = 180;

    /**
     * 0xFFFF is 65535, the largest unsigned 16-bit value.
     */
    private static final int FUEL_AUTONOMY_NO_DATA = 0xFFFF;
    /**
     * 0xFF is 255, the largest unsigned 8-bit value.
     */
    private static final int FUEL_LEVEL_NO_DATA = 0xFF;

    private static final int PERCENT = 100;
    private static final int JAUGE_QUARTER = 25;

    private static final int NUMBER_OF_DIGITS_AVAILABLE = 6;

    private static final int BASE_10 = 10;

    private StatisticPeriod currentPeriod;
    private TripFlagType currentTripFlagType;
    private SmartAppService smartAppService;


    /**
     * Tile Statistics in disconnected mode
     */
    private View dashboardDisconnectedView;

    /**
     * Tile Statistics in the dashboard connected mode
     */
    private View dashboardConnectedView;

    /**
     * Tile Trips and Service in the dashboard connected mode
     */
    private View dashboardConnectedViewWithtrip;

    /**
     * Tile Statistics in the dashboard waiting for a first trip mode
     */
    private View dashboardWaitingfirstTripView;

    /**
     * Tile Position. Display information about last trip position and the posibility to continue a trip navigation with
     * another application
     */
    private View tilePositionGpsLayout;

    /**
     * Tile Position. Display the car position of the last trip
     */
    private View tilePositionCarLayout;

    /**
     * Navigation bar displayed at the bottom of the home screen
     */
    private NavigationBar navigationBar;

    // Popup displayed when user activate the application and the authentication fails
    private AuthenticationFailsOnFirstUsePopupWindow popupAuthFailureFirstUse;
    // Popup informing the user that the vehicle is connected
    private DashboardConnectedPopupWindow popupConnected;


    private boolean isFileImportPopUpDisplayed = false;

    /**
     * Contain the uri of a trips data file received while the service was not bound yet, so that it can be read once
     * the service is connected
     */
    private static Uri existingURI = null;

    /**
     * Information needed to display Dialog when user click on Position tile in order to display exact GPS coordinates
     * of last trip
     */
    private AlertDialog.Builder builderCarLocation;
    private AlertDialog.Builder builderContinueNavigation;


    /**
     * Builds the dashboard views and sets the tile listeners
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The open-screen event is pushed only on a fresh creation, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            GTMService.getInstance(getApplicationContext()).pushOpenScreenEvent(GTM_PAGE_PATH);
        }

        // First let's make sure that the viewed vehicle and the user unlock vehicle match,
        // otherwise this activity is finished.
        if (!areVinMatching()) {
            // The activity ends without inflating its layout when the VINs differ. The view fields
            // are not set in this case.
            finish();
        } else {

            Log.d("MY_PEUGEOT_LOG_TRACE", "DashBoard : onCreate");

            setContentView(R.layout.dashboard);

            // Set header
            initHeaderForHome();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Create the authentication failure popup
            View contentViewPopupAuthFails = inflater.inflate(R.layout.authentication_fails_on_first_use_popup,
                    null, false);

            popupAuthFailureFirstUse = new AuthenticationFailsOnFirstUsePopupWindow(contentViewPopupAuthFails);

            // Create the popup displayed when a vehicle is connected
            View contentView = inflater.inflate(R.layout.dashboard_connected_in_car_popup, null, false);

            popupConnected = new DashboardConnectedPopupWindow(contentView);

            dashboardConnectedView = findViewById(R.id.dashboard_connected);
            dashboardDisconnectedView = findViewById(R.id.dashboard_disconnected);
            navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
            dashboardConnectedViewWithtrip = findViewById(R.id.dashboard_with_trip);
            dashboardWaitingfirstTripView = findViewById(R.id.dashboard_waiting_first_trip);


            // Initialize selected statistic period and type
            currentPeriod = StatisticsScreen.initCurrentPeriod(savedInstanceState);
            currentTripFlagType = StatisticsScreen.initCurrentTripFlag(savedInstanceState);

            if (savedInstanceState != null) {
                Log.d("MY_PEUGEOT_LOG_TRACE", "DashBoard : onCreate: contains save instance");
                isFileImportPopUpDisplayed = savedInstanceState.getBoolean("is_file_exported", false);
            } else {
                isFileImportPopUpDisplayed = false;
            }

            // Position pop-up
            tilePositionGpsLayout = findViewById(R.id.tile_position_gps);
            tilePositionGpsLayout.setOnClickListener(clickOnTilePositionNavigationListener);
            tilePositionCarLayout = findViewById(R.id.tile_position_car);
            tilePositionCarLayout.setOnClickListener(clickOnTilePositionCarListener);

            // Service = Revisions + Alerts
            final View serviceListView = findViewById(R.id.tile_service_main_layout);

            // Service tile button listener
            serviceListView.setOnClickListener(clickOnTileServiceListener);

            final View tileTripsLayout = findViewById(R.id.tile_trips);

            // Trips tile button listener
            tileTripsLayout.setOnClickListener(clickOnTileTripsListener);

            // Statistics tile button listener. The tile used depends on the application configuration.
            if (getString(R.string.app_config).equalsIgnoreCase("Peugeot")) {
                final View tileStatNotConnected = findViewById(R.id.tile_statistics);
                tileStatNotConnected.setOnClickListener(clickOnTileStatisticsListener);
            } else {
                final View tileStatNotConnected = findViewById(R.id.layout_stat_not_connected);
                tileStatNotConnected.setOnClickListener(clickOnTileStatisticsListener);
            }
            // Initialize stored preferences
            initializePreferences();
        } // if areVinMatching
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }


    @Override
    public final void onStart() {
        super.onStart();
        Intent i = new Intent(this, SmartAppService.class);
        // Flags are 0, so without BIND_AUTO_CREATE this binding does not create the service.
        // onServiceConnected fires only once the service has been started by other means.
        isBound = bindService(i, smartAppServiceConnection, 0);
    }

    /**
     * The authentication failure receiver called when the authentication with the smeg failed and make a popup appear
     */
    private BroadcastReceiver serviceAuthFailureReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // STATE_DISCONNECTED only closes a popup that is already shown. It never opens one.
            if ("com.peldeto.sa.AUTHENTICATION_FAILURE".equals(intent.getAction())) {
                popupAuthFailureFirstUse.show(findViewById(R.id.dashboard));
            } else if ("com.peldeto.sa.STATE_DISCONNECTED".equals(intent.getAction())) {
                // Close the popup failure if the smeg sends a disconnected state
                if (popupAuthFailureFirstUse.isShowing()) {
                    popupAuthFailureFirstUse.dismiss();
                }
            }
        }

    };

    @Override
    protected void onResume() {
        super.onResume();

        if (smartAppService != null) {
            // On the first resume smartAppService is still null. The connected state is then
            // handled in onServiceConnected instead.
            if (smartAppService.isConnectedToSMEG()) {
                showConnected();
            }

        }

        // Register to receive messages from the service.
        IntentFilter intentFilter = new IntentFilter("com.peldeto.sa.AUTHENTICATION_FAILURE");
        intentFilter.addAction("com.peldeto.sa.STATE_DISCONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceAuthFailureReceiver, intentFilter);


        // Return to the VIN screen when no VIN is stored
        if (PrefUtils.getVin(this) != null) {
            navigationBar.setActiveButton(NavigationBar.HOME_INDEX);
            // Period and flag type held by the application replace those restored from the
            // instance state, so a selection made on another screen is shown here.
            currentPeriod = ((SmartAppApplication) getApplicationContext()).getStatsPeriod();
            currentTripFlagType = ((SmartAppApplication) getApplicationContext()).getStatsFlagType();
        } else {
            returnToVinScreen();
        }

    }

    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceAuthFailureReceiver);
        super.onPause();
    }

    /**
     * Unbinds the service and dismisses the displayed popups
     */
    @Override
    protected final void onStop() {
        Log.d("MY_PEUGEOT_LOG_TRACE", "DashBoard : onStop");

        // isBound becomes true once onStart has registered the binding, even before the service
        // connects. It is reset here so a later onStop does not unbind a second time.
        if (isBound) {
            // Popups owned by the service are dismissed while the service is still reachable,
            // before unbinding.
            if (smartAppService != null) {
                smartAppService.dismissAllPopUp();
            }

            unbindService(smartAppServiceConnection);
            isBound = false;
        }
        if (popupAuthFailureFirstUse.isShowing()) {

            popupAuthFailureFirstUse.dismiss();

        }
        if (popupConnected.isShowing()) {

            popupConnected.dismiss();

        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MY_PEUGEOT_LOG_TRACE", "DashboardActivity : onDestroy");
    }

    /**
     * Saves the selected statistic period, trip flag type and the file import popup state
     */
    @Override
    protected final void onSaveInstanceState(final Bundle outState) {

        // Removes any entries already in the bundle before storing this screen's values. super is
        // called afterwards, so the view hierarchy state is still added.
        outState.clear();

        // Store the trip flag type and the statistic period
        outState.putSerializable("1", currentTripFlagType);
        outState.putSerializable("0", currentPeriod);

        // This key is read back both in onCreate and in onRestoreInstanceState.
        outState.putBoolean("is_file_exported", isFileImportPopUpDisplayed);

        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the file import popup state
     */
    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {

        isFileImportPopUpDisplayed = savedInstanceState.getBoolean("is_file_exported", false);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the trips file given by the new intent, or keeps its uri until the service is connected
     */
    @Override
    protected final void onNewIntent(final Intent intent) {
        Log.d("MY_PEUGEOT_LOG_TRACE", "DashBoard : onNewIntent");

        Uri fileURI = intent.getParcelableExtra("FILE_URI");
        // Removes the extra so the same intent does not carry the uri to a second import.
        intent.removeExtra("FILE_URI");
        if (smartAppService != null) {
            extractDataFromLocalIntent(fileURI);
        } else {
            // The service is not bound yet, so the uri is kept in the static existingURI. It is
            // imported in onServiceConnected and then cleared.
            existingURI = fileURI;
        }
        super.onNewIntent(intent);

    }

    /**
     * This method fill the dashboard screen with vehicles information.
     */
    private void updateDashboardScreen() {

        if (smartAppService != null) {
            final ArrayList<ArrayList<Object>> lastTripInformation = smartAppService.getLastVehicleInformation();

            updateTileStatistics(lastTripInformation);
            updateTilePosition(lastTripInformation);
            updateTileTrips(lastTripInformation);
            updateTileService(lastTripInformation);
        }

    }

    /**
     * Update the Statistics tile in Dashboard screen
     *
     * @param lastTripInformation The last vehicle trip raw data
     */
    private void updateTileStatistics(final ArrayList<ArrayList<Object>> lastTripInformation) {

        // Access to tile statistic view if user is not connected
        final View tileStatNotConnected = findViewById(R.id.layout_stat_not_connected);

        // The outer list holds raw data of the last trip at 0, trip summary data at 1 and alerts
        // at 2. An empty inner list means there is no trip.
        ArrayList<Object> tripRawData = lastTripInformation.get(DatabaseManager.TRIPS_RAW_DATA_POSITION);

        // If there is no trips, act as if Jauge and autonomy are at 0
        if (!tripRawData.isEmpty()) {

            // ***********************************
            // the raw data for autonomy is an integer
            // The unit is km. If the unit value is equal to the maximum value
            // (65535) for an unsigned short (2 octets)
            // it means there is no information from the vehicule
            // ***********************************
            final long fuelAutonomy = (Long) tripRawData.get(18);
            final TextView autonomyValue = (TextView) tileStatNotConnected.findViewById(R.id.autonomy_value);

            // N/A case
            if (fuelAutonomy != FUEL_AUTONOMY_NO_DATA) {

                double autonomyConverted = Utils.getValueForCurrentDistanceUnit(fuelAutonomy, this);
                final DecimalFormat df = new DecimalFormat();
                // At most one decimal and no trailing zero: 123.0 is shown as "123" and 87.56 as
                // "87.6".
                df.setMaximumFractionDigits(1);
                df.setMinimumFractionDigits(0);
                autonomyValue.setText(df.format(autonomyConverted));

            } else {

                autonomyValue.setText("-");
            }

            // ********************************************
            // the raw data for fuel level is an integer
            // The unit is %. If the unit value is equal to 255, it means that there is no information
            // available for the vehicle
            // Then consider that the fuel level is 0
            // ********************************************
            long fuelLevel = (Long) tripRawData.get(17);
            // 255 is treated as an empty tank. This gives a 180° pointer and the alert gauge.
            if (fuelLevel == FUEL_LEVEL_NO_DATA) {
                fuelLevel = 0;
            }

            // Maps the fuel percentage to a pointer angle: 0 % gives 180°, 50 % gives 90° and 100
            // % gives 0°. The product is computed in long arithmetic and truncated before the
            // float conversion, so 33 % gives 5940 / 100 = 59 and an angle of 121°.
            final float jaugeRotationDegree = ROTATE_180_ANGLE - (ROTATE_180_ANGLE * fuelLevel) / PERCENT;
            drawJauge(tileStatNotConnected, jaugeRotationDegree, fuelLevel);


        } else {

            // If there is no trips then fill with only zeros
            final TextView autonomyValue = (TextView) tileStatNotConnected.findViewById(R.id.autonomy_value);
            autonomyValue.setText("0");
            drawJauge(tileStatNotConnected, ROTATE_180_ANGLE, 0);

        }

        // Update unit label (according to user's preferences)
        final TextView autonomyUnit = (TextView) tileStatNotConnected.findViewById(R.id.autonomy_unit);
        autonomyUnit.setText(PrefUtils.getDistanceUnitAsLabelShort(this));

        // Here we update the label and information related to the consumption
        // ******************************
        // Get the data
        // ******************************
        final ArrayList<Object> tripResumeData = lastTripInformation.get(DatabaseManager.TRIPS_RESUME_DATA_POSITION);
        // Consumption value
        final TextView labelValueConso = (TextView) tileStatNotConnected.findViewById(R.id.conso_value);
        // Consumption unit
        final TextView labelUnitConso = (TextView) tileStatNotConnected.findViewById(R.id.litre_cent);
        // Period button
        final TextView consoPeriod = (TextView) tileStatNotConnected.findViewById(R.id.conso_period);
        StatisticsScreen.updateStatisticPeriodButton(this, consoPeriod, currentPeriod);

        // Both sums stay 0 when there is no trip and are passed as zeros to
        // updateConsumptionValues.
        double sumConsumption = 0d;
        double sumDistance = 0d;

        // ******************************
        // Compute statistics values
        // ******************************
        if (!tripResumeData.isEmpty()) {
            // Only trips matching the selected period and trip flag type are summed.
            ArrayList<TripItem> tripFiltered = StatisticsHelper.getRelevantTrips(smartAppService, currentPeriod,
                    currentTripFlagType);
            for (TripItem item : tripFiltered) {
                sumConsumption += item.getVolume();
                sumDistance += item.getDistance();
            }

        } // nothing to compute if no trips

        // ******************************
        /// Update UI components
        // ******************************
        StatisticsHelper.updateConsumptionValues(this, labelValueConso, labelUnitConso, sumConsumption, sumDistance);

    }

    private void drawJauge(final View tileStatNotConnected, float rotationDegree, long fuelLevel) {
        // Image view
        final ImageView jaugePointer = (ImageView) tileStatNotConnected.findViewById(R.id.stats_jauge_pointer);
        final ImageView jaugePointerShadow =
                (ImageView) tileStatNotConnected.findViewById(R.id.stats_jauge_pointer_shadow);

        // / Instantiate a matrix to transform the image pointer
        final Matrix matrix = new Matrix();
        // We get the dimensions of the Pointer
        final Drawable drawableImage = jaugePointer.getDrawable();
        // Scale type to MATRIX
        jaugePointer.setScaleType(ImageView.ScaleType.MATRIX);
        jaugePointerShadow.setScaleType(ImageView.ScaleType.MATRIX);

        /// Apply the rotation angle to the matrix, the center of the rotation is the center of the pointer
        matrix.setRotate(rotationDegree, (float) drawableImage.getMinimumWidth() / 2,
                (float) drawableImage.getMinimumHeight() / 2);
        jaugePointer.setImageMatrix(matrix);
        jaugePointerShadow.setImageMatrix(matrix);

        final ImageView statJauge = (ImageView) findViewById(R.id.stats_jauge);
        // Below 25 %, the alert version of the gauge background is shown.
        if (fuelLevel < JAUGE_QUARTER) {
            statJauge.setImageResource(R.drawable.dashboard_stats_jauge_alert);
        } else {
            statJauge.setImageResource(R.drawable.dashboard_stats_jauge);
        }
    }

    /**
     * Update the Position tile in Dashboard screen
     *
     * @param lastTripInformation The last vehicle trip raw data
     */
    private void updateTilePosition(final ArrayList<ArrayList<Object>> lastTripInformation) {

        TripLocationInformation lastTripLocation = smartAppService.getLastestTripPosition();

        // New builders are made on every refresh, so the dialogs show the latest trip position.
        builderCarLocation = new AlertDialog.Builder(this);
        builderContinueNavigation = new AlertDialog.Builder(this);

        // Building of Alert boxes
        PositionHelper.buildCarPositionAlert(this, builderCarLocation, lastTripLocation);
        PositionHelper.buildContinueNavigationAlert(this, builderContinueNavigation, lastTripLocation);

    }

    /**
     * Update the Trips tile in Dashboard screen
     *
     * @param lastTripInformation the last trip raw data
     */
    private void updateTileTrips(final ArrayList<ArrayList<Object>> lastTripInformation) {

        final ArrayList<Object> tripRawData = lastTripInformation.get(DatabaseManager.TRIPS_RAW_DATA_POSITION);

        // ****************************************
        // Mileage, on 6 images view
        // ****************************************
        final ImageView firstNumber = (ImageView) findViewById(R.id.first_number);
        final ImageView secondNumber = (ImageView) findViewById(R.id.second_number);
        final ImageView thirdNumber = (ImageView) findViewById(R.id.third_number);
        final ImageView fourthNumber = (ImageView) findViewById(R.id.fourth_number);
        final ImageView fifthNumber = (ImageView) findViewById(R.id.fifth_number);
        final ImageView sixthNumber = (ImageView) findViewById(R.id.sixth_number);

        // If the last trip exists display the mileage
        if (!tripRawData.isEmpty()) {

            // ********************************************************
            // End Mileage
            // ********************************************************
            long mileage = (Long) tripRawData.get(7);

            // if no mileage, print Zeros
            if (mileage == -1) {
                firstNumber.setImageResource(getDigitImage(0));
                secondNumber.setImageResource(getDigitImage(0));
                thirdNumber.setImageResource(getDigitImage(0));
                fourthNumber.setImageResource(getDigitImage(0));
                fifthNumber.setImageResource(getDigitImage(0));
                sixthNumber.setImageResource(getDigitImage(0));
            } else {

                // ***************************************
                // Convert the mileage in the current distance unit
                // **************************************
                int maxValue = (int) Math.pow(BASE_10, NUMBER_OF_DIGITS_AVAILABLE) - 1;
                /*
                 * Cap the mileage to the number of available digits
                 */
                try {
                    // Converts to the preferred unit before capping, so the cap applies to the
                    // displayed value. The cast to long drops the fraction, so 1234.9 is shown as
                    // 1234.
                    mileage = (long) Utils.getValueForCurrentDistanceUnit(mileage, this);

                    // A converted mileage of 1500000 is shown as 999999 rather than losing its
                    // leading digit.
                    if (mileage > maxValue) {
                        mileage = maxValue;
                    }

                    // Extracts the six digits from the most significant one down, starting with a
                    // divisor of 10^5. For 123456 the digits are 1, 2, 3, 4, 5, 6. For 4321 the
                    // first two digits are 0, so the counter shows leading zeros: 004321.
                    int tenPow = (int) Math.pow(BASE_10, NUMBER_OF_DIGITS_AVAILABLE - 1);

                    int val = (int) ((mileage / tenPow) % BASE_10);
                    tenPow /= BASE_10;
                    firstNumber.setImageResource(getDigitImage(val));
                    val = (int) ((mileage / tenPow) % BASE_10);
                    tenPow /= BASE_10;
                    secondNumber.setImageResource(getDigitImage(val));
                    val = (int) ((mileage / tenPow) % BASE_10);
                    tenPow /= BASE_10;
                    thirdNumber.setImageResource(getDigitImage(val));
                    val = (int) ((mileage / tenPow) % BASE_10);
                    tenPow /= BASE_10;
                    fourthNumber.setImageResource(getDigitImage(val));
                    val = (int) ((mileage / tenPow) % BASE_10);
                    tenPow /= BASE_10;
                    fifthNumber.setImageResource(getDigitImage(val));
                    val = (int) ((mileage / tenPow) % BASE_10);
                    sixthNumber.setImageResource(getDigitImage(val));

                } catch (ArithmeticException e) {
                    Log.e("MY_PEUGEOT_LOG_TRACE",
                            "updateTileTrips: Error when computing digit number for mileage : " + e.getMessage());
                }
            }
        } else {
            // if no trip print only zeros
            firstNumber.setImageResource(getDigitImage(0));
            secondNumber.setImageResource(getDigitImage(0));
            thirdNumber.setImageResource(getDigitImage(0));
            fourthNumber.setImageResource(getDigitImage(0));
            fifthNumber.setImageResource(getDigitImage(0));
            sixthNumber.setImageResource(getDigitImage(0));
        }

        // ****************************************
        // Update the distance, time of last trip
        // ****************************************
        final ArrayList<Object> tripResumeData = lastTripInformation.get(DatabaseManager.TRIPS_RESUME_DATA_POSITION);

        final TextView tripDistance = (TextView) findViewById(R.id.trips_distance);
        final TextView tripDistanceUnit = (TextView) findViewById(R.id.tile_trips_distance_unit);
        final TextView tripDuration = (TextView) findViewById(R.id.trips_time);
        final TextView tripDurationUnit = (TextView) findViewById(R.id.tile_trips_time_unit);

        if (!tripResumeData.isEmpty()) {

            // Mileage of the last Trip
            final double distance = (Double) tripResumeData.get(3);

            final double distanceValue = Utils.getValueForCurrentDistanceUnit(distance, this);

            // "%.1f" uses the default locale, so the decimal separator follows the device
            // language.
            tripDistance.setText(String.format("%.1f", distanceValue));

            // Duration of the last trip

            long duration = (Long) tripResumeData.get(2);
            // if duration is negative, do not display it
            if (duration < 0) {
                tripDuration.setText(" ... ");
            } else {

                // Duration is in seconds. 3725 s gives 1 h and 2 min, shown as "1:02" with the h
                // unit. Leftover seconds are dropped, so 59 s is shown as "0" min.
                long hours = duration / Utils.ONE_HOUR_IN_SECOND;
                long mins = (duration - Utils.ONE_HOUR_IN_SECOND * hours) / Utils.ONE_MINUTE_IN_SECOND;

                if (hours == 0) {
                    tripDuration.setText(new StringBuilder(String.valueOf(mins)).toString());
                    tripDurationUnit.setText(R.string.mn);
                } else {

                    // add "0" if the minutes are less than 10. Example 1:03
                    if (mins < 10) {
                        tripDuration.setText(new StringBuilder(String.valueOf(hours)).append(":0").append(mins)
                                .toString());

                    } else {
                        tripDuration.setText(new StringBuilder(String.valueOf(hours)).append(":").append(mins)
                                .toString());
                    }
                    tripDurationUnit.setText(R.string.h);
                }
            }

        } else {
            tripDistance.setText("0");
            tripDuration.setText("0");
            tripDurationUnit.setText(R.string.mn);
        }

        final String prefDistanceUnit = PrefUtils.getDistanceUnitAsLabel(this);
        // The unit label is set only for kilometers or miles. Any other preference value leaves
        // the previous label.
        if (prefDistanceUnit.equals(getString(R.string.kilometer))) {
            tripDistanceUnit.setText(getString(R.string.km));
        } else if (prefDistanceUnit.equals(getString(R.string.mile))) {
            tripDistanceUnit.setText(getString(R.string.mi));
        }

        tripDistance.invalidate();
        tripDistanceUnit.invalidate();
        tripDuration.invalidate();
        tripDurationUnit.invalidate();

    }

    private int getDigitImage(int numberToFind) {
        // Resolves the digit drawable by name from the generic_km_counter format. getIdentifier
        // returns 0 when no drawable has that name.
        return getResources().getIdentifier(getString(R.string.generic_km_counter, numberToFind), "drawable",
                this.getPackageName());

    }

    /**
     * Update the Service tile in Dashboard screen
     *
     * @param lastTripInformation The last vehicle trip raw data
     */
    private void updateTileService(final ArrayList<ArrayList<Object>> lastTripInformation) {

        final ArrayList<Object> tripRawData = lastTripInformation.get(DatabaseManager.TRIPS_RAW_DATA_POSITION);

        final LinearLayout tileService = (LinearLayout) findViewById(R.id.tile_service_main_layout);

        // When we reload the dashboard, we make sure that the old values are not kept.
        tileService.removeAllViews();

        String serviceString;

        if (!tripRawData.isEmpty()) {

            long distanceToNextMaintenance = (Long) tripRawData.get(14);
            long daysUntilNextMaintenance = (Long) tripRawData.get(15);
            long maintenancePassed = (Long) tripRawData.get(16);

            // calculated maintenance date.
            final long lastTripDateInSec = smartAppService.getLastTripDate();
            // daysUntilNextMaintenance is taken as a number of days after the last trip date. 30 days
            // adds 86400 * 30 = 2592000 s.
            final long maintenanceDateInSec = lastTripDateInSec + Utils.ONE_DAY_IN_SECOND * daysUntilNextMaintenance;

            final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            // Adds the default time zone offset to the UTC instant, so nowInSec is local
            // wall-clock seconds. For example, UTC+1 adds 3600 s to the epoch value.
            final long nowInSec = (calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(
                    calendar.getTimeInMillis())) / Utils.MILLISECOND_CONVERSION;

            boolean displayMaintenanceDate = true;
            // 60 days is 86400 * 60 = 5184000 s. When the maintenance date falls later than that,
            // the date is not shown.
            if (maintenanceDateInSec - nowInSec > Utils.ONE_DAY_IN_SECOND * 60) {
                // more than 60 days from now
                displayMaintenanceDate = false;
            }

            // maintenancePassed is cast to short, so a value above 32767 wraps to a negative number.
            // 65535 becomes -1.
            serviceString = ServiceScreen
                    .buildServiceString(this, new int[]{(int) distanceToNextMaintenance,
                            (int) daysUntilNextMaintenance, (short) maintenancePassed},
                            lastTripDateInSec, displayMaintenanceDate);

        } else {

            // Without trip data the service string is built from fixed placeholder values: -1,
            // 0xFFFF (65535) and 0.
            serviceString = ServiceScreen
                    .buildServiceString(this, new int[]{-1, FUEL_AUTONOMY_NO_DATA, (short) 0},
                            smartAppService.getLastTripDate(), true);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Revisions handling
        View view = inflater.inflate(R.layout.service_tile_revision_entry, null);
        ServiceScreenFacilities.manageRevisionsItem(view,
                new EntryItem(ServiceListItemType.REVISIONS, serviceString), this);
        tileService.addView(view);

        // ***********************
        // Alerts handling
        // ***********************
        final ArrayList<Object> alertData = lastTripInformation.get(DatabaseManager.ALERT_DATA_POSITION);

        if (!alertData.isEmpty()) {
            // Alerts title
            view = inflater.inflate(R.layout.service_tile_alert_title, null);
            ServiceScreenFacilities.manageSectionItem(view,
                    new EntryItem(ServiceListItemType.SECTION, getString(R.string.alert)), this);
            tileService.addView(view);

            for (final Object alertObject : alertData) {

                final Alert singleAlert = (Alert) alertObject;
                // Alert texts are filled before the description check below reads them.
                ServiceScreen.fillAlertData(singleAlert, this);

                // Alerts with a null or empty description are skipped. The alert title is still
                // added when every alert is skipped.
                if ((singleAlert.getAlertDescription() != null) && (singleAlert.getAlertDescription().length() > 0)) {

                    // Alerts items
                    view = inflater.inflate(R.layout.service_tile_alert_entry, null);
                    ServiceScreenFacilities.manageAlertsItem(view,
                            new AlertItem(ServiceListItemType.ALERTS, singleAlert), this);
                    tileService.addView(view);
                }
            }
        }
    }

    private boolean isBound = false;

    @Override
    public final void showPopup(final SmartAppPopupInterface popupInterface) {

        // Posted to the UI thread so the service can call it from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                popupInterface.show(findViewById(R.id.dashboard));
            }
        });

    }

    @Override
    public final void dismissPopup(final SmartAppPopupInterface popup) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("MY_PEUGEOT_LOG_TRACE", "dismissPopup : dismiss");
                popup.dismiss();
            }
        });
    }

    /**
     * Switches the visible layout first and then refills every tile from the service data.
     */
    private void initScreenWithDashboardType(DashboardType dashboardType) {

        switch (dashboardType) {
            case MULTIPLE_MODE_NO_TRIP:
                initWithoutTrip();
                updateDashboardScreen();
                break;

            case MULTIPLE_MODE_CONNECTED:
                initConnected();
                updateDashboardScreen();
                break;

            default:
                initDisconnected();
                updateDashboardScreen();
                break;
        }
    }

    /**
     * Also records CONNECTED as the global dashboard mode and hides the navigation bar.
     */
    private void initConnected() {
        Utils.setDashboardMode(DASHBOARD_MODE.CONNECTED);

        dashboardConnectedViewWithtrip.setVisibility(View.VISIBLE);
        dashboardConnectedView.setVisibility(View.VISIBLE);
        dashboardDisconnectedView.setVisibility(View.GONE);
        navigationBar.setVisibility(View.GONE);
        dashboardWaitingfirstTripView.setVisibility(View.GONE);
    }

    private ServiceConnection smartAppServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("MY_PEUGEOT_LOG_TRACE", "Dashboard : onServiceConnected");

            smartAppService = ((SmartAppService.LocalBinder) service).getService();
            isBound = true;

            boolean hasTrip;

            if (smartAppService.getAllTripItems(false).isEmpty()) {
                hasTrip = false;
            } else {
                hasTrip = true;
            }

            // With no trips, the waiting-for-first-trip screen is shown. Once the user has pressed
            // continue without a connected vehicle, the mode is DISCONNECTED, and from then on the
            // disconnected layout is used even with no trips.
            if (!hasTrip && Utils.getDashboardMode() != DASHBOARD_MODE.DISCONNECTED) {
                initScreenWithDashboardType(DashboardType.MULTIPLE_MODE_NO_TRIP);
            } else {
                initScreenWithDashboardType(DashboardType.MULTIPLE_MODE_DISCONNECTED);
                if (smartAppService.isConnectedToSMEG()) {
                    showConnected();
                }
            }
            // The activity registers as the observer of connected-mode changes only after the
            // initial layout has been chosen.
            smartAppService.changeConnectedModeSystemObserver(DashboardActivity.this);

            // import file handling
            Uri fileURI = getIntent().getParcelableExtra("FILE_URI");
            getIntent().removeExtra("FILE_URI");
            setIntent(new Intent());
            // isFileImportPopUpDisplayed is saved and restored with the instance state, so
            // recreating the activity does not import the launch file a second time.
            if ((fileURI != null) && !isFileImportPopUpDisplayed) {
                isFileImportPopUpDisplayed = true;
                Log.d("MY_PEUGEOT_LOG_TRACE", "Dashboard:getPath" + fileURI.getPath());
                extractDataFromLocalIntent(fileURI);
            } else if (existingURI != null) {
                extractDataFromLocalIntent(existingURI);
                existingURI = null;
                Log.d("MY_PEUGEOT_LOG_TRACE", "Dashboard:getPath : URI from new intent");
            } else {
                Log.d("MY_PEUGEOT_LOG_TRACE", "Dashboard:getPath : null URI");
            }
            // activation handling
            if (smartAppService.isFirstStartUp()) {
                ActivationPopupWindow.sendActivation(smartAppService, DashboardActivity.this);
            }

            Map<String, ?> preferences = PreferenceManager.getDefaultSharedPreferences(DashboardActivity.this).getAll();
            // pref_registration is unboxed only when newStart is true, because && short-circuits.
            // If it is missing at that point, the unboxing throws and the catch below absorbs it.
            Boolean isActivated = (Boolean) preferences.get("pref_registration");
            Boolean newStart = (Boolean) preferences.get("IS_NEW_START");
            // A missing IS_NEW_START preference is treated as not a new start.
            if (newStart == null) {
                newStart = false;
            }
            try {

                if (newStart && !isActivated) {
                    // On a new start with the registration preference off, notify that the application
                    // is deactivated
                    smartAppService.notifyActivationStatusDeactivated();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Once the application is initialized, disable the new start flag
            SharedPreferences sharePreference = PreferenceManager.getDefaultSharedPreferences(DashboardActivity.this);
            SharedPreferences.Editor editor = sharePreference.edit();
            editor.putBoolean("IS_NEW_START", false);
            editor.commit();

        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d("MY_PEUGEOT_LOG_TRACE", "Dashboard : onServiceDisconnected");
            // The binding stays registered until onStop unbinds it
        }
    };

    /**
     * Only the waiting-for-first-trip layout stays visible, and its open-screen event is pushed
     * each time this layout is set up.
     */
    private void initWithoutTrip() {

        dashboardConnectedViewWithtrip.setVisibility(View.GONE);
        dashboardConnectedView.setVisibility(View.GONE);
        dashboardDisconnectedView.setVisibility(View.GONE);
        navigationBar.setVisibility(View.GONE);
        dashboardWaitingfirstTripView.setVisibility(View.VISIBLE);

        GTMService.getInstance(this.getApplicationContext()).pushOpenScreenEvent(GTM_PAGE_NO_TRIP);

        final Button buttonVin = (Button) dashboardWaitingfirstTripView.findViewById(R.id.button_change_vin);
        buttonVin.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, VinScreen.class);
                startActivity(intent);
            }
        });

        final Button buttonContinue = (Button) findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                GTMService.getInstance(getApplicationContext()).pushClickEvent("Link-car::Step2", "Next",
                        getString(R.string.continue_button));

                // Show the connected popup when a vehicle is connected
                if ((smartAppService != null) && (smartAppService.isConnectedToSMEG())) {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View contentView = inflater.inflate(R.layout.dashboard_connected_in_car_popup, null, false);
                    // Replaces the popup made in onCreate, so onStop dismisses this newer
                    // instance.
                    popupConnected = new DashboardConnectedPopupWindow(contentView);

                    popupConnected.show(findViewById(R.id.dashboard));
                    //Used to display the connected layout if the pop up connected popup was shown before
                    popupConnected.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            if ((smartAppService != null) && (smartAppService.isConnectedToSMEG())) {
                                showConnected();
                            } else {
                            	initScreenWithDashboardType(DashboardType.MULTIPLE_MODE_DISCONNECTED);
                            }

                        }
                    });
                } else {
                    // This mode is stored through Utils and checked again in onServiceConnected,
                    // so later bindings skip the waiting-for-first-trip screen.
                    Utils.setDashboardMode(DASHBOARD_MODE.DISCONNECTED);
                    initScreenWithDashboardType(DashboardType.MULTIPLE_MODE_DISCONNECTED);
                }
            }
        });
    }

    /**
     * The trip and service tile stays visible while the connected statistics tile is hidden.
     */
    private void initDisconnected() {

        dashboardConnectedViewWithtrip.setVisibility(View.VISIBLE);
        dashboardConnectedView.setVisibility(View.GONE);
        dashboardDisconnectedView.setVisibility(View.VISIBLE);
        navigationBar.setVisibility(View.VISIBLE);
        dashboardWaitingfirstTripView.setVisibility(View.GONE);
    }

    /**
     * Initialize application preferences with previously stored values, or with the default value
     */
    private void initializePreferences() {
        // Set default values of the preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Update the language preference value
        Settings.changePreferenceValueLanguage(this);
    }

    private OnClickListener clickOnTilePositionCarListener = new OnClickListener() {
        public void onClick(View v) {
            GTMService.getInstance(getApplicationContext()).pushClickEvent("Homepage::bloc",
                    "Redirection::Internal::Position", getApplicationContext().getString(R.string.find_car));

            // The builders stay null until the first refresh after the service connects, so a tap
            // before that does nothing.
            if (builderCarLocation != null) {
                AlertDialog dialog = builderCarLocation.create();
                dialog.show();
            }
        }
    };


    private OnClickListener clickOnTilePositionNavigationListener = new OnClickListener() {
        public void onClick(View v) {
            GTMService.getInstance(getApplicationContext()).pushClickEvent("Homepage::bloc",
                    "Redirection::Internal::Position", getApplicationContext().getString(R.string.resume_navigation));

            if (builderContinueNavigation != null) {
                AlertDialog dialog = builderContinueNavigation.create();
                dialog.show();
            }
        }
    };

    private OnClickListener clickOnTileServiceListener = new OnClickListener() {
        public void onClick(View v) {
            GTMService.getInstance(getApplicationContext()).pushClickEvent("Homepage::bloc",
                    "Redirection::Internal::Service", getApplicationContext().getString(R
                            .string.dashboard_service));

            final Intent intent = new Intent(DashboardActivity.this, ServiceScreen.class);
            startActivity(intent);

        }
    };

    private OnClickListener clickOnTileTripsListener = new OnClickListener() {
        public void onClick(View v) {
            GTMService.getInstance(getApplicationContext()).pushClickEvent("Homepage::bloc",
                    "Redirection::Internal::Trajet", "Trajet");

            final Intent intent = new Intent(DashboardActivity.this, TripsScreen.class);
            startActivity(intent);

        }
    };

    private OnClickListener clickOnTileStatisticsListener = new OnClickListener() {
        public void onClick(View v) {

            GTMService.getInstance(getApplicationContext()).pushClickEvent("Homepage::bloc",
                    "Redirection::Internal::Statistique", "Statistique");

            final Intent intent = new Intent(DashboardActivity.this, StatisticsScreen.class);
            startActivity(intent);

        }
    };

    @Override
    protected void onNewTripReceived(TripItem newTripItem) {
        Log.d("MY_PEUGEOT_LOG_TRACE", "****DashboardScreen:onNewTripReceived (broadcast)");
        // New trip data switches the screen to the connected or disconnected layout, according to
        // the current vehicle connection.
        if (smartAppService.isConnectedToSMEG()) {
            initScreenWithDashboardType(DashboardType.MULTIPLE_MODE_CONNECTED);
        } else {
            initScreenWithDashboardType(DashboardType.MULTIPLE_MODE_DISCONNECTED);
        }
    }

    @Override
    protected void onNewTripsImported() {
        if (smartAppService.isConnectedToSMEG()) {
            initScreenWithDashboardType(DashboardType.MULTIPLE_MODE_CONNECTED);
        } else {
            initScreenWithDashboardType(DashboardType.MULTIPLE_MODE_DISCONNECTED);
        }
    }

 
    @Override
    public final void notifyAuthenticationPerformed() {

        Log.d("MY_PEUGEOT_LOG_TRACE", "DashBoard : notifyAuthenticationPerformed");
    }

    public final void showPopupAuthFailureFirstUse() {

        showPopup(popupAuthFailureFirstUse);
    }

    public final void returnToVinScreen() {

        // The service may not be bound yet when the VIN is missing.
        if (smartAppService !=null) {
            smartAppService.dismissAllPopUp();
        }

        // create the intent to start the vin activity.
        final Intent intent = new Intent();
        intent.setClass(this, VinScreen.class);
        startActivity(intent);
        // Finishing keeps the dashboard out of the back stack once the VIN screen is shown.
        finish();
    }

    @Override
    public void notifyActivationStatus(boolean isActivated) {
    }

    /**
     * Reads the given trips data file into the database when the service is available <br>
     * Display a message if the file belongs to another vehicle
     */
    private void extractDataFromLocalIntent(Uri fileURI) {
        try {
            if ((fileURI != null) && (smartAppService != null)) {
                fillDatabaseWithExternalUri(fileURI);
            }
        } catch (IncorrectVinException e) {
            e.printStackTrace();
            final Toast toast = Toast.makeText(this, getString(R.string.import_vin_ko), Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Opens the content of the given uri and imports it when it is not empty
     *
     * @param fileURI the uri of the trips data file
     * @throws IncorrectVinException
     */
    private void fillDatabaseWithExternalUri(Uri fileURI) throws IncorrectVinException {
        try {
            // Get the content of the URI
            InputStream inputStream = getContentResolver().openInputStream(fileURI);
            try (inputStream) {
                // Handed on whole: a provider's stream may report no bytes available before it is
                // read.
                fillDatabaseWithExternalData(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.corrupted_data_text), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Extracts the trips data from the stream and asks the user to confirm the import
     *
     * @param inputStream the trips data file content
     * @throws IncorrectVinException
     */
    private void fillDatabaseWithExternalData(InputStream inputStream) throws IncorrectVinException {
        Log.d("MY_PEUGEOT_LOG_TRACE", "DashboardActivity : Enter fillDatabaseWithExternalData");

        // A null result (the file could not be read) shows the corrupted-data toast. An
        // IncorrectVinException passes up to extractDataFromLocalIntent, which shows the
        // wrong-vehicle toast.
        final String dataExtracted = smartAppService.extractDataFromFile(inputStream);
        if (dataExtracted != null) {
            final AlertDialog.Builder importDialog = new AlertDialog.Builder(this);
            importDialog.setMessage(getString(R.string.confirm_import_trips));

            importDialog.setPositiveButton(R.string.import_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Parsing starts only after the user confirms, and it runs off the UI thread.
                    final LoadTripsFileTask loadTripsFileTask = new LoadTripsFileTask(dataExtracted);
                    loadTripsFileTask.execute();
                }
            });

            importDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });
            AlertDialog dialog = importDialog.create();
            dialog.show();
        } else {
            Toast.makeText(this, getString(R.string.corrupted_data_text), Toast.LENGTH_LONG).show();
        }
        Log.d("MY_PEUGEOT_LOG_TRACE", "DashboardActivity : Finish fillDatabaseWithExternalData");
    }

    /**
     * Parses the confirmed trips data in the background behind an indeterminate progress dialog,
     * then refreshes the dashboard on the UI thread.
     */
    private class LoadTripsFileTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progDialog;
        private String jSonDataExtracted;

        public LoadTripsFileTask(String dataExtracted) {
            jSonDataExtracted = dataExtracted;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable. The dialog stays until onPostExecute dismisses it.
            progDialog =
                    ProgressDialog.show(DashboardActivity.this, null, getString(R.string.file_loading), true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without a bound service nothing is parsed, but the dialog is still dismissed and the
            // screen refreshed.
            if (smartAppService != null) {
                smartAppService.parseExternalFile(jSonDataExtracted);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("MY_PEUGEOT_LOG_TRACE", "DashboardActivity : Enter onPostExecute LoadTripsFileTask");

            progDialog.dismiss();
            // Refreshes the tiles so the imported trips appear without a rebind.
            updateDashboardScreen();

            Log.d("MY_PEUGEOT_LOG_TRACE", "DashboardActivity : Finish onPostExecute LoadTripsFileTask");
        }
    }

}
