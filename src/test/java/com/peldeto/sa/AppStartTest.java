/*
 * Robolectric tests of app start-up. On a fresh install the launcher's splash leads to the terms
 * dialog, and a database stored at version 1 has its trips dropped when the app opens it again.
 * Each test first resets the app state through TestApp.
 */
package com.peldeto.sa;

import android.support.v4.app.Fragment;

import com.peldeto.sa.fragments.CguDialogFragment;
import com.peldeto.sa.startup.SplashScreen;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void freshApp() {
        TestApp.reset();
    }

    @Test
    public void launcherShowsTheSplashThenTheTermsOnAFreshInstall() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SmartAppApplication);
        // Creating the application has already asked to start SmartAppService, and the shadow
        // application records that start request.
        assertEquals(SmartAppService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The tutorial of the first start has been seen
        PrefUtils.setTutoSeen(RuntimeEnvironment.getApplication(), true);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()))
                .setup().get();
        assertNotNull(splash.findViewById(R.id.tv_appname));

        // The splash moves on after a delay, so the test sleeps 2.5 s of real time and then runs
        // the tasks queued on the main looper before it looks for the terms dialog.
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        Fragment terms = splash.getSupportFragmentManager().findFragmentByTag("fragment_cgu");
        assertTrue(terms instanceof CguDialogFragment);
        assertTrue(((CguDialogFragment) terms).getDialog().isShowing());
    }

    @Test
    public void theTripsOfAnInstalledVersion1DatabaseAreResetWhenTheAppOpensIt() {
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        db.insertTripItem(new TripItem(1, 1700000000L, 1200, 25.5, 1.8, TripFlagType.TRIP_FLAG_ALL, false));
        // The stored schema version is lowered to 1 and the app is reset, so the next getInstance
        // opens a database seen as version 1. The test expects that upgrade to drop the trip
        // inserted just before.
        db.getWritableDatabase().setVersion(1);
        TestApp.reset();

        assertEquals(0, DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getAllTripItems(false).size());
    }
}
