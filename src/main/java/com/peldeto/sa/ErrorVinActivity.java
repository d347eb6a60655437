package com.peldeto.sa;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Activity that prevent access into SmartAppActivity's when VIN indicated
 * is not exactly the same as the one delivered by the vehicle.
 */
public class ErrorVinActivity extends Activity {

	/**
	 * Final, so subclasses cannot replace the screen setup.
	 */
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.error_vin_not_matching);
	}
	
	
	/**
	 * Wrapper for button
	 *
	 * @param view : The view object
	 */
	public void onClickButton(final View view) {
		// Only closes this screen.
		finish();
	}

}
