package com.peldeto.sa.settings;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.peldeto.sa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ResetMapPreference is the preference item used to reset the preferred map application.
 */
public class ResetMapPreference extends DialogPreference {
	
	/** Application details extra parameters for android versions before API 7. */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	
	/** Application details extra parameters for android versions from API 7. */
	private static final String APP_PKG_NAME_22 = "pkg";
	
	/** Application details name. */
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	
	/** Application details package name. */
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	
	/** Intent Scheme. */
	private static final String SCHEME = "package";
	
	/**
	 * Constructor.
	 * 
	 * @param context Context in which the preference will be in wrapped
	 * @param attrs Pre-defined attributes for ResetMapPreference
	 */
	public ResetMapPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	/**
	 * Method called when an item is selected.
	 * @param dialog dialog box displayed
	 * @param which which button selected 
	 */
	@SuppressLint("InlinedApi")
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		super.onClick(dialog, which);
		
		
		// Only the positive button resets anything.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			
			String myPackageName = getContext().getPackageName();
			List<ComponentName> activities = new ArrayList<ComponentName>();
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_HOME);
			
			//Clear own preferred activities, then open the application details of each preferred map application.
			PackageManager packageManager =  getContext().getPackageManager();
			// This clears only this app's own default activities. Other apps' defaults cannot be
			// cleared from here, so their details screens are opened instead.
			packageManager.clearPackagePreferredActivities(myPackageName);
			List<IntentFilter> filters = new ArrayList<IntentFilter>();
			filters.add(filter);
			// With a null package name, preferred activities of every package that match MAIN/HOME
			// are returned.
			packageManager.getPreferredActivities(filters, activities, null);
			List<ComponentName> activitiesAlreadyManaged = new ArrayList<ComponentName>();
			
			
			if (!activities.isEmpty()) {
				for (ComponentName activity : activities) {
					
					//Prepare intent (shared between >= Froyo 2.3 and older versions of android). 
					Intent intent = new Intent();
					int apiVersion = Build.VERSION.SDK_INT;
					
					// Each component is handled once. The "map" match is a case-sensitive
					// substring of the package name.
					if (!activitiesAlreadyManaged.contains(activity) && activity.getPackageName().contains("map")) {
						activitiesAlreadyManaged.add(activity);
						// Manage >= 2.3 
						if ( apiVersion >= Build.VERSION_CODES.GINGERBREAD) {
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts(SCHEME, activity.getPackageName(), null);
							intent.setData(uri);
							
						//manage < 2.3
						} else {
							manageVersionBelow23(intent, apiVersion, activity.getPackageName());
						}
		
						// One settings screen is started per matching package, so the last one
						// started ends up on top.
						getContext().startActivity(intent);
					}
				}
				
				// Preferred activities exist, but none belongs to a package containing "map".
				if (activitiesAlreadyManaged.isEmpty()) {
					displayToastNoPreference();
				}
				
				super.onClick();	
			
			// No preferred activity found on Device.
			} else {
				displayToastNoPreference();
			}
		}
	}

	private void manageVersionBelow23(final Intent intent, final int apiVersion, final String packageName) {
		String appPkgName;
		// ECLAIR_MR1 is API 7. Older versions expect the package under a different extra name.
		if (apiVersion < Build.VERSION_CODES.ECLAIR_MR1) {
			appPkgName = APP_PKG_NAME_21;
		} else {
			appPkgName = APP_PKG_NAME_22;
		}
		
		intent.setAction(Intent.ACTION_VIEW);
		// This is an explicit component in the system Settings app, not a public action.
		intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
		intent.putExtra(appPkgName, packageName);
	}


	private void displayToastNoPreference() {
		Toast noPreference = Toast.makeText(this.getContext(), this.getContext().getString(R.string.reset_map_no_preference), Toast.LENGTH_LONG);
		noPreference.show();
	}
	
	/**
	 * Method used to get the initial value of the item.
	 * 
	 * @param restorePersistedValue	if the value has to be persisted (restored) after the activity is destroyed
	 * @param defaultValue Default value.
	 */
	@Override
	protected final void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue) {
		if (!restorePersistedValue) {
			// Only a String default is accepted; anything else throws ClassCastException.
			persistString((String) defaultValue);
		}
	}

	/**
	 * Method used to obtain default values on the item.
	 * 
	 * @param a			TypeArray container for the DialogPreference 
	 * @param index		Index of list.
	 * @return			the Default value.
	 */
	@Override
	protected final Object onGetDefaultValue(final TypedArray a, final int index) {
		// If the attribute is absent, the default is null.
		String defaultValue = a.getString(index);
		persistString(defaultValue);

		return defaultValue;
	}

	/**
	 * Method called when bind view onto the preferences list.
	 * @param view Current bind view.
	 */
	@Override
	protected final void onBindView(final View view) {
		super.onBindView(view);
		TextView title = (TextView) view.findViewById(R.id.title_setting_item);
		title.setText(this.getTitle());
	}
}
