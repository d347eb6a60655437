/*
 * Robolectric tests of VinScreen, the VIN entry step. On start it asks the companion app for the
 * VIN by broadcast and fills the field from the reply. Each edit is validated, and the status
 * icon's drawable state switches between info, valid and error. OK either stores a valid VIN and
 * moves on to pairing and the dashboard, shows an error dialog for a malformed VIN, or sends an
 * unsupported model to VinErrorActivity. shows() reads the icon's custom state without depending
 * on the drawable itself.
 */
package com.peldeto.sa.startup;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.peldeto.sa.DashboardActivity;
import com.peldeto.sa.R;
import com.peldeto.sa.activities.VinErrorActivity;
import com.peldeto.sa.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VinScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getDrawableState returns the view's current state set; a match on the custom attribute means
     * that state is displayed.
     */
    private static boolean shows(View statusButton, int state) {
        for (int s : statusButton.getDrawableState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    private VinScreen start() {
        return Robolectric.buildActivity(VinScreen.class, new Intent(app, VinScreen.class)).setup().get();
    }

    @Test
    public void theVinOfTheCompanionAppIsStoredThenPairingLeadsToTheDashboard() {
        VinScreen screen = start();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast the app sent is the GET_VIN request to the companion app.
        assertEquals("com.peldeto.sa.GET_VIN", sent.get(sent.size() - 1).getAction());
        View status = screen.findViewById(R.id.vin_screen_icon_status_image);
        assertTrue(shows(status, R.attr.state_info));

        // Imitates the companion app's reply, which carries the VIN in the "vin" extra.
        app.sendBroadcast(new Intent("com.mypeugeot.peugeot.UPDATE_VIN").putExtra("vin", "VF3L4AAA0EH123456"));
        ShadowLooper.idleMainLooper();
        assertEquals("VF3L4AAA0EH123456", ((EditText) screen.findViewById(R.id.vin_input_text)).getText().toString());
        assertTrue(shows(status, R.attr.state_valid));

        screen.findViewById(R.id.vin_ok_button).performClick();
        assertEquals("VF3L4AAA0EH123456", PrefUtils.getVin(app));
        // Storing a VIN also clears the "VIN not set" flag.
        assertFalse(PrefUtils.getVinNotSet(app));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PairingRequiredPopup.class.getName(), next.getComponent().getClassName());
        PairingRequiredPopup pairing = Robolectric.buildActivity(PairingRequiredPopup.class, next).setup().get();
        pairing.findViewById(R.id.pairing_button).performClick();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongVinShowsItsErrorAndAnUnsupportedModelItsScreen() {
        VinScreen screen = start();
        EditText field = screen.findViewById(R.id.vin_input_text);
        View status = screen.findViewById(R.id.vin_screen_icon_status_image);
        // Each row holds an input and its expected dialog message: 7 characters where 17 are
        // needed, a VIN containing an I, which VINs do not use, and a VF7 prefix where VF3 is
        // accepted.
        String[][] wrong = {
                {"VF3L4AB", app.getString(R.string.invalid_vin_nb_char, 17, 7)},
                {"VF3L4AAI0EH123456", app.getString(R.string.invalid_vin_char)},
                {"VF7L4AAA0EH123456", app.getString(R.string.invalid_vin_prefix)}};
        for (String[] vin : wrong) {
            field.setText(vin[0]);
            // The error state is set on each edit, before OK is pressed; the VIN doubles as the
            // assertion message.
            assertTrue(vin[0], shows(status, R.attr.state_error));
            screen.findViewById(R.id.vin_ok_button).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(vin[1], shadowOf(dialog).getMessage().toString());
            // The dialog is closed before the next entry is tried.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertEquals(null, PrefUtils.getVin(app));

        // This VIN passes every format check, but its model is refused, so the screen finishes and
        // opens VinErrorActivity instead of showing a dialog.
        field.setText("VF3XXAAA0EH123456");
        screen.findViewById(R.id.vin_ok_button).performClick();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VinErrorActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity error = Robolectric.buildActivity(VinErrorActivity.class, next).setup().get();
        // The error screen's change button leads back to VinScreen.
        error.findViewById(R.id.button_change_vin).performClick();
        assertEquals(VinScreen.class.getName(),
                shadowOf(error).getNextStartedActivity().getComponent().getClassName());
    }
}
