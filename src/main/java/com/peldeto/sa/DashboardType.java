/*
 * Maps each multiple-mode dashboard state to its layout resource. getDashBoardTypeValue returns
 * that layout id.
 */
package com.peldeto.sa;

public enum DashboardType {
    MULTIPLE_MODE_NO_TRIP(R.layout.dashboard_waiting_first_trip),
    MULTIPLE_MODE_CONNECTED(R.layout.dashboard_connected_in_car_popup),
    MULTIPLE_MODE_DISCONNECTED(R.layout.dashboard_smartapp_deactivated_popup);
   
    private int layoutId;

    private DashboardType(int layoutId)
    {
        this.layoutId = layoutId;
    }

    public int getDashBoardTypeValue()
    {
        return layoutId;
    }
}
