package com.peldeto.sa.service;

/**
 * Class alert item used in the service list
 *
 */

public class AlertItem extends EntryItem {
    private final Alert alertConcerned;

    /**
     * Class alert item constructor.
     *
     * @param itemTypeArg
     *            the type of this item.
     * @param currentAlert
     *            the alert concerned.
     */
    public AlertItem(ServiceListItemType itemTypeArg, Alert currentAlert) {
        super(itemTypeArg, null);
        this.alertConcerned = currentAlert;
        // The description is copied once here, so later changes to the alert's description do not
        // update the item text. The getters below read the alert on every call.
        this.setItemText(this.alertConcerned.getAlertDescription());
    }

    /**
     * Get the date of this alert
     *
     * @return the alert date.
     */
    public final long getAlertDate() {
        return alertConcerned.getAlertDate();
    }

    /**
     * Get the id of this alert
     *
     * @return the alert id.
     */
    public final int getAlertId() {
        return alertConcerned.getAlertId();
    }

    /**
     * Get the icon id of this alert
     *
     * @return the alert icon id.
     */
    public final int getIconId() {
        return alertConcerned.getAlertIconId();
    }
}
