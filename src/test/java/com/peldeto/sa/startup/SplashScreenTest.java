/*
 * Robolectric tests of where SplashScreen sends the user, based on stored consent, the tutorial
 * flag, the VIN and an incoming trips file, and of its behaviour when left and resumed during the
 * splash delay. routeFrom and leftAndBack both remove the active network so the splash takes its
 * offline path. They then wait with real Thread.sleep calls before draining the main looper, so
 * the splash's delayed step is due when the looper runs. freshApp resets the app both before and
 * after each test, so stored preferences or database rows never carry from one test to the next.
 */
package com.peldeto.sa.startup;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.peldeto.sa.DashboardActivity;
import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.TestApp;
import com.peldeto.sa.activities.TutorialActivity;
import com.peldeto.sa.fragments.CguDialogFragment;
import com.peldeto.sa.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshApp() {
        TestApp.reset();
    }

    /** Starts the splash offline (the stored deploy flag is read) and returns the screen it opens. */
    private Intent routeFrom(Intent start) throws InterruptedException {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, start).setup().get();
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        // The value is null when the splash started nothing.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Starts the splash offline; the user leaves it at once (its state saved) and is back after the time given. */
    private ActivityController<SplashScreen> leftAndBack(long away) throws InterruptedException {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Pausing, stopping and saving state imitate the user sending the splash to the
        // background.
        splash.pause().stop().saveInstanceState(new Bundle());
        Thread.sleep(away);
        ShadowLooper.idleMainLooper();
        // restart, start and resume bring the same instance back, and the further 2.5 s wait lets
        // its pending step fire.
        splash.restart().start().resume();
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        return splash;
    }

    @Test
    public void leftDuringTheSplashAndBackTheNextScreenStartsOnce() throws Exception {
        // Consent is recorded but no VIN is set, so the route ends at VinScreen.
        DatabaseManager.getInstance(app).insertCguValidation();
        SplashScreen splash = leftAndBack(0).get();
        assertEquals(VinScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A second poll finds nothing: the return did not launch VinScreen a second time.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void termsOfASplashLeftInTheBackgroundShowOnReturn() throws Exception {
        // The tutorial is marked seen but no consent is stored; being away 2500 ms lets the splash
        // delay pass while the screen is in the background.
        PrefUtils.setTutoSeen(app, true);
        SplashScreen splash = leftAndBack(2500).get();
        // The consent dialog is found by its tag "fragment_cgu" once the screen is back.
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("fragment_cgu") instanceof CguDialogFragment);
    }

    @Test
    public void firstStartFromTheLauncherShowsTheTutorial() throws Exception {
        Intent next = routeFrom(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // A first start shows the full tutorial, not the what's-new page.
        assertFalse(next.hasExtra(TutorialActivity.IS_NEW_PAGE));
        assertTrue(PrefUtils.isTutoSeen(app));
    }

    @Test
    public void aTripsFileOpenedWithConsentAndVinStoredReachesTheDashboardAlsoThroughWhatIsNew() throws Exception {
        DatabaseManager.getInstance(app).insertCguValidation();
        PrefUtils.setVin(app, "VF3L4AAA0EH123456");
        Intent open = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://mail/attachments/my.trips"), "application/x-trips");
        // Checks that the manifest routes ACTION_VIEW for this MIME type to SplashScreen.
        assertEquals(SplashScreen.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // The first start shows what is new once; its close hands the file on to the dashboard
        Intent next = routeFrom(open.setClass(app, SplashScreen.class));
        assertTrue(next.getBooleanExtra(TutorialActivity.IS_NEW_PAGE, false));
        TutorialActivity whatIsNew = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        ((ViewPager) whatIsNew.findViewById(R.id.tuto_pager_new)).getChildAt(0)
                .findViewById(R.id.tuto_button_close).performClick();
        next = shadowOf(whatIsNew).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The file Uri reaches the dashboard as the "FILE_URI" extra.
        assertEquals(open.getData(), next.getParcelableExtra("FILE_URI"));

        // The second start skips what's-new and opens the dashboard directly.
        next = routeFrom(open);

        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(open.getData(), next.getParcelableExtra("FILE_URI"));
    }
}
