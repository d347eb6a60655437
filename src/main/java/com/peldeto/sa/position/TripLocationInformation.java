/*
 * Mutable holder for one trip's location data as PositionActivity and PositionHelper read it. It
 * holds the destination and end coordinates as raw longs, each address text with a separately
 * stored length, and an end time. The constructor unpacks two address arrays, while the setters
 * change single fields and do not keep a text and its length in step.
 */
package com.peldeto.sa.position;

public class TripLocationInformation {

    /**
     * Same raw units as the end fields. PositionHelper treats -1, or the pair 0 and 0, as no
     * destination.
     */
    private long   destinationPositionLatitude;
    private long   destinationPositionLongitude;
    private long   endPositionLatitude;                                         // in 1/100000 degres
    private long   endPositionLongitude;                                        // in 1/100000 degres
    /**
     * Readers branch on this value rather than on endAddrText.length(). PositionActivity also
     * checks the text for null, but PositionHelper checks only this length.
     */
    private long   endAddrTextLength;
    private String endAddrText;
    /**
     * Plays the same role for destinationAddrText.
     */
    private long   destinationAddrTextLength;
    private String destinationAddrText;
    /**
     * Passed to PositionHelper.timeStampInformation, which shows nothing for 0 and otherwise
     * scales the value by Utils.MILLISECOND_CONVERSION. Both the car line and the destination line
     * use it.
     */
    private long   endDateTime;

    /**
     * Each address array needs a Long at index 0 and a String at index 1. A shorter array throws
     * ArrayIndexOutOfBoundsException, and a different type throws ClassCastException. A null at
     * index 0 fails on unboxing, while a null at index 1 is stored as it is.
     */
    public TripLocationInformation(final long destinationPositionLatitudeArg, final long destinationPositionLongitudeArg, final long endPositionLatitudeArg, final long endPositionLongitudeArg, final Object[] endAddressInfo, final Object[] destinationAddressInfo, final long endDateTimeArg) {

        destinationPositionLatitude = destinationPositionLatitudeArg;
        destinationPositionLongitude = destinationPositionLongitudeArg;
        endPositionLatitude = endPositionLatitudeArg;
        endPositionLongitude = endPositionLongitudeArg;
        // Unboxed to long here, so a null length fails when the object is constructed rather than
        // later.
        endAddrTextLength = (Long) endAddressInfo[0];
        endAddrText = (String) endAddressInfo[1];
        destinationAddrTextLength = (Long) destinationAddressInfo[0];
        destinationAddrText = (String) destinationAddressInfo[1];
        endDateTime = endDateTimeArg;

    }

    /**
     * Getter for destinationPositionLatitude
     *
     * @return destinationPositionLatitude
     */
    public final long getDestinationPositionLatitude() {
        return destinationPositionLatitude;
    }

    /**
     * Setter for destinationPositionLatitude
     *
     * @param destinationPositionLatitudeArg
     */
    public final void setDestinationPositionLatitude(final long destinationPositionLatitudeArg) {
        destinationPositionLatitude = destinationPositionLatitudeArg;
    }

    /**
     * Getter for destinationPositionLongitude
     *
     * @return destinationPositionLongitude
     */
    public final long getDestinationPositionLongitude() {
        return destinationPositionLongitude;
    }

    /**
     * Setter for destinationPositionLongitude
     *
     * @param destinationPositionLongitudeArg
     */
    public final void setDestinationPositionLongitude(final long destinationPositionLongitudeArg) {
        destinationPositionLongitude = destinationPositionLongitudeArg;
    }

    /**
     * Getter for endPositionLatitude
     *
     * @return endPositionLatitude
     */
    public final long getEndPositionLatitude() {
        return endPositionLatitude;
    }

    /**
     * Setter for endPositionLatitude
     *
     * @param endPositionLatitudeArg
     */
    public final void setEndPositionLatitude(final long endPositionLatitudeArg) {
        endPositionLatitude = endPositionLatitudeArg;
    }

    /**
     * Getter for endPositionLongitude
     *
     * @return endPositionLongitude
     */
    public final long getEndPositionLongitude() {
        return endPositionLongitude;
    }

    /**
     * Setter for endPositionLongitude
     *
     * @param endPositionLongitudeArg
     */
    public final void setEndPositionLongitude(final long endPositionLongitudeArg) {
        endPositionLongitude = endPositionLongitudeArg;
    }

    /**
     * Getter for destinationAddrTextLength
     *
     * @return destinationAddrTextLength
     */
    public final long getDestinationAddrTextLength() {
        return destinationAddrTextLength;
    }

    /**
     * Setter for destinationAddrTextLength
     *
     * @param destinationAddrTextLengthArg
     */
    public final void setDestinationAddrTextLength(final long destinationAddrTextLengthArg) {
        // Changing only the length switches which branch PositionHelper takes, without touching
        // the text.
        destinationAddrTextLength = destinationAddrTextLengthArg;
    }

    /**
     * Getter for destinationAddrText
     *
     * @return destinationAddrText
     */
    public final String getDestinationAddrText() {
        return destinationAddrText;
    }

    /**
     * Setter for destinationAddrText
     *
     * @param destinationAddrTextArg
     */
    public final void setDestinationAddrText(final String destinationAddrTextArg) {
        destinationAddrText = destinationAddrTextArg;
    }

    /**
     * Getter for endAddrText
     *
     * @return endAddrText
     */
    public final String getEndAddrText() {
        return endAddrText;
    }

    /**
     * Setter for endAddrText
     *
     * @param endAddrTextArg
     */
    public final void setEndAddrText(final String endAddrTextArg) {
        endAddrText = endAddrTextArg;
    }

    /**
     * Getter for endAddrTextLength
     *
     * @return endAddrTextLength
     */
    public final long getEndAddrTextLength() {
        return endAddrTextLength;
    }

    /**
     * Setter for endAddrTextLength
     *
     * @param endAddrTextLengthArg
     */
    public final void setEndAddrTextLength(final long endAddrTextLengthArg) {
        // Like the destination setter, this leaves endAddrText unchanged, so a zero makes
        // PositionHelper show coordinates even when text is present.
        endAddrTextLength = endAddrTextLengthArg;
    }

    public long getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(final long endDateTime) {
        // Setting 0 removes the saved-time line from both the view and the alerts.
        this.endDateTime = endDateTime;
    }
}
