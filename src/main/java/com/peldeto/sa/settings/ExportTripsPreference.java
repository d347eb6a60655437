package com.peldeto.sa.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.gtm.GTMService;

/**
 * ExportTripsPreference is the preference item used for the CSV export option.
 */
public class ExportTripsPreference extends DialogPreference {

	/**
	 * Constructor.
	 * 
	 * @param context Context in which the preference will be in wrapped
	 * @param attrs	Pre-defined attributes for ExportTripsPreference
	 */
	public ExportTripsPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Method called when an item is selected.
	 * @param dialog dialog box displayed
	 * @param which which button selected 
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		super.onClick(dialog, which);

		if (which == DialogInterface.BUTTON_POSITIVE) {
			//Push GTM event of the export user action.
			GTMService.getInstance(getContext()).pushClickEvent("Parameter", "Travel-data::Export",
					this.getContext().getString(R.string.export_trips));

			SharedPreferences prefs = this.getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();

			// A fixed key is written, not this preference's own key.
			editor.putString("pref_export", "Done");
			editor.commit();
		
			//Send the trips export by e-mail.
			Settings contextSettings = (Settings) this.getContext();
			contextSettings.sendEmail();
		}
	}
	

	/**
	 * Method called when bind view onto the preferences list.
	 * @param view Current bind view.
	 */
	@Override
	protected final void onBindView(final View view) {
		// The message is set before super.onBindView, on every bind.
		setDialogMessage(view.getContext().getString(R.string.email_data));
		
		// Manage the title (look and feel).
		TextView title = (TextView) view.findViewById(R.id.title_setting_item);
		title.setText(this.getTitle());

		super.onBindView(view);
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
}
