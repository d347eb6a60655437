/*
 * Guides the user through moving trip data to a companion app in three steps. On each resume,
 * defineCurrentExportState picks an ExportState from two facts: whether the companion package is
 * installed and whether a trip export is recorded in preferences. updateTextResources then shows
 * that state's two strings. The single action button acts on the current state: it opens the store
 * page, or broadcasts an export request and shows a progress overlay, or launches the companion
 * app and finishes.
 */
package com.peldeto.sa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

public class DataExportActivity extends FragmentActivity {
	private TextView mDetailedInfo;
	private Button mActionButton;
	private View mProgressOverlay;
	private ExportState mExportState;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_export);

		mDetailedInfo = (TextView) findViewById(R.id.detailed_info);
		mActionButton = (Button) findViewById(R.id.action_button);
		mProgressOverlay = findViewById(R.id.progress_overlay);

		final View peugeotHeaderButtonClose = findViewById(R.id.tuto_button_close);
		if (peugeotHeaderButtonClose != null) {
			peugeotHeaderButtonClose.setVisibility(View.GONE);
		}

		mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onActionButtonClick();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The state is recomputed on every resume, so returning from the store after installing,
		// or after the export is recorded, moves the screen to the next step; computing it once in
		// onCreate would miss those changes.
		defineCurrentExportState();
		updateTextResources();
	}

	@Override
	protected void onPause() {
		// Clears the overlay shown after the export broadcast, so the screen is usable again when
		// the user comes back.
		hideLoadingSpinner();
		super.onPause();
	}

	private void updateTextResources() {
		mDetailedInfo.setText(mExportState.detailedInfoResId);
		mActionButton.setText(mExportState.buttonTextResId);
	}

	/**
	 * Order of checks matters: a missing companion app wins over a recorded export, so removing
	 * the app after exporting falls back to step one.
	 */
	private void defineCurrentExportState() {
		final String packageNameToCheck;
		if (getPackageName().contains("citroen")) {
			packageNameToCheck = "com.peldeto.mym.mycitroen";
		} else {
			packageNameToCheck = "com.peldeto.mym.mypeugeot";
		}

		if (!Utils.isPackageInstalled(packageNameToCheck, this)) {
			mExportState = ExportState.NEW_APP_AVAILABLE;
		} else if (PrefUtils.isTripExportDone(this)) {
			mExportState = ExportState.NEW_APP_INSTALLED_EXPORT_DONE;
		} else {
			mExportState = ExportState.NEW_APP_INSTALLED_EXPORT_READY;
		}
	}

	private void onActionButtonClick() {
		switch (mExportState) {
			case NEW_APP_AVAILABLE:
				Utils.goToPlayStoreMyMarquePage(this);
				break;
			case NEW_APP_INSTALLED_EXPORT_READY:
				final Intent i;
				final String permissionToUse;

				if (getPackageName().contains("citroen")) {
					i = new Intent("com.peldeto.citroen.action.EXPORT_TRIPS");
					permissionToUse = "com.peldeto.citroen.permission.EXPORT_TRIPS";
				} else {
					i = new Intent("com.peldeto.sa.action.EXPORT_TRIPS");
					permissionToUse = "com.peldeto.sa.permission.EXPORT_TRIPS";
				}

				// Only receivers holding the given permission get the request. The overlay stays
				// until onPause hides it, as nothing here listens for a reply.
				sendBroadcast(i, permissionToUse);
				showLoadingSpinner();
				break;
			case NEW_APP_INSTALLED_EXPORT_DONE:
				final String packageNameToCall;
				if (getPackageName().contains("citroen")) {
					packageNameToCall = "com.peldeto.mym.mycitroen";
				} else {
					packageNameToCall = "com.peldeto.mym.mypeugeot";
				}

				final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageNameToCall);
				// Null when the package is gone or has no launcher entry since the last resume;
				// the screen then drops back to step one and refreshes its text instead of calling
				// startActivity.
				if (launchIntent == null) {
					mExportState = ExportState.NEW_APP_AVAILABLE;
					updateTextResources();
				} else {
					startActivity(launchIntent);
					finish();
				}
				break;
		}
	}

	private void showLoadingSpinner() {
		mProgressOverlay.setVisibility(View.VISIBLE);
	}

	private void hideLoadingSpinner() {
		mProgressOverlay.setVisibility(View.GONE);
	}

	/**
	 * Each state pairs the resource ids of the info text and the button label that
	 * updateTextResources reads.
	 */
	private enum ExportState {
		NEW_APP_AVAILABLE(R.string.title_detailed_info_step1, R.string.title_call_to_action_step1),

		NEW_APP_INSTALLED_EXPORT_READY(R.string.title_detailed_info_step2, R.string.title_call_to_action_step2),

		NEW_APP_INSTALLED_EXPORT_DONE(R.string.title_detailed_info_step3, R.string.title_call_to_action_step3);

		public int detailedInfoResId;
		public int buttonTextResId;

		ExportState(final int detailedInfo, final int buttonText) {
			detailedInfoResId = detailedInfo;
			buttonTextResId = buttonText;
		}
	}
}
