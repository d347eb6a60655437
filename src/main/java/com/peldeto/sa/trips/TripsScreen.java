/*
 * Shows the user's trips in a list that can be sorted by one of four column headers and filtered
 * by trip flag. The sort and filter state comes from the saved instance state or from a bundle
 * kept by the application, with date-descending and all flags as the default, and
 * onSaveInstanceState writes it back to both. The trips themselves arrive only after onStart binds
 * SmartAppService and onServiceConnected starts PopulateTripListTask, which loads them off the UI
 * thread into the TripsAdapter. Header, tab, edit bar, popup and list callbacks then sort, filter,
 * re-flag, merge or remove trips in the adapter, and some also send the change to the service.
 */
package com.peldeto.sa.trips;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.sa.BaseActivity;
import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppApplication;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.edit.trips.bar.EditBarViewObserverInterface;
import com.peldeto.sa.edit.trips.bar.EditbarManager;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.tabs.TabsManager;
import com.peldeto.sa.tabs.TabsViewObserverInterface;
import com.peldeto.sa.trips.popup.PopupResponseObserverInterface;
import com.peldeto.sa.trips.popup.TripPopupWindow;
import com.peldeto.sa.ui.view.NavigationBar;
import com.peldeto.sa.utils.PrefUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Our main View. Displays all the trips of the user.
 *
 */
