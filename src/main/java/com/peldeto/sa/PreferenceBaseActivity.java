package com.peldeto.sa;

import android.preference.PreferenceActivity;

/**
 * Base preference activity which is used to display the Setting activity
 */
@SuppressWarnings("deprecation")
public abstract class PreferenceBaseActivity extends PreferenceActivity {

	/**
	 * Activity helper for initializing the header
	 */
	private ActivityHelper activityHelper = new ActivityHelper(PreferenceBaseActivity.this);

	/**
	 * Method that allow to start and display the activity into its
	 * first state
	 */
	protected void initHeaderForSettings() {
		
		
		// Flags are passed by position to ActivityHelper.initHeader.
		this.activityHelper.initHeader(true, true, false);
	}
}
