package com.peldeto.sa.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.R;

/**
 * Customized preference category.
 */
public class PeugeotCustomPreferenceCategory extends PreferenceCategory{

	/** Font used for aPreference category. */
	private Typeface tf;
	
	/**
	 * Constructor.
	 * 
	 * @param context Context in which the preference will be wrapped.
	 * @param attrs Pre-defined attributes for PreferenceCategory
	 */
	public PeugeotCustomPreferenceCategory(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);		
	}

	/**
	 * Set the customized font to the category preference item view.
	 * @param ctx Current context.
	 * @param attrs Pre-defined attributes for PreferenceCategory
	 */
	private void setCustomFont(final Context ctx, final AttributeSet attrs) {
        // The font path is read from the customFont attribute of the PeugeotCustomFont
        // styleable. A TypedArray must be recycled after use.
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.PeugeotCustomFont);
        String fontName = typedArray.getString(R.styleable.PeugeotCustomFont_customFont);
        // A missing attribute gives a null path. The load then fails, is logged, and leaves tf
        // unchanged.
        setCustomFont(ctx, fontName);
        typedArray.recycle();
    }

	/**
	 * Get the corresponding font file from asset.
	 * @param ctx Current context.
	 * @param asset Path to the font file.
	 * @return True if success, false else.
	 */
	public final boolean setCustomFont(final Context ctx, final String asset) {
        boolean isSuccessfull = true;
        try {
            // The path is relative to the assets folder, e.g. "fonts/x.ttf".
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
        	Log.e("MY_PEUGEOT_LOG_TRACE", "PeugeotCustomPreferenceCategory : Could not get typeface: " + e.getMessage());
        	// On failure tf keeps its previous value, which is null until a load succeeds.
        	isSuccessfull = false;
        }

        return isSuccessfull;
    }

	/**
	 * Method called when view is bind to the preference list.
	 * @param view : current view to be bind.
	 */
	@Override
	protected final void onBindView(final View view) {
		super.onBindView(view);
		TextView rowTextView = (TextView) view.findViewById(android.R.id.title);
		// A null tf makes the title use the default typeface. android.R.id.title must exist in the
		// category layout.
		rowTextView.setTypeface(tf);
	}
}
