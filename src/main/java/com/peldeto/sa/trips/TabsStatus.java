package com.peldeto.sa.trips;

/**
 * All possible status of the tabs. These status define if the button color should be the one associated with the "pressed"
 * status or with the "unpressed" status.
 */
public enum TabsStatus {
    /** Tab Pressed. */
    TABS_PRESSED(0),
    /** Tab Unpressed (i.e Normal state). */
    TRIP_TAB_UNPRESSED(1);
    
    /** The status of tabs. */
    private int status;
    
    /**
     * Instantiates a new tabs status: 
     * @param tabsStatusIdentifier the tabs status identifier
     */
    TabsStatus(final int tabsStatusIdentifier) {
        // The ids are fixed: TABS_PRESSED is 0 and TRIP_TAB_UNPRESSED is 1. Unlike ordinal(), they
        // do not change if the constants are reordered.
        status = tabsStatusIdentifier;
    }
    
    /**
     * Get the corresponding state of Tab.
     * @return the trip status
     */
    public int getTripTabStatus() {
        return status;
    }
}
