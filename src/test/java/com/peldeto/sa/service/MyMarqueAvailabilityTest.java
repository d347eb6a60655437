/*
 * Runs the splash screen and the periodic availability check against a local deploy API server,
 * started on a free port before each test, with its URL placed in the sa.deploy.url system
 * property. One test marks the device's country as deployed, then another code, and checks where
 * the splash leads and the stored flag. The other creates the service, captures the availability
 * task it starts, makes binds to the service return its binder, then runs that task and waits for
 * the protocol to stop.
 */
package com.peldeto.sa.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.example.marque.DeployApiServer;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.activities.DataExportActivity;
import com.peldeto.sa.startup.SplashScreen;
import com.peldeto.sa.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deploy API is the stand-in of stubs/, which the sa.deploy.url setting points at. */
@RunWith(RobolectricTestRunner.class)
public class MyMarqueAvailabilityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The country of the test locale, the value setDeployed must name for this device to count as
     * deployed.
     */
    private final String country = app.getResources().getConfiguration().locale.getCountry();
    private DeployApiServer deployApi;

    @Before
    public void startDeployApi() throws Exception {
        // Port 0 lets the server take any free port; url then gives the address it actually bound.
        deployApi = new DeployApiServer(0);
        // Set before each test builds any screen or service that reads it.
        System.setProperty("sa.deploy.url", deployApi.url());
    }

    @After
    public void stopDeployApi() {
        deployApi.stop();
    }

    @Test
    public void splashLeadsToTheExportScreenOnlyWhereTheCompanionAppIsDeployed() throws Exception {
        deployApi.setDeployed(country);
        assertEquals(DataExportActivity.class.getName(), whereTheSplashLeads());
        assertTrue(PrefUtils.isMyMarqueDeployed(app));

        // "0": the normal start goes on (the terms, or the screens after them)
        deployApi.setDeployed("XX");
        String next = whereTheSplashLeads();
        assertNotNull(next);
        // Only the export screen is ruled out; the terms tag or any other screen both pass.
        assertNotEquals(DataExportActivity.class.getName(), next);
        assertFalse(PrefUtils.isMyMarqueDeployed(app));
    }

    /** The screen that the splash starts, or the tag of the terms dialog it shows. */
    private static String whereTheSplashLeads() throws InterruptedException {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Up to 100 rounds of 100 ms, about 10 s; each round idles the main looper, then checks
        // for a started activity before checking for the terms dialog.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next.getComponent().getClassName();
            }
            if (splash.getSupportFragmentManager().findFragmentByTag("fragment_cgu") != null) {
                return "fragment_cgu";
            }
        }
        // Null when neither appears in time.
        return null;
    }

    @Test
    public void periodicTaskStopsTheBluetoothLinkOnceTheCompanionAppIsDeployed() throws Exception {
        ServiceController<SmartAppService> smartApp = Robolectric.buildService(SmartAppService.class).create();
        // Creating the service starts the protocol and also starts the availability task, which is
        // found among the started services by class name.
        assertTrue(smartApp.get().isProtocolStarted());
        Intent task = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> MyMarqueAvailabilityCheckService.class.getName().equals(i.getComponent().getClassName()))
                .findFirst().get();
        // What Android hands to a client binding the running service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmartAppService.class),
                smartApp.get().onBind(new Intent(app, SmartAppService.class)));

        deployApi.setDeployed(country);
        // startCommand(0, 1) passes no flags and start id 1 to the captured task, which reaches
        // the running service through the bind set up above.
        Robolectric.buildService(MyMarqueAvailabilityCheckService.class, task).create().startCommand(0, 1);
        // Polls every 50 ms for up to 100 rounds, idling the main looper so posted work runs, and
        // stops once the protocol is off.
        for (int i = 0; i < 100 && smartApp.get().isProtocolStarted(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(smartApp.get().isProtocolStarted());
    }
}
