/*
 * An ImageView that exposes one of four custom drawable states, so that a state-list drawable can
 * pick the matching arrow image. setStatus stores a TripsColumnsArrowsStatus and calls
 * refreshDrawableState. That makes the framework rebuild the state array through
 * onCreateDrawableState, which merges the attribute for the current status. A status that is still
 * null when the states are built is replaced by pressed-down.
 */
package com.peldeto.sa.trips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.peldeto.sa.R;

public class TripsColumnsArrowsView extends ImageView {

	/**
	 * Extra slots requested from the parent state array; each call merges one attribute, so four
	 * leaves spare room.
	 */
	private static final int NUMBER_OF_STATE = 4;

	// attributes for drawable state
	private static final int[] STATE_COLUMNS_ARROWS_PRESSED_UP = { R.attr.state_arrows_pressed_up };
	private static final int[] STATE_COLUMNS_ARROWS_PRESSED_DOWN = { R.attr.state_arrows_pressed_down };
	private static final int[] STATE_COLUMNS_ARROWS_UNPRESSED_UP = { R.attr.state_arrows_unpressed_up };
	private static final int[] STATE_COLUMNS_ARROWS_UNPRESSED_DOWN = { R.attr.state_arrows_unpressed_down };

	// status of drawable state. Can be pressed or unpressed, up or down
	private TripsColumnsArrowsStatus mTripColumnsDisplayStatus = null;

	public TripsColumnsArrowsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final int[] onCreateDrawableState(final int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + NUMBER_OF_STATE);
		// Before any setStatus call the status is pressed-down, and it is written back to the
		// field, so getStatus returns it after the first state build.
		if (mTripColumnsDisplayStatus == null) {
			mTripColumnsDisplayStatus = TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_DOWN;
		}

		switch (mTripColumnsDisplayStatus) {
			case COLUMNS_ARROWS_PRESSED_DOWN :
				mergeDrawableStates(drawableState, STATE_COLUMNS_ARROWS_PRESSED_DOWN);
				break;
			case COLUMNS_ARROWS_PRESSED_UP :
				mergeDrawableStates(drawableState, STATE_COLUMNS_ARROWS_PRESSED_UP);
				break;
			case COLUMNS_ARROWS_UNPRESSED_DOWN :
				mergeDrawableStates(drawableState, STATE_COLUMNS_ARROWS_UNPRESSED_DOWN);
				break;
			case COLUMNS_ARROWS_UNPRESSED_UP :
				mergeDrawableStates(drawableState, STATE_COLUMNS_ARROWS_UNPRESSED_UP);
				break;
			// Not reached by the four listed values; it falls back to the same pressed-down state
			// as the null case.
			default :
				mergeDrawableStates(drawableState, STATE_COLUMNS_ARROWS_PRESSED_DOWN);
		}
		return drawableState;
	}

	/**
	 * Sets the arrows status and refreshes the drawable state
	 * 
	 * @param status	the new arrows status
	 */
	public final void setStatus(final TripsColumnsArrowsStatus status) {
		// A null passed here becomes pressed-down on the refresh that follows.
		mTripColumnsDisplayStatus = status;
		refreshDrawableState();
	}

	/**
	 * @return	the current arrows status
	 */
	public final TripsColumnsArrowsStatus getStatus() {
		return mTripColumnsDisplayStatus;
	}
}
