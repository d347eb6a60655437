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
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.protocol.ActivationRequestMessage;

/**
 * ActivationPreference is the preference item used for record travel data.
 */
public class ActivationPreference extends DialogPreference {

	/**
	 * Constructor.
	 * 
	 * @param context Context in which the preference will be in wrapped.
	 * @param attrs Pre-defined attributes for ActivationPreference
	 */
	public ActivationPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Method called when bind view onto the preferences list.
	 * 
	 * @param view Current bind view.
	 */
	@Override
	protected final void onBindView(final View view) {
		// With nothing stored, the value reads as true, meaning recording is on, so the dialog
		// offers deactivation.
		if (!this.getPersistedBoolean(true)) {
			setDialogMessage(R.string.activate_recording_data);
			setTitle(R.string.activate_recording);
			setPositiveButtonText(R.string.activate);
			setNegativeButtonText(R.string.cancel);
		} else {
			setDialogMessage(R.string.deactivate_recording);
			setTitle(R.string.deactivate_recording);
			setPositiveButtonText(R.string.deactivate);
			setNegativeButtonText(R.string.cancel);
		}

		// Manage the title (look and feel).
		TextView title = (TextView) view.findViewById(R.id.title_setting_item);
		// The title is copied after it was chosen above, so the row shows the wording that matches
		// the current state.
		title.setText(this.getTitle());

		super.onBindView(view);
	}

	/**
	 * Method called when an item is selected.
	 * 
	 * @param dialog
	 *            Current Dialog.
	 * @param which
	 *            Selected choice (Yes/No)
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		super.onClick(dialog, which);
	
		// The preference must be hosted by the Settings activity. The cast runs for every button,
		// including cancel.
		Settings settingsContext = (Settings) this.getContext();
		
		// Cancel does nothing beyond the base handling.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			//Get smartAppService from the current settings context.
			SmartAppService currentService = settingsContext.getSmartAppService();
			
			//if the service is running.
			if(currentService != null)
			{
				//Change Vehicle status message behavior.
				currentService.changeConnectedModeSystemObserver(settingsContext);

				SharedPreferences prefs = this.getSharedPreferences();
				SharedPreferences.Editor editor = prefs.edit();

				// Prepare activation request message.
				ActivationRequestMessage activationRequest = new ActivationRequestMessage();
				activationRequest.setKeepExistingData(false);
				activationRequest.setDeactivatePositionRecording(false);
				
				// Prepare preference depending on preference current value.
				if (this.getPersistedBoolean(true)) {
					editor.putBoolean("pref_registration", false);
					activationRequest.setDeactivateServiceonHU(true);
				} else {
					activationRequest.setDeactivateServiceonHU(false);
					editor.putBoolean("pref_registration", true);
				}
				// The value is committed before notifyChanged, so the rebind shown next flips the
				// dialog texts.
				editor.commit();
	
				//Refresh the preference item.
				notifyChanged();

				//Send activation request.
				currentService.sendActivation(activationRequest);

				//Initialize the pop up to manage its apparition.
				currentService.initializePopUp();
			}
		}
	}
	


	/**
	 * Method used to get the initial value of the item.
	 * 
	 * @param restorePersistedValue if the value has to be persisted (restored) after the activity is destroyed
	 * @param defaultValue Default value.
	 */
	@Override
	protected final void onSetInitialValue(final boolean restorePersistedValue,	final Object defaultValue) {

		if (!restorePersistedValue) {
			// A null default would throw NullPointerException when the Boolean is unboxed.
			persistBoolean((Boolean) defaultValue);
		}
	}

	/**
	 * Method used to obtain default values on the item.
	 * 
	 * @param a TypeArray container for the DialogPreference
	 * @param index
	 *            Index of list.
	 * @return the Default value.
	 */
	@Override
	protected final Object onGetDefaultValue(final TypedArray a, final int index) {
		// If the attribute is not a boolean, the default is true.
		Boolean defaultValue = a.getBoolean(index, true);
		persistBoolean(defaultValue);

		return defaultValue;
	}
	
	/**
	 * This overrides the protected base method as public, so other classes may ask for the row to
	 * be refreshed.
	 */
	@Override
	public final void notifyChanged() {
		super.notifyChanged();
	}
	
}
