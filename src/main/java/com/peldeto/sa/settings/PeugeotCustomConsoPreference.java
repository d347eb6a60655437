package com.peldeto.sa.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.PrefUtils;

/**
 * Customized preference of fuel consumption unit item.
 */
public class PeugeotCustomConsoPreference extends ListPreference {

	/**
	 * Constructor.
	 * 
	 * @param context Context in which the preference will be in wrapped
	 * @param attrs Pre-defined attributes for PeugeotCustomConsoPreference
	 */
	public PeugeotCustomConsoPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Method called when bind view onto the preferences list.
	 * @param view Current bind view.
	 */
	@Override
	protected final void onBindView(final View view) {
		// super binds first, then the title and current-value texts are overwritten.
		super.onBindView(view);
		TextView title = (TextView) view.findViewById(R.id.title_setting_item);
		title.setText(this.getTitle());
		title.invalidate();
		
		TextView currentEntry = (TextView) view.findViewById(R.id.settings_current_value);
		// The shown value comes from PrefUtils, not from this ListPreference's entry.
		currentEntry.setText(PrefUtils.getConsumptionUnitAsLabel(this.getContext()));
		currentEntry.invalidate();
	}
	
	/**
	 * The protected base method is widened to public.
	 */
	@Override
	public final void notifyChanged() {
		super.notifyChanged();
	}

	@Override
	public final void setValue(final String value) {
		// The value is stored first, so the rebind triggered next shows the new unit.
		super.setValue(value);
		this.notifyChanged();
	}

}
