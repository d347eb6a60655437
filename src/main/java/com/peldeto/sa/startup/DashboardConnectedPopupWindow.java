/*
 * Shows the given view as a full-screen, focusable popup anchored at the bottom centre of a
 * parent's window. When built from a view, the view's popup_button closes the popup. The Context
 * constructor does not wire up that button.
 */
package com.peldeto.sa.startup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppPopupInterface;

public class DashboardConnectedPopupWindow extends PopupWindow implements SmartAppPopupInterface {
	
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};
	
	public DashboardConnectedPopupWindow(Context context) {
		super(context);
	}
	
	public DashboardConnectedPopupWindow(final View v) {
		super(v, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);

		// The view must contain popup_button. If it does not, findViewById returns null and the
		// next line throws.
		View button = v.findViewById(R.id.popup_button);
		button.setOnClickListener(buttonClickListener);
	}

	@Override
	public final void show(View parentView) {
		this.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

}
