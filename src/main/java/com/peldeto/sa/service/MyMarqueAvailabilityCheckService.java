/*
 * Runs as a scheduled GCM task that stops a running protocol session in SmartAppService when
 * Utils.isMyMarqueAvailable reports true. onRunTask binds to the service without creating it and
 * blocks for up to five seconds on a latch that the connection callback releases. It calls
 * destroyProtocol only if the bound service reports its protocol started, and then unbinds.
 * mBoundService and mConnected are shared between the task thread and the main-thread connection
 * callbacks, so the latch must be created before bindService for the callback to count down the
 * current one.
 */
package com.peldeto.sa.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.utils.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MyMarqueAvailabilityCheckService extends GcmTaskService {
    private final static String TAG = "MyMar" + MyMarqueAvailabilityCheckService.class.getSimpleName();
    private SmartAppService mBoundService;
    private CountDownLatch mConnected;

    private ServiceConnection mSmartAppServiceConnection = new ServiceConnection() {

        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content .ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundService = null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceConnected(android.content .ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBoundService = ((SmartAppService.LocalBinder) service).getService();
            mConnected.countDown();
        }
    };

    @Override
    public int onRunTask(TaskParams taskParams) {
        if (Utils.isMyMarqueAvailable(getApplicationContext(), null)) {
            Log.d(TAG, "MyMarque available");
            Intent intent = new Intent(this, SmartAppService.class);

            // Flag 0 does not create SmartAppService. onServiceConnected is delivered
            // asynchronously on the main thread, so this task's thread waits for it; a service
            // that is not running never connects and mBoundService stays null.
            mConnected = new CountDownLatch(1);
            bindService(intent, mSmartAppServiceConnection, 0);
            try {
                // The result of await is ignored. After a five-second timeout or an interruption
                // the code falls through with mBoundService possibly still null, and the next
                // check treats that as an inactive connection.
                mConnected.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            if (mBoundService != null && mBoundService.isProtocolStarted()) {
                mBoundService.destroyProtocol();
                Log.d(TAG, "Bluetooth connection stopped");
            } else {
                Log.d(TAG, "Bluetooth connection was not active");
            }
            unbindService(mSmartAppServiceConnection);
        } else {
            Log.d(TAG, "MyMarque not available");
        }
        // 0 is GcmNetworkManager.RESULT_SUCCESS, so the task reports success in every branch.
        return 0;
    }
}
