package com.peldeto.sa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.peldeto.sa.startup.VinScreen;

/**
 * Activity displayed when SmartApp ask for a first trip to the vehicle AAN module
 * before allowing into the application
 */
public class WaitingForFirstTripActivity extends Activity {

    // - Protected Methods -------------------------
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both button ids must exist in this layout; otherwise findViewById returns null and
        // setting the listener throws.
        setContentView(R.layout.dashboard_waiting_first_trip);
        
        // Manage change vin button
        Button buttonVin = (Button) findViewById(R.id.button_change_vin);

        // Opens VinScreen without finishing this activity, so going back returns here.
        buttonVin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

            	// Launch vin screen activity
            	Intent intent = new Intent(WaitingForFirstTripActivity.this, VinScreen.class);
            	WaitingForFirstTripActivity.this.startActivity(intent);
            }
        });
        
        // Manage go to dashboard button
        Button buttonContinue = (Button) findViewById(R.id.button_continue);
        // Only finishes this screen; whatever started it is shown next.
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

            	// Finish activity
            	finish();
            }
        });
    }
    
}
