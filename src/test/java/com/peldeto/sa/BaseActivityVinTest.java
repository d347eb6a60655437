/*
 * Tests how DashboardActivity reacts to a VIN sent by the companion app. With no VIN stored, it
 * forwards to VinScreen with the field already filled in. With a different stored VIN, it forwards
 * to ErrorVinActivity. openedByTheCompanionApp creates the dashboard with the two extras and
 * returns the intent it started.
 */
package com.peldeto.sa;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peldeto.sa.startup.VinScreen;
import com.peldeto.sa.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The companion app opens a screen with its VIN ("app" and "vin" extras): BaseActivity.areVinMatching. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityVinTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent openedByTheCompanionApp(String vin) {
        Intent intent = new Intent(app, DashboardActivity.class).putExtra("app", "companion").putExtra("vin", vin);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).create().get();
        // Only create() is run, because the dashboard already picks the next screen and finishes
        // itself at that stage.
        assertTrue(dashboard.isFinishing());
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void aVinFromTheCompanionAppIsEnteredOrMustMatch() {
        // No VIN yet: the VIN screen opens with it
        Intent next = openedByTheCompanionApp("VF3L4AAA0EH123456");
        assertEquals(VinScreen.class.getName(), next.getComponent().getClassName());
        VinScreen screen = Robolectric.buildActivity(VinScreen.class, next).setup().get();
        assertEquals("VF3L4AAA0EH123456", ((EditText) screen.findViewById(R.id.vin_input_text)).getText().toString());

        // Another VIN than the stored one: the error screen, which its button closes
        PrefUtils.setVin(app, "VF3L4AAA0EH123456");
        // The VIN is stored and the not-set flag cleared together, so a VIN counts as already
        // entered. The companion app's VIN differs from it in its last six characters.
        PrefUtils.setVinNotSet(app, false);
        next = openedByTheCompanionApp("VF3L4AAA0EH654321");
        assertEquals(ErrorVinActivity.class.getName(), next.getComponent().getClassName());
        ErrorVinActivity error = Robolectric.buildActivity(ErrorVinActivity.class, next).setup().get();
        // The button is not looked up by id but taken as the second child of the activity's root
        // layout, so changing the order of that layout breaks this click.
        ViewGroup layout = (ViewGroup) ((ViewGroup) error.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        assertTrue(error.isFinishing());
    }
}
