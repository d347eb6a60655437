package com.peldeto.sa.startup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.peldeto.sa.DashboardActivity;
import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.activities.DataExportActivity;
import com.peldeto.sa.activities.TutorialActivity;
import com.peldeto.sa.fragments.CguDialogFragment;
import com.peldeto.sa.protocol.ProtocolActivator;
import com.peldeto.sa.protocol.message.process.BluetoothServerConnectionManager;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

public class SplashScreen extends FragmentActivity {

    private static final String TAG = "SplashScreen";

    private static final int SPLASH_DISPLAY_LENGTH = 2000;

    /** The run of the last resume; a pause clears it, so a run that was left navigates no more. */
    private Thread splashThread;

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        setContentView(R.layout.activity_splash_screen);

        // The network and availability checks, plus the padding sleep, run off the main thread. A
        // new thread starts on every resume; only the one of the current resume navigates.
        splashThread = new Thread(new Runnable() {

            @Override
            public void run() {
                manageScreenNextView();
            }
        });
        splashThread.start();
    }

    @Override
    public final void onPause() {
        // A run left by the user starts no screen, and commits no dialog after the state is saved
        splashThread = null;
        super.onPause();
    }

    private void manageScreenNextView() {

        // Timing starts before the checks, so their duration counts toward the minimum display
        // time.
        long splashStart = System.currentTimeMillis();
        final Thread splashRun = Thread.currentThread();

        boolean isMyMarqueAvailable = false;

        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if ((network != null) && network.isConnectedOrConnecting()) {
            connected = true;
        }

        // When online, availability is checked live. When offline, the stored deployment flag is
        // used.
        if (connected) {
            isMyMarqueAvailable = Utils.isMyMarqueAvailable(SplashScreen.this, null);
        } else {
            isMyMarqueAvailable = PrefUtils.isMyMarqueDeployed(SplashScreen.this);
        }

        // End Splashscreen
        long currentDuration = System.currentTimeMillis() - splashStart;
        // Pads the splash to at least SPLASH_DISPLAY_LENGTH ms. Example: checks taking 500 ms
        // leave a 1500 ms sleep. Checks over 2000 ms add no sleep.
        if (currentDuration < SPLASH_DISPLAY_LENGTH) {
            try {
                Thread.sleep(SPLASH_DISPLAY_LENGTH - currentDuration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // If we are closing this, don't run anything else in this thread
        if (isFinishing()) {
            return;
        }

        Handler srcHandler;

        if (isMyMarqueAvailable) {

            Log.d(TAG, "MYMARQUE AVAILABLE. Start DataExportActivity");

            // Any active Bluetooth connection is stopped before the data export screen opens. A
            // null instance means no connection to stop.
            if (BluetoothServerConnectionManager.getInstance() != null) {
                ProtocolActivator.stopConnection();
                Log.d(TAG, "Bluetooth connection stopped");
            } else {
                Log.d(TAG, "Bluetooth connection was not active");
            }

            // If MyMarque available go to DataExportActivity
            srcHandler = new Handler(Looper.getMainLooper());
            srcHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (splashRun == splashThread) {
                        Intent i = new Intent(SplashScreen.this, DataExportActivity.class);
                        SplashScreen.this.startActivity(i);
                    }
                }
            });

        } else {

            Log.d(TAG, "MYMARQUE NOT AVAILABLE. Continue normal startup");

            // Else standard startup
            srcHandler = new Handler(Looper.getMainLooper());
            // continueApplicationStartup shows a dialog fragment, so it must run on the main
            // thread.
            srcHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (splashRun == splashThread) {
                        continueApplicationStartup();
                    }
                }
            });
        }


    }

    private void continueApplicationStartup() {
        boolean cguValidationOk = false;
        DatabaseManager dbManager = DatabaseManager.getInstance(this);
        cguValidationOk = dbManager.checkCguValidation();

        // With terms accepted: no stored VIN leads to VinScreen. Otherwise the new-features
        // tutorial is shown once, when allowed, and then the dashboard.
        if (cguValidationOk) {
            // Check if a VIN has been entered
            Intent mainIntent;

            if (PrefUtils.getVin(this) == null) {
                // START VIN screen
                mainIntent = new Intent(SplashScreen.this, VinScreen.class);
            } else {
                // Check if user have seen the new funcitonality page
                if (PrefUtils.isNewSeen(this) == false && Utils.canShowTutorial(this)) {
                    mainIntent = new Intent(SplashScreen.this, TutorialActivity.class);
                    mainIntent.putExtra(TutorialActivity.IS_NEW_PAGE, true);
                    // The seen flag is set before the tutorial starts, so it is not shown again
                    // even if the user leaves it early.
                    PrefUtils.setNewSeen(this, true);
                } else {
                    mainIntent = new Intent(SplashScreen.this, DashboardActivity.class);
                }
            }

            // Check if we are starting from a file
            if (getIntent().getData() != null) {
                // A launch that carries a data URI forwards it as FILE_URI to whichever screen was
                // chosen.
                mainIntent.putExtra("FILE_URI", getIntent().getData());
            }

            SharedPreferences sharePreference = PreferenceManager
                    .getDefaultSharedPreferences(this);

            SharedPreferences.Editor editor = sharePreference.edit();
            editor.putBoolean("IS_NEW_START", true);
            // commit() writes synchronously, so the flag is stored before the next activity
            // starts.
            editor.commit();

            startActivity(mainIntent);
        } else {

            // Allow loading of the tutorial without CGU acceptation
            if (PrefUtils.isTutoSeen(this) == false && Utils.canShowTutorial(this)) {
                Intent mainIntent = new Intent(SplashScreen.this, TutorialActivity.class);
                PrefUtils.setTutoSeen(this, true);
                startActivity(mainIntent);
            } else {
                // If CGU is not validated we show the CGU screen
                FragmentManager fm = getSupportFragmentManager();
                CguDialogFragment cguDialogFragment = new CguDialogFragment();
                cguDialogFragment.show(fm, "fragment_cgu");
            }
        }
    }

}
