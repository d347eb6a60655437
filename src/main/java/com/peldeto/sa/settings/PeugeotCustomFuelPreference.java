package com.peldeto.sa.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.PrefUtils;

/**
 * Customized preference of average fuel consumption item.
 */
public class PeugeotCustomFuelPreference extends ListPreference {

	/**
	 * Constructor.
	 * 
	 * @param context Context in which the preference will be in wrapped
	 * @param attrs Pre-defined attributes for PeugeotCustomFuelPreference
	 */
	public PeugeotCustomFuelPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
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
		currentEntry.setText(PrefUtils.getVolumeUnitAsLabel(view.getContext()));
		currentEntry.invalidate();		
	}
	

	@Override
	public final void notifyChanged() {
		// The protected base method is widened to public.
		super.notifyChanged();
	}
	
	
	@Override
	public final void setValue(final String value) {
		// The value is stored before notifying, so the rebind shows the new unit.
		super.setValue(value);
		this.notifyChanged();
	}

}
