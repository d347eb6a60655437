package com.peldeto.sa.service;

/**
 * Class alert
 *
 */
public class Alert {
    private int alertId;
    private String alertDescription;
    /**
     * 0 means no icon; fillAlertData only sets it when a matching drawable exists.
     */
    private int alertIconId;
    private String alertUrl;
    /**
     * The fake alerts built in ServiceScreen store seconds here, not milliseconds.
     */
    private long alertDate;
    private long alertTripNumber;

    /**
     * Description, url and icon id start unset (null, null and 0) and are filled later, for
     * example by ServiceScreen.fillAlertData. The trip number has no setter, so it is fixed here.
     */
    public Alert(long tripNumber, int id, long date) {
        alertTripNumber = tripNumber;
        alertId = id;
        alertDate = date;
    }

    /**
     * Get the identifier of this alert
     *
     * @return alert id
     */
    public final int getAlertId() {
        return alertId;
    }

    /**
     * Set the identifier of this alert
     *
     * @param newAlertId
     *            alertId to set
     */
    public final void setAlertId(int newAlertId) {
        this.alertId = newAlertId;
    }

    /**
     * Get the date of this alert
     *
     * @return date of the alert
     */
    public final long getAlertDate() {
        return alertDate;
    }

    /**
     * Set the date of this alert
     *
     * @param newAlertDate
     *            date to set
     */
    public final void setAlertDate(long newAlertDate) {
        this.alertDate = newAlertDate;
    }

    /**
     * Get the description of this alert
     *
     * @return the text description of the alert
     */
    public final String getAlertDescription() {
        return alertDescription;
    }

    /**
     * Set the description of this alert
     *
     * @param newAlertDescription
     *            description to set
     */
    public final void setAlertDescription(String newAlertDescription) {
        this.alertDescription = newAlertDescription;
    }

    /**
     * Gets the icon id of this alert
     *
     * @return the icon id
     */
    public final int getAlertIconId() {
        return this.alertIconId;
    }

    /**
     * Set the icon id of this alert
     *
     * @param iconId
     *            the icon id
     */
    public final void setIconId(int iconId) {
        this.alertIconId = iconId;
    }

    /**
     * Gets the url of this alert
     *
     * @return the url
     */
    public final String getAlertUrl() {
        return this.alertUrl;
    }

    /**
     * Set the url of this alert
     *
     * @param url
     *            the url
     */
    public final void setAlertUrl(String url) {
        this.alertUrl = url;
    }

    /**
     * Get the trip number of this alert
     *
     * @return the trip number
     */
    public final long getAlertTripNumber() {
        return alertTripNumber;
    }

}
