package com.peldeto.sa.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.peldeto.sa.BaseActivity;
import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.protocol.message.utils.MessageConstants;
import com.peldeto.sa.settings.Settings;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.ui.view.NavigationBar;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Service screen listing the next inspection and the vehicle alerts
 *
 */
public class ServiceScreen extends BaseActivity {

    // Bound SmartApp service
    private SmartAppService smartAppService;
    /**
     * Set once bindService has registered the binding, even while the service is not running.
     * onStop unbinds only when this is true, since unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    private boolean isBound = false;

    public static final String GTM_PAGE_PATH = "/service";

    /** Constant for the type in which the maintenance is nor passed. */
    public static final short MAINTENANCE_IS_NOT_PASSED = 0;
    /** Constant for the type in which the maintenance is passed. */
    public static final short MAINTENANCE_IS_PASSED = 1;
    /** Constant in which the maintenance is not available. */
    public static final short EMPTY_MAINTENANCE_PASSED = 255;
    /** EMpty vehicle maintenance information. */
    public static final short EMPTY_VEHICLE_MAINTENANCE_INFORMATION = -1;

    /** Alert constant. */
    private static final int ALERT_CHANGE_ACCORDING_SETTINGS = 142;

    /** Start position of the icon name in its identifier string. */
    private static final int ICON_NAME_START_POSITION = 4;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection smartAppServiceConnection = new ServiceConnection() {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceConnected(android.content
         * .ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get
            // LocalService instance
            SmartAppService.LocalBinder binder = (SmartAppService.LocalBinder) service;
            // The whole list is rebuilt on each connection, which follows every onStart.
            smartAppService = binder.getService();
            isBound = true;

            if (smartAppService != null) {
                Log.d(MessageConstants.TAG_MY_PEUGEOT_LOG_TRACE, "ServiceScreen : onServiceConnected:before registerSmartAppObserver");

                if (smartAppService.isConnectedToSMEG()) {
                    showConnected();
                }

                // Row order is fixed: inspections header, next-inspection row, alerts header,
                // active alerts, latest-alerts header, solved alerts. Headers are added even when
                // their lists are empty or null.
                final ArrayList<EntryItem> items = new ArrayList<EntryItem>();

                final ArrayList<Alert> listActiveAlerts = smartAppService.getActiveAlerts();
                final ArrayList<Alert> listSolvedAlerts = smartAppService.getSolvedAlerts();
                items.add(new EntryItem(ServiceListItemType.SECTION, getString(R.string.inspections)));
                // Read by buildServiceString as [0] distance to next maintenance, [1] days to it
                // and [2] passed flag, so it needs at least three entries.
                final int[] vehicleMaintenanceInformation = smartAppService.getVehicleMaintenanceInformation();
                items.add(new EntryItem(ServiceListItemType.REVISIONS, getString(R.string.next_inspection) + "\n"
                        + buildServiceString(ServiceScreen.this, vehicleMaintenanceInformation, smartAppService.getLastUpdate(), true)));

                // alertes actives

                items.add(new EntryItem(ServiceListItemType.SECTION, getString(R.string.alerts)));
                if (listActiveAlerts != null && listActiveAlerts.size() > 0) {
                    for (Alert singleAlert : listActiveAlerts) {
                        // Writes description and icon into the Alert returned by the service
                        // rather than into a new object.
                        fillAlertData(singleAlert, ServiceScreen.this);
                        // Alerts whose id maps to no string resource get an empty description and
                        // are left out of the list.
                        if (singleAlert.getAlertDescription() != null && singleAlert.getAlertDescription().length() > 0) {
                            // Generate alerts

                            items.add(new AlertItem(ServiceListItemType.ALERTS, singleAlert));
                        }
                    }

                }

                // alertes dernières alertes
                items.add(new EntryItem(ServiceListItemType.SECTION, getString(R.string.latest_alerts)));
                if (listSolvedAlerts != null && listSolvedAlerts.size() > 0) {
                    for (Alert singleAlert : listSolvedAlerts) {
                        fillAlertData(singleAlert, ServiceScreen.this);
                        if (singleAlert.getAlertDescription() != null && singleAlert.getAlertDescription().length() > 0) {
                            // Generate alerts

                            items.add(new AlertItem(ServiceListItemType.PREVIOUS_ALERTS, singleAlert));
                        }
                    }

                }

                final ListView serviceListView = (ListView) findViewById(android.R.id.list);
                final ServiceScreenEntryAdapter adapter = new ServiceScreenEntryAdapter(ServiceScreen.this, items);
                serviceListView.setAdapter(adapter);

            }

        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until onStop unbinds it; the service connects again
            // when it runs again.
        }
    };

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the activity is being recreated, for example after rotation, so the
        // screen-open event is pushed only on first creation.
        if (savedInstanceState == null) {
            GTMService.getInstance(getApplicationContext()).pushOpenScreenEvent(GTM_PAGE_PATH);
        }

