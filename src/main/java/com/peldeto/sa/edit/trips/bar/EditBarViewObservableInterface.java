package com.peldeto.sa.edit.trips.bar;

/**
 * Interface defining an object that may be observed by an EditBarViewObserver
 */
public interface EditBarViewObservableInterface {
    /**
     * EditbarManager keeps only one observer, and each call replaces the previous one.
     */
    void addEditbarViewObserver(EditBarViewObserverInterface observer);
}
