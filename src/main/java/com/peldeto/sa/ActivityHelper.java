/*
 * Sets up the shared header of a host activity. initHeader shows or hides the title, an
 * external-app button and a settings button, based on three flags and the app_config string
 * resource. It also wires click listeners that open the settings screen, or launch the external
 * app or its store page. The helper keeps only the activity it was built with and finds views by
 * id, so initHeader must run after that activity's content view is set.
 */
package com.peldeto.sa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.settings.Settings;
import com.peldeto.sa.utils.Utils;

public class ActivityHelper {
	
	private Activity parentActivity;
	
	public ActivityHelper(Activity activity) {
		this.parentActivity = activity;
	}
	
	/**
	 * Opens Settings for a result tagged Utils.SETTINGS_SCREEN, so the host's onActivityResult can
	 * tell this return apart. SINGLE_TOP reuses Settings if it is already on top instead of
	 * stacking a second copy.
	 */
	private View.OnClickListener clickOnHeaderSettingsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    intent.setClass(parentActivity, Settings.class);
		    parentActivity.startActivityForResult(intent, Utils.SETTINGS_SCREEN);
		}
	};
	
	/**
	 * Checks at click time, not at header setup, whether the external app is installed, then
	 * launches it or opens its store page. It first pushes a GTM click event whose label is the
	 * same string resource the button shows in that state.
	 */
	private View.OnClickListener clickOnHeaderMyPeugeotListener = new View.OnClickListener() {

	     @Override
	     public void onClick(View v) {
	         Context currentContext = v.getContext();
	         if (Utils.isMyPeugeotInstalled(currentContext)) {
	        	 GTMService.getInstance(currentContext).pushClickEvent("xxx", "Application::MyPeugeot::Start", currentContext.getString(R.string.mypeugeot));
	        	 Utils.goToMyPeugeotHome(currentContext);	
	         } else {
	        	 GTMService.getInstance(currentContext).pushClickEvent("xxx", "Redirection::External::playstore", currentContext.getString(R.string.discover_mypeugeot));
	        	 Utils.goToPlayStoreMyPeugeotPage(currentContext);
	         }
	     }
	};
	
	public void initHeader(boolean titleVisibility, boolean buttonMyPeugeotVisibility, boolean buttonSettingsVisibility) {
		
		TextView headerTitle = (TextView)this.parentActivity.findViewById(R.id.title_header);
		
		String appConfig = this.parentActivity.getString(R.string.app_config);
		ImageView buttonSettings = (ImageView) this.parentActivity.findViewById(R.id.button_header_settings);
		// A layout without a title view leaves the whole header untouched, including the settings
		// button.
		if (headerTitle != null) {
			// For the first brand string, the title and settings button start GONE and are
			// re-shown below by the flags. For the second, the settings button becomes INVISIBLE,
			// keeping its space, unless the settings flag shows it again.
			if (appConfig.equalsIgnoreCase("Peugeot")) {
				headerTitle.setVisibility(View.GONE);
				buttonSettings.setVisibility(View.GONE);

				if (titleVisibility) {
					headerTitle.setVisibility(View.VISIBLE);	
				}
				
				Button buttonMyPeugeot = (Button) this.parentActivity.findViewById(R.id.button_header_mypeugeot);
				
				/* Invisible button MyPeugeot */
				buttonMyPeugeot.setVisibility(View.GONE);
				
				// The external-app button replaces the title, so when it is shown the title is
				// GONE even if titleVisibility is true. Example: flags (true, true, true), first
				// brand, service available for the user's country gives no title, the external
				// button and the settings button.
				if (buttonMyPeugeotVisibility && Utils.isMyPeugeotAvailableForUserCountry()) {
					headerTitle.setVisibility(View.GONE);
					if (Utils.isMyPeugeotInstalled(parentActivity.getApplicationContext())) {
						/* Button MyPeugeot Access */
						buttonMyPeugeot.setText(R.string.mypeugeot);
						buttonMyPeugeot.setVisibility(View.VISIBLE);
						buttonMyPeugeot.setOnClickListener(clickOnHeaderMyPeugeotListener);
					} else {
						/* Button Discover MyPeugeot */
						buttonMyPeugeot.setText(R.string.discover_mypeugeot);
						buttonMyPeugeot.setVisibility(View.VISIBLE);
						buttonMyPeugeot.setOnClickListener(clickOnHeaderMyPeugeotListener);
					}
				}	
			} else if (appConfig.equalsIgnoreCase("Citroen")) {
				buttonSettings.setVisibility(View.INVISIBLE);
			}
			
			// Runs for every app_config value, so a true flag overrides the hiding done above.
			if (buttonSettingsVisibility) {
				if (buttonSettings != null) {
					buttonSettings.setVisibility(View.VISIBLE);
					buttonSettings.setOnClickListener(clickOnHeaderSettingsListener);
				}
			} 	
		}
	}
}
