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

public class MyMarqueAvailabilityCheckService extends GcmTaskService {
    private final static String TAG = "MyMar" + MyMarqueAvailabilityCheckService.class.getSimpleName();
    private SmartAppService mBoundService;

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
        }
    };

    @Override
    public int onRunTask(TaskParams taskParams) {
        // The Bluetooth protocol is torn down only when MyMarque is available and the protocol is
        // running.
        if (Utils.isMyMarqueAvailable(getApplicationContext(), null)) {
            Log.d(TAG, "MyMarque available");
            Intent intent = new Intent(this, SmartAppService.class);

            // Flag 0 does not create SmartAppService. onServiceConnected is delivered
            // asynchronously, so mBoundService may still be null when it is checked below.
            bindService(intent, mSmartAppServiceConnection, 0);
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
        // 0 is GcmNetworkManager.RESULT_SUCCESS, reported whichever branch ran.
        return 0;
    }
}
