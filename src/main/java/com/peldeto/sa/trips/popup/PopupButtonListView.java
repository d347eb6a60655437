/*
 * A ListView whose rows are the child views themselves. Views given to addView, such as children
 * declared in a layout, are stored in the adapter instead of being attached directly. getView
 * hands each stored view back unchanged, in the order added.
 */
package com.peldeto.sa.trips.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldeto.sa.fonts.PeugeotCustomTextView;

public class PopupButtonListView extends ListView {
	private ArrayAdapter<PeugeotCustomTextView> listAdapter;

	public PopupButtonListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The rows are the buttons themselves, so the adapter inflates no layout.
		listAdapter = new ArrayAdapter<PeugeotCustomTextView>(context, 0) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				return getItem(position);
			}
		};
		setAdapter(listAdapter);
	}

	@Override
	public final void addView(final View child, final ViewGroup.LayoutParams params) {
		// The params are kept on the child because it is never attached here. The casts need the
		// adapter set in the constructor to still be in place, and every child to be a
		// PeugeotCustomTextView.
		child.setLayoutParams(params);
		listAdapter = (ArrayAdapter<PeugeotCustomTextView>) getAdapter();
		listAdapter.add((PeugeotCustomTextView) child);
	}
}
