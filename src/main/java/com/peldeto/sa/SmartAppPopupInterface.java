/*
 * Contract for a popup that is shown with a given view and dismissed.
 */
package com.peldeto.sa;

import android.view.View;

public interface SmartAppPopupInterface {

    void show(View v);

    void dismiss();

}