public class TripsScreen extends BaseActivity implements SortingObserverInterface,
		EditBarViewObserverInterface, TabsViewObserverInterface,
		TripItemInteractionObserverInterface, PopupResponseObserverInterface {
	/**
	 * Gtm page path
	 */
	public static final String GTM_PAGE_PATH = "/trajet";
	/**
	 * Gtm number page 
	 */
	public static final int PAGE_CALL_NUMBER = 1;
	/**
	 * SharedPreferences Value
	 */
	public static final String DEPART_FLAG1 = "depart_flag1";
	/**
	 * Each DEPART/DESTINATION pair labels one favourite trip flag: when the depart value is empty
	 * the matching default string resource is shown, otherwise the text is depart, a dash and
	 * destination.
	 */
	public static final String DESTINATION_FLAG1 = "destination_flag1";
	public static final String DEPART_FLAG2 = "depart_flag2";
	public static final String DESTINATION_FLAG2 = "destination_flag2";
	public static final String DEPART_FLAG3 = "depart_flag3";
	public static final String DESTINATION_FLAG3 = "destination_flag3";
	/**
	 * Bundle Key
	 */
	public static final String DATE_ACTIVATED = "Trips_screen_0";
	/**
	 * The *_ACTIVATED keys hold a TripsColumnsHeaderStatus and the *_SORTING_ORDER keys a
	 * TripsColumnsArrowsStatus, stored as Serializable; initTripColumnsAndFlagTabs casts them
	 * back, so a value of any other type under these keys fails there with a ClassCastException.
	 */
	public static final String DATE_SORTING_ORDER = "Trips_screen_1";
	public static final String UNIT_ACTIVATED = "Trips_screen_2";
	public static final String UNIT_SORTING_ORDER = "Trips_screen_3";
	public static final String TIME_ACTIVATED = "Trips_screen_4";
	public static final String TIME_SORTING_ORDER = "Trips_screen_5";
	public static final String DISTANCE_ACTIVATED = "Trips_screen_6";
	public static final String DISTANCE_SORTING_ORDER = "Trips_screen_7";
	/**
	 * Holds the TripFlagType used as the adapter's flag filter; both the default bundle and
	 * onSaveInstanceState write it.
	 */
	public static final String CURRENT_FLAG_TYPE = "Trips_screen_8";

	
	/**
	 * Only one of the four headers should be COLUMNS_TEXT_PRESSED at a time, which
	 * disableOtherView enforces; they stay null until onCreate finds them, so they exist only once
	 * the VIN check has passed.
	 */
	private TripColumnsHeaderContainer dateHeader = null;
	private TripColumnsHeaderContainer unitHeader = null;
	private TripColumnsHeaderContainer timeHeader = null;
	private TripColumnsHeaderContainer distanceHeader = null;

	/**
	 * Null until onServiceConnected sets it; every use checks for null first, so actions taken
	 * before the service connects reach only the adapter, or nothing at all.
	 */
	private SmartAppService smartAppService;
	/**
	 * True only when onStart's bindService call succeeded; onStop uses it to decide whether to
	 * unbind, then resets it.
	 */
	private boolean isBound = false;
	/**
	 * The same instance is set on the trips ListView, so the methods that fetch lv.getAdapter()
	 * work on this object too.
	 */
	private TripsAdapter tripAdapter;

	private TabsManager currentTabManager;
	private EditbarManager currentEditbarManager;
	/**
	 * Starts as TRIP_FLAG_ALL, then is overwritten from the bundle, by tab picks and by the edit
	 * bar back button; onResume switches on it and the edit button passes it on to the next
	 * activity.
	 */
	private TripFlagType tripCurrentFlagType;

	/**
	 * ClickListener use for all headers column
	 */
	private View.OnClickListener tripsColumnsHeaderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every header shares this listener, so the clicked view's id is the only thing that
			// tells the headers apart.
			changeItemSelection(v.getId());
		}
	};
	
	/**
	 * This method change the current item's selection to value "Selected" if
	 * id argument correspond to a specific object of this activity It will also
	 * change other objects status to a value other than "selected". This method
	 * is a wrapper use for onItemSelected event
	 * 
	 * @param id
	 *            integer value corresponding to one of the clicked object of
	 *            this activity
	 */
	private void changeItemSelection(int id) {
		// Any id other than the four header ids is ignored and changes no state.
		if (id == R.id.date_header) {
			disableOtherView(dateHeader, unitHeader, timeHeader, distanceHeader);
		} else if (id == R.id.unit_header) {
			disableOtherView(unitHeader, dateHeader, timeHeader, distanceHeader);
		} else if (id == R.id.time_header) {
			disableOtherView(timeHeader, dateHeader, unitHeader, distanceHeader);
		} else if (id == R.id.distance_header) {
			disableOtherView(distanceHeader, unitHeader, dateHeader,
					timeHeader);
		}
	}

	/**
	 * This method set the clickedItem status to COLUMNS_TEXT_PRESSED and reset
	 * status of unclickedItem to COLUMNS_TEXT_UNPRESSED. unclickedItem can not
	 * have the same state as the clickedItem
	 * 
	 * The state of the clicked item has to be always reset because we want to
	 * activate ascending/descending sorting
	 * 
	 * @param clickedItem
	 *            The item that was clicked recently
	 * @param unclickedItem
	 *            The other item in the current Activity (may be in
	 *            COLUMNS_TEXT_PRESSED state)
	 */
	private void disableOtherView(TripColumnsHeaderContainer clickedItem,
			TripColumnsHeaderContainer unclickedItem1,
			TripColumnsHeaderContainer unclickedItem2,
			TripColumnsHeaderContainer unclickedItem3) {
		// The old status is read before it is overwritten. Example: date is pressed and unit is
		// clicked; unit was UNPRESSED, so it becomes PRESSED and date is reset to UNPRESSED. When
		// unit is clicked again its old status was already PRESSED, so the other three are left as
		// they are, since only one header can be pressed.
		TripsColumnsHeaderStatus clickedElemOldStatus = clickedItem.getStatus();
		clickedItem
				.setStatus(TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED);
		if (clickedElemOldStatus != TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED) {
			uncheckPreviousClickedItem(unclickedItem1);
			uncheckPreviousClickedItem(unclickedItem2);
			uncheckPreviousClickedItem(unclickedItem3);
		}
	}

	/**
	 * This method just reset the item selection after a new element has been
	 * selected. Basically it just enforce only one current selected item for
	 * this activity
	 * 
	 * @param clickedItemCandidate
	 *            element other that the selected one in the activity that may
	 *            be in COLUMNS_TEXT_PRESSED state
	 */
	private void uncheckPreviousClickedItem(
			TripColumnsHeaderContainer clickedItemCandidate) {
		// Only a header that is currently pressed is touched; an unpressed header keeps its
		// status.
		if (clickedItemCandidate.getStatus() == TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED) {
			clickedItemCandidate
					.setStatus(TripsColumnsHeaderStatus.COLUMNS_TEXT_UNPRESSED);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen-open event is pushed only on a fresh creation, so a recreation from saved
		// state, such as after a configuration change, does not count the screen again.
		if (savedInstanceState == null) {
			GTMService.getInstance(getApplicationContext()).pushOpenScreenEvent(GTM_PAGE_PATH);
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "TripScreen : enter onCreate");
		// This default gives the switch in onResume a value before any bundle is applied.
		tripCurrentFlagType = TripFlagType.TRIP_FLAG_ALL;
		// When areVinMatching returns false the activity finishes without setting a layout, and
		// none of the views or fields below are initialised.
		if(!areVinMatching()){
			finish();
		}else{
			setContentView(R.layout.activity_trips);
			initHeader();
			// Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey field to
			// false, so the framework treats the device as having no hardware menu key. Any
			// failure, such as the field being absent, is caught; only a warning is logged and
			// creation goes on.
			try {
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			} catch (Exception e) {
				Log.w("MY_PEUGEOT_LOG_TRACE",
						"TripScreen : onCreate");
			}

			// Registering as observer sends tab picks to notifyTabViewChange and edit bar buttons
			// to notifyEditBarViewChange; initTripColumnsAndFlagTabs below sets the tabs'
			// visibility again.
			currentTabManager = (TabsManager) findViewById(R.id.trips_tabs);
			currentTabManager.addTabsViewObserver(this);
			currentTabManager.setVisibility(View.VISIBLE);
			currentEditbarManager = (EditbarManager) findViewById(R.id.edit_trips_bar);
			currentEditbarManager.addEditbarViewObserver(this);
			currentEditbarManager.setVisibility(View.GONE);
			// The headers must be found before initTripColumnsAndFlagTabs runs, because it calls
			// init on each of them.
			dateHeader = (TripColumnsHeaderContainer) findViewById(R.id.date_header);
			unitHeader = (TripColumnsHeaderContainer) findViewById(R.id.unit_header);
			timeHeader = (TripColumnsHeaderContainer) findViewById(R.id.time_header);
			distanceHeader = (TripColumnsHeaderContainer) findViewById(R.id.distance_header);
			ListView lv = (ListView) findViewById(R.id.trips_list);
			// The adapter starts empty; trips only arrive when the service connects and
			// PopulateTripListTask fills it.
			tripAdapter = new TripsAdapter(this, R.layout.trips_list_items_part,
					R.id.day, new ArrayList<TripItem>());
			lv.setAdapter(tripAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					TripItem item = tripAdapter.getItem(position);
					// isLastItem's flag goes to the popup together with the item; it is true only
					// at the end of a date-sorted list.
					notifyTripItemSelected(item, isLastItem(item, tripAdapter, position));
				}
			});

			SmartAppApplication smartAppApplication = (SmartAppApplication) getApplicationContext();
			// A recreated activity restores from its own saved state. A fresh one reuses the
			// bundle that the application keeps, which onSaveInstanceState also updates, and it
			// creates and stores the default bundle only when none exists yet.
			if (savedInstanceState != null) {
				initTripColumnsAndFlagTabs(lv, (TripsAdapter) lv.getAdapter(),
						savedInstanceState);
			} else {
				Bundle bundleColumns = smartAppApplication.getTripsBundle();
				if(bundleColumns == null){
					bundleColumns = getBundleWithDefaultColumnsStates();
					smartAppApplication.setTripsBundle(bundleColumns);
				}
				initTripColumnsAndFlagTabs(lv, tripAdapter,bundleColumns);
			}

			// The unit column shows the label of the consumption unit preference;
			// onServiceConnected sets it again when the service connects.
			unitHeader.getColumnTextView().setText(PrefUtils.getConsumptionUnitAsLabel(this));
	
			// Each header gets both hooks: the click listener keeps the single-selection rule, and
			// the sorting observer delivers the chosen comparator to notifyTripSorting.
			dateHeader.setOnClickListener(tripsColumnsHeaderListener);
			unitHeader.setOnClickListener(tripsColumnsHeaderListener);
			timeHeader.setOnClickListener(tripsColumnsHeaderListener);
			distanceHeader.setOnClickListener(tripsColumnsHeaderListener);
			dateHeader.addObserverTripSorting(this);
			unitHeader.addObserverTripSorting(this);
			timeHeader.addObserverTripSorting(this);
			distanceHeader.addObserverTripSorting(this);
			
			TextView tripTitle1 = (TextView) findViewById(R.id.text_traject1);
			TextView tripTitle2 = (TextView) findViewById(R.id.text_traject2);
			TextView tripTitle3 = (TextView) findViewById(R.id.text_traject3);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// An empty depart value selects the default flag label; otherwise the title joins
			// depart and destination. For example "Paris" and "Lyon" give "Paris-Lyon". The
			// destination is not checked, so an empty one gives "Paris-".
			if (prefs.getString(DEPART_FLAG1, "").equalsIgnoreCase("")) {
				tripTitle1.setText(getResources().getString(
						R.string.label_trip_flag_1));
			} else {
				tripTitle1.setText(prefs.getString(DEPART_FLAG1, "") + "-"
						+ prefs.getString(DESTINATION_FLAG1, ""));
			}
	
			if (prefs.getString(DEPART_FLAG2, "").equalsIgnoreCase("")) {
				tripTitle2.setText(getResources().getString(
						R.string.label_trip_flag_2));
			} else {
				tripTitle2.setText(prefs.getString(DEPART_FLAG2, "") + "-"
						+ prefs.getString(DESTINATION_FLAG2, ""));
			}
	
			if (prefs.getString(DEPART_FLAG3, "").equalsIgnoreCase("")) {
				tripTitle3.setText(getResources().getString(
						R.string.label_trip_flag_3));
			} else {
				tripTitle3.setText(prefs.getString(DEPART_FLAG3, "") + "-"
						+ prefs.getString(DESTINATION_FLAG3, ""));
			}
			Log.d("MY_PEUGEOT_LOG_TRACE", "TripScreen : finish onCreate");
		}
	}

	/**
	 * Init the screen with preference
	 * 
	 * @param lv listview
	 * @param tripAdapter adapter
	 * @param bundle bundle 
	 */
	public final void initTripColumnsAndFlagTabs(ListView lv, TripsAdapter tripAdapter,
			Bundle bundle) {
		Log.d("MY_PEUGEOT_LOG_TRACE",
				"TripScreen : start initTripColumnsAndFlagTabs");
		// Looks up the tab manager again and marks it with PAGE_CALL_NUMBER (1) as its parent
		// screen, then applies the bundle's flag to the adapter filter, the tabs and the edit bar
		// so that all three agree.
		currentTabManager = (TabsManager) findViewById(R.id.trips_tabs);
		currentTabManager.parentScreen = PAGE_CALL_NUMBER;
		tripCurrentFlagType = (TripFlagType) bundle.get(CURRENT_FLAG_TYPE);
		tripAdapter.setFlagTypeFilter(tripCurrentFlagType);
		currentTabManager.setVisibility(View.GONE);
		currentTabManager.selectSpecificFlag(tripCurrentFlagType);
		currentEditbarManager.selectSpecificFlag(tripCurrentFlagType);

		// Each header gets its type and its saved status and arrow state; the sort below reads
		// these back through the header getters.
		dateHeader.init(TripHeaderType.DATE_HEADER,
				(TripsColumnsHeaderStatus) bundle.get(DATE_ACTIVATED),
				(TripsColumnsArrowsStatus) bundle.get(DATE_SORTING_ORDER));
		unitHeader.init(TripHeaderType.UNIT_HEADER,
				(TripsColumnsHeaderStatus) bundle.get(UNIT_ACTIVATED),
				(TripsColumnsArrowsStatus) bundle.get(UNIT_SORTING_ORDER));
		timeHeader.init(TripHeaderType.TIME_HEADER,
				(TripsColumnsHeaderStatus) bundle.get(TIME_ACTIVATED),
				(TripsColumnsArrowsStatus) bundle.get(TIME_SORTING_ORDER));
		distanceHeader.init(TripHeaderType.DISTANCE_HEADER,
				(TripsColumnsHeaderStatus) bundle.get(DISTANCE_ACTIVATED),
				(TripsColumnsArrowsStatus) bundle.get(DISTANCE_SORTING_ORDER));

		// Headers are checked in the order date, unit, time. When none of those is pressed,
		// distance is used whatever its own status. Within the chosen header,
		// COLUMNS_ARROWS_PRESSED_UP selects the plain comparator and any other arrow state selects
		// the REVERSE one. With the default bundle, date is pressed with PRESSED_DOWN, which gives
		// DATE_COMPARATOR_REVERSE.
		if (dateHeader.getStatus() == TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED) {
			if (dateHeader.getColumnArrowStatus() == TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_UP) {
				tripAdapter.sort(TripComparator.DATE_COMPARATOR);
			} else {
				tripAdapter.sort(TripComparator.DATE_COMPARATOR_REVERSE);
			}
		} else if (unitHeader.getStatus() == TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED) {
			// Same key as the column header's own sort: volume over distance for l/100 km.
			boolean volumeOverDistance = PrefUtils.getConsumptionUnit(this).equals(getString(R.string.unit_international));
			// volumeOverDistance is true only when the consumption unit preference equals the
			// unit_international string; it picks which comparator family the unit column sorts
			// with.
			if (unitHeader.getColumnArrowStatus() == TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_UP) {
				tripAdapter.sort(volumeOverDistance ? TripComparator.VOLUME_OVER_DISTANCE_COMPARATOR : TripComparator.DISTANCE_OVER_VOLUME_COMPARATOR);
			} else {
				tripAdapter
						.sort(volumeOverDistance ? TripComparator.VOLUME_OVER_DISTANCE_COMPARATOR_REVERSE : TripComparator.DISTANCE_OVER_VOLUME_COMPARATOR_REVERSE);
			}
		} else if (timeHeader.getStatus() == TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED) {
			if (timeHeader.getColumnArrowStatus() == TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_UP) {
				tripAdapter.sort(TripComparator.TIME_COMPARATOR);
			} else {
				tripAdapter.sort(TripComparator.TIME_COMPARATOR_REVERSE);
			}
		} else {
			if (distanceHeader.getColumnArrowStatus() == TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_UP) {
				tripAdapter.sort(TripComparator.DISTANCE_COMPARATOR);
			} else {
				tripAdapter.sort(TripComparator.DISTANCE_COMPARATOR_REVERSE);
			}
		}
		// Running the filter with an empty string reapplies the adapter's flag filter to the
		// freshly sorted data before the list is told to redraw.
		tripAdapter.getFilter().filter("");
		tripAdapter.notifyDataSetChanged();
		Log.d("MY_PEUGEOT_LOG_TRACE",
				"TripScreen : finish initTripColumnsAndFlagTabs");
	}

	@Override
	protected final void onStart() {
		super.onStart();
		Log.i("MY_PEUGEOT_LOG_TRACE", "ServiceScreen : Enter onStart");
		// Bind SMARTAPP Service to this activity
		Intent serviceIntent = new Intent(this, SmartAppService.class);
		// With flags 0 (no BIND_AUTO_CREATE), this bind does not create the service.
		// onServiceConnected only arrives once SmartAppService is running, so until then
		// smartAppService stays null and the list stays empty. The binding holds from here,
		// connected or not, until onStop ends it.
		isBound = bindService(serviceIntent, smartAppServiceConnection, 0);
		Log.d("MY_PEUGEOT_LOG_TRACE", "ServiceScreen : End onStart");
	}

	@Override
	protected final void onStop() {
		// Unbind SMARTAPP Service to this activity
		if (isBound) {
			// Open popups are closed only when the service is connected, since the call goes
			// through the service.
			if (smartAppService != null) {
				smartAppService.dismissAllPopUp();
			}
			// unbindService throws IllegalArgumentException for a connection that is not bound;
			// the isBound guard and its reset keep a failed bind or a repeated stop from reaching
			// it.
			unbindService(smartAppServiceConnection);
			isBound = false;
		}
		super.onStop();
	}

	/**
	 * Create the menu, for the moment nothing..
	*/
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is displayed.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("MY_PEUGEOT_LOG_TRACE", "onResume : Start");
		TextView tripTitle1 = (TextView) findViewById(R.id.text_traject1);
		TextView tripTitle2 = (TextView) findViewById(R.id.text_traject2);
		TextView tripTitle3 = (TextView) findViewById(R.id.text_traject3);
		TextView titleTxt = (TextView) findViewById(R.id.trips_bar_title_txt);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String appConfig = getString(R.string.app_config);
		// The titles are rebuilt on every resume from preferences read at that moment, so label
		// values changed while this screen was in the background appear on return. TRIP_FLAG_ALL
		// falls to default and leaves both the bar title and the tab labels as they were.
		switch (tripCurrentFlagType) {
		case TRIP_FLAG_1:
			if (prefs.getString(DEPART_FLAG1, "").equalsIgnoreCase("")) {
				titleTxt.setText(getResources().getString(
						R.string.label_trip_flag_1));
				tripTitle1.setText(getResources().getString(
						R.string.label_trip_flag_1));
			} else {
				titleTxt.setText(prefs.getString(DEPART_FLAG1, "") + "-"
						+ prefs.getString(DESTINATION_FLAG1, ""));
				tripTitle1.setText(prefs.getString(DEPART_FLAG1, "") + "-"
						+ prefs.getString(DESTINATION_FLAG1, ""));
			}
			// The flag icon is swapped only when the app_config resource equals the literal
			// checked here, ignoring case; any other configuration keeps its icon.
			if (appConfig.equalsIgnoreCase("Peugeot")) {
				ImageView flagIconX = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
				flagIconX.setBackgroundResource(R.drawable.trip_flag_1);
			}
			break;
		case TRIP_FLAG_2:
			if (prefs.getString(DEPART_FLAG2, "").equalsIgnoreCase("")) {
				titleTxt.setText(getResources().getString(
						R.string.label_trip_flag_2));
				tripTitle2.setText(getResources().getString(
						R.string.label_trip_flag_2));
			} else {
				titleTxt.setText(prefs.getString(DEPART_FLAG2, "") + "-"
						+ prefs.getString(DESTINATION_FLAG2, ""));
				tripTitle2.setText(prefs.getString(DEPART_FLAG2, "") + "-"
						+ prefs.getString(DESTINATION_FLAG2, ""));
			}
			if (appConfig.equalsIgnoreCase("Peugeot")) {
				ImageView flagIconX = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
				flagIconX.setBackgroundResource(R.drawable.trip_flag_2);
			}
			break;
		case TRIP_FLAG_3:
			if (prefs.getString(DEPART_FLAG3, "").equalsIgnoreCase("")) {
				titleTxt.setText(getResources().getString(
						R.string.label_trip_flag_3));
				tripTitle3.setText(getResources().getString(
						R.string.label_trip_flag_3));
			} else {
				titleTxt.setText(prefs.getString(DEPART_FLAG3, "") + "-"
						+ prefs.getString(DESTINATION_FLAG3, ""));
				tripTitle3.setText(prefs.getString(DEPART_FLAG3, "") + "-"
						+ prefs.getString(DESTINATION_FLAG3, ""));
			}
			if (appConfig.equalsIgnoreCase("Peugeot")) {
				ImageView flagIconX = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
				flagIconX.setBackgroundResource(R.drawable.trip_flag_3);
			}
			break;
		default:
			break;
		}

		((NavigationBar) findViewById(R.id.navigation_bar))
				.setActiveButton(NavigationBar.TRIPS_INDEX);

		// Before the service has bound, this check is skipped; onServiceConnected shows the
		// connected state then instead.
		if (smartAppService != null && smartAppService.isConnectedToSMEG()) {
			showConnected();
		}
	}

	/**
	 * Called when the user asks to sort trips
	 */
	@Override
	public final void notifyTripSorting(final Comparator<TripItem> tripComparator) {
		// Sorting and the redraw are posted to the UI thread, where list adapter changes must
		// happen, whatever thread the header notifies from; the instanceof check skips the work if
		// the list holds another adapter.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListView lv = (ListView) findViewById(R.id.trips_list);
				ListAdapter la = lv.getAdapter();
				if (la instanceof TripsAdapter) {
					((TripsAdapter) la).sort(tripComparator);
					((TripsAdapter) la).notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Called when the user asks to see only specific trips type
	 */
	@Override
	public final void notifyTabViewChange(final TripFlagType tripFlagType) {
		// The field is updated at once on the calling thread, while the filter and title changes
		// run later on the UI thread.
		tripCurrentFlagType = tripFlagType;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				ListView lv = (ListView) findViewById(R.id.trips_list);
				TripsAdapter tripAdapter = (TripsAdapter) lv.getAdapter();
				tripAdapter.setFlagTypeFilter(tripFlagType);
				Log.d("MY_PEUGEOT_LOG_TRACE", "TripScreen : getFilter().filter notifyTabViewChange");
				tripAdapter.getFilter().filter("");
				tripAdapter.notifyDataSetChanged();
				
				String appConfig = getString(R.string.app_config);
				TextView titleTxt = (TextView) findViewById(R.id.trips_bar_title_txt);
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				switch (tripFlagType) {
				case TRIP_FLAG_1:
					if (prefs.getString(DEPART_FLAG1, "")
							.equalsIgnoreCase("")) {
						titleTxt.setText(getResources().getString(
								R.string.label_trip_flag_1));
					} else {
						titleTxt.setText(prefs.getString(DEPART_FLAG1, "")
								+ "-"
								+ prefs.getString(DESTINATION_FLAG1, ""));
					}
					if (appConfig.equalsIgnoreCase("Peugeot")) {
						ImageView flagIconX = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
						flagIconX
								.setBackgroundResource(R.drawable.trip_flag_1);
					}
					break;
				case TRIP_FLAG_2:
					if (prefs.getString(DEPART_FLAG2, "")
							.equalsIgnoreCase("")) {
						titleTxt.setText(getResources().getString(
								R.string.label_trip_flag_2));
					} else {
						titleTxt.setText(prefs.getString(DEPART_FLAG2, "")
								+ "-"
								+ prefs.getString(DESTINATION_FLAG2, ""));
					}
					if (appConfig.equalsIgnoreCase("Peugeot")) {
						ImageView flagIconX = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
						flagIconX
								.setBackgroundResource(R.drawable.trip_flag_2);
					}
					break;
				case TRIP_FLAG_3:
					if (prefs.getString(DEPART_FLAG3, "")
							.equalsIgnoreCase("")) {
						titleTxt.setText(getResources().getString(
								R.string.label_trip_flag_3));
					} else {
						titleTxt.setText(prefs.getString(DEPART_FLAG3, "")
								+ "-"
								+ prefs.getString(DESTINATION_FLAG3, ""));
					}
					if (appConfig.equalsIgnoreCase("Peugeot")) {
						ImageView flagIconX = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
						flagIconX
								.setBackgroundResource(R.drawable.trip_flag_3);
					}
					break;
				default:
					break;
				}
				// Choosing a flag replaces the tabs with the edit bar and syncs the edit bar's
				// selected flag with the tab choice.
				currentEditbarManager.setVisibility(View.VISIBLE);
				currentTabManager.setVisibility(View.GONE);
				currentEditbarManager.selectSpecificFlag(tripFlagType);
			}
		});

	}

	@Override
	public void notifyEditBarViewChange(int changeType) {
		switch (changeType) {
		case EditbarManager.BACK_BUTTON_PRESSED:
			// Back resets the flag to TRIP_FLAG_ALL in this field, the tabs, the edit bar and the
			// adapter filter, then refilters, so all of them agree again.
			tripCurrentFlagType = TripFlagType.TRIP_FLAG_ALL;
			currentTabManager.selectSpecificFlag(TripFlagType.TRIP_FLAG_ALL);
			currentEditbarManager
					.selectSpecificFlag(TripFlagType.TRIP_FLAG_ALL);
			tripAdapter.setFlagTypeFilter(TripFlagType.TRIP_FLAG_ALL);
			tripAdapter.getFilter().filter("");
			tripAdapter.notifyDataSetChanged();
			break;
		case EditbarManager.EDIT_BUTTON_PRESSED:
			// The current flag goes along as a Serializable extra under "TRIP_CURRENT_FLAG_TYPE".
			Intent intent = new Intent(this, EditFavoriteTripLabelActivity.class);
			intent.putExtra("TRIP_CURRENT_FLAG_TYPE", tripCurrentFlagType);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Called when the user clicked on a particular trip.
	 */
	@Override
	public final void notifyTripItemSelected(final TripItem tripItemSelected,
			final boolean isLastTrip) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListView lv = (ListView) findViewById(R.id.trips_list);
				ListAdapter la = lv.getAdapter();
				if (la instanceof TripsAdapter) {
					// The popup gets the adapter's current sort mode and flag filter. Its own tab
					// manager also reports to this activity, so a tab chosen in the popup reaches
					// notifyTabViewChange like a main tab, and popup answers come back through the
					// popup observer methods below.
					Comparator<? super TripItem> currentSortingMode = ((TripsAdapter) la)
							.getCurrentSortingMode();
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View popupView = inflater.inflate(R.layout.trip_screen,
							null, false);
					TabsManager popupTabManager = (TabsManager) popupView
							.findViewById(R.id.popupTabManager);
					popupTabManager.addTabsViewObserver(TripsScreen.this);

					TripPopupWindow pw = new TripPopupWindow(popupView,
							tripItemSelected, currentSortingMode,
							((TripsAdapter) la).getFlagTypeFilter(),isLastTrip);
					pw.addPopupObserver(TripsScreen.this);
					pw.show();
				}
			}
		});
	}

	@Override
	public final void notifyFlagChange(TripItem tripConcerned,
			TripFlagType newTripFlagType) {
		// With no connected service nothing changes, not even the adapter; otherwise the flag
		// changes in the list first and the item is then sent to the service.
		if (smartAppService != null) {
			ListView lv = (ListView) findViewById(R.id.trips_list);
			TripsAdapter tripAdapter = (TripsAdapter) lv.getAdapter();
			tripAdapter.changeTripItemFlag(tripConcerned, newTripFlagType);
			smartAppService.updateTripItem(tripConcerned);
		}
	}

	@Override
	public final void notifyMergeTripWithNextOneConfirmation(
			TripItem tripConcerned) {
		// As with flag changes, the merge happens only while the service is connected; the adapter
		// merges the trip with its next one, then the concerned item is sent to the service.
		if (smartAppService != null) {
			ListView lv = (ListView) findViewById(R.id.trips_list);
			TripsAdapter tripAdapter = (TripsAdapter) lv.getAdapter();
			tripAdapter.mergeTripWithNextOne(tripConcerned);
			smartAppService.updateTripItem(tripConcerned);
		}
	}

	@Override
	public final void notifySuppressTripConfirmation(
			final TripItem tripConcerned) {
		// This only removes the trip from the list; deletion on the service side happens in
		// notifyTripSuppressed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListView lv = (ListView) findViewById(R.id.trips_list);
				TripsAdapter tripAdapter = (TripsAdapter) lv.getAdapter();
				tripAdapter.remove(tripConcerned);
			}
		});

	}

	@Override
	public final void notifyTripSuppressed(TripItem tripItemRemoved) {
		if (smartAppService != null) {
			smartAppService.deleteTrip(tripItemRemoved);
		}
	}

	@Override
	protected void onNewTripReceived(final TripItem newTripItem) {
		ListView lv = (ListView) findViewById(R.id.trips_list);
		TripsAdapter tripAdapter = (TripsAdapter) lv.getAdapter();
		// After the trip is added, running the filter again applies the current flag filter to it
		// as well.
		tripAdapter.add(newTripItem);
		tripAdapter.getFilter().filter("");
	}

	/**
	 * Save instance state of this activity
	 * 
	 * @param outState
	 */
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		ListView lv = (ListView) findViewById(R.id.trips_list);
		TripsAdapter tripAdapter = (TripsAdapter) lv.getAdapter();
		// outState is cleared so it holds only this screen's entries, then the same object is
		// handed to the application for later fresh launches; super runs last, so the framework's
		// own entries also go into the bundle object the application now holds.
		outState.clear();
		outState.putSerializable(DATE_ACTIVATED, dateHeader.getStatus());
		outState.putSerializable(DATE_SORTING_ORDER,
				dateHeader.getColumnArrowStatus());
		outState.putSerializable(UNIT_ACTIVATED, unitHeader.getStatus());
		outState.putSerializable(UNIT_SORTING_ORDER,
				unitHeader.getColumnArrowStatus());
		outState.putSerializable(TIME_ACTIVATED, timeHeader.getStatus());
		outState.putSerializable(TIME_SORTING_ORDER,
				timeHeader.getColumnArrowStatus());
		outState.putSerializable(DISTANCE_ACTIVATED, distanceHeader.getStatus());
		outState.putSerializable(DISTANCE_SORTING_ORDER,
				distanceHeader.getColumnArrowStatus());
		outState.putSerializable(CURRENT_FLAG_TYPE,
				tripAdapter.getFlagTypeFilter());
		SmartAppApplication smartAppApplication = (SmartAppApplication) getApplicationContext();
		smartAppApplication.setTripsBundle(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Defaults: date pressed with arrow PRESSED_DOWN, the other three unpressed with
	 * UNPRESSED_DOWN, and flag TRIP_FLAG_ALL; initTripColumnsAndFlagTabs turns this into a
	 * DATE_COMPARATOR_REVERSE sort of all trips.
	 */
	private Bundle getBundleWithDefaultColumnsStates() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(DATE_ACTIVATED,
				TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED);
		bundle.putSerializable(DATE_SORTING_ORDER,
				TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_DOWN);
		bundle.putSerializable(UNIT_ACTIVATED,
				TripsColumnsHeaderStatus.COLUMNS_TEXT_UNPRESSED);
		bundle.putSerializable(UNIT_SORTING_ORDER,
				TripsColumnsArrowsStatus.COLUMNS_ARROWS_UNPRESSED_DOWN);
		bundle.putSerializable(TIME_ACTIVATED,
				TripsColumnsHeaderStatus.COLUMNS_TEXT_UNPRESSED);
		bundle.putSerializable(TIME_SORTING_ORDER,
				TripsColumnsArrowsStatus.COLUMNS_ARROWS_UNPRESSED_DOWN);
		bundle.putSerializable(DISTANCE_ACTIVATED,
				TripsColumnsHeaderStatus.COLUMNS_TEXT_UNPRESSED);
		bundle.putSerializable(DISTANCE_SORTING_ORDER,
				TripsColumnsArrowsStatus.COLUMNS_ARROWS_UNPRESSED_DOWN);
		bundle.putSerializable(CURRENT_FLAG_TYPE, TripFlagType.TRIP_FLAG_ALL);
		return bundle;
	}

	/**
	 * Loads every trip from the service on a background thread, then replaces the adapter's
	 * contents on the UI thread; onServiceConnected starts one on each connection.
	 */
	private class PopulateTripListTask extends
			AsyncTask<Void, Void, ArrayList<TripItem>> {
		private ListView lv;

		public PopulateTripListTask(ListView tripListView) {
			lv = tripListView;
		}

		@Override
		protected ArrayList<TripItem> doInBackground(Void... params) {
			ArrayList<TripItem> result = null;
			// The service field is read on the worker thread; if it is null the result stays null
			// and is still passed to onPostExecute.
			if (smartAppService != null) {
				result = smartAppService.getAllTripItems(true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<TripItem> result) {
			Log.d("MY_PEUGEOT_LOG_TRACE",
					"SmartAppService : Enter onPostExecute PopulateTripListTask");
			TripsAdapter tripAdapter = (TripsAdapter) lv.getAdapter();
			// The adapter is cleared before the load is added, so a second connection replaces the
			// list instead of adding the trips twice.
			tripAdapter.clear();
			tripAdapter.addAllTrips(result);
			// Registering here, once the load is done, sends the adapter's item callbacks to this
			// activity's notify methods.
			tripAdapter.addTripItemSelectedObserver(TripsScreen.this);
			Log.d("MY_PEUGEOT_LOG_TRACE", "TripScreen : getFilter().filter onserviceConnected");
			tripAdapter.getFilter().filter("");
			tripAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	private ServiceConnection smartAppServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			Log.d("MY_PEUGEOT_LOG_TRACE",
					"ServiceScreen : Enter onServiceConnected");
			// Bound to SmartAppService: cast the IBinder and get the
			// service instance
			SmartAppService.LocalBinder binder = (SmartAppService.LocalBinder) service;
			// isBound is set by onStart's bind and cleared in onStop. onServiceDisconnected
			// keeps the reference.
			smartAppService = binder.getService();

			// Each connection refreshes the connected indicator, reloads the whole list and sets
			// the unit label again, which picks up a consumption unit change made since onCreate.
			if (smartAppService != null) {
				if (smartAppService.isConnectedToSMEG()) {
					showConnected();
				}
				ListView lv = (ListView) findViewById(R.id.trips_list);
				new PopulateTripListTask(lv).execute();
				TripsColumnsHeaderTextView unitTextView = unitHeader.getColumnTextView();
				unitTextView.setText(PrefUtils.getConsumptionUnitAsLabel(unitTextView.getContext()));
				unitTextView.invalidate();
			}
			Log.d("MY_PEUGEOT_LOG_TRACE",
					"ServiceScreen : Finish onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The binding stays until onStop unbinds: the service connects again when it runs.
		}
	};

	/**
	 * Reads the static DATE_COMPARATOR_STATE. With DATE_COMPARATOR the last position is the last
	 * trip, and with DATE_COMPARATOR_REVERSE position 0 is. When the state is null or any other
	 * comparator the result is false. Example: with 5 trips sorted by DATE_COMPARATOR, only
	 * position 4 gives true.
	 */
	private boolean isLastItem(TripItem item, TripsAdapter adapter, int position) {
		boolean isLastTrip = false;
		if (TripComparator.DATE_COMPARATOR_STATE != null) {
			if (TripComparator.DATE_COMPARATOR_STATE == TripComparator.DATE_COMPARATOR) {
				isLastTrip = (position == adapter.getCount() - 1);
			} else if (TripComparator.DATE_COMPARATOR_STATE 
			== TripComparator.DATE_COMPARATOR_REVERSE){
				isLastTrip = (position==0);
			}
		} 
		return isLastTrip;
	}
}
