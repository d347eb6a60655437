/*
 * Checks the two receivers of the boot-completed broadcast. The app's own receiver is reached
 * through sendBroadcast and must start SmartAppService exactly once. StartupIntentReceiver is
 * called directly and must ask for the server service by action, within this app's package.
 */
package com.peldeto.sa;

import android.app.Application;
import android.content.Intent;

import com.peldeto.sa.protocol.message.process.StartupIntentReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartAppStartupIntentReceiverTest {

    @Test
    public void theBootBroadcastStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // the Application's own start
        shadowApp.clearStartedServices();

        // Sent through the application so that receivers declared in the manifest get it, and then
        // the looper is run to deliver it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertEquals(SmartAppService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // A null second entry proves the boot broadcast started the service only once.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void theProtocolsStartupReceiverAsksForItsServerServiceWithinTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();

        // Called directly, so only this receiver's own start request is recorded.
        new StartupIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.peldeto.sa.server.BluetoothServerService", start.getAction());
        // Setting the package keeps the action-only intent inside this app.
        assertEquals(app.getPackageName(), start.getPackage());
    }
}
