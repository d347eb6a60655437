/*
 * Full-screen, focusable popup whose reinit button sends the hosting DashboardActivity back to the
 * VIN screen and then dismisses itself. show anchors it at the bottom centre of the given view's
 * window.
 */
package com.peldeto.sa;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class AuthenticationFailsOnFirstUsePopupWindow extends PopupWindow
		implements SmartAppPopupInterface {
	
	public AuthenticationFailsOnFirstUsePopupWindow(Context context) {
		super(context);
	}
	
	/**
	 * The view must contain auth_fails_reinit_button. The trailing true makes the popup focusable.
	 */
	public AuthenticationFailsOnFirstUsePopupWindow(View view) {
		super(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
		
		View button = view.findViewById(R.id.auth_fails_reinit_button);
		button.setOnClickListener(buttonReinitClickListener);
		
	}

	private View.OnClickListener buttonReinitClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The content view's context must be a DashboardActivity or this cast throws.
			DashboardActivity mainActivity = (DashboardActivity) getContentView().getContext();
			mainActivity.returnToVinScreen();
			dismiss();
		}
	};

	@Override
	public final void show(View view) {
		showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
}