        // When this is false the activity finishes before any layout is set.
        if (!areVinMatching()) {
            finish();
        } else {

            try {
                final ViewConfiguration config = ViewConfiguration.get(this);
                // Clears ViewConfiguration's private permanent-menu-key flag so the overflow menu
                // shows even on devices with a hardware menu key. Any reflection failure is only
                // logged.
                final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (final Exception e) {
                Log.w(MessageConstants.TAG_MY_PEUGEOT_LOG_TRACE, "ServiceScreen : onCreate");
            }

            setContentView(R.layout.activity_service);

            initHeader();
        }

    }

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onStart() */
    @Override
    protected final void onStart() {
        super.onStart();

        Log.i(MessageConstants.TAG_MY_PEUGEOT_LOG_TRACE, "ServiceScreen : onStart");

        // Connection au service SMEG
        final Intent intent = new Intent(this, SmartAppService.class);
        // Flag 0 does not create SmartAppService; the list stays empty until the service is
        // running and onServiceConnected fires.
        isBound = bindService(intent, smartAppServiceConnection, 0);

        // Get Language choice
        Settings.changePreferenceValueLanguage(this);

    }

    /* (non-Javadoc)
     *
     * @see com.peldeto.sa.BaseActivity#onResume() */
    @Override
    protected void onResume() {
        super.onResume();

        final NavigationBar navBar = (NavigationBar) findViewById(R.id.navigation_bar);
        if (navBar != null) {
            navBar.setActiveButton(NavigationBar.SERVICES_INDEX);
        }

        // Covers resumes while already bound, when onServiceConnected is not called again.
        if (smartAppService != null && smartAppService.isConnectedToSMEG()) {
            showConnected();
        }

    }

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onStop() */
    @Override
    protected final void onStop() {
        if (isBound) {
            // Arret du service
            unbindService(smartAppServiceConnection);
            isBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onNewTripReceived(TripItem newTripItem) {
    }

    /**
     * Builds the next-inspection text. lastUpdate is in seconds and the days until the next
     * maintenance in days. A date is shown only when maintenance is not passed and those days are
     * neither 0 nor 65535.
     */
    public static final String buildServiceString(Context currentContext, int[] vehicleMaintenanceInformation, long lastUpdate, boolean displayMaintenanceDate) {
        String maintenanceDate = "";
        int dayBeforeMaintenance = 0;
        int maintenancePassed = vehicleMaintenanceInformation[DatabaseManager.TRIP_INFO_MAINTENANCE_PASSED];
        double maintenanceDistance = defineMaintenanceDistance(maintenancePassed,
                vehicleMaintenanceInformation[DatabaseManager.TRIP_INFO_DISTANCE_TO_NEXT_MAINTENANCE], currentContext);

        // 65535 and 0 both mean no date; the flag is forced off so the "or before" part is
        // dropped.
        if (vehicleMaintenanceInformation[DatabaseManager.TRIP_INFO_DAYS_UNTIL_NEXT_MAINTENANCE] == 65535
                || vehicleMaintenanceInformation[DatabaseManager.TRIP_INFO_DAYS_UNTIL_NEXT_MAINTENANCE] == 0) {
            maintenanceDate = "-";
            displayMaintenanceDate = false;
        } else {
            if (maintenancePassed == MAINTENANCE_IS_NOT_PASSED) {
                // Days to seconds, plus lastUpdate, then to milliseconds. 30 days and
                // lastUpdate=1,000,000 give (2,592,000 + 1,000,000) * 1000 = 3,592,000,000 ms.
                final Date date = new Date((vehicleMaintenanceInformation[DatabaseManager.TRIP_INFO_DAYS_UNTIL_NEXT_MAINTENANCE] * Utils.ONE_DAY_IN_SECOND + lastUpdate) * Utils.MILLISECOND_CONVERSION);
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                maintenanceDate = df.format(date);
            } else {
                dayBeforeMaintenance = vehicleMaintenanceInformation[DatabaseManager.TRIP_INFO_DAYS_UNTIL_NEXT_MAINTENANCE];
            }
        }
        return buildRelevantText(currentContext, vehicleMaintenanceInformation, maintenanceDistance, maintenanceDate, maintenancePassed,
                dayBeforeMaintenance, displayMaintenanceDate);
    }

    private static String buildRelevantText(Context currentContext, int[] vehicleMaintenanceInformation, double maintenanceDistance, String maintenanceDate,
            int maintenancePassed, int dayBeforeMaintenance, boolean displayMaintenanceDate) {
        String relevantInfos;
        String maintenanceDistanceString;

        // At most one decimal, none forced. 12.0 prints as 12, and 1234.56 prints as 1,234.6 in an
        // English locale.
        final DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(1);
        df.setMinimumFractionDigits(0);

        // Positionnement du texte
        if (maintenancePassed == MAINTENANCE_IS_NOT_PASSED) {
            // -1 and 0 both show "-" instead of a distance.
            if (vehicleMaintenanceInformation[DatabaseManager.TRIP_INFO_DISTANCE_TO_NEXT_MAINTENANCE] == EMPTY_VEHICLE_MAINTENANCE_INFORMATION
                    || vehicleMaintenanceInformation[DatabaseManager.TRIP_INFO_DISTANCE_TO_NEXT_MAINTENANCE] == 0) {
                maintenanceDistanceString = "-";
            } else {
                maintenanceDistanceString = df.format(maintenanceDistance);
            }

            relevantInfos = currentContext.getString(R.string.next_inspection_in) + " " + maintenanceDistanceString + " "
                    + PrefUtils.getDistanceUnitAsLabelShort(currentContext);

            if (displayMaintenanceDate) {
                relevantInfos += " " + currentContext.getString(R.string.or_before) + " " + maintenanceDate;
            }
        } else {
            // 255 means no maintenance data; any other non-zero flag is shown as passed.
            if (maintenancePassed == EMPTY_MAINTENANCE_PASSED) {
                relevantInfos = "-";
            } else {
                relevantInfos = currentContext.getString(R.string.passed);
            }
        }
        return relevantInfos;
    }

    /**
     * @param maintenancePassed
     * @param distanceToNextMaintenance
     * @param currentContext
     * @return the distance in the current distance unit, or -1 if unavailable
     */
    private static double defineMaintenanceDistance(int maintenancePassed, int distanceToNextMaintenance, Context currentContext) {
        // Calcul distance
        double maintenanceDistance = -1;
        // Only flags 0 and 1 yield a distance. 255 and any other flag return -1, as do distances
        // of -1 or 0.
        if (maintenancePassed == MAINTENANCE_IS_NOT_PASSED || maintenancePassed == MAINTENANCE_IS_PASSED) {
            if (distanceToNextMaintenance != EMPTY_VEHICLE_MAINTENANCE_INFORMATION && distanceToNextMaintenance != 0) {
                // Conversion to the current distance unit
                maintenanceDistance = Utils.getValueForCurrentDistanceUnit(distanceToNextMaintenance, currentContext);
            } else {
                maintenanceDistance = -1;
            }
        }
        return maintenanceDistance;
    }

    /**
     * Fills the description and the icon of an alert from its id.
     * Alert 142 uses a message depending on the distance unit.
     */
    public static void fillAlertData(Alert currentAlert, Context currentContext) {
        String alertDescription = "";
        // Alert 142 has one message per distance unit; every other id is looked up by resource
        // name.
        if (currentAlert.getAlertId() == ALERT_CHANGE_ACCORDING_SETTINGS) {
            final String distanceUnit = PrefUtils.getDistanceUnit(currentContext);
            if (distanceUnit.equals(currentContext.getString(R.string.unit_english))) {
                alertDescription = currentContext.getString(R.string.JDA142_MPH_msg);
            } else {
                alertDescription = currentContext.getString(R.string.JDA142_KMH_msg);
            }
        } else {
            // The resource name is the JDA_generic_msg pattern filled with the alert id. An id of
            // 0 means no such string exists, so the description stays empty.
            int id = currentContext.getResources().getIdentifier(
                    currentContext.getString(R.string.JDA_generic_msg, currentAlert.getAlertId()), "string",
                    currentContext.getPackageName());
            if (id != 0) {
                try {
                    alertDescription = currentContext.getString(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(MessageConstants.TAG_MY_PEUGEOT_LOG_TRACE, "ServiceScreen libellé alerte manquant : "
                            + currentContext.getString(R.string.JDA_generic_msg, currentAlert.getAlertId()));
                }
            }
        }
        currentAlert.setAlertDescription(alertDescription);
        // Icon lookup has two steps. A string named from JDA_generic_ico gives a value whose first
        // four characters are dropped and whose remainder, lowercased, names a drawable.
        int id = currentContext.getResources().getIdentifier(
                currentContext.getString(R.string.JDA_generic_ico, currentAlert.getAlertId()), "string", currentContext.getPackageName());
        if (id != 0) {
            String iconName = currentContext.getString(id);
            // The string value must have at least four characters, or substring throws
            // StringIndexOutOfBoundsException.
            iconName = iconName.substring(ICON_NAME_START_POSITION);
            iconName = iconName.toLowerCase(Locale.getDefault());
            id = currentContext.getResources().getIdentifier(currentContext.getString(R.string.generic_img, iconName), "drawable", currentContext.getPackageName());
            // With no matching drawable the icon id keeps its prior value, which is 0 for a new
            // Alert.
            if (id != 0) {
                currentAlert.setIconId(id);
            }
        }

    }

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu) */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * OnClick on button PEUGEOT DEALER
     *
     * @param view
     *            The clicked view
     */
    public void onClickDealer(View view) {
        GTMService.getInstance(getApplicationContext()).pushClickEvent("Service", "Maintenance::POS", getString(R.string.my_dealer));

        Utils.goToMyPeugeotDealer(view.getContext());
    }

    /**
     * Add generated alerts from an array of IDs
     *
     * @param items list of items to add in the generated items
     * @param type Alert type (List item type)
     * @param alertIds Array of ids
     */
    private void generateMockAlerts(final ArrayList<EntryItem> items, ServiceListItemType type, int... alertIds) {
        // Each fake alert uses trip 1 and the current time in seconds. It is added even with an
        // empty description, unlike the real lists.
        for (int alertId : alertIds) {
            Alert mockedAlert = new Alert(1, alertId, System.currentTimeMillis() / Utils.MILLISECOND_CONVERSION);
            fillAlertData(mockedAlert, ServiceScreen.this);
            items.add(new AlertItem(type, mockedAlert));
        }

    }

}
