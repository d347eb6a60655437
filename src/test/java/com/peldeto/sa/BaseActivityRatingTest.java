/*
 * Tests the rating dialog shown when the user comes back to the app, which is driven by the
 * use_times preference. A return at 19 only counts up to 20. A return at 20 shows the dialog with
 * the later text, and one at 60 shows it with the ignore text. A value of -1 ends the asking.
 * backToTheApp plays one leave-and-return cycle on a PositionActivity and hands back the dialog it
 * opened, if any.
 */
package com.peldeto.sa;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.peldeto.sa.position.PositionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityRatingTest {

    /**
     * use_times lives in the default shared preferences, and the test writes counts there directly
     * to jump to each threshold.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void ratingDialogShowsAtTheUseCountsAndItsButtonsDoWhatTheySay() {
        TestApp.reset();
        TestApp.startService();
        ActivityController<PositionActivity> screen = Robolectric.buildActivity(PositionActivity.class).setup();

        prefs.edit().putInt("use_times", 19).commit();
        assertNull(backToTheApp(screen));
        assertEquals(20, prefs.getInt("use_times", 0));

        Dialog dialog = backToTheApp(screen);
        TextView negative = (TextView) dialog.findViewById(R.id.text_negative);
        assertEquals(screen.get().getString(R.string.later_grade), negative.getText().toString());
        // After the later choice the dialog closes and the count reads 21, one above the 20 it had
        // when the dialog appeared.
        negative.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(21, prefs.getInt("use_times", 0));

        prefs.edit().putInt("use_times", 60).commit();
        dialog = backToTheApp(screen);
        assertEquals(screen.get().getString(R.string.ignore_grade),
                ((TextView) dialog.findViewById(R.id.text_negative)).getText().toString());
        // The positive choice closes the dialog, sets use_times to -1 and starts an ACTION_VIEW
        // intent for the app's store page.
        dialog.findViewById(R.id.text_positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(-1, prefs.getInt("use_times", 0));
        Intent store = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.peldeto.sa&hl=fr", store.getDataString());

        // With -1 stored, a further return shows no dialog and leaves the count at -1.
        assertNull(backToTheApp(screen));
        assertEquals(-1, prefs.getInt("use_times", 0));
    }

    /** The user leaves the app and comes back to the screen; returns the dialog shown, if any. */
    private static Dialog backToTheApp(ActivityController<PositionActivity> screen) {
        // Cleared first so that getLatestDialog below can only return a dialog opened during this
        // return.
        ShadowDialog.reset();
        ActivityManager activityManager = (ActivityManager) screen.get().getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager reports this one process of the app. The test sets its
        // importance to background while the screen stops, then changes the same object to
        // foreground before the restart, so the activity sees the app being left and then entered
        // again.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                screen.get().getPackageName(), 1, new String[]{screen.get().getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        screen.pause().stop();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        screen.restart().start().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any dialog found must still be showing. A null result means no dialog was opened on this
        // return.
        assertTrue(dialog == null || dialog.isShowing());
        return dialog;
    }
}
