package com.peldeto.sa.trips;

import android.content.Context;
import android.util.AttributeSet;

import com.peldeto.sa.R;
import com.peldeto.sa.fonts.PeugeotCustomTextView;

/**
 * Text view whose drawable state gains a custom pressed attribute only while its status is
 * COLUMNS_TEXT_PRESSED.
 */
public class TripsColumnsHeaderTextView extends PeugeotCustomTextView {

	// attributes for drawable state
	private static final int[] STATE_HEADER_TEXT_PRESSED = { R.attr.state_trip_header_text_pressed };

	// status of drawable state. Can be pressed or unpressed
	private TripsColumnsHeaderStatus mTripColumnsTextStatus = null;

	public TripsColumnsHeaderTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final int[] onCreateDrawableState(final int extraSpace) {
		// One extra slot holds the single custom state merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		// Unpressed and null both leave only the standard states, so the selector uses its item
		// without the custom attribute.
		if (mTripColumnsTextStatus == TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED) {
			mergeDrawableStates(drawableState, STATE_HEADER_TEXT_PRESSED);
		}
		return drawableState;
	}

	/**
	 * Sets the header text status and refreshes the drawable state
	 * 
	 * @param status	the new header text status
	 */
	public final void setStatus(final TripsColumnsHeaderStatus status) {
		mTripColumnsTextStatus = status;
		refreshDrawableState();
	}

	/**
	 * @return	the current header text status
	 */
	public final TripsColumnsHeaderStatus getStatus() {
		return mTripColumnsTextStatus;
	}
}
