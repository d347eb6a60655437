/*
 * Hosts a VIN error fragment and, when that fragment reports a modify request, opens the VIN entry
 * screen without finishing itself.
 */
package com.peldeto.sa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.peldeto.sa.R;
import com.peldeto.sa.fragments.VinErrorFragment;
import com.peldeto.sa.startup.VinScreen;

public class VinErrorActivity extends FragmentActivity implements VinErrorFragment.OnFragmentInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vin_error);

        // Adds the fragment only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new VinErrorFragment())
                    .commit();
        }
    }

    @Override
    public void onModifyVinClick() {
        Intent intent = new Intent(this, VinScreen.class);
        startActivity(intent);
    }
}
