package com.peldeto.sa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcaster component used to start DataExtractionService when
 * a trip export broadcast intended to this package is received.
 */
public class SmartAppTripExportIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "SmartAppTripExportIntentReceiver";

	
	@Override
	public final void onReceive(final Context context, final Intent intent) {

		String action = intent.getAction();
		Log.d(TAG, "Broadcast received: " + action);

		// && binds tighter than ||. Export starts only when the action and the package name agree
		// on the brand token: both contain it or neither does. Only the action is lower-cased.
		if (action.toLowerCase().contains("citroen") && context.getPackageName().contains("citroen") || 
				(!action.toLowerCase().contains("citroen") && !context.getPackageName().contains("citroen"))) {
			
			// Start export trip service
			Intent serviceIntent = new Intent(context, DataExtractionService.class);
			context.startService(serviceIntent);
		} else {

			Log.d(TAG, "Action dismissed [" + action + "]: not intended to our package [" + context.getPackageName() + "]");
		}

	}
}
