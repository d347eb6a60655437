/*
 * Screen shown while the service reports a connection. In onStart it binds to an already-running
 * SmartAppService without creating it. Once bound, it shows the consumption of trips matching the
 * application's selected statistics period and flag type, plus a two-state fuel image from the
 * latest raw trip data. It finishes when the bound service is not connected or when a local
 * STATE_DISCONNECTED broadcast arrives, and ignores Back while connected. The binding is released
 * in onStop, and the receiver is registered from onResume to onPause.
 */
package com.peldeto.sa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.statistics.StatisticPeriod;
import com.peldeto.sa.statistics.StatisticsHelper;
import com.peldeto.sa.trips.TripItem;

import java.util.ArrayList;

public class ConnectedActivity extends Activity {
	private ActivityHelper activityHelper;
	private SmartAppService smartAppService;
	private boolean isBound = false;
	/**
	 * Raw fuel value that means no reading. It is treated as an empty tank.
	 */
	private static final int FUEL_LEVEL_NO_DATA = 255;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dashboard_connected);
		activityHelper = new ActivityHelper(this);
		// Header with the title only: no external-app or settings button.
		activityHelper.initHeader(true, false, false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Bind to SmartAppService
		Intent intent = new Intent(this, SmartAppService.class);
		// Flags 0 omit BIND_AUTO_CREATE, so this only connects to a service created elsewhere.
		// isBound records whether the bind was accepted, so onStop unbinds exactly once.
		isBound = bindService(intent, mConnection, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (isBound) {
			unbindService(mConnection);
			isBound = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter("com.peldeto.sa.STATE_DISCONNECTED");
		LocalBroadcastManager.getInstance(this).registerReceiver(smartAppServiceReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(smartAppServiceReceiver);
		super.onPause();
	}

	private BroadcastReceiver smartAppServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.peldeto.sa.STATE_DISCONNECTED".equals(intent.getAction())) {
				// Disconnection also clears the user data held by GTMService before the screen
				// closes.
				GTMService.getInstance(getApplicationContext()).clearAllUserData();
				ConnectedActivity.this.finish();
			}
		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to SmartAppService, cast the IBinder and get
			// the service instance
			SmartAppService.LocalBinder binder = (SmartAppService.LocalBinder) service;
			smartAppService = binder.getService();
			isBound = true;

			// A bound service that reports no connection ends this screen.
			if (smartAppService != null && !smartAppService.isConnectedToSMEG()) {
				finish();
			}
			updateConso();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding stays registered until onStop unbinds it
		}
	};

	@Override
	public void onBackPressed() {
		// Back does nothing while connected, so the screen closes on disconnection instead.
		if (smartAppService !=null && smartAppService.isConnectedToSMEG()) {
			return; // do nothing
		}
		super.onBackPressed();
	}

	private void updateConso() {
		// Requires the application context to be a SmartAppApplication, which holds the selected
		// period and flag type.
		SmartAppApplication smartAppApplication = (SmartAppApplication) getApplicationContext();
		TextView textViewConsoPeriod = (TextView) findViewById(R.id.conso_period_reduced);
		StatisticPeriod period = smartAppApplication.getStatsPeriod();
		textViewConsoPeriod.setText(period.getResIdLabel());
		TextView textViewConsoValue = (TextView) findViewById(R.id.conso_value_reduced);
		TextView textViewConsoUnit = (TextView) findViewById(R.id.litre_cent_reduced);

		ArrayList<TripItem> tripFiltered = StatisticsHelper.getRelevantTrips(smartAppService, smartAppApplication.getStatsPeriod(), smartAppApplication.getStatsFlagType());

		// Sums every filtered trip's volume and distance in doubles. An empty list passes 0 for
		// both totals to StatisticsHelper.
		double sumConsumption = 0;
		double sumDistance = 0;
		for (TripItem trip : tripFiltered) {
			sumConsumption += trip.getVolume();
			sumDistance += trip.getDistance();
		}

		StatisticsHelper.updateConsumptionValues(this, textViewConsoValue,textViewConsoUnit, sumConsumption, sumDistance);
		updateFuelLevel();
	}
	
	private void updateFuelLevel() {
		ImageView autonomyImage = (ImageView) findViewById(R.id.autonomy);
		if (autonomyImage != null) {
			// Reads the entry at DatabaseManager.TRIPS_RAW_DATA_POSITION. An empty entry leaves
			// the level at 0.
			ArrayList<ArrayList<Object>> lastTripInformation = smartAppService.getLastVehicleInformation();
			ArrayList<Object> tripRawData = lastTripInformation.get(DatabaseManager.TRIPS_RAW_DATA_POSITION);
			long previousFuelLevel = 0;
			if (!tripRawData.isEmpty()) {
				// The value at index 17 must be a Long. FUEL_LEVEL_NO_DATA is mapped to 0.
				previousFuelLevel = (Long)tripRawData.get(17);
				if (previousFuelLevel == FUEL_LEVEL_NO_DATA) {
					previousFuelLevel = 0L;
				}
			}
			
			// Below 25 gives image level 0, otherwise level 1. Example: 255 becomes 0 and gives
			// level 0, while 40 gives level 1.
			if (previousFuelLevel < 25) {
				autonomyImage.setImageLevel(0);
			} else {
				autonomyImage.setImageLevel(1);
			}
		}
	}
}
