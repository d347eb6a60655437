/*
 * Shows where the car was last left and where the trip was heading, taken from the bound
 * SmartAppService, and opens an alert for either one on tap. onStart binds without starting the
 * service, and onServiceConnected stores the service and calls updateUI. updateUI fills both text
 * views and rebuilds both AlertDialog.Builder fields. The click handlers hand the current builder
 * to a new PositionDialogFragment, so nothing can be shown until the first connection has built
 * them. onNewTripReceived repeats updateUI while bound, and onStop unbinds.
 */
package com.peldeto.sa.position;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.BaseActivity;
import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.ui.view.NavigationBar;
import com.peldeto.sa.utils.Utils;

/**
 * Screen for the position tab of the navigation bar. updateUI writes into the two text views that
 * onCreate looks up, so onCreate must have set the layout before it runs.
 */
public class PositionActivity extends BaseActivity {

    /**
     * Set once bindService has registered the binding and cleared on unbind. onNewTripReceived
     * refreshes only while it is true and the service has connected, because updateUI needs
     * smartAppService.
     */
    private boolean                            isBound                   = false;

    /**
     * Set in onServiceConnected and never cleared here, so after onStop has unbound, onResume
     * still queries the instance from the last connection.
     */
    private SmartAppService                    smartAppService;
    /**
     * Shows the car's end address or its coordinates, followed by the saved time. Only updateUI
     * fills it.
     */
    private TextView                           textFindCar               = null;
    /**
     * Filled like textFindCar, but with the trip destination.
     */
    private TextView                           textResumeNavigation      = null;

    // Alert Builder
    private AlertDialog.Builder                builderCarLocation        = null;
    /**
     * Both builders stay null until updateUI first runs, and the click handlers ignore taps while
     * they are null. Each updateUI replaces both, so a later tap shows the newest data.
     */
    private AlertDialog.Builder                builderContinueNavigation = null;

    // path ga
    public static final String                 GTM_PAGE_PATH             = "/position";

    // Service connection
    private ServiceConnection                  smartAppServiceConnection = new ServiceConnection() {
                                                                            @Override
                                                                            public void onServiceConnected(final ComponentName name,
                                                                                    final IBinder service) {
                                                                                Log.d("MY_PEUGEOT_LOG_TRACE", "PositionActivity : Enter onServiceConnected");
                                                                                // The cast holds only when the binder is
                                                                                // SmartAppService.LocalBinder, which is the case
                                                                                // when the service runs in this process. Any other
                                                                                // binder type throws ClassCastException.
                                                                                smartAppService = ((SmartAppService.LocalBinder) service).getService();
                                                                                isBound = true;

                                                                                if (smartAppService != null) {
                                                                                    // The SMEG state is checked on connection and again
                                                                                    // in onResume, so the connected indicator appears
                                                                                    // whichever of the two comes last.
                                                                                    if (smartAppService.isConnectedToSMEG()) {
                                                                                        showConnected();
                                                                                    }

                                                                                    // First fill of the texts and builders. Before this
                                                                                    // point both builders are null.
                                                                                    updateUI();
                                                                                }

                                                                                Log.d("MY_PEUGEOT_LOG_TRACE", "PositionActivity : Finish onServiceConnected");
                                                                            }

                                                                            @Override
                                                                            public void onServiceDisconnected(final ComponentName name) {
                                                                                // The binding stays registered until onStop unbinds it
                                                                            }
                                                                        };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null only on a fresh start, so recreating the activity after
        // rotation or a restore does not report the screen again.
        if (savedInstanceState == null) {
            // Report view position activity to GTM
            GTMService.getInstance(getApplicationContext()).pushOpenScreenEvent(PositionActivity.GTM_PAGE_PATH);
        }

