/*
 * Button whose drawable state shows a VinScreenErrorStatus through one of three custom state
 * attributes: info, valid or error. A state-list drawable can then pick the matching image.
 * setStatus stores the status and calls refreshDrawableState, which makes the framework rebuild
 * the state through onCreateDrawableState.
 */
package com.peldeto.sa.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.peldeto.sa.R;

public class VinStatusButton extends Button {

    private VinScreenErrorStatus mVinStatus = null;
    private static final int[] STATE_INFO = { R.attr.state_info };
    private static final int[] STATE_VALID = { R.attr.state_valid };
    private static final int[] STATE_ERROR = { R.attr.state_error };

    public VinStatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVinStatus = VinScreenErrorStatus.WAITING_ENTRY;
    }

    @Override
    protected final int[] onCreateDrawableState(int extraSpace) {
        // Reserves extra slots so mergeDrawableStates has room to append the one custom state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        // A call made before the constructor body has set the field finds null, and it is treated
        // as WAITING_ENTRY.
        if (mVinStatus == null) {
            mVinStatus = VinScreenErrorStatus.WAITING_ENTRY;
        }
        switch (mVinStatus) {
            case VIN_SUCCESS:
                mergeDrawableStates(drawableState, STATE_VALID);
                break;

            case LENGTH_COMPLIANCE:
            case PEUGEOT_WMI_COMPLIANCE:
            case INCORRECT_LETTER_COMPLIANCE:
                mergeDrawableStates(drawableState, STATE_ERROR);
                break;

            // VIN_ERROR_CAR_MODEL has no case of its own, so it reaches default and shows the info
            // state.
            case WAITING_ENTRY:
            default:
                mergeDrawableStates(drawableState, STATE_INFO);
                break;
        }
        return drawableState;
    }

    public final void setStatus(VinScreenErrorStatus status) {
        mVinStatus = status;
        refreshDrawableState();
    }
}
