/*
 * Dialog preference that wipes the vehicle setup on confirmation: it removes the stored VIN,
 * resets the other preferences through PrefUtils, clears the database and then asks the hosting
 * Settings activity to go back to the VIN screen. The static resetVin can also be called from any
 * context on its own. Like ResetPreferences, it persists its XML default string and fills the
 * custom title view.
 */
package com.peldeto.sa.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.utils.PrefUtils;

public class ResetVinPreference extends DialogPreference {

	/** Usual constructor.
	 */
	public ResetVinPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);

		if (which == DialogInterface.BUTTON_POSITIVE) {
			
			resetVin(getContext());
			PrefUtils.resetPrefs(getContext());

			DatabaseManager dbManager = DatabaseManager.getInstance(getContext());
			dbManager.clearDataBase();

			// The activity switch comes last, after all stored data is gone, because resetVIN
			// clears the task and finishes this activity; the cast needs a Settings host.
			Settings currentSettingsActivity = (Settings) getContext();
			
			currentSettingsActivity.resetVIN();
			}
	}
	
	public static final void resetVin(Context currentContext) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(currentContext);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("pref_vin");
		// commit writes synchronously, so the VIN key is already removed before the preference
		// reset and database clear run.
		editor.commit();
	}

    @Override
    protected final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue) {
            persistString((String) defaultValue);
        }
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray typedArray, int index) {
        String defaultValue = typedArray.getString(index);

        persistString(defaultValue);
        return defaultValue;
    }
	
	@Override
	protected final void onBindView(View view) {
		super.onBindView(view);

		TextView titleView = (TextView) view.findViewById(R.id.title_setting_item);
		titleView.setText(getTitle());
	}
}
