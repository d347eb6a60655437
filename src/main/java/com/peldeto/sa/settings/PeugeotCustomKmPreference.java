package com.peldeto.sa.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.PrefUtils;

/**
 * Customized preference of the device distance unit item.
 */
public class PeugeotCustomKmPreference extends ListPreference {

	/**
	 * Constructor.
	 * 
	 * @param context Context in which the preference will be in wrapped
	 * @param attrs Pre-defined attributes for PeugeotCustomKmPreference
	 */
	public PeugeotCustomKmPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// setValue stores the chosen value in SharedPreferences under this preference's key.
		this.setPersistent(true);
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
		title.invalidate();

		TextView currentEntry = (TextView) view.findViewById(R.id.settings_current_value);
		// The label comes from PrefUtils, not from this ListPreference's entry.
		currentEntry.setText(PrefUtils.getDistanceUnitAsLabel(view.getContext()));
		currentEntry.invalidate();		
	}
	
	@Override
	public final void notifyChanged() {
		super.notifyChanged();
	}
	
	@Override
	public final void setValue(final String value) {
		// The value is stored before notifying, so the rebind shows the new unit.
		super.setValue(value);
		this.notifyChanged();
	}

}
