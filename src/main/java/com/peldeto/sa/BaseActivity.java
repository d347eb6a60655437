/*
 * Base for the app's fragment activities. While resumed, it listens on the local broadcast bus for
 * connection and trip events and forwards them to showConnected, onNewTripReceived or
 * onNewTripsImported. It counts returns from the background in the use_times preference to show a
 * rating dialog at three thresholds. It also checks a VIN passed with an app extra against the
 * stored one, and sets up the header through an ActivityHelper. Subclasses implement
 * onNewTripReceived and may override onNewTripsImported and the show methods.
 */
package com.peldeto.sa;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.startup.VinScreen;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
	// Set to false in onStop() once the app is no longer in the foreground
	private boolean isActive = true;

	protected BroadcastReceiver serviceConnexionStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.peldeto.sa.STATE_CONNECTED".equals(intent.getAction())) {
				showConnected();
			}
		}
	};

	protected BroadcastReceiver newTripAvailableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.peldeto.sa.NEW_TRIP_AVAILABLE".equals(intent.getAction())) {
				// The trip arrives as a Parcelable extra named trip. Both trip actions share this
				// one receiver and filter.
				onNewTripReceived((TripItem) intent.getParcelableExtra("trip"));
			} else if("com.peldeto.sa.NEW_TRIPS_IMPORTED".equals(intent.getAction())) {
				onNewTripsImported();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilterStateConnected = new IntentFilter("com.peldeto.sa.STATE_CONNECTED");
		// Registration here pairs with unregistration in onPause, so events sent while the
		// activity is paused are not delivered to it.
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceConnexionStateReceiver, intentFilterStateConnected);

		IntentFilter intentFilterNewTripAvaible = new IntentFilter("com.peldeto.sa.NEW_TRIP_AVAILABLE");
		intentFilterNewTripAvaible.addAction("com.peldeto.sa.NEW_TRIPS_IMPORTED");
		LocalBroadcastManager.getInstance(this).registerReceiver(newTripAvailableReceiver, intentFilterNewTripAvaible);

		// Show comment dialog if condition encountered
		if (!isActive) {
			// Runs only after onStop saw the app leave the foreground. isActive starts true, so
			// the first resume after creation is not counted, and resetting it here counts each
			// return once.
			isActive = true;
			SharedPreferences sharePreference = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharePreference.edit();
			// A missing key reads as 1, the first count. -1 marks the prompt as finished, either
			// after the last threshold or after the user accepted.
			int useTimes = sharePreference.getInt("use_times", 1);

			// At USE_LIMIT1 and USE_LIMIT2 the dialog offers to postpone. At USE_LIMIT3 it offers
			// to ignore, since it is the last one shown.
			switch (useTimes) {
			case Utils.USE_LIMIT1:
			case Utils.USE_LIMIT2:
				showCommentDialog(false);
				break;
			case Utils.USE_LIMIT3:
				showCommentDialog(true);
				break;
			default:
				break;
			}
			// The counter advances after the check, so the value read is the one matched. Example:
			// reading USE_LIMIT3 shows the last dialog, then USE_LIMIT3 + 1 exceeds the limit and
			// -1 is stored, ending the prompts.
			if (useTimes != -1) {
				useTimes++;
				if (useTimes > Utils.USE_LIMIT3) {
					useTimes = -1;
				}
				editor.putInt("use_times", useTimes);
				editor.commit();
			}

		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// onStop also fires when switching to another of the app's activities; the foreground
		// check keeps such switches from counting as a return.
		if (!isAppOnForeground()) {
			isActive = false;
		}
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceConnexionStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newTripAvailableReceiver);
		super.onPause();
	}
	
	/**
	 * Compares VIN received to VIN stored
	 * @return True if SmartApp was not started from application chooser or VIN received equals stored VIN. False otherwise.
	 */
	protected boolean areVinMatching() {
		boolean result = true;
		
		// Without the app extra no check is made and true is returned.
		if (getIntent().hasExtra("app")) {
			// SmartApp was started from application chooser
			String newVin = getIntent().getStringExtra("vin");
			String storedVin = PrefUtils.getVin(this);
			
			if (PrefUtils.getVinNotSet(this)) {
				// no stored VIN yet : go to VIN screen for storage
				Intent intent = new Intent(this, VinScreen.class);
				// The received VIN, possibly null, is passed on as the vin extra.
				intent.putExtra("vin", newVin);
				startActivity(intent);
				result = false;
			} else if (newVin != null && newVin.equalsIgnoreCase(storedVin)) {
				// stored VIN and received VIN are identical: SmartApp can continue
				result = true;
			} else {
				// VIN not transmitted or does not match current VIN stored by SmartApp
				Intent intent = new Intent(this, ErrorVinActivity.class);
				startActivity(intent);
				result = false;
			}
		}
		
		return result;
	}

	protected void showWaitingForFirstTrip() {
		Intent intent = new Intent(this, WaitingForFirstTripActivity.class);
		startActivity(intent);
	}
	
	protected void showConnected() {
		Intent forwardIntent = new Intent(this, ConnectedActivity.class);
		startActivity(forwardIntent);
	}

	protected void onNewTripsImported() {
	}

	protected abstract void onNewTripReceived(TripItem newTrip);

	/**
	 * Built in a field initializer with this. That works because ActivityHelper only stores the
	 * reference and looks views up later, when initHeader runs.
	 */
	private ActivityHelper activityHelper = new ActivityHelper(this);
	
	/**
	 * Flag order is title, external-app button, settings button.
	 */
	protected void initHeader() {
		this.activityHelper.initHeader(true, true, true);
	}
	
	/**
	 * Settings screens hide their own settings button.
	 */
	protected void initHeaderForSettings() {
		this.activityHelper.initHeader(true, true, false);
	}
	
	/**
	 * The home screen hides the external-app button.
	 */
	protected void initHeaderForHome() {
		this.activityHelper.initHeader(true, false, true);
	}

	/**
	 * Returns true only when a running process named after the package has IMPORTANCE_FOREGROUND.
	 * A null process list counts as background.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	
	// show comment dialog
	private void showCommentDialog(final boolean isLastTime) {
		// Dialog from layout_comment_dialog on a transparent background. The negative choice only
		// dismisses, leaving use_times unchanged so later thresholds can show it again.
		final Dialog dialog = new Dialog(this);
		View parentView = getLayoutInflater().inflate(R.layout.layout_comment_dialog, null);
		dialog.setContentView(parentView);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		final TextView textPositive = (TextView) dialog.getWindow().findViewById(R.id.text_positive);
		final TextView textNegative = (TextView) dialog.getWindow().findViewById(R.id.text_negative);
		if (isLastTime) {
			textNegative.setText(R.string.ignore_grade);
		} else {
			textNegative.setText(R.string.later_grade);
		}
		
		textNegative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		textPositive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sharePreference = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
				SharedPreferences.Editor editor = sharePreference.edit();
				// Accepting stores -1 so no further dialog appears, then opens the store listing
				// chosen by app_config.
				editor.putInt("use_times", -1);
				editor.commit();

				Uri uri = null;
				String appConfig = BaseActivity.this.getString(R.string.app_config);
				if (appConfig.equalsIgnoreCase("Peugeot")) {
					uri = Uri.parse("https://play.google.com/store/apps/details?id=com.peldeto.sa&hl=fr");
				} else if (appConfig.equalsIgnoreCase("Citroen")){
					uri = Uri.parse("https://play.google.com/store/apps/details?id=com.peldeto.citroen&hl=fr");
				}
				Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(storeIntent);

				dialog.dismiss();
			}
		});
		
		// Makes the positive choice stand out with fake bold on its paint.
		textPositive.getPaint().setFakeBoldText(true);
		
		dialog.show();
	}
}
