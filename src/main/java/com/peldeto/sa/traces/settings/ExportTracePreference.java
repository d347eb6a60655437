/*
 * Shows a confirmation dialog that opens the LogTest screen when the user confirms, binds its
 * title into a custom layout view, and stores a string value. The string default given for the
 * preference is written to storage as soon as it is read, and again from onSetInitialValue when no
 * saved value is being restored.
 */
package com.peldeto.sa.traces.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.traces.LogTest;
import com.peldeto.sa.traces.R;

/**
 * Dialog preference that opens the trace export screen when the dialog is confirmed.
 */
public class ExportTracePreference extends DialogPreference {

    /**
     * Instantiates a new export trace preference.
     * @param context the context
     * @param attrs   the attrs
     */
    public ExportTracePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton) {
        super.onClick(dialog, whichButton);
        // Only the positive button starts the screen; the negative button or a dismissal just
        // closes the dialog, which super.onClick has already handled.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            Context ctx = getContext();
            Intent intent = new Intent();
            // An explicit intent names the LogTest activity directly, and it is started from the
            // preference's own context.
            intent.setClass(ctx, LogTest.class);
            ctx.startActivity(intent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onBindView(final View view) {
        // The bound layout must contain a TextView with id title_setting_item; the preference
        // title is copied into it before super binds the rest of the view.
        TextView title = (TextView) view.findViewById(R.id.title_setting_item);
        title.setText(getTitle());
        super.onBindView(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // When restoreValue is false, the given default, which is the string returned by
        // onGetDefaultValue, is persisted; when it is true, nothing is read back here.
        if (!restoreValue) {
            persistString((String) defaultValue);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Object onGetDefaultValue(final TypedArray a, final int index) {
        String defaultValue = a.getString(index);
        // The string default is written to storage as soon as it is parsed, before it is returned
        // to the framework.
        persistString(defaultValue);
        return defaultValue;
    }

}
