/*
 * Dialog preference for restoring default units: when the dialog closes with the positive button,
 * it calls changeToDefaultPreference on the hosting activity, so it only works inside a Settings
 * screen. It also writes the XML default string to its own key and copies its title into the
 * custom title view when the row is bound.
 */
package com.peldeto.sa.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.R;

public class ResetPreferences extends DialogPreference {

	/** Usual constructor.
	 */
	public ResetPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);

		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The cast throws ClassCastException if this preference is ever placed in an activity
			// other than Settings.
			Settings currentSettingsActivity = (Settings) getContext();
			currentSettingsActivity.changeToDefaultPreference();
		}
	}
	
	@Override
	protected final void onBindView(View view) {
		setDialogMessage(view.getContext().getString(R.string.reset_preferences_msg));
		
		TextView titleView = (TextView) view.findViewById(R.id.title_setting_item);
		titleView.setText(getTitle());
		
		super.onBindView(view);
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
}
