package com.peldeto.sa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcaster component used to start SmartAppService
 * when a broadcast is received.
 */
public class SmartAppStartupIntentReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {

        // Start service
        Intent serviceIntent = new Intent(context, SmartAppService.class);
        // Any broadcast routed here starts the service; the action is not checked.
        context.startService(serviceIntent);

    }
}
