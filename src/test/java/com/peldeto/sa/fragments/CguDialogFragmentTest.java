/*
 * Drives the real start path to the terms dialog. With the tutorial marked seen and no active
 * network, the splash is launched from the launcher intent. After a real wait and a main-looper
 * idle, the dialog is fetched by the tag the splash gives it. Under the fr-FR qualifier the test
 * then checks four things in order: the general-terms link, the gating of Validate by the three
 * boxes, what Validate stores and starts, and Quit finishing the splash.
 */
package com.peldeto.sa.fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.TestApp;
import com.peldeto.sa.startup.SplashScreen;
import com.peldeto.sa.startup.VinScreen;
import com.peldeto.sa.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CguDialogFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshApp() {
        TestApp.reset();
    }

    /** In a country of the mileage consent, the three boxes gate Validate, which stores the consent. */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void theBoxesGateValidateWhichStoresTheConsentAndOpensTheVinScreen() throws Exception {
        PrefUtils.setTutoSeen(app, true);
        // A null active network makes ConnectivityManager report the device as offline to every
        // caller.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The dialog is looked up only after this wall-clock wait and a main-looper idle; a null
        // fragment below means the splash had not shown it yet.
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        CguDialogFragment terms =
                (CguDialogFragment) splash.getSupportFragmentManager().findFragmentByTag("fragment_cgu");
        View dialog = terms.getView();
        View validate = dialog.findViewById(R.id.btnValidate);

        dialog.findViewById(R.id.txtGeneral).performClick();
        assertEquals("http://" + app.getString(R.string.cgu_url),
                shadowOf(splash).getNextStartedActivity().getDataString());

        // The mileage zone is visible under this locale, and Validate stays disabled until the
        // third box is checked as well.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.zoneChkMileage).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.chkGeneral)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.chkLocation)).setChecked(true);
        assertFalse(validate.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.chkMileage)).setChecked(true);
        assertTrue(validate.isEnabled());

        // One click both records the consent in the database and starts the VIN screen.
        validate.performClick();
        assertTrue(DatabaseManager.getInstance(app).checkCguValidation());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VinScreen.class.getName(), next.getComponent().getClassName());

        // Quit is clicked on the same dialog after validation and must finish the splash activity.
        dialog.findViewById(R.id.btnQuit).performClick();
        assertTrue(splash.isFinishing());
    }
}