        // When areVinMatching returns false, the activity closes without a layout and the view
        // fields stay null.
        if (!areVinMatching()) {

            finish();

        } else {

            setContentView(R.layout.activity_position);

            initHeader();

            textFindCar = (TextView) findViewById(R.id.text_find_car);
            textResumeNavigation = (TextView) findViewById(R.id.text_resume_navigation);

        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Bind to Local Service
        final Intent serviceIntent = new Intent(this, SmartAppService.class);
        // Flags 0 means no BIND_AUTO_CREATE, so this binding does not start the service, and
        // onServiceConnected fires only while SmartAppService is running. isBound takes the result
        // of bindService, so false leaves onStop nothing to unbind.
        isBound = bindService(serviceIntent, smartAppServiceConnection, 0);
    }

    @Override
    protected void onResume() {

        super.onResume();

        ((NavigationBar) this.findViewById(R.id.navigation_bar)).setActiveButton(NavigationBar.POSITION_INDEX);

        // If no connection has arrived yet, smartAppService is null and this does nothing.
        // onServiceConnected then shows the indicator itself.
        if (smartAppService != null && smartAppService.isConnectedToSMEG()) {
            showConnected();
        }
    }

    @Override
    protected final void onStop() {
        // Unbinds only what onStart bound. Unbinding a connection that is not registered throws
        // IllegalArgumentException.
        if (isBound) {
            // Unbind service
            unbindService(smartAppServiceConnection);
            isBound = false;
        }
        super.onStop();
    }

    /**
     * Launch PositionDialogFragment
     *
     * @param v
     */
    public void onClickFindCar(final View v) {

        // The builder is null until updateUI has run, so taps made before the service connects are
        // ignored silently.
        if (builderCarLocation != null) {
            GTMService.getInstance(getApplicationContext()).pushClickEvent("Position", "Car::Localisation", getString(R.string.localize));

            // Each tap creates a new fragment, and each fragment calls builder.create(), so
            // repeated taps make separate dialogs from the same builder.
            final PositionDialogFragment dialogFragment = new PositionDialogFragment();
            dialogFragment.setDialogBuilder(builderCarLocation);
            dialogFragment.show(getSupportFragmentManager(), "fragment_dialog_find_car");
        }
    }

    /**
     * Launch PositionDialogFragment
     *
     * @param v
     */
    public void onClickResumeNavigation(final View v) {

        // Same guard as onClickFindCar, here for the destination builder.
        if (builderContinueNavigation != null) {
            GTMService.getInstance(getApplicationContext()).pushClickEvent("Position", "Navigation::Localisation", getString(R.string.navigate));

            final PositionDialogFragment dialogFragment = new PositionDialogFragment();
            dialogFragment.setDialogBuilder(builderContinueNavigation);
            dialogFragment.show(getSupportFragmentManager(), "fragment_dialog_resume_navigation");
        }
    }

