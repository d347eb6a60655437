/*
 * Shows an optional "all" tab and three numbered flag tabs, marking the chosen one TABS_PRESSED
 * and the others TRIP_TAB_UNPRESSED. A click on a tab updates every tab's status, sends a click
 * event through GTMService chosen by parentScreen, then reports the chosen TripFlagType to the
 * registered observer. selectSpecificFlag sets the same visual state from code, but sends no event
 * and notifies no observer. onFinishInflate must run before either path, because it looks up the
 * tab views.
 */
package com.peldeto.sa.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.peldeto.sa.R;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.statistics.StatisticsScreen;
import com.peldeto.sa.trips.TabsStatus;
import com.peldeto.sa.trips.TabsView;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripsScreen;
import com.peldeto.sa.trips.popup.TripPopupWindow;

public class TabsManager extends LinearLayout implements TabsViewObservableInterface {
	// 1: trips screen, 2: identification screen, 3: statistics screen
	public int parentScreen;
	/**
	 * Null when the inflated layout has no view with this id, so every access checks for that.
	 */
	private TabsView tabFlagAll;
	private TabsView tabFlag1;
	private TabsView tabFlag2;
	private TabsView tabFlag3;
	/**
	 * Holds at most one observer, which addTabsViewObserver replaces. While it is null, clicks
	 * still change tabs but nobody is notified.
	 */
	private TabsViewObserverInterface currentObserver;

	public TabsManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void onFinishInflate() {
		super.onFinishInflate();
		tabFlagAll = (TabsView) findViewById(R.id.trips_tab_flag_all_bg);
		// The "all" tab is optional in some layouts
		if (tabFlagAll != null) {
			// The listener fields are assigned while the object is constructed, so they are
			// already non-null when inflation finishes.
			tabFlagAll.setOnClickListener(tripsFlagAllListener);
			// Starts with the "all" tab pressed; the numbered tabs keep their initial TabsView
			// status until a click or selectSpecificFlag.
			tabFlagAll.setStatus(TabsStatus.TABS_PRESSED);
		}
		// The three numbered tabs have no null check, so a layout lacking any of their ids makes
		// setOnClickListener throw a NullPointerException here.
		tabFlag1 = (TabsView) findViewById(R.id.trips_tab_flag_1_bg);
		tabFlag1.setOnClickListener(tripsFlag1Listener);
		tabFlag2 = (TabsView) findViewById(R.id.trips_tab_flag_2_bg);
		tabFlag2.setOnClickListener(tripsFlag2Listener);
		tabFlag3 = (TabsView) findViewById(R.id.trips_tab_flag_3_bg);
		tabFlag3.setOnClickListener(tripsFlag3Listener);
	}
	
	/**
	 * Resets every tab to TRIP_TAB_UNPRESSED, then presses the one matching flagCandidate. A null
	 * flagCandidate makes the switch throw a NullPointerException.
	 */
	public final void selectSpecificFlag(TripFlagType flagCandidate) {
		if (tabFlagAll != null) {
			tabFlagAll.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
		}
		tabFlag1.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
		tabFlag2.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
		tabFlag3.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
		
		switch(flagCandidate) {
			case TRIP_FLAG_1:
				tabFlag1.setStatus(TabsStatus.TABS_PRESSED);
			break;	
			case TRIP_FLAG_2:
				tabFlag2.setStatus(TabsStatus.TABS_PRESSED);
			break;	
			case TRIP_FLAG_3:
				tabFlag3.setStatus(TabsStatus.TABS_PRESSED);
			break;	
			// Any other value, such as TRIP_FLAG_ALL, presses the "all" tab if it exists. Only
			// this branch also makes the bar visible, so picking a numbered flag leaves visibility
			// unchanged.
			default:
				if (tabFlagAll != null) {
					tabFlagAll.setStatus(TabsStatus.TABS_PRESSED);
				}
				setVisibility(View.VISIBLE);
		}
	}

	private OnClickListener tripsFlagAllListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (tabFlagAll != null) {
				tabFlagAll.setStatus(TabsStatus.TABS_PRESSED);
			}
			
			// The "all" tab sends an event only when parentScreen equals
			// TripPopupWindow.PAGE_CALL_NUMBER; on any other screen it changes tabs without an
			// event.
			if (parentScreen == TripPopupWindow.PAGE_CALL_NUMBER) {
				GTMService.getInstance(getContext()).pushClickEvent("Trajet", "Identification::Favorites", "TRIP_FLAG_ALL");
			}
				
