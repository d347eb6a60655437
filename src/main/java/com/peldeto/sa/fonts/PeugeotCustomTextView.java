package com.peldeto.sa.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.peldeto.sa.R;

/**
 * Simple custom TextView to apply the Peugeot font to a TextView
 */
public class PeugeotCustomTextView extends TextView {

    private static final String TAG = "PeugeotCustomFont";
    /**
     * Shared by every instance: the typeface is loaded once from the first asset path that
     * succeeds, and later calls reuse it whatever asset they pass.
     */
    private static Typeface tfPeugeotNormal = null;

    /**
     * Constructor: we only need to call the super constructor and set custom font
     * 
     * @param context
     *            activity context
     * @param attrs
     *            XML attributes of the view
     */
    public PeugeotCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    /**
     * This method will try to apply font if declared
     * 
     * @param ctx
     *            Activity context
     * @param attrs
     *            XML attributes of the view
     */
    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray typedArray =
                ctx.obtainStyledAttributes(attrs, R.styleable.PeugeotCustomFont);
        // Reads the customFont attribute of the PeugeotCustomFont styleable; it is null when the XML
        // does not set it, and any load failure is caught below.
        String customFont = typedArray.getString(R.styleable.PeugeotCustomFont_customFont);
        setCustomFont(ctx, customFont);
        // The TypedArray must not be read after recycle, so the value is copied out first.
        typedArray.recycle();
    }

    /**
     * Apply the custom Peugeot custom normal font
     * 
     * @param ctx
     *            Activity context
     * @param asset
     *            asset to ttf font
     * @return boolean flag indicating whether TypeFace was applied or not
     */
    public final boolean setCustomFont(Context ctx, String asset) {
        boolean result = true;

        try {
            if (tfPeugeotNormal == null) {
                tfPeugeotNormal = Typeface.createFromAsset(ctx.getAssets(), asset);
            }
            setTypeface(tfPeugeotNormal);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            result = false;
        }
        return result;
    }

}
