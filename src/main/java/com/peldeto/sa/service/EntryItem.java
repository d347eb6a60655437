package com.peldeto.sa.service;

/**
 * Class for generic entry on the service list
 *
 */
public class EntryItem {
    /**
     * The type decides how a row is treated; ServiceScreen adds SECTION entries as headers and the
     * other types as content rows.
     */
    private ServiceListItemType itemType;
    private String itemText;

    /**
     * Class for generic entry on the service list constructor
     *
     * @param itemTypeArg the type of the item.
     * @param itemTextArg the text displayed in the item.
     */
    public EntryItem(ServiceListItemType itemTypeArg, String itemTextArg) {
        // Text may be null; AlertItem passes null and sets the text right after.
        this.itemText = itemTextArg;
        this.itemType = itemTypeArg;
    }

    /**
     * Get the text displayed in the item
     *
     * @return the text.
     */
    public final String getItemText() {
        return itemText;
    }

    /**
     * Set the text displayed in the item
     *
     * @param text
     *            the text to set
     */
    public final void setItemText(String text) {
        this.itemText = text;
    }

    /**
     * Get the type of the item
     *
     * @return the list item type.
     */
    public final ServiceListItemType getListItemType() {
        return itemType;
    }

    /**
     * Set the type of the item
     *
     * @param itemTypeArg
     *            the type to set
     */
    public final void setListItemType(ServiceListItemType itemTypeArg) {
        this.itemType = itemTypeArg;
    }
}
