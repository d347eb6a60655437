package com.peldeto.sa.statistics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldeto.sa.BaseActivity;
import com.peldeto.sa.ConnectedModeObserverInterface;
import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppApplication;
import com.peldeto.sa.SmartAppPopupInterface;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.edit.trips.bar.EditBarViewObserverInterface;
import com.peldeto.sa.edit.trips.bar.EditbarManager;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.settings.Settings;
import com.peldeto.sa.tabs.TabsManager;
import com.peldeto.sa.tabs.TabsViewObserverInterface;
import com.peldeto.sa.trips.EditFavoriteTripLabelActivity;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.ui.view.NavigationBar;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class StatisticsScreen extends BaseActivity implements TabsViewObserverInterface, GraphViewObserverInterface, ConnectedModeObserverInterface, EditBarViewObserverInterface {

	public static final String GTM_PAGE_PATH = "/statistique";

	/**
	 * A graph is composed of 10 points.
	 */
	public static final int DEFAULT_INTERVAL_NUMBER 		= 10;
	/**
	 * the default for a week is 7 days per week
	 */
	private static final int DEFAULT_INTERVAL_NUMBER_FOR_A_WEEK = 7;
	
	/**
	 * Days per graph point for each period: 10 points × 3 days span 30 days, 10 × 36 span 360.
	 */
	public static final int ONE_MONTH_UNIT = 3;
	public static final int THREE_MONTH_UNIT = 9;
	public static final int SIX_MONTH_UNIT = 18;
	public static final int ONE_YEAR_UNIT = 36;

	public static final int PAGE_CALL_NUMBER = 3;

	/**
	 * Number of seconds covered by each period, current day excluded
	 */
	public static final int ONE_WEEK_LESS_CURRENT_PERIOD = 518400;
	/**
	 * 30, 90, 180 and 365 days of 86400 seconds; the week value is 6 days.
	 */
	public static final int ONE_MONTH_LESS_CURRENT_PERIOD = 2592000;
	public static final int THREE_MONTH_LESS_CURRENT_PERIOD = 7776000;
	public static final int SIX_MONTH_LESS_CURRENT_PERIOD = 15552000;
	public static final int ONE_YEAR_LESS_CURRENT_PERIOD = 31536000;

	/**
	 * Number of days in one week.
	 */
	private static final int ONE_WEEK = 7;
	/**
	 * Number of days in one month
	 */
	private static final int ONE_MONTH = 30;
	/**
	 * Number of days in 3 months
	 */
	private static final int THREE_MONTH = 90;
	/**
	 * Number of days in 6 months
	 */
	private static final int SIX_MONTH = 180;
	/**
	 * Number of days in one year
	 */
	private static final int ONE_YEAR = 365;
	
	public static final String DEPART_FLAG1 = "depart_flag1";
	public static final String DEPART_FLAG2 = "depart_flag2";
	public static final String DEPART_FLAG3 = "depart_flag3";
	public static final String DESTINATION_FLAG1 = "destination_flag1";
	public static final String DESTINATION_FLAG2 = "destination_flag2";
	public static final String DESTINATION_FLAG3 = "destination_flag3";
	
	
/**
 * GraphPopupWindow associated to the button.
 */
	private GraphPopupWindow graphPopup;
	
	private StatisticPeriod currentPeriod;
	
	private TripFlagType currentTripFlagType;
	
	private TabsManager currentTabManager;

	private EditbarManager currentEditbarManager;
	
	private boolean isBound = false;
	/**
	 * Service object to communicate with service
	 */
	private SmartAppService smartAppService;

/**
 * Listener used to notify the the user click on an element on the popup list.
 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			String[] graphPeriods = getResources().getStringArray(R.array.graph_periods);
			String periodConcerned = (String) parent.getItemAtPosition(position);
			// Matching is by label text, so graph_periods must be ordered by
			// StatisticPeriod.getValue(). Any label not matched selects MORE_THAN_ONE_YEAR.
			if(periodConcerned.equals(graphPeriods[StatisticPeriod.WEEK.getValue()])){
				currentPeriod = StatisticPeriod.WEEK;
			} else if(periodConcerned.equals(graphPeriods[StatisticPeriod.ONE_MONTH.getValue()])){
				currentPeriod = StatisticPeriod.ONE_MONTH;
			}else if(periodConcerned.equals(graphPeriods[StatisticPeriod.THREE_MONTH.getValue()])){
				currentPeriod = StatisticPeriod.THREE_MONTH;	
			}else if(periodConcerned.equals(graphPeriods[StatisticPeriod.SIX_MONTH.getValue()])){
				currentPeriod = StatisticPeriod.SIX_MONTH;
			}else if(periodConcerned.equals(graphPeriods[StatisticPeriod.ONE_YEAR.getValue()])){
				currentPeriod = StatisticPeriod.ONE_YEAR;
			} else {
				currentPeriod = StatisticPeriod.MORE_THAN_ONE_YEAR;
			}
			//update text view
			TextView statisticsButtonText = (TextView) findViewById(R.id.statistic_button_text);
			((SmartAppApplication) getApplicationContext()).setStatsPeriod(currentPeriod);
			StatisticsScreen.updateStatisticPeriodButton(StatisticsScreen.this, statisticsButtonText, currentPeriod);
			//dismiss popup window
			graphPopup.dismiss();
			//update graph
			if(smartAppService != null){
				updateGraphRequest(currentPeriod);
			}
		}

	};
	/**
	 * Listener used to show the popup user choice of period.
	 */
	private View.OnClickListener onClickButtonListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			graphPopup.show();
		}

	};

	/**
	 * Update the statistics period button on top of the graph 
	 * @param currentContext is the current activity
	 * @param statisticsButtonText object to update according to period
	 * @param periodConcerned current period concerned
	 */
	public static void updateStatisticPeriodButton(final Context currentContext,
			TextView statisticsButtonText, final StatisticPeriod periodConcerned) {
		String[] graphPeriods = currentContext.getResources().getStringArray(R.array.graph_periods);
		// getValue() must be a valid index into graph_periods.
		statisticsButtonText.setText(graphPeriods[periodConcerned.getValue()]);
	}

	/**
	 * Method used to ask to the service to update the graph.
	 * @param periodConcerned to update graph.
	 */
	private void updateGraphRequest(final StatisticPeriod periodConcerned) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// Seconds in local wall-clock time: the zone offset is added to the UTC millis, and the
		// midnight bound below is built the same way.
		final long currentDate = (calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis()))/Utils.MILLISECOND_CONVERSION;
		//get calendar in order to have 00h00m00/00 AM/PM Date
		Calendar date = Calendar.getInstance(TimeZone.getDefault());
		// HOUR_OF_DAY, HOUR and AM_PM are all cleared so the result is midnight whichever fields
		// the calendar resolves from.
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.HOUR, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		date.set(Calendar.AM_PM, 0);
		//update Date
		final long currentDateMidNight = (date.getTimeInMillis() +
				calendar.getTimeZone().getOffset(calendar.getTimeInMillis()))/Utils.MILLISECOND_CONVERSION;

		// Callers must ensure smartAppService is set; every branch below calls it.
		ArrayList<TripItem> tripFiltered = new ArrayList<TripItem>();

		SparseArray<ArrayList<PointF>> tripConsumptionSplitted = new SparseArray<ArrayList<PointF>>();


		int nbPoints = 0;
		int rangeUnit = 0;

		// range units are expressed in seconds (86400 seconds per day)
		switch (periodConcerned) {
		case WEEK:
			nbPoints = DEFAULT_INTERVAL_NUMBER_FOR_A_WEEK;
			// Seven daily points; the fetch starts 6 days before today's midnight (518400 = 6 ×
			// 86400), so today makes the seventh day.
			rangeUnit = Utils.ONE_DAY_IN_SECOND;
			//get trips of the last week
			tripFiltered = smartAppService.getTrips(currentTripFlagType, 
					currentDateMidNight-ONE_WEEK_LESS_CURRENT_PERIOD, 
					currentDate);
			break;
		case ONE_MONTH:
			nbPoints = DEFAULT_INTERVAL_NUMBER;
			// Ten points of 3 days, fetched from 30 days before today's midnight.
			rangeUnit = ONE_MONTH_UNIT * Utils.ONE_DAY_IN_SECOND;
			//get trips of the last month
			tripFiltered = smartAppService.getTrips(currentTripFlagType, 
					currentDateMidNight-ONE_MONTH_LESS_CURRENT_PERIOD, 
					currentDate);
			break;
		case THREE_MONTH:
			nbPoints = DEFAULT_INTERVAL_NUMBER;
			rangeUnit = THREE_MONTH_UNIT * Utils.ONE_DAY_IN_SECOND;
			//get trips of the last 3 months
			tripFiltered = smartAppService.getTrips(currentTripFlagType, 
					currentDateMidNight-THREE_MONTH_LESS_CURRENT_PERIOD, 
					currentDate);
			break;
		case SIX_MONTH:
			nbPoints = DEFAULT_INTERVAL_NUMBER;
			rangeUnit = SIX_MONTH_UNIT * Utils.ONE_DAY_IN_SECOND;
			//get trips of the last 6 months
			tripFiltered = smartAppService.getTrips(currentTripFlagType, 
					currentDateMidNight-SIX_MONTH_LESS_CURRENT_PERIOD, 
					currentDate);
			break;
		case ONE_YEAR:
			nbPoints = DEFAULT_INTERVAL_NUMBER;
			rangeUnit = ONE_YEAR_UNIT * Utils.ONE_DAY_IN_SECOND;
			//get trips of the last year
			tripFiltered = smartAppService.getTrips(currentTripFlagType, 
					currentDateMidNight-ONE_YEAR_LESS_CURRENT_PERIOD, 
					currentDate);
			break;
		case MORE_THAN_ONE_YEAR:
			Object objects[] = manageMoreThanOneYearOption(currentDate);
			nbPoints = (int) objects[0];
			rangeUnit = (int) objects[1];
			if(objects[2] instanceof ArrayList<?>){
				tripFiltered = (ArrayList<TripItem>) objects[2];
			}
			break;
		default:
			nbPoints = ONE_WEEK;
			rangeUnit = Utils.ONE_DAY_IN_SECOND;
			//get trips of the last week
			tripFiltered = smartAppService.getTrips(currentTripFlagType, 
					currentDateMidNight-ONE_WEEK_LESS_CURRENT_PERIOD, 
					currentDate);
			break;
		}

		// Buckets, graduations and averages all use nbPoints, so the graph gets as many values as
		// labels.
		tripConsumptionSplitted = buildPointCollection(tripFiltered,currentDateMidNight,rangeUnit,nbPoints);
		//calculate the new graduation
		ArrayList<Long> graphGraduationX = calculateNewGraphGraduationX(currentDateMidNight, rangeUnit,nbPoints);
		//compute the trips and extract values coefficient For points
		ArrayList<Double> averageConsumption = averageTripConsumption(tripConsumptionSplitted);
		//update on no data label and periods tabs
		managedEmptyScreen(tripFiltered.isEmpty());
		//update the graph
		GraphView graphView = (GraphView) findViewById(R.id.Graph);
		graphView.updateGraph(averageConsumption, graphGraduationX);
	}

	/**
	 * Manage the method to apply if user choose more than one year as interval. 
	 * @param currentDate
	 * @return array of Object composed of : [0] the interval, [1] the rangeUnit, [2] the ArrayList<TripItems>
	 */
	private Object[] manageMoreThanOneYearOption(long currentDate) {
		int interval = 0;
		int rangeUnit = 0;
		// All trips up to now for the current flag, with no lower bound.
		ArrayList<TripItem> tripFiltered = smartAppService.getTrips(currentTripFlagType, currentDate);
		// Starts at now, so with no trips the span is zero and interval stays 0 with rangeUnit 0.
		long olderTripDate = currentDate;
		for(TripItem item : tripFiltered){
			if(olderTripDate > item.getDate()){
				olderTripDate = item.getDate();
			}
		}
		// Counts daily steps back to the oldest trip, capped at 10. Example: oldest trip 4.5 days
		// ago gives steps at now, now − 1 day … now − 4 days, so interval = 5.
		interval = defineInterval(currentDate, olderTripDate,Utils.ONE_DAY_IN_SECOND);
		//if the period is inferior to one day, we do not specify anything
		if(interval > 0){
			//if the older trip is between current day and current day less one day
			if(interval == 1){
				// An oldest trip within the last day would give one point; it is widened to two
				// daily points.
				interval = 2;
				rangeUnit = Utils.ONE_DAY_IN_SECOND;
			} else {
				//check number of interval with rangeunit
				if(currentDate - olderTripDate < DEFAULT_INTERVAL_NUMBER*Utils.ONE_DAY_IN_SECOND){
					rangeUnit = Utils.ONE_DAY_IN_SECOND;
				}
				else{
					// interval is 10 here, because the span is at least ten days and
					// defineInterval caps at 10. The cast applies before the division. Example: 45
					// days gives 3888000 / 864000 = 4, plus 1 = 5, so each point covers 5 days.
					rangeUnit = Utils.ONE_DAY_IN_SECOND 
							* ((int) (currentDate-olderTripDate)/ (Utils.ONE_DAY_IN_SECOND*interval) +1);
					// Recounted with the wider unit; the +1 in rangeUnit keeps 10 points enough to
					// reach the oldest trip.
					interval = defineInterval(currentDate, olderTripDate,rangeUnit);
				}
			}
		}
		return new Object[]{interval,rangeUnit,tripFiltered};
	}
	/**
	 * Define the number of interval for the given parameters
	 * @param currentDate current date to start the search of interval
	 * @param olderTripDate older date of a trip
	 * @param rangeunit size of interval
	 * @return number of interval 
	 */
	private int defineInterval(long currentDate, long olderTripDate,int rangeunit) {
		int period=0;
		// Counts steps of rangeunit back from currentDate while still after olderTripDate, capped
		// at DEFAULT_INTERVAL_NUMBER; returns 0 when olderTripDate is not before currentDate.
		for(long currentDateReference = currentDate;
				period<DEFAULT_INTERVAL_NUMBER && currentDateReference>olderTripDate; period++,currentDateReference -= rangeunit);
		return period;
	}
	/**
	 * Manage the screen when the is no data
	 * @param noData
	 */
	private void managedEmptyScreen(boolean noData){
		TextView statisticNoInformation = (TextView) findViewById(R.id.statistic_no_information);
		if(noData){
			statisticNoInformation.setVisibility(View.VISIBLE);
		} else {
			statisticNoInformation.setVisibility(View.GONE);
		}
	}

	/**
	 * This method will calculate and return the new graphGraduation according to the last date at midnight.
	 * @param lastDateMidNight the current day at midnight.
	 * @return a collection of dates, one per interval
	 */
	private ArrayList<Long> calculateNewGraphGraduationX(long lastDateMidNight, int unitRange,int interval)
	{
		ArrayList<Long> newGraphGraduation = new ArrayList<Long>();

		for(int i = 1;i<=interval;i++)
		{
			// Oldest label first; the last equals lastDateMidNight. WEEK: midnight − 6 days up to
			// midnight.
			newGraphGraduation.add(lastDateMidNight-(interval-i)*unitRange);
		}
		return newGraphGraduation;

	}

	/**
	 * Compute for each array the coefficient in the currently selected consumption values.
	 * @param pointCollections
	 * @return the average consumption of each array, -1 for an empty one
	 */
	private ArrayList<Double> averageTripConsumption(SparseArray<ArrayList<PointF>> pointCollections) {
		ArrayList<Double> averageConsumption = new ArrayList<Double>();
		//loop in collection by index
		double consumption;
		double distance;
		int numberOfCollection = pointCollections.size();
		for (int i = 0; i < numberOfCollection; i++) {
			//get consumption and distance sum
			ArrayList<PointF> pointCollection = pointCollections.get(i);
			// A point without trips gets -1, kept apart from any real average.
			if(!pointCollection.isEmpty()){
				consumption = 0;
				distance = 0;
				for (PointF values : pointCollection) {
					consumption += values.x;
					distance += values.y;
				}
				//add value to the list
				averageConsumption.add(Utils.getValueForCurrentConsumptionUnit(consumption, distance, this));
			} else {
				averageConsumption.add((double) -1);
			}
		}
		return averageConsumption;
	}

	private SparseArray<ArrayList<PointF>> buildPointCollection(ArrayList<TripItem> tripFiltered,final long lastDateMidNight, final int rangeUnit, final int interval) {
		// Init needed variables
		SparseArray<ArrayList<PointF>> result = new SparseArray<ArrayList<PointF>>(interval);
		// Every position 0..interval − 1 gets a list, so keys equal indexes and
		// averageTripConsumption can call get(i) for i below size(). An interval of 0 leaves the
		// collection empty.
		for  (int i=0; i<interval; i++)
		{
			result.put(i, new ArrayList<PointF>());
		}
		double sumConsumption = 0;
		double sumDistance = 0;
		int pointPosition;
		// The first bucket starts interval − 1 ranges plus one day before today's midnight, so
		// today closes the last bucket. WEEK example (rangeUnit 86400, interval 7): midnight − 7 ×
		// 86400 + 86400 = midnight − 6 days, the same start used to fetch the trips.
		long minIntervalValue = lastDateMidNight - rangeUnit * interval + Utils.ONE_DAY_IN_SECOND;
		for(TripItem item : tripFiltered)
		{
			// First we search for the corresponding point position in the chart
			if(item.getDate() >= lastDateMidNight - rangeUnit + Utils.ONE_DAY_IN_SECOND) { 
				pointPosition = interval-1 ;								
			}
			else {
				// rangeUnit is 0 only when the more-than-one-year option found no trip older than
				// now; this branch avoids dividing by zero.
				if (rangeUnit!=0)
				{
					// The cast applies to the difference before the division. Integer division
					// truncates toward zero, so a trip less than one rangeUnit before
					// minIntervalValue still gets position 0. ONE_MONTH example: trips are fetched
					// from midnight − 30 days while minIntervalValue is midnight − 29 days, so a
					// trip at midnight − 29.5 days gives −43200 / 259200 = 0.
					pointPosition = (int) (item.getDate() - minIntervalValue ) / rangeUnit;
				}
				else
				{
					pointPosition = interval-1 ;	
				}
			}
			// x holds the volume and y the distance; averageTripConsumption sums them in that
			// order.
			result.get(pointPosition).add(new PointF((float) item.getVolume(), (float) item.getDistance()));
			// These totals cover every filtered trip, whatever its bucket, and feed the tiles
			// below the graph.
			sumConsumption += item.getVolume();
			sumDistance += item.getDistance();
		}

		updateConsumptionAverage(sumConsumption, sumDistance);
		return result;
	}


	/**
	 * This method update the consumption average informations located below the distance information
	 * @param sumConsumption : total volume consumed 
	 * @param sumDistance : total distance driven
	 */
	private void updateConsumptionAverage(double sumConsumption, double sumDistance) {

		TextView labelTotalValue = (TextView) findViewById(R.id.tile_label_total_value);
		TextView labelTotalValueUnit = (TextView) findViewById(R.id.tile_label_total_value_unit);
		// Volume is converted to the selected unit and shown with at most two decimals.
		double currentVolume = Utils.getValueForCurrentVolumeUnit(sumConsumption,this);
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		labelTotalValue.setText(df.format(currentVolume));
		labelTotalValueUnit.setText(PrefUtils.getVolumeUnitAsLabelShort(this));


		TextView labelValueConso = (TextView) findViewById(R.id.tile_value_conso);
		TextView labelUnitConso = (TextView) findViewById(R.id.tile_unit_conso);

		StatisticsHelper.updateConsumptionValues(this, labelValueConso, labelUnitConso, sumConsumption, sumDistance);
	}


	/**
	 * This method currently does nothing.
	 * @param consoLPerCentKm
	 * @param currentPreference
	 */
	public static void getCurrentDistance(int consoLPerCentKm, String currentPreference)
	{
	}


	/**
	 * This method return the current period selected 
	 * @param savedInstanceState
	 * @return the saved period, or WEEK by default
	 */
	public static StatisticPeriod initCurrentPeriod(Bundle savedInstanceState) 
	{
		StatisticPeriod result;
		// deal with bundle if recreation 
		if (savedInstanceState!=null  )
		{			
			// Key "0" is written by onSaveInstanceState.
			if (savedInstanceState.containsKey(Utils.LAST_PERIOD_SELECTED))
			{
				result = (StatisticPeriod)savedInstanceState.get(Utils.LAST_PERIOD_SELECTED);
			}
			else
			{
				result = StatisticPeriod.WEEK;
			}
		}
		else
		{
			result = StatisticPeriod.WEEK;
		}
		return result;
	}	

	public static TripFlagType initCurrentTripFlag(Bundle savedInstanceState)
	{
		TripFlagType result;
		// deal with bundle if recreation 
		if (savedInstanceState!=null  )
		{			
			// Key "1" is written by onSaveInstanceState.
			if (savedInstanceState.containsKey(Utils.LAST_FLAG_SELECTED))
			{
				result = (TripFlagType)savedInstanceState.get(Utils.LAST_FLAG_SELECTED);
			}
			else
			{
				result = TripFlagType.TRIP_FLAG_ALL;
			}
		}
		else
		{
			result = TripFlagType.TRIP_FLAG_ALL;
		}
		return result;
	}

	@Override
	public final void onCreate(final  Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// send open activity event to gtm
		if(savedInstanceState == null){
			GTMService.getInstance(getApplicationContext()).pushOpenScreenEvent(StatisticsScreen.GTM_PAGE_PATH);
		}
		// When the check fails the screen closes without building any view.
		if (areVinMatching()){
			
	        setContentView(R.layout.activity_statistics);
	        initHeader();
	        try
	        {
	            ViewConfiguration config = ViewConfiguration.get(this);
	            // Forcing this hidden flag to false makes the platform report no hardware menu
	            // key. Any failure only logs a warning.
	            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	            if(menuKeyField != null)
	            {
	                menuKeyField.setAccessible(true);
	                menuKeyField.setBoolean(config, false);
	            }
	        }
	        catch (Exception e)
	        {
	        	Log.w("MY_PEUGEOT_LOG_TRACE","ServiceScreen : onCreate");
	        }

			//init tab manager
			currentTabManager = (TabsManager) findViewById(R.id.trips_tabs);
			currentTabManager.parentScreen = PAGE_CALL_NUMBER;
			currentTabManager.addTabsViewObserver(this);
			currentTabManager.setVisibility(View.VISIBLE);

			currentEditbarManager = (EditbarManager) findViewById(R.id.edit_trips_bar);
			currentEditbarManager.addEditbarViewObserver(this);
			currentEditbarManager.setVisibility(View.GONE);

			initPreferencesAccordingLocale();
			//deal with bundles
			SmartAppApplication smartAppApplication = ((SmartAppApplication) getApplicationContext());
			// Restored state wins and is copied to the application so both agree; otherwise the
			// application keeps the last choice.
			if(savedInstanceState != null){
				currentPeriod = StatisticsScreen.initCurrentPeriod(savedInstanceState);
				currentTripFlagType = StatisticsScreen.initCurrentTripFlag(savedInstanceState);
				smartAppApplication.setStatsPeriod(currentPeriod);
				smartAppApplication.setStatsFlagType(currentTripFlagType);
			} else {
				currentPeriod = smartAppApplication.getStatsPeriod();
				currentTripFlagType = smartAppApplication.getStatsFlagType();
			}
			currentTabManager.selectSpecificFlag(currentTripFlagType);

			//init onclick listener on button
			GraphView graphView = (GraphView) findViewById(R.id.Graph);
			graphView.setOnSizeChanged(this);
			//init listener on button
			RelativeLayout statisticsButton = (RelativeLayout) findViewById(R.id.statistics_button);
			statisticsButton.setOnClickListener(onClickButtonListener);
			//update Statistics text button
			TextView statisticsButtonText = (TextView) findViewById(R.id.statistic_button_text);
			updateStatisticPeriodButton(this, statisticsButtonText, currentPeriod);

			//init the popup
			LayoutInflater inflater = (LayoutInflater) 
					getSystemService(LAYOUT_INFLATER_SERVICE);
			final View popupView = inflater.inflate(R.layout.statistics_popup, null,false);
			ListView periodsList = (ListView) popupView.findViewById(R.id.statistic_popup_list);
			String[] graphPeriods = getResources().getStringArray(R.array.graph_periods);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.statistics_popup_item, R.id.statistics_text_item);
			//init list for the popup
			for (String item : graphPeriods)
			{
				adapter.add(item);
			}
			periodsList.setAdapter(adapter);
			//add listeners to the popup
			periodsList.setOnItemClickListener(onItemClickListener);
			graphPopup = new GraphPopupWindow(popupView);
	    	final TextView tripTitle1 = (TextView) findViewById(R.id.text_traject1);
			final TextView tripTitle2 = (TextView) findViewById(R.id.text_traject2);
			final TextView tripTitle3 = (TextView) findViewById(R.id.text_traject3);
			SharedPreferences prefs;
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The departure-destination label is used only when a departure is stored; an empty
			// destination gives "departure-".
			if(!prefs.getString(StatisticsScreen.DEPART_FLAG1, "").equalsIgnoreCase("")){
				tripTitle1.setText(prefs.getString(StatisticsScreen.DEPART_FLAG1, "") + "-" 
			+ prefs.getString(StatisticsScreen.DESTINATION_FLAG1, ""));
			} else {
				tripTitle1.setText(getResources().getString(R.string.label_trip_flag_1));
			}
			if(!prefs.getString(StatisticsScreen.DEPART_FLAG2, "").equalsIgnoreCase("")){
				tripTitle2.setText(prefs.getString(StatisticsScreen.DEPART_FLAG2, "") + "-" 
			+ prefs.getString(StatisticsScreen.DESTINATION_FLAG2, ""));
			} else {
				tripTitle2.setText(getResources().getString(R.string.label_trip_flag_2));
			}
			if(!prefs.getString(StatisticsScreen.DEPART_FLAG3, "").equalsIgnoreCase("")){
				tripTitle3.setText(prefs.getString(StatisticsScreen.DEPART_FLAG3, "") + "-" 
			+ prefs.getString(StatisticsScreen.DESTINATION_FLAG3, ""));
			} else {
				tripTitle3.setText(getResources().getString(R.string.label_trip_flag_3));
			}

		} else {
			finish();
		}
	}

	private void initPreferencesAccordingLocale(){
		
		Settings.changePreferenceValueLanguage(this);
	}


	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		/*
		 * Override the superclass
		 */
		return false;
	}

	@Override
	protected final void onStart() {
		/*
		 * Override the superclass
		 */

		super.onStart();
			Log.i("MY_PEUGEOT_LOG_TRACE", "StatisticsScreen : onStart");
			Intent serviceIntent = new Intent(this, SmartAppService.class);
			// Flag 0 does not create the service: onServiceConnected fires only while it is
			// running. The binding holds from here, connected or not, until onStop ends it.
			isBound = bindService(serviceIntent, smartAppServiceConnection, 0);
			

	}

	/**
	 * Service connection used to say what to do when the service is bound and when the service 
	 * is unbound.
	 */
	private ServiceConnection smartAppServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			
			
			smartAppService = ((SmartAppService.LocalBinder) service).getService();
			if (smartAppService != null) {
				if (smartAppService.isConnectedToSMEG()) {
					showConnected();
				}
				smartAppService.changeConnectedModeSystemObserver(StatisticsScreen.this);
				// The first graph drawing happens here, once the service can supply trips.
				updateGraphRequest(currentPeriod);
				ActivityCompat.invalidateOptionsMenu(StatisticsScreen.this);
			}
		}
		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// The binding stays until onStop unbinds: the service connects again when it runs.
			
		}
	};

	@Override
	protected void onResume() {
		
	    super.onResume();
	    currentTabManager = (TabsManager) findViewById(R.id.trips_tabs);
		currentTabManager.parentScreen = PAGE_CALL_NUMBER;
		currentTabManager.setVisibility(View.GONE);

		currentTabManager.selectSpecificFlag(currentTripFlagType);
		currentEditbarManager.selectSpecificFlag(currentTripFlagType);
		TextView titleTxt = (TextView) findViewById(R.id.trips_bar_title_txt);
		TextView tripTitle1 = (TextView) findViewById(R.id.text_traject1);
		TextView tripTitle2 =  (TextView) findViewById(R.id.text_traject2);
		TextView tripTitle3 = (TextView) findViewById(R.id.text_traject3);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String appConfig = getString(R.string.app_config);
		switch (currentTripFlagType) {
		case TRIP_FLAG_1:
			if(prefs.getString(StatisticsScreen.DEPART_FLAG1, "").equalsIgnoreCase("")){
					titleTxt.setText(getResources().getString(R.string.label_trip_flag_1));
					tripTitle1.setText(getResources().getString(R.string.label_trip_flag_1));
			} else {
					titleTxt.setText((prefs.getString(StatisticsScreen.DEPART_FLAG1, "")) + "-" 
				+ (prefs.getString(StatisticsScreen.DESTINATION_FLAG1, "")));
					tripTitle1.setText((prefs.getString(StatisticsScreen.DEPART_FLAG1, "")) + "-" 
				+ (prefs.getString(StatisticsScreen.DESTINATION_FLAG1, "")));
			}
			if (appConfig.equalsIgnoreCase("Peugeot")) {
				ImageView graphFlagsIcon = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
				graphFlagsIcon.setBackgroundResource(R.drawable.trip_flag_1);
			}
			break;
		case TRIP_FLAG_2:
			if(prefs.getString(StatisticsScreen.DEPART_FLAG2, "").equalsIgnoreCase("")){
					titleTxt.setText(getResources().getString(R.string.label_trip_flag_2));
					tripTitle2.setText(getResources().getString(R.string.label_trip_flag_2));
			} else {
					titleTxt.setText((prefs.getString(StatisticsScreen.DEPART_FLAG2, "")) + "-" 
				+ (prefs.getString(StatisticsScreen.DESTINATION_FLAG2, "")));
					tripTitle2.setText((prefs.getString(StatisticsScreen.DEPART_FLAG2, "")) + "-" 
				+ (prefs.getString(StatisticsScreen.DESTINATION_FLAG2, "")));

			}
			if (appConfig.equalsIgnoreCase("Peugeot")) {
				ImageView graphFlagsIcon = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
				graphFlagsIcon.setBackgroundResource(R.drawable.trip_flag_2);
			}
			break;
		case TRIP_FLAG_3:
			if(prefs.getString(StatisticsScreen.DEPART_FLAG3, "").equalsIgnoreCase("")){
					titleTxt.setText(getResources().getString(R.string.label_trip_flag_3));
					tripTitle3.setText(getResources().getString(R.string.label_trip_flag_3));
			} else {
					titleTxt.setText((prefs.getString(StatisticsScreen.DEPART_FLAG3, "")) + "-" 
				+ (prefs.getString(StatisticsScreen.DESTINATION_FLAG3, "")));
					tripTitle3.setText((prefs.getString(StatisticsScreen.DEPART_FLAG3, "")) + "-" 
				+ (prefs.getString(StatisticsScreen.DESTINATION_FLAG3, "")));

			}
			if (appConfig.equalsIgnoreCase("Peugeot")) {
				ImageView graphFlagsIcon = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
				graphFlagsIcon.setBackgroundResource(R.drawable.trip_flag_3);
			}
			break;
		default:
			break;
		}

		//tell the navigation bar which button is active
		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		navigationBar.setActiveButton(NavigationBar.STATS_INDEX);

		// If service already connected
		if (smartAppService != null) {
			if (smartAppService.isConnectedToSMEG()) {
				showConnected();
			}
		}
	}


	@Override
	public final void notifyTabViewChange(final TripFlagType tripFlagType) {
		// The work touches views, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//set the curent trip to display
				currentTripFlagType = tripFlagType;
				String appConfig = getString(R.string.app_config);
				//modify title
				TextView titleTxt = (TextView) findViewById(R.id.trips_bar_title_txt);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				switch (tripFlagType) {
				case TRIP_FLAG_1:
					if(prefs.getString(StatisticsScreen.DEPART_FLAG1, "").equalsIgnoreCase("")){
						titleTxt.setText(getResources().getString(R.string.label_trip_flag_1));
					} else {
						titleTxt.setText((prefs.getString(StatisticsScreen.DEPART_FLAG1, "")) + "-" 
								+ (prefs.getString(StatisticsScreen.DESTINATION_FLAG1, "")));
					}
					if (appConfig.equalsIgnoreCase("Peugeot")) {
						ImageView graphFlagsIcon = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
						graphFlagsIcon.setBackgroundResource(R.drawable.trip_flag_1);
					}
					break;
				case TRIP_FLAG_2:
					if(prefs.getString(StatisticsScreen.DEPART_FLAG2, "").equalsIgnoreCase("")){
						titleTxt.setText(getResources().getString(R.string.label_trip_flag_2));
					} else {
						titleTxt.setText((prefs.getString(StatisticsScreen.DEPART_FLAG2, "")) + "-" 
								+ (prefs.getString(StatisticsScreen.DESTINATION_FLAG2, "")));
					}
					if (appConfig.equalsIgnoreCase("Peugeot")) {

						ImageView graphFlagsIcon = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
						graphFlagsIcon.setBackgroundResource(R.drawable.trip_flag_2);
					}
					break;
				case TRIP_FLAG_3:
					if(prefs.getString(StatisticsScreen.DEPART_FLAG3, "").equalsIgnoreCase("")){
						titleTxt.setText(getResources().getString(R.string.label_trip_flag_3));
					} else {
						titleTxt.setText((prefs.getString(StatisticsScreen.DEPART_FLAG3, "")) + "-" 
								+ (prefs.getString(StatisticsScreen.DESTINATION_FLAG3, "")));
					}
					if (appConfig.equalsIgnoreCase("Peugeot")) {
						ImageView graphFlagsIcon = (ImageView) findViewById(R.id.trips_tab_flag_x_icon);
						graphFlagsIcon.setBackgroundResource(R.drawable.trip_flag_3);
					}
					break;
				default:
					break;

				}
				//tell the manager to show the edit layout
				currentEditbarManager.setVisibility(View.VISIBLE);
				currentTabManager.setVisibility(View.GONE);
				currentEditbarManager.selectSpecificFlag(tripFlagType);
				//save the current configuration
				((SmartAppApplication) getApplicationContext()).setStatsFlagType(currentTripFlagType);
				//Update the Graph according to the current Trip selected
				if (smartAppService!=null)
				{
					updateGraphRequest(currentPeriod);
				}
			}
		});

	}

	@Override
	public final void notifyGraphSizeChanged() {
		//update the graph 
		if (smartAppService!=null)
		{
			updateGraphRequest(currentPeriod);
		}
	}

	@Override
	protected void onNewTripReceived(TripItem newTripItem) {
		Log.d("MY_PEUGEOT_LOG_TRACE", "StatisticsScreen:onNewTripReceived (broadcast)");
		//update the graph 
		if (smartAppService!=null)
		{
			updateGraphRequest(currentPeriod);
		}
	}

	@Override
	public final void notifyAuthenticationPerformed() {		
	}

	@Override
	public final void notifyActivationStatus(final boolean isActive) {
	}

	@Override
	public final void showPopup(final SmartAppPopupInterface popupInterface) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				popupInterface.show(findViewById(R.id.statistics));
			}
		});
	}


	@Override
	public final void dismissPopup(final SmartAppPopupInterface popup) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				popup.dismiss();
			}
		});
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		/*Here, bundle stands for the saveInstanceState*/
		/*Remove everything from the bundle*/
		/*We do not want the edit bar saved, so we remove it*/
		outState.clear();
		//put the obect that we want to save or restore
		outState.putSerializable(Utils.LAST_FLAG_SELECTED, currentTripFlagType);
		// Keys "0" and "1" are read back by initCurrentPeriod and initCurrentTripFlag.
		outState.putSerializable(Utils.LAST_PERIOD_SELECTED, currentPeriod);
		/*and transfer back to super*/
		super.onSaveInstanceState(outState);

	}


	@Override
	protected final void onStop() {
		// Unbinding a connection that is not bound throws, hence the flag.
		if(isBound){
			unbindService(smartAppServiceConnection);
			isBound = false;
		}
		super.onStop();

	}

	@Override
	public void notifyEditBarViewChange(int changeType) {
		
		switch (changeType) {
		// 0 resets to all trips and redraws; 1 opens the label editor for the current flag.
		case EditbarManager.BACK_BUTTON_PRESSED:
			//set to default type
			SmartAppApplication smartAppApplication = ((SmartAppApplication) getApplicationContext());
			currentTripFlagType = TripFlagType.TRIP_FLAG_ALL;
			smartAppApplication.setStatsFlagType(currentTripFlagType);
			currentTabManager.selectSpecificFlag(currentTripFlagType);
			currentEditbarManager.selectSpecificFlag(currentTripFlagType);
			if (smartAppService!=null)
			{
				updateGraphRequest(currentPeriod);
			}
			break;
		case EditbarManager.EDIT_BUTTON_PRESSED:
			Intent intent = new Intent(this, EditFavoriteTripLabelActivity.class);
			intent.putExtra("TRIP_CURRENT_FLAG_TYPE", currentTripFlagType);
			startActivity(intent);
			break;
		default:
			break;
		}

	}
}
