/*
 * Holds an array of string labels. setMergeIsDisplayed asks attached lists to redraw only when
 * passed false; passing true does nothing.
 */
package com.peldeto.sa.trips.popup;

import android.content.Context;
import android.widget.ArrayAdapter;

public class PopupButtonListAdapter extends ArrayAdapter<String> {

	public PopupButtonListAdapter(final Context context, final int resource, final int textViewResourceId, final String[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public final void setMergeIsDisplayed(final boolean isDisplayed) {
		if (!isDisplayed) {
			notifyDataSetChanged();
		}
	}
}
