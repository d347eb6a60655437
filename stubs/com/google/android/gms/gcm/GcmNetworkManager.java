/*
 * Stand-in for Google Play Services' com.google.android.gms.gcm.GcmNetworkManager, which no
 * registry serves. A scheduled task starts its GcmTaskService at once and again each period; a
 * task scheduled again under the same tag replaces the earlier one.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GcmNetworkManager {

    private static GcmNetworkManager instance;

    private final Context context;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, ScheduledFuture<?>> scheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    public synchronized void schedule(PeriodicTask task) {
        ScheduledFuture<?> previous = scheduled.remove(task.tag);
        if (previous != null) {
            previous.cancel(false);
        }
        final Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClass(context, task.service);
        context.startService(intent);
        scheduled.put(task.tag, timer.scheduleAtFixedRate(() -> context.startService(intent),
                task.periodSeconds, task.periodSeconds, TimeUnit.SECONDS));
    }
}
