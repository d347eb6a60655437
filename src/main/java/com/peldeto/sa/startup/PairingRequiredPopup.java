/*
 * Screen that asks the user to link the car. It logs a screen-open event once per fresh creation.
 * Its single button logs a click and then opens DashboardActivity.
 */
package com.peldeto.sa.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.peldeto.sa.DashboardActivity;
import com.peldeto.sa.R;
import com.peldeto.sa.gtm.GTMService;

public class PairingRequiredPopup extends Activity {

    public static final String GTM_PAGE_PATH = "/link-car/step1";

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pairing_required_popup);

        // A null bundle means a first creation rather than a rebuild after a configuration change,
        // so a rotation does not log a second open event.
        if (savedInstanceState == null) {
            GTMService.getInstance(
                    getApplicationContext()).pushOpenScreenEvent(GTM_PAGE_PATH);
        }

        View pairingButton = findViewById(R.id.pairing_button);
        pairingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click is logged before navigating, with the translated continue_button label
                // as the event label. This screen is not finished, so Back from the dashboard
                // returns here.
                GTMService.getInstance(
                        getApplicationContext()).pushClickEvent("Link-car::Step1", "Next", 
                                getString(R.string.continue_button));
                Intent mainIntent = new Intent(PairingRequiredPopup.this,
                DashboardActivity.class);
                PairingRequiredPopup.this.startActivity(mainIntent);
            }
        });

    }

}
