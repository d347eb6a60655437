/*
 * Plain preference row that opens TutorialActivity when tapped, marking the launch as coming from
 * settings, and copies its title into the custom title view when bound.
 */
package com.peldeto.sa.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.activities.TutorialActivity;

public class TutorialPreference extends Preference {
    public TutorialPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        super.onClick();
        Intent tutoIntent = new Intent(getContext(), TutorialActivity.class);
        // The boolean extra lets TutorialActivity know it was opened from the settings screen.
        tutoIntent.putExtra(TutorialActivity.EXTRA_VIEW_FROM_SETTINGS, true);
        getContext().startActivity(tutoIntent);
    }

    @Override
    protected final void onBindView(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.title_setting_item);
        titleView.setText(getTitle());
        super.onBindView(view);
    }
}
