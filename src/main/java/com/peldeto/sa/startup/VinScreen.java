/*
 * Collects the car's VIN and validates it on every text change. The VIN can be typed by the user,
 * or filled automatically from a "vin" intent extra or an ACTION_UPDATE_VIN broadcast. onCreate
 * clears any stored VIN and raises the "waiting_vin_entry" flag. The text watcher then recomputes
 * vinScreenStatus and updates the status icon. showNext acts on that shared status: it saves the
 * VIN and clears the flag before opening PairingRequiredPopup, sends car-model errors to
 * VinErrorActivity, or shows an error dialog. The receiver exists only between onStart and onStop.
 */
package com.peldeto.sa.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.activities.VinErrorActivity;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.protocol.message.utils.MessageConstants;
import com.peldeto.sa.settings.ResetVinPreference;
import com.peldeto.sa.utils.CheckVinUtility;

public class VinScreen extends Activity {

    public static final String GTM_PAGE_PATH = "/vin-input";

    private EditText vinEditText;
    /**
     * Starts as WAITING_ENTRY, so pressing OK before typing goes to the error dialog. There
     * WAITING_ENTRY takes the default case and reports the character count.
     */
    private VinScreenErrorStatus vinScreenStatus = VinScreenErrorStatus.WAITING_ENTRY;

    private static final String ACTION_UPDATE_VIN = "com.mypeugeot.peugeot.UPDATE_VIN";
    private static final String ACTION_GET_VIN = "com.peldeto.sa.GET_VIN";
    
