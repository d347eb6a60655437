/*
 * Feeds a ListView with TripItem rows that can be filtered by flag, sorted, merged and deleted.
 * The adapter keeps two lists: currentItems, the full list it shares with ArrayAdapter, and
 * filteredItems, the rows that are actually counted and shown. getItem and getCount read only
 * filteredItems. TripListFilter rebuilds filteredItems from a snapshot of currentItems using the
 * flag set by setFlagTypeFilter, then re-sorts it with the comparator from the last sort call.
 * remove, clear and addAllTrips change the lists under the adapter's monitor, which is also the
 * lock the filter takes for its snapshot.
 */
package com.peldeto.sa.trips;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class TripsAdapter extends ArrayAdapter<TripItem> implements TripItemInteractionObservableInterface
{

    public static final int MIN_IN_ONE_HOUR = 60;
    
    public static final int PERCENT = 100;

    public static final int MAX_ON_ONE_DIGIT = 10;
    
    /**
     * Full trip list: the same ArrayList object handed to the constructor and to ArrayAdapter. The
     * filter reads from it, and addAllTrips adds only to it.
     */
    private ArrayList<TripItem> currentItems;
    
    /**
     * Visible rows: a copy of the full list at first, then replaced wholesale by each filter
     * result.
     */
    private ArrayList<TripItem> filteredItems;
    
    private Filter filter;
    
    /**
     * Comparator from the last sort call, reapplied after each filter pass; it is null until sort
     * is called.
     */
    private Comparator<? super TripItem> currentTripComparator;
    
    /**
     * Flag the filter matches against; TRIP_FLAG_ALL keeps every trip. It is null until
     * setFlagTypeFilter is called, and it only takes effect on the next filter pass.
     */
    private TripFlagType filterTripFlagType;
    
    private TripItemInteractionObserverInterface tripSelectedObserver;
    
    private String hourUnitLabel;
    
    private String minUnitLabel;
    
    private String distanceUnitLabel;
    
    /**
     * Keeps at most one decimal: 12.34 becomes "12.3" and 12.0 becomes "12".
     */
    private DecimalFormat distanceDecimalFormatter;
    
    private SimpleDateFormat dateFormatter;
    
    /**
     * Gives the abbreviated weekday name in the default locale.
     */
    private SimpleDateFormat dayFormatter;

    private DecimalFormat consoDecimalFormatter;
    
    public TripsAdapter(Context context, int resource, int textViewResourceId,
            ArrayList<TripItem> objects)
    {
        super(context, resource, textViewResourceId, objects);
        currentItems = objects;
        filteredItems = new ArrayList<TripItem>(objects);
        hourUnitLabel = context.getString(R.string.h);
        minUnitLabel = context.getString(R.string.mn);
        distanceUnitLabel = PrefUtils.getDistanceUnitAsLabelShort(context);
        
        distanceDecimalFormatter = new DecimalFormat();
        distanceDecimalFormatter.setMaximumFractionDigits(1);
        distanceDecimalFormatter.setMinimumFractionDigits(0);
        dateFormatter = new SimpleDateFormat(getContext().getString(R.string.month_day_date_format));
        // Both date formatters use GMT, so the shown date and day do not follow the device time
        // zone.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        dayFormatter = new SimpleDateFormat("EEE");
        dayFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        consoDecimalFormatter = new DecimalFormat();
        consoDecimalFormatter.setMaximumFractionDigits(1);
    }
    
    /**
     * Positions index the filtered list, so position 0 is the first trip that passed the filter,
     * in the current sort order.
     */
    @Override
    public TripItem getItem(int position)
    {
        return filteredItems.get(position);
    }

    @Override
    public final int getCount()
    {
        return (filteredItems != null) ? filteredItems.size() : 0;
    }

    /**
     * Reuses a recycled row when one is given and takes its holder from the tag. Otherwise it lets
     * ArrayAdapter inflate the row layout and looks the child views up once. Either way,
     * initializeItem fills the row and stores the holder back as its tag.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View row;
        TripItemHolder holder;
        if (convertView != null)
        {
            row = convertView;
            holder = (TripItemHolder)row.getTag();
        }
        else
        {
            row = super.getView(position, convertView, parent);
            holder = new TripItemHolder();
            holder.flag = (ImageView)row.findViewById(R.id.flag);
            holder.date = (TextView)row.findViewById(R.id.date);
            holder.day = (TextView)row.findViewById(R.id.day);
            holder.volume = (TextView)row.findViewById(R.id.volume);
            holder.duration = (TextView)row.findViewById(R.id.duration);
            holder.distanceValue = (TextView)row.findViewById(R.id.distanceValue);
            holder.mergedIndicator = (ImageView)row.findViewById(R.id.trip_combine);
        }
        initializeItem(position, row, holder);
        return row;
    }

    @SuppressWarnings("deprecation")
    private void initializeItem(int position, View row, TripItemHolder holder)
    {
        // Odd positions get the list item color and even ones get transparent, giving striped
        // rows. Both branches are needed because a recycled row keeps its old background.
        if (((position & 1) == 1))
        {
            row.setBackgroundColor(row.getContext().getResources()
                    .getColor(R.color.trip_list_item_color));
        }
        else
        {
            row.setBackgroundColor(Color.TRANSPARENT);
        }
        
        TripItem correspondingItem = getItem(position);
        // No icon for TRIP_FLAG_ALL; resource 0 clears whatever a recycled row showed before.
        if (correspondingItem.getTripFlagType() != TripFlagType.TRIP_FLAG_ALL)
        {
            holder.flag.setBackgroundResource(correspondingItem.getTripFlagType().getTripFlagValue());
        }
        else
        {
            holder.flag.setBackgroundResource(0);
        }

        // The stored date is scaled by Utils.MILLISECOND_CONVERSION because
        // SimpleDateFormat.format treats a number as milliseconds.
        holder.date.setText(dateFormatter.format(correspondingItem.getDate()*Utils.MILLISECOND_CONVERSION));
        holder.day.setText(dayFormatter.format(correspondingItem.getDate()*Utils.MILLISECOND_CONVERSION));

        String distanceDecimal = distanceDecimalFormatter.format(Utils
                .getValueForCurrentDistanceUnit(correspondingItem.getDistance(), getContext()));
        // Example: the number "12.3", then a space, then the unit label. The span starts at index
        // 4, just after the number, so the space and the label are drawn at 0.6 size.
        SpannableStringBuilder spanDistance = new SpannableStringBuilder(distanceDecimal).append(" ").append(distanceUnitLabel);
        spanDistance.setSpan(new RelativeSizeSpan((float)0.6), distanceDecimal.length(), spanDistance.length(), 0);
        
        holder.distanceValue.setText(spanDistance, TextView.BufferType.SPANNABLE);
        
        
        double currentConsumption = Utils.getValueForCurrentConsumptionUnit(correspondingItem.getVolume(), correspondingItem.getDistance(), getContext());
        // The consumption value is shown only when the formatted distance reads back above 1;
        // otherwise the row shows "--".
        holder.volume.setText( checkConsumptionToDisplay(distanceDecimal) ? consoDecimalFormatter.format(currentConsumption) : "--");
        
        // A negative time is shown as " ... " instead of a duration.
        if (correspondingItem.getTime() < 0)
        {
            holder.duration.setText(" ... ");
        }
        else
        {
            String hourString, minString;
            // Splits the time into whole hours and leftover whole minutes using the Utils
            // constants; any remaining seconds are dropped.
            long hour = correspondingItem.getTime() / Utils.ONE_HOUR_IN_SECOND;
            long min = ((correspondingItem.getTime() - hour * Utils.ONE_HOUR_IN_SECOND))
                    / Utils.ONE_MINUTE_IN_SECOND;

            hourString = String.valueOf(hour);
            minString = String.valueOf(min);
            // add 0 at the beginning if <10 min only if needed
            if (min < MAX_ON_ONE_DIGIT)
            {
                minString = "0" +minString;
            }
            SpannableStringBuilder spanDuration;
            // With hours, only the hour label is shrunk and no minute label follows: "2", the hour
            // label, then "05". Without hours, the minutes are followed by the minute label at 0.6
            // size, as in "07" then the label.
            if (hour > 0)
            {
                spanDuration = new SpannableStringBuilder().append(hourString).append(hourUnitLabel).append(minString);
                spanDuration.setSpan(new RelativeSizeSpan((float)0.6), hourString.length(), hourString.length()+hourUnitLabel.length(),0);
            }
            else
            {
                spanDuration = new SpannableStringBuilder().append(minString).append(minUnitLabel);
                spanDuration.setSpan(new RelativeSizeSpan((float)0.6), minString.length(), spanDuration.length(),0);
            }
            holder.duration.setText(spanDuration, TextView.BufferType.SPANNABLE);
        }
        // Display merged pictogram
        if (correspondingItem.isMerged())
        {
            holder.mergedIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.mergedIndicator.setVisibility(View.GONE);
        }
        // Stores the holder so the next reuse of this row finds its views without lookups.
        row.setTag(holder);
    }
    
    /**
     * Parses the text in the default locale, the same locale the DecimalFormat wrote it in, so the
     * decimal separator reads back correctly. A parse error is printed and counts as not
     * displayable. A distance of exactly "1" reads back as 1.0 and is rejected because the test is
     * strictly greater.
     */
    private boolean checkConsumptionToDisplay(String distance)
    {
        boolean ret = false;
        try
        {
            Number number = NumberFormat.getInstance().parse(distance);
            ret = number.doubleValue() > 1.0;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Folds a neighbouring trip into tripToMerge and removes that neighbour. It takes the next row
     * after an oldest-first date sort recorded in DATE_COMPARATOR_STATE, the previous row after a
     * newest-first one, and merges nothing with any other state. The kept trip gets the earlier
     * date and the summed time, volume and distance. It also takes the neighbour's flag if its own
     * is TRIP_FLAG_ALL, and is marked merged. Example: times 600 and 900 give 1500.
     */
    public final void mergeTripWithNextOne(TripItem tripToMerge)
    {
        // The row's position in filteredItems, where the neighbour is taken from
        int tripPosition = filteredItems.indexOf(tripToMerge);
        TripItem nextTrip = null;

        if (TripComparator.DATE_COMPARATOR_STATE == TripComparator.DATE_COMPARATOR)
        {
            nextTrip = filteredItems.get(tripPosition + 1);
        }
        else if (TripComparator.DATE_COMPARATOR_STATE == TripComparator.DATE_COMPARATOR_REVERSE)
        {
            nextTrip = filteredItems.get(tripPosition - 1);
        }

        if (nextTrip != null)
        {
            long tripDate;
            if (tripToMerge.getDate() < nextTrip.getDate())
            {
                tripDate = tripToMerge.getDate();
            }
            else
            {
                tripDate = nextTrip.getDate();
            }
            tripToMerge.setDate(tripDate);
            tripToMerge.setTime(tripToMerge.getTime() + nextTrip.getTime());
            tripToMerge.setVolume(tripToMerge.getVolume() + nextTrip.getVolume());
            tripToMerge.setDistance(tripToMerge.getDistance() + nextTrip.getDistance());
            if (tripToMerge.getTripFlagType() == TripFlagType.TRIP_FLAG_ALL)
            {
                tripToMerge.setTripFlagType(nextTrip.getTripFlagType());
            }

            tripToMerge.tripIsMerged(true);
            // Going through remove keeps both lists in step and tells the observer that nextTrip
            // was suppressed.
            remove(nextTrip);
        }
    }
    
    /**
     * Changes the flag in place. The full list still holds the trip, so a later filter pass shows
     * it again if its new flag matches.
     */
    public final void changeTripItemFlag(TripItem tripConcerned, TripFlagType newTripFlagType)
    {
        tripConcerned.setTripFlagType(newTripFlagType);
        // While another flag's filter is set, the re-flagged trip leaves the visible list straight
        // away.
        if (filterTripFlagType != TripFlagType.TRIP_FLAG_ALL && filterTripFlagType != newTripFlagType)
        {
            filteredItems.remove(tripConcerned);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Drops the trip from both lists and from ArrayAdapter inside the adapter's lock, so the
     * filter's snapshot is taken either before or after the removal. The observer is told after
     * the lock is released, and it must already be registered.
     */
    @Override
    public final void remove(TripItem object)
    {
        synchronized(this)
        {
            currentItems.remove(object);
            filteredItems.remove(object);
            super.remove(object);
            notifyDataSetChanged();
        }
        tripSelectedObserver.notifyTripSuppressed(object);
    }
    
    /**
     * Only records the flag; getFilter().filter(...) has to run afterwards to rebuild the visible
     * rows.
     */
    public final void setFlagTypeFilter(TripFlagType tripFlagType)
    {
        filterTripFlagType = tripFlagType;
    }
    
    public final TripFlagType getFlagTypeFilter()
    {
        return filterTripFlagType;
    }
    
    /**
     * Created lazily and then reused, so repeated filter calls share one Filter instance.
     */
    @Override
    public final Filter getFilter()
    {
        if (filter == null)
        {
            filter = new TripListFilter();
        }
        return filter;
    }
    
    /**
     * Sorts ArrayAdapter's list and filteredItems with the same comparator. Only the two date
     * comparators update DATE_COMPARATOR_STATE, so a later time or distance sort leaves the last
     * date direction in place for merging.
     */
    @Override
    public final void sort(Comparator<? super TripItem> comparator)
    {
        super.sort(comparator);
        Collections.sort(filteredItems, comparator);
        // remember the date sort direction, used when merging trips
        if (comparator == TripComparator.DATE_COMPARATOR)
        {
            TripComparator.DATE_COMPARATOR_STATE = TripComparator.DATE_COMPARATOR;
        }
        else if (comparator == TripComparator.DATE_COMPARATOR_REVERSE)
        {
            TripComparator.DATE_COMPARATOR_STATE = TripComparator.DATE_COMPARATOR_REVERSE;
        }
        currentTripComparator = comparator;
        notifyDataSetInvalidated();
    }
    
    public final Comparator<? super TripItem> getCurrentSortingMode()
    {
        return currentTripComparator;
    }
    
    /**
     * Ignores the constraint text; matching depends only on the adapter's filterTripFlagType.
     */
    private class TripListFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults result = new FilterResults();
            ArrayList<TripItem> matchingItems = new ArrayList<TripItem>();
            ArrayList<TripItem> copyCurrentItems;
            // performFiltering runs off the UI thread, so it iterates a snapshot of currentItems,
            // taken under the adapter's lock as the list changes are.
            synchronized(TripsAdapter.this)
            {
                copyCurrentItems = new ArrayList<TripItem>(currentItems);
            }
            for (TripItem listItem : copyCurrentItems)
            {
                // A trip passes when its flag equals the filter flag or the filter is
                // TRIP_FLAG_ALL; with TRIP_FLAG_2 set, only TRIP_FLAG_2 trips remain.
                if (filterTripFlagType == listItem.getTripFlagType()
                        || filterTripFlagType == TripFlagType.TRIP_FLAG_ALL)
                {
                    matchingItems.add(listItem);
                }
            }
            result.values = matchingItems;
            result.count = matchingItems.size();
            return result;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Swaps in the new list, then re-sorts with the last comparator so filtering keeps the
            // chosen order.
            if (results.values instanceof ArrayList<?>)
            {
                filteredItems = (ArrayList<TripItem>)results.values;
                sort(getCurrentSortingMode());
            }
            notifyDataSetChanged();
        }
        
    }

    /**
     * Holds a single observer; registering again replaces the previous one.
     */
    @Override
    public final void addTripItemSelectedObserver(TripItemInteractionObserverInterface observer)
    {
        tripSelectedObserver = observer;
    }
    
    /**
     * Empties the full list, the visible list and ArrayAdapter's list together under the lock.
     */
    @Override
    public final void clear()
    {
        synchronized(this)
        {
            currentItems.clear();
            filteredItems.clear();
            super.clear();
            notifyDataSetChanged();
        }
    }
    
    /**
     * Appends to the full list only; the new trips are counted and shown after the next filter
     * pass copies them into filteredItems.
     */
    public final void addAllTrips(ArrayList<TripItem> tripItemList)
    {
        synchronized(this)            
        {
            currentItems.addAll(tripItemList);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Re-reads the short distance unit label from preferences on every change notification, so a
     * unit change reaches rows bound afterwards.
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        distanceUnitLabel = PrefUtils.getDistanceUnitAsLabelShort(getContext());
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    static class TripItemHolder
    {
        ImageView flag;

        TextView date;

        TextView day;

        TextView volume;

        TextView duration;
        
        TextView distanceValue;

        ImageView mergedIndicator;
    }
}
