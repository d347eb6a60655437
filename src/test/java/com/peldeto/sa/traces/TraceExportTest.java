/*
 * Checks under Robolectric that setting up the LogTest activity collects log lines and shares them
 * through an ACTION_SEND intent, then finishes. The shared stream's URI belongs to the app's
 * export provider. The test writes one info line under the trace tag, one debug line under the
 * same tag and one error line under another tag. It then reads the shared stream through the
 * content resolver and finds only the info line.
 */
package com.peldeto.sa.traces;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TraceExportTest {

    @Test
    public void logTestSendsTheTraceLogAsAStreamAMailAppCanRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the log buffer that the logcat stand-in reads
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE")), true);
        Log.i(LogTest.TAG_MY_PEUGEOT_LOG_TRACE, "Settings : trace to export");
        Log.d(LogTest.TAG_MY_PEUGEOT_LOG_TRACE, "debug left out");
        Log.e("OtherTag", "other tag left out");

        LogTest logTest = Robolectric.buildActivity(LogTest.class).setup().get();
        // Stops ShadowLog writing to the file once the activity has been set up and has read it.
        ShadowLog.stream = null;
        Intent mail = shadowOf(logTest).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.authority_export_log_provider), stream.getAuthority());
        // The activity finishes itself once it has started the mail intent.
        assertTrue(logTest.isFinishing());

        // left open: closing a ParcelFileDescriptor's stream under Robolectric needs java.io opened to it
        String log = new String(app.getContentResolver().openInputStream(stream).readAllBytes(), StandardCharsets.UTF_8);
        // The exported text opens with a device model header, followed by log lines in the
        // level/tag: message form.
        assertTrue(log.startsWith("Device model : "));
        assertTrue(log.contains("I/MY_PEUGEOT_LOG_TRACE: Settings : trace to export\n"));
        // Both excluded lines contain "left out", so this one check covers the debug line and the
        // other tag's line.
        assertFalse(log.contains("left out"));
    }
}