    /**
     * The filter registered in onStart admits only ACTION_UPDATE_VIN, so this receives fills only
     * while the screen is started.
     */
    private BroadcastReceiver vinBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPDATE_VIN)) {
                vinEditText.setText(intent.getStringExtra("vin"));
                GTMService.getInstance(
                        getApplicationContext()).pushClickEvent("Vin", "Form::Automatic", "");
                // Reset after setText, because setText fires onTextChanged, which sets manualEntry to
                // true. Doing it in this order keeps an automatic fill from being tracked as
                // manual entry.
                manualEntry = false;
            }           
        }
    };
    
    /**
     * Set by every text change and cleared after each automatic fill. showNext therefore logs a
     * manual-entry event only when the last change came from typing. It is assigned in onCreate
     * before any listener can read it.
     */
    Boolean manualEntry;

    private TextView.OnEditorActionListener editorActionListener =
            new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's Done action validates. Returning false leaves the action
                    // unhandled, so the default behaviour still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        showNext(v);
                    }
                    return false;
                }
            };

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vin_screen);
        
        manualEntry = false;

        if (savedInstanceState == null) {
            GTMService.getInstance(getApplicationContext()).pushOpenScreenEvent(GTM_PAGE_PATH);
        }
        
        // Reset stored VIN
        ResetVinPreference.resetVin(this);

        // Writes use commit, which saves synchronously. The flag is therefore stored before the
        // screen becomes interactive.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Inform the application that we are waiting for user to enter VIN
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("waiting_vin_entry", true);
        editor.commit();

        vinEditText = (EditText) findViewById(R.id.vin_input_text);
        vinEditText.setOnEditorActionListener(editorActionListener);

        // Make sure all letters are caps and length is limited
        InputFilter[] filterArray = new InputFilter[2];
        // AllCaps turns typed lowercase letters into capitals before the watcher sees them, so the
        // checks only meet upper case. LengthFilter drops characters beyond VIN_SIZE. setFilters
        // replaces any filters declared in the layout.
        filterArray[0] = new InputFilter.AllCaps();
        filterArray[1] = new InputFilter.LengthFilter(MessageConstants.VIN_SIZE);
        vinEditText.setFilters(filterArray);

        Button vinOkButton = (Button) findViewById(R.id.vin_ok_button);
        vinOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the same path as the Done key, validating the EditText's current text.
                showNext(vinEditText);
            }
        });

        // Add action for entering text
        vinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs for programmatic setText calls too. For that reason the receiver and
                // onStart reset manualEntry after they fill the field.
                manualEntry = true;
                vinScreenStatus = checkVinCompliance(s.toString());
                // Update image according to new vinScreenStatus
                VinStatusButton vinStatusButton =
                        (VinStatusButton) findViewById(R.id.vin_screen_icon_status_image);
                vinStatusButton.setStatus(vinScreenStatus);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }

            // Runs the checks in a fixed order and returns the first failure: length, forbidden
            // characters, brand prefix, then car model. For example, a VIN of correct length that
            // holds a forbidden letter and also has a wrong prefix yields
            // INCORRECT_LETTER_COMPLIANCE. It stores its result in vinScreenStatus as well as
            // returning it.
            private VinScreenErrorStatus checkVinCompliance(final String vinCandidate) {

                // check length
                if (!CheckVinUtility.isCompliantWithLength(vinCandidate)) {
                    vinScreenStatus = VinScreenErrorStatus.LENGTH_COMPLIANCE;
                    return vinScreenStatus;
                }

                // check wrong character
                if (!CheckVinUtility.isWithoutIncorrectLetter(vinCandidate)) {
                    vinScreenStatus = VinScreenErrorStatus.INCORRECT_LETTER_COMPLIANCE;
                    return vinScreenStatus;
                }
                
                String appConfig = getString(R.string.app_config);

                // check WMI Peugeot
                if (appConfig.equalsIgnoreCase("Peugeot")) {
                    if (!CheckVinUtility.isCompliantWithPeugeotWmi(vinCandidate)) {
                        vinScreenStatus = VinScreenErrorStatus.PEUGEOT_WMI_COMPLIANCE;                   
                        return vinScreenStatus;
                    }
                } else if (appConfig.equalsIgnoreCase("Citroen")) {
                    if (!CheckVinUtility.isCompliantWithCitroenWmi(vinCandidate)) {
                        // A Citroen prefix failure is reported as PEUGEOT_WMI_COMPLIANCE. It
                        // therefore shows the same prefix message and error icon as the Peugeot
                        // case.
                        vinScreenStatus = VinScreenErrorStatus.PEUGEOT_WMI_COMPLIANCE;
                        return vinScreenStatus;
                    }
                }
                
                // check car model Peugeot
                if (getString(R.string.app_config).equalsIgnoreCase("Peugeot")) {
                    if (!CheckVinUtility.isCompliantWithCarModelPeugeot(vinCandidate)) {
                        vinScreenStatus = VinScreenErrorStatus.VIN_ERROR_CAR_MODEL;
                        return vinScreenStatus;
                    }
                }
                
                // check car model Citroen
                else {
                    if (!CheckVinUtility.isCompliantWithCarModelCitroen(vinCandidate)) {
                        vinScreenStatus = VinScreenErrorStatus.VIN_ERROR_CAR_MODEL;
                        return vinScreenStatus;
                    }
                }

                vinScreenStatus = VinScreenErrorStatus.VIN_SUCCESS;
                return vinScreenStatus;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    
        // The receiver is registered before ACTION_GET_VIN is sent, so a reply broadcast with
        // ACTION_UPDATE_VIN can be caught.
        IntentFilter intentFilter = new IntentFilter(ACTION_UPDATE_VIN);
        registerReceiver(vinBroadcastReceiver, intentFilter);
        
        // If the VIN was passed in the intent, set it directly
        if (getIntent().hasExtra("vin")) {            
            // A VIN in the launching intent takes precedence, and no broadcast request is sent.
            // Setting the text runs the full validation through the watcher.
            vinEditText.setText(getIntent().getStringExtra("vin"));
            GTMService.getInstance(
                    getApplicationContext()).pushClickEvent("Vin", "Form::Automatic", "");
            manualEntry = false;
        } else {
            Intent getVinIntent = new Intent(ACTION_GET_VIN);
            // Only receivers holding this permission get the request.
            sendBroadcast(getVinIntent, "com.peldeto.sa.permission.WRITE_DATA");
        }

    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart, so start/stop cycles never register the receiver
        // twice.
        unregisterReceiver(vinBroadcastReceiver);
        super.onStop();
    }

    /**
     * Does not re-validate. It acts on the status left by the last text change. Both callers pass
     * the VIN EditText, because the editor listener is set only on it.
     */
    private void showNext(final TextView v) {        
        if (manualEntry) {
            GTMService.getInstance(
                    getApplicationContext()).pushClickEvent("Vin", "Form::Manuel", "");
        }        
        // Only on success is the VIN stored under "pref_vin" and "waiting_vin_entry" cleared. On
        // every failure path the flag stays true.
        if (vinScreenStatus == VinScreenErrorStatus.VIN_SUCCESS) {
            Log.e("MY_PEUGEOT_LOG_TRACE", "VinScreen : VIN compliance ok");

            GTMService.getInstance(
                    getApplicationContext()).pushClickEvent("Vin", "Validation::Yes", "Ok");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            String vin = v.getText().toString();
            editor.putString("pref_vin", vin);

            // Inform the application that we are no longer waiting for user to enter VIN
            editor.putBoolean("waiting_vin_entry", false);
            editor.commit();

            // Start pairing screen
            Intent mainIntent = new Intent(VinScreen.this, PairingRequiredPopup.class);
            startActivity(mainIntent);

        } else {
            
            GTMService.getInstance(
                    getApplicationContext()).pushClickEvent("Vin", "Validation::No", "error");
            // Finishing here means Back from VinErrorActivity does not return to this screen.
            if (vinScreenStatus == VinScreenErrorStatus.VIN_ERROR_CAR_MODEL) {
                Intent i = new Intent(VinScreen.this, VinErrorActivity.class);
                startActivity(i);                
                this.finish();                
            } else {
                Log.i("MY_PEUGEOT_LOG_TRACE", "VinScreen : VIN compliance ko");

                AlertDialog.Builder builderVinError = new AlertDialog.Builder(this);
                builderVinError.setTitle(R.string.invalid_vin);

                // LENGTH_COMPLIANCE and WAITING_ENTRY both take the default case. That message is
                // formatted with VIN_SIZE and the current length, e.g. 10 when ten characters were
                // typed.
                switch (vinScreenStatus) {
                    case PEUGEOT_WMI_COMPLIANCE:
                        // invalid_vin_prefix
                        builderVinError.setMessage(getString(R.string.invalid_vin_prefix));
                        break;

                    case INCORRECT_LETTER_COMPLIANCE:
                        builderVinError.setMessage(getString(R.string.invalid_vin_char));
                        break;

                    default:
                        builderVinError.setMessage(String.format(
                                getString(R.string.invalid_vin_nb_char),
                                MessageConstants.VIN_SIZE,
                                v.getText().toString().length()));
                        break;
                }

                // The dialog cannot be dismissed by Back or an outside tap, so OK is the only way
                // to close it.
                builderVinError.setCancelable(false);
                builderVinError.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog dialogVinError = builderVinError.create();
                dialogVinError.show();
            }
        }
    }
}