    /**
     * Reads the latest trip position once and builds the car half first, then the destination
     * half. For each half, a position that passes PositionHelper.isInvalidPosition shows its
     * address if that is non-null and non-empty. Otherwise it shows raw coordinates divided by
     * Utils.CONVERT_LOCALISATION, then the saved time, and the builder is filled by the matching
     * PositionHelper method. Requires smartAppService to be non-null.
     */
    private void updateUI() {
        final TripLocationInformation triplocationInformation = smartAppService.getLastestTripPosition();

        // A new builder is created on each call so that messages and buttons from an earlier trip
        // do not carry over.
        builderCarLocation = new AlertDialog.Builder(PositionActivity.this);
        if (triplocationInformation != null && !PositionHelper.isInvalidPosition(triplocationInformation.getEndPositionLatitude(), triplocationInformation.getEndPositionLongitude())) {
            // Both a null text and a zero length fall back to coordinates, whereas the helper's
            // alert branches on the length alone.
            if (triplocationInformation.getEndAddrText() != null && triplocationInformation.getEndAddrTextLength() > 0L) {
                textFindCar.setText(triplocationInformation.getEndAddrText());
            } else {
                textFindCar.setText(getString(R.string.latitude) + " ");
                textFindCar.append(triplocationInformation.getEndPositionLatitude() / Utils.CONVERT_LOCALISATION + "\n");
                textFindCar.append(getString(R.string.longitude) + " ");
                textFindCar.append(String.valueOf(triplocationInformation.getEndPositionLongitude() / Utils.CONVERT_LOCALISATION));
            }

            textFindCar.append("\n");
            // timeStampInformation returns an empty string when endDateTime is 0, which leaves a
            // trailing line break.
            textFindCar.append(PositionHelper.timeStampInformation(this, triplocationInformation.getEndDateTime()));

            PositionHelper.buildCarPositionAlert(PositionActivity.this, builderCarLocation, triplocationInformation);
        } else {
            // This branch also covers a null triplocationInformation, in which case no timestamp
            // line follows.
            textFindCar.setText(R.string.unavailable_position);
            if (triplocationInformation != null) {
                textFindCar.append("\n");
                textFindCar.append(PositionHelper.timeStampInformation(this, triplocationInformation.getEndDateTime()));
            }
            PositionHelper.builderCarPositionWithError(builderCarLocation);
        }

        builderContinueNavigation = new AlertDialog.Builder(PositionActivity.this);
        // The destination is judged on its own, so a trip can show a valid car position next to an
        // unavailable destination.
        if (triplocationInformation != null && !PositionHelper.isInvalidPosition(triplocationInformation.getDestinationPositionLatitude(), triplocationInformation.getDestinationPositionLongitude())) {
            if (triplocationInformation.getDestinationAddrText() != null && triplocationInformation.getDestinationAddrTextLength() > 0L) {
                textResumeNavigation.setText(triplocationInformation.getDestinationAddrText());
            } else {
                textResumeNavigation.setText(getString(R.string.latitude) + " ");
                textResumeNavigation.append(triplocationInformation.getDestinationPositionLatitude() / Utils.CONVERT_LOCALISATION + "\n");
                textResumeNavigation.append(getString(R.string.longitude) + " ");
                textResumeNavigation.append(String.valueOf(triplocationInformation.getDestinationPositionLongitude() / Utils.CONVERT_LOCALISATION));
            }

            textResumeNavigation.append("\n");
            // The destination line shows the trip's end time, not a time of its own.
            textResumeNavigation.append(PositionHelper.timeStampInformation(this, triplocationInformation.getEndDateTime()));

            PositionHelper.buildContinueNavigationAlert(PositionActivity.this, builderContinueNavigation, triplocationInformation);
        } else {
            textResumeNavigation.setText(R.string.unavailable_destination);
            if (triplocationInformation != null) {
                textResumeNavigation.append("\n");
                textResumeNavigation.append(PositionHelper.timeStampInformation(this, triplocationInformation.getEndDateTime()));
            }
            // The dialog text (unavailable_destination_popup) differs from the
            // unavailable_destination string set on the view above.
            PositionHelper.builderContinueNavigationWithError(builderContinueNavigation);
        }

    }

    @Override
    protected void onNewTripReceived(final TripItem newTripItem) {
        // updateUI dereferences smartAppService, so a trip that arrives before the connection or
        // after onStop is dropped. The next connection refreshes the screen anyway.
        if (isBound && smartAppService != null) {
            updateUI();
        }
    }

    /**
     * Generic class for help to show the dialog fragment
     *
     */
    public static class PositionDialogFragment extends DialogFragment {

        // Alert Builder
        private AlertDialog.Builder dialogBuilder = null;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The builder lives only in this field, not in fragment arguments: an instance recreated
            // without one (e.g. on rotation) shows no dialog and closes; a click shows it anew.
            if (dialogBuilder == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Returns null only when no builder was set, and onCreate has already turned dialog
            // mode off in that case.
            return dialogBuilder != null ? dialogBuilder.create() : null;
        }

        /**
         * Set the dialog builder
         *
         * @param aDialogBuilder
         */
        public void setDialogBuilder(final AlertDialog.Builder aDialogBuilder) {
            // Must be called before show(). The fragment keeps the activity's builder reference
            // rather than a copy.
            this.dialogBuilder = aDialogBuilder;
        }
    }

}
