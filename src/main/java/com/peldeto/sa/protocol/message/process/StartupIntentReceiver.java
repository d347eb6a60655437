package com.peldeto.sa.protocol.message.process;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupIntentReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Starts the Bluetooth server service on every broadcast received, addressed by action
		// name within this app, as a service intent must name its package.
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.peldeto.sa.server.BluetoothServerService");
		serviceIntent.setPackage(context.getPackageName());
		context.startService(serviceIntent);
	}
}