			tabFlag1.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			tabFlag2.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			tabFlag3.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			// The observer is told last, after all tabs already show the new status.
			if(currentObserver != null) {
				currentObserver.notifyTabViewChange(TripFlagType.TRIP_FLAG_ALL);
			}
		}
	};
	
	/**
	 * Same sequence as the other tab listeners: unpress the "all" tab, send the screen-specific
	 * event, press this tab and unpress the other two, then notify the observer.
	 */
	private OnClickListener tripsFlag1Listener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (tabFlagAll != null) {
				tabFlagAll.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			}
			
			// The event category and label depend on the screen. Any parentScreen other than 1, 2 or
			// 3 sends no event, but the tab still changes.
			if (parentScreen == TripPopupWindow.PAGE_CALL_NUMBER) {
				GTMService.getInstance(getContext()).pushClickEvent("Trajet", "Identification::Favorites", "TRIP_FLAG_1");
			} else if (parentScreen == TripsScreen.PAGE_CALL_NUMBER) {
				GTMService.getInstance(getContext()).pushClickEvent("Trajet", "Favorites::Display::Violet", "TRIP_FLAG_1");
			} else if (parentScreen == StatisticsScreen.PAGE_CALL_NUMBER) {
				GTMService.getInstance(getContext()).pushClickEvent("Statistique", "Favorites::Display::Violet", "TRIP_FLAG_1");
			}
			
			tabFlag1.setStatus(TabsStatus.TABS_PRESSED);
			tabFlag2.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			tabFlag3.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			if(currentObserver != null) {
				currentObserver.notifyTabViewChange(TripFlagType.TRIP_FLAG_1);
			}
		}
	};
	
	private OnClickListener tripsFlag2Listener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (tabFlagAll != null) {
				tabFlagAll.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			}
			
			if (parentScreen == TripPopupWindow.PAGE_CALL_NUMBER) {
				GTMService.getInstance(getContext()).pushClickEvent("Trajet", "Identification::Favorites", "TRIP_FLAG_2");
			} else if (parentScreen == TripsScreen.PAGE_CALL_NUMBER) {
				// Flag 2 uses the Green display label where flag 1 uses Violet and flag 3 uses
				// Orange; the identification label has no colour.
				GTMService.getInstance(getContext()).pushClickEvent("Trajet", "Favorites::Display::Green", "TRIP_FLAG_2");
			} else if (parentScreen == StatisticsScreen.PAGE_CALL_NUMBER) {
				GTMService.getInstance(getContext()).pushClickEvent("Statistique", "Favorites::Display::Green", "TRIP_FLAG_2");
			}
			
			tabFlag1.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			tabFlag2.setStatus(TabsStatus.TABS_PRESSED);
			tabFlag3.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			if(currentObserver != null) {
				currentObserver.notifyTabViewChange(TripFlagType.TRIP_FLAG_2);
			}
		}
	};
	
	private OnClickListener tripsFlag3Listener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (tabFlagAll != null) {
				tabFlagAll.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			}
			
			if (parentScreen == TripPopupWindow.PAGE_CALL_NUMBER) {
				GTMService.getInstance(getContext()).pushClickEvent("Trajet", "Identification::Favorites", "TRIP_FLAG_3");
			} else if (parentScreen == TripsScreen.PAGE_CALL_NUMBER) {
				GTMService.getInstance(getContext()).pushClickEvent("Trajet", "Favorites::Display::Orange", "TRIP_FLAG_3");
			} else if (parentScreen == StatisticsScreen.PAGE_CALL_NUMBER) {
				GTMService.getInstance(getContext()).pushClickEvent("Statistique", "Favorites::Display::Orange", "TRIP_FLAG_3");
			}
			
			tabFlag1.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			tabFlag2.setStatus(TabsStatus.TRIP_TAB_UNPRESSED);
			tabFlag3.setStatus(TabsStatus.TABS_PRESSED);
			if(currentObserver != null) {
				currentObserver.notifyTabViewChange(TripFlagType.TRIP_FLAG_3);
			}
		}
	};

	@Override
	public final void addTabsViewObserver(final TabsViewObserverInterface viewObserver) {
		currentObserver = viewObserver;
	}
}
