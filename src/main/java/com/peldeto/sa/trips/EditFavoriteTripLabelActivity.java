/*
 * Edits the departure and destination labels of one of three favourite trips, kept in the default
 * SharedPreferences under key pairs such as depart_flag2 and destination_flag2. onCreate reads the
 * TripFlagType from the intent extra "TRIP_CURRENT_FLAG_TYPE", fills two text fields from the
 * matching key pair and wires the validate and cancel buttons. Validate writes both fields back to
 * that same pair and closes the screen only when isInputValid finds both fields non-empty.
 * Otherwise it shows a message and stays open. The header logo listener opens MyPeugeot or its
 * store page.
 */
package com.peldeto.sa.trips;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.peldeto.sa.ActivityHelper;
import com.peldeto.sa.R;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.utils.Utils;

/**
 * The Class EditFavoriteTripLabelActivity.
 */
public class EditFavoriteTripLabelActivity extends Activity {

    /** The Constant DEPART_FLAG1. */
    public static final String DEPART_FLAG1 = "depart_flag1";
    /** The Constant DEPART_FLAG2. */
    public static final String DEPART_FLAG2 = "depart_flag2";
    /** The Constant DEPART_FLAG3. */
    public static final String DEPART_FLAG3 = "depart_flag3";

    /** The Constant DESTINATION_FLAG1. */
    public static final String DESTINATION_FLAG1 = "destination_flag1";
    /** The Constant DESTINATION_FLAG2. */
    public static final String DESTINATION_FLAG2 = "destination_flag2";
    /** The Constant DESTINATION_FLAG3. */
    public static final String DESTINATION_FLAG3 = "destination_flag3";

    /** The departTxt. */
    private EditText departTxt;

    /** The destinationTxt. */
    private EditText destinationTxt;

    /** TripFlagType embedded into activity. */
    private TripFlagType tripFlagType;

    /** The activityHelper. */
    private ActivityHelper activityHelper;

    /** The buttonSettings. */
    private ImageView buttonSettings;

    /**
     * Click listener on MyPeugeot Logo.
     */
    private View.OnClickListener clickOnHeaderMyPeugeotListener = new View.OnClickListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(final View v) {
            Context ctx = v.getContext();

            // When MyPeugeot is installed the app is started; otherwise its store page opens. In
            // both branches a GTM click event is pushed first, with screen name
            // "EditFavoriteTripLabel", an action label and a localized label.
            if (Utils.isMyPeugeotInstalled(ctx)) {
                GTMService.getInstance(ctx).pushClickEvent("EditFavoriteTripLabel",
                        "Application::MyPeugeot::Start",
                        ctx.getString(R.string.mypeugeot));
                Utils.goToMyPeugeotHome(ctx);
            } else {
                GTMService.getInstance(ctx).pushClickEvent("EditFavoriteTripLabel",
                        "Redirection::External::playstore",
                        ctx.getString(R.string.discover_mypeugeot));
                Utils.goToPlayStoreMyPeugeotPage(ctx);
            }
        }
    };
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initHeader and the findViewById calls below, since they
        // look up views inside it.
        setContentView(R.layout.edit_favorite_trip_label);

        //Initialize the activityHelper and the header.
        activityHelper =  new ActivityHelper(this);
        activityHelper.initHeader(true, true, false);

        //Get the current trip flag type.
        tripFlagType = (TripFlagType) getIntent().getExtras().getSerializable("TRIP_CURRENT_FLAG_TYPE");

        //Get the departure and destination Text View
        departTxt = (EditText) findViewById(R.id.depart_input_text);
        destinationTxt = (EditText) findViewById(R.id.destination_input_text);

        //Get the shared preferences.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // Each flag reads its own key pair, for example TRIP_FLAG_2 reads depart_flag2 and
        // destination_flag2. A missing key yields "", so a favourite that was never saved opens
        // with empty fields.
        switch (tripFlagType) {
        case TRIP_FLAG_1:
            //Update the depart text.
            departTxt.setText(prefs.getString(DEPART_FLAG1, ""));
            //Update the destination text.
            destinationTxt.setText(prefs.getString(DESTINATION_FLAG1, ""));
            break;
        case TRIP_FLAG_2:
            //Update the depart text.
            departTxt.setText(prefs.getString(DEPART_FLAG2, ""));
            //Update the destination text.
            destinationTxt.setText(prefs.getString(DESTINATION_FLAG2, ""));
            break;
        case TRIP_FLAG_3:
            //Update the depart text.
            departTxt.setText(prefs.getString(DEPART_FLAG3, ""));
            //Update the destination text.
            destinationTxt.setText(prefs.getString(DESTINATION_FLAG3, ""));
            break;
        // Any other TripFlagType leaves both fields untouched.
        default:
            break;
        }

        //Get the validation button.
        Button bValidate = (Button) findViewById(R.id.validate_button);
        bValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if fields is currectly filled 
                if (isInputValid()) {
                    // Update value 
                    //Get the shared preferences.
                    SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                    // The switch below uses the tripFlagType captured in onCreate, so the labels
                    // are written back under the same keys they were read from.
                    SharedPreferences.Editor editor = preferences.edit();
                    
                    switch (tripFlagType) {
                    case TRIP_FLAG_1:
    
                        //Update the depart text.
                        editor.putString(DEPART_FLAG1, departTxt.getText().toString());
                        // commit() writes synchronously. This first call saves the departure
                        // label, and the next commit also saves the destination label.
                        editor.commit();
    
                        //Update the destination text.
                        editor.putString(DESTINATION_FLAG1, destinationTxt.getText().toString());
                        editor.commit();
                        
                        break;
                    case TRIP_FLAG_2:
                        //Update the depart text.
                        editor.putString(DEPART_FLAG2, departTxt.getText().toString());
                        editor.commit();
    
                        //Update the destination text.
                        editor.putString(DESTINATION_FLAG2, destinationTxt.getText().toString());
                        editor.commit();
                        break;
                    case TRIP_FLAG_3:
    
                        //Update the depart text.
                        editor.putString(DEPART_FLAG3, departTxt.getText().toString());
                        editor.commit();
    
                        //Update the destination text.
                        editor.putString(DESTINATION_FLAG3, destinationTxt.getText().toString());
                        editor.commit();
                        break;
                    // An unmatched flag writes nothing, but the screen still closes through
                    // finish() below.
                    default:
                        break;
                    }
                    // The screen closes only after valid input has been written.
                    finish();
                } else {
                    // On invalid input a dialog shows form_validation_popup_msg. Its OK listener
                    // is empty, so OK only dismisses the dialog and the activity stays open with
                    // the typed text kept.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EditFavoriteTripLabelActivity.this);                      
                    alertBuilder.setMessage(R.string.form_validation_popup_msg)
                              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int id) {
                         }
                     });
                  alertBuilder.show();                    
                }
            }
        });

        // Cancel closes the screen without writing, so the stored labels keep their previous
        // values.
        View bCancel = findViewById(R.id.btn_cancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks if the fields are currently filled.
     * @return TRUE if both fields are filled, FALSE otherwise.
     */
    public Boolean isInputValid() {
        // The result is true only when both strings have a length above zero. equalsIgnoreCase("")
        // matches only the empty string, so a field holding just a space counts as filled.
        String depart = departTxt.getText().toString();
        String destination = destinationTxt.getText().toString();
        
        return ((depart != null) && 
                (destination != null) && 
                (!depart.equalsIgnoreCase("")) && 
                (!destination.equalsIgnoreCase(""))) ? true : false;
        
    }
}
