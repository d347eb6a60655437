/*
 * An activity that, as soon as it is created, dumps this app's traced log entries to a cache file
 * and offers that file for sending by mail. sendEmail builds an ACTION_SEND intent with a
 * timestamped subject and calls exportLogsInCache to write device details plus the logcat dump. It
 * then attaches the file by content URI, prefers a Gmail activity, and finishes once the send
 * activity starts.
 */
package com.peldeto.sa.traces;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LogTest extends Activity {

	/**
	 * The exported file name is this prefix, an underscore, the date string, an underscore, the
	 * random part added by createTempFile, then the suffix.
	 */
	private static final String LOG_EXPORT_PREFIX = "my_psa";
	private static final String LOG_EXPORT_SUFFIX = ".txt";
	/**
	 * Name of the tag used for logs
	 */
	public static final String TAG_MY_PEUGEOT_LOG_TRACE = "MY_PEUGEOT_LOG_TRACE";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // No layout is set; the activity only runs the export and hands off to a mail app.
        sendEmail();
	}

	/**
	 * Returns the bare name of the file written in getCacheDir(). It returns null if an
	 * IOException occurs while creating the file, running logcat or writing, and in that case the
	 * caller attaches nothing.
	 */
	public final String exportLogsInCache(final String logFileDateString) {
		Log.d("SmartApp:SmartAppService", "Enter exportLogsInCache");
		String logFileName = null;
		try {
			// Store the log file in the application cache dir
			File outputDir = getCacheDir();
			// Create a temporary file in the app cache
			File outputFile = File.createTempFile(LOG_EXPORT_PREFIX + "_" + logFileDateString + "_", LOG_EXPORT_SUFFIX, outputDir);
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));

			// The -d option makes logcat dump the current buffer and exit, which lets the read
			// loop below reach end of stream; *:S silences every tag other than
			// TAG_MY_PEUGEOT_LOG_TRACE.
			Process process = Runtime.getRuntime().exec("logcat -v time -d " + TAG_MY_PEUGEOT_LOG_TRACE + ":IE *:S");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = "";
			// Prepare the content of the log
			StringBuilder log = new StringBuilder();
			// Write model of the device with the build fingerprint
			log.append("Device model : " + Build.MODEL);
			log.append("\n");
			log.append("Build version : " + Build.FINGERPRINT);
			log.append("\n");
			// Write application version name in the log
			try {
				// If the package lookup fails, the header just lacks the version line and the
				// export still goes on.
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String versionName = "v " + packageInfo.versionName;
				log.append("Application version name = " + versionName);
				log.append("\n");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Retrieve logs
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}
			bufferedReader.close();
			process.destroy();
			// Add the log stored in the string builder
			writer.write(log.toString());
			writer.close();
			logFileName = outputFile.getName();

		} catch (IOException e) {
			e.printStackTrace();
			Log.d("SmartApp:SmartAppService", "Finish exportLogsInCache");
		}

		return logFileName;
	}

	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	public final void sendEmail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// The same string goes into the mail subject and the file name; kk is the hour in 1-24
		// form, so midnight shows as 24.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_kk-mm-ss");
		String dateString = df.format(calendar.getTimeInMillis());
		i.setType("application/x-trips");
		// R here is com.peldeto.sa.traces.R from the same package, so these string ids come from
		// that class.
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_email_trace_subject) + " " + dateString);
		i.putExtra(Intent.EXTRA_TEXT, getString(R.string.export_email_trace_body));
		// Export logs of the application in a text file
		// and get the generated file name
		String filename = exportLogsInCache(dateString);
		// When the export fails, nothing is sent and the activity stays open.
		if (filename != null) {
			// The URI holds only the provider authority and the file name, not the cache path.
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getString(R.string.authority_export_log_provider) + "/" + filename));
			final PackageManager pm = this.getPackageManager();
			final List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
			ResolveInfo best = null;
			// Prefer a Gmail activity when one is available
			for (final ResolveInfo info : matches)
				if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
					best = info;
			// The loop keeps the last match, not the first; with no match the intent stays
			// implicit and the system picks a handler.
			if (best != null)
				i.setClassName(best.activityInfo.packageName, best.activityInfo.name);
			try {
				// finish runs only after startActivity returns. If no activity handles the intent,
				// a toast is shown and this activity stays open.
				this.startActivity(i);
				this.finish();
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, getString(R.string.missing_mail), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
