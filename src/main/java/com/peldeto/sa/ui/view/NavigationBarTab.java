/*
 * A Button used as a navigation tab whose look comes from custom XML attributes: text and
 * background colours for two states, two icons, an optional font asset and a caps flag. The
 * constructor reads them all once. The icon switches automatically with the view's selected state
 * through a StateListDrawable placed above the text. The colours change only when setAsActive is
 * called, so callers set both to keep icon and colours in step.
 */
package com.peldeto.sa.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.peldeto.sa.R;

import java.util.Locale;

public class NavigationBarTab extends Button {

    private int textColorActive;
    private int textColorNormal;
    private int bgColorActive;
    private int bgColorNormal;
    private boolean isTextAllCaps;

    public NavigationBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);

        /* Retrieves attribute values from the layout */
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavigationBarTab, 0, 0);
        // The attributes are read by their R.styleable.NavigationBarTab indices. Black is
        // used when a text colour is absent.
        textColorActive = a.getColor(R.styleable.NavigationBarTab_text_color_normal, context.getResources().getColor(android.R.color.black));
        // The active colour is taken from the text_color_normal attribute, and the normal colour
        // from text_color_inactive.
        textColorNormal = a.getColor(R.styleable.NavigationBarTab_text_color_inactive, context.getResources().getColor(android.R.color.black));
        // Both backgrounds default to transparent, so a tab without these attributes shows no
        // background in either state.
        bgColorActive = a.getColor(R.styleable.NavigationBarTab_bg_color_active, context.getResources().getColor(android.R.color.transparent));
        bgColorNormal = a.getColor(R.styleable.NavigationBarTab_bg_color_normal, context.getResources().getColor(android.R.color.transparent));
        // Both icons fall back to ic_home when their attribute is missing.
        int iconNormalResId = a.getResourceId(R.styleable.NavigationBarTab_icon_normal, R.drawable.ic_home);
        int iconActiveResId = a.getResourceId(R.styleable.NavigationBarTab_icon_active, R.drawable.ic_home);
        isTextAllCaps = a.getBoolean(R.styleable.NavigationBarTab_tab_font_caps, false);

        /* Retrieves custom font from the layout. Catches exception */
        String customFont = a.getString(R.styleable.NavigationBarTab_tab_font);
        // The TypedArray must not be read after recycle, which is why the font path is copied out
        // first.
        a.recycle();
        if (customFont != null) {
            try {
                // The path is relative to the app's assets; if it cannot be loaded, the error is
                // logged and the default typeface stays.
                this.setTypeface(Typeface.createFromAsset(context.getAssets(), customFont));
            } catch (Exception e) {
                Log.e("MY_PEUGEOT_LOG_TRACE", "error intializing font", e);
            }
        }

        /* Sets icons according to tab state */
        StateListDrawable imageDrawable = new StateListDrawable();
        // The first state that matches wins: a selected tab shows the active icon, and any other
        // tab the normal one.
        imageDrawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(iconActiveResId));
        imageDrawable.addState(new int[] {-android.R.attr.state_selected}, getResources().getDrawable(iconNormalResId));
        // The icon goes in the top slot at its intrinsic size, so it sits above the label.
        setCompoundDrawablesWithIntrinsicBounds(null, imageDrawable, null, null);

        /** Prevents system from setting all caps on text */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isTextAllCaps) {
            // When tab_font_caps is true, the inherited transformation is kept.
            setTransformationMethod(null);
        }
    }

    /** Sets all caps text for devices running API inferior to ICE_CREAM_SANDWICH -> API 14 */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // This runs after inflation, when the XML text has been set. Uppercasing uses the device
        // locale, so results can differ by language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && isTextAllCaps) {
            CharSequence s = getText();
            if (s != null) {
                s = s.toString().toUpperCase(Locale.getDefault());
                setText(s);
            }
        }
    }

    /**
     * Only colours change here; the selected state that drives the icon has to be set separately
     * with setSelected.
     */
    public void setAsActive(boolean setActive) {
        if (setActive) {
            setTextColor(textColorActive);
            setBackgroundColor(bgColorActive);
        }
        else {
            setTextColor(textColorNormal);
            setBackgroundColor(bgColorNormal);
        }
    }
}
