package com.peldeto.sa.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppPopupInterface;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.protocol.ActivationRequestMessage;

/**
 * Deactivated mode. Popup displayed when the recording travel data option had been deactivated.
 */
public class ActivationPopupWindow extends PopupWindow implements SmartAppPopupInterface {

	/**
	 * Listener used to dismiss the popup.
	 */
	private View.OnClickListener buttonCancelClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			dismiss();
		}
	};

	/**
	 * Listener used to activate the data recording.
	 */
	private View.OnClickListener buttonActivatedClickListener = new View.OnClickListener() {
		// The preferences are written through the context of the popup's own content view.
		public void onClick(final View v) {
			
			//Call static method used in the preference dialog.
			sendActivation(currentServiceReference, getContentView().getContext());
			//call internal method.
			dismiss();
		}

	};

	/**
	 * Current service reference.
	 */
	private final SmartAppService currentServiceReference;

	/**
	 * Empty constructor.
	 * 
	 * @param context : application context.
	 */
	public ActivationPopupWindow(final Context context) {
		// No content view is set and no button listeners are wired, so the null service reference
		// is never reached from a click.
		super();
		this.currentServiceReference = null;
	}

	/**
	 * Popup window constructor.
	 * @param contentView : Content view in which the popup is built.
	 * @param serviceReference : Smart*APP service server.
	 */
	public ActivationPopupWindow(final View contentView, final SmartAppService serviceReference) {
		// Full-screen and focusable, so the popup takes the touch and key input while it is shown.
		super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

		//Get views in the layout.
		View buttonActivated = contentView.findViewById(R.id.dashboard_deactivated_activated);
		// The listeners read currentServiceReference only when clicked, which is after the
		// constructor has assigned it.
		buttonActivated.setOnClickListener(buttonActivatedClickListener);
		View buttonCancel = contentView.findViewById(R.id.dashboard_deactivated_cancel);
		buttonCancel.setOnClickListener(buttonCancelClickListener);

		this.currentServiceReference = serviceReference;
	}

	/**
	 * Show the popup on a given parent view.
	 * @param parentView : the parent view.
	 */
	public final void show(final View parentView) {
		// Anchored at bottom centre with no offset.
		showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}



	/**
	 * Send activation to the Head Unit system.
	 * Update the value of the preference : activation/desactivation
	 * @param serviceReference : reference of the service.
	 * @param context : context.
	 */
	public static final void sendActivation(final SmartAppService serviceReference, final Context context) {
		
		// Prepare the activation request message.
		ActivationRequestMessage activationRequest = new ActivationRequestMessage();
		// All three flags are false. This is the full activation request, and it is the same one
		// ActivationPreference sends when switching recording back on.
		activationRequest.setKeepExistingData(false);
		activationRequest.setDeactivatePositionRecording(false);
		activationRequest.setDeactivateServiceonHU(false);
		//send activation message.
		serviceReference.sendActivation(activationRequest);

		// Set the preference to checked.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// The request is sent before the preference is stored, so an exception from the service
		// leaves the preference unchanged. serviceReference must not be null.
		SharedPreferences.Editor editor = prefs.edit();
		// This is the key ActivationPreference toggles. commit writes synchronously.
		editor.putBoolean("pref_registration", true);
		editor.commit();
	}
}
