package com.peldeto.sa.trips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.peldeto.sa.R;

/**
 * ImageView that adds a custom "tab pressed" drawable state according to its TabsStatus.
 */
public class TabsView extends ImageView {
    
    /** The STATE_TAB_PRESSED drawable state. */
    private static final int[] STATE_TAB_PRESSED = { R.attr.state_tab_pressed };
    
    /** The status of the Trip Tabs. */
    private TabsStatus mTripTabStatus = TabsStatus.TRIP_TAB_UNPRESSED;
    
    /**
     * Instantiates a new TabsView:
     * @param context the context
     * @param attrs   : the attributes
     */
    public TabsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the custom pressed state to the drawable state when the tab is pressed.
     * @param extraSpace the extra space
     * @return the int[]
     * @see android.view.View#onCreateDrawableState(int)
     */
    @Override
    public final int[] onCreateDrawableState(final int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room for the single custom
        // state; without it the merged state would not fit.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mTripTabStatus == TabsStatus.TABS_PRESSED) {
            mergeDrawableStates(drawableState, STATE_TAB_PRESSED);
        }
        return drawableState;
    }
    
    /**
     * Set the status of the tab.
     * @param status    : the new tab status
     */
    public final void setStatus(final TabsStatus status) {
        mTripTabStatus = status;
        // Refreshing makes onCreateDrawableState run again, so the drawable switches to match the
        // new status.
        refreshDrawableState();
    }
}
