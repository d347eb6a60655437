package com.peldeto.sa.traces.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.peldeto.sa.traces.R;

/**
 * Extends TextView to apply a custom font.
 */
public class PeugeotCustomTextView extends TextView {
    // The TAG
    private static final String TAG = "PeugeotCustomFont";
    
    /** The tf peugeot normal. */
    private static Typeface tfPeugeotNormal = null;

    /**
     * Apply a custome Text Style to local TextView.
     * @param context
     * @param attrs
     */
    public PeugeotCustomTextView(final Context context, final AttributeSet attrs) {
        // The font is applied as soon as the view is inflated, so any customFontTrace attribute in
        // the layout takes effect without extra code.
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    /**
     * Set the Provided default User Custom Font Style to TextView.
     * @param ctx The Context currently displayed.
     * @param attrs The TextView Attributes.
     */
    private void setCustomFont(final Context ctx, final AttributeSet attrs) {
        // Get Typedarray.
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs,
                R.styleable.PeugeotCustomFontTrace);
        // Parse the custom font path
        String customFont = typedArray.getString(R.styleable.PeugeotCustomFontTrace_customFontTrace);
        // The string is read before recycle(), because a recycled TypedArray must not be used
        // again.
        setCustomFont(ctx, customFont);
        // Recycle The typedArray Ressource
        typedArray.recycle();
    }

    /**
     * Set the Provided User defined Font Style to TextView.
     * @param ctx Context currently displayed .
     * @param asset Path of the Font to apply to TextView.
     * @return true if succes, false otherwise.
     */
    public final boolean setCustomFont(final Context ctx, final String asset) {
        //Variable that indicate if Styling is finished.
        boolean finished = false;
        try {
            // Get typeface from assets if not yet loaded.
            if (tfPeugeotNormal == null) {
                // The typeface is cached in a static field, so only the first successfully loaded
                // asset path is kept; later calls reuse it whatever asset they pass.
                tfPeugeotNormal = Typeface.createFromAsset(ctx.getAssets(), asset);
            }
            setTypeface(tfPeugeotNormal);
            finished = true;
        } catch (Exception e) {
            // Any loading failure is only logged, the view keeps its current typeface, and false
            // is returned.
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            finished = false;
        }
        return finished;
    }
}
