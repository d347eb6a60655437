/*
 * Lets a view register a TabsViewObserverInterface for tab changes.
 */
package com.peldeto.sa.tabs;

public interface TabsViewObservableInterface {
	public void addTabsViewObserver(TabsViewObserverInterface viewObserver);
}
