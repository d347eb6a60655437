/*
 * Names the four arrow states of a column, pressed or unpressed and up or down, each with a fixed
 * int code from 0 to 3.
 */
package com.peldeto.sa.trips;

public enum TripsColumnsArrowsStatus
{
    COLUMNS_ARROWS_PRESSED_DOWN(0),
    COLUMNS_ARROWS_PRESSED_UP(1),
    COLUMNS_ARROWS_UNPRESSED_DOWN(2),
    COLUMNS_ARROWS_UNPRESSED_UP(3);

    private int status;

    private TripsColumnsArrowsStatus(int value)
    {
        status = value;
    }

    public int getArrowsStatusValue()
    {
        return status;
    }
}
