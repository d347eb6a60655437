package com.peldeto.sa.service;

import com.peldeto.sa.R;

/**
 * Enumeration used to identify the type of item is used
 * in the list of the Service activity.
 *
 */

public enum ServiceListItemType {

    /**
     * SECTION uses the one-argument constructor, so its icon stays 0.
     */
    SECTION(0),
    REVISIONS(1, R.drawable.service_icon),
    ALERTS(2, R.drawable.service_alert_icon),
    PREVIOUS_ALERTS(3, R.drawable.service_battery_icon);

    /**
     * Constructor with the icon value
     *
     * @param valueArg value of the type
     * @param icn icon of the type
     */
    private ServiceListItemType(int valueArg, int icn){
        this.value = valueArg;
        this.icon = icn;
    }
    /**
     * Constructor
     *
     * @param valueArg value of the type
     */
    private ServiceListItemType(int valueArg){
        this.value = valueArg;
    }

    /** The value of the type */
    private int value;
    /** The text of the type */
    private String text;
    /** The icon of the type */
    private int icon;

    /**
     * Get the text of the type.
     *
     * @return The text associated to the type.
     */
    public String getText() {
        return this.text;
    }

    /**
     * Set the text of the type
     *
     * @param textArg The text
     */
    public void setText(String textArg) {
        this.text = textArg;
    }

    /**
     * Return the icon of the type.
     *
     * @return The icon associated to the type
     */
    public int getIcon() {
        return this.icon;
    }

    /**
     * Return the value of the type.
     *
     * @return The value associated to the type
     */
    public int getValue() {
        return this.value;
    }
}
