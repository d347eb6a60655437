package com.peldeto.sa.edit.trips.bar;

/**
 * Interface of an object being notified by an observable
 * when an edit bar button is pressed
 */
public interface EditBarViewObserverInterface {
    /**
     * buttonPressed is EditbarManager.BACK_BUTTON_PRESSED (0) or EDIT_BUTTON_PRESSED (1).
     */
    void notifyEditBarViewChange(int buttonPressed);
}
