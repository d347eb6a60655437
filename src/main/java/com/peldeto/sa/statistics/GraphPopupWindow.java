/*
 * Popup window that shows a given view at the bottom centre of the screen, sized to its content
 * and focusable.
 */
package com.peldeto.sa.statistics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class GraphPopupWindow extends PopupWindow {
	/**
	 * The context is not used and no content view is set, so setContentView must come before show,
	 * which anchors on that view.
	 */
	public GraphPopupWindow(Context context) {
		super();
	}

	public GraphPopupWindow(View view) {
		super(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// closing the window when the user taps outside popup
		setBackgroundDrawable(new BitmapDrawable(null, (Bitmap) null));
	}

	public final void show() {
		showAtLocation(getContentView(), Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL, 0, 0);
	}
}
