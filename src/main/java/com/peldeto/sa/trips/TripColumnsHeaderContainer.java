package com.peldeto.sa.trips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * This container wraps two components: <br>
 * . columnArrowView: a  View that can be pressed to sort the list
 * of trips
 *  . columnTextView: a TextView to display the name of a
 * trips column.
 *  <p>. It also implements the interface {@link SortingObservableInterface} that allows at any 
 * observer bound to this element to be notified whenever a sort event has been captured.
 */
public class TripColumnsHeaderContainer extends LinearLayout implements SortingObservableInterface {

    /** The columnArrowView, i.e. the arrow of this column. */
    private TripsColumnsArrowsView columnArrowView = null;

    /** The columnTextView, i.e. the text that will be displayed. */
    private TripsColumnsHeaderTextView columnTextView = null;

    /** List of observers. */
    private ArrayList<SortingObserverInterface> sortingObserverList = null;

    /** Indicate the type of this column header. Each column has its own type. */
    private TripHeaderType tripHeaderType;

    /**
     * Instantiates a new custom trip columns container.
     *
     * @param context the context
     * @param attrs   : the Attributes
     */
    public TripColumnsHeaderContainer(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
        sortingObserverList = new ArrayList<SortingObserverInterface>();
    }

    /**
     * Initialization of
     *  tripsHeaderType,
     *  columnTextView (i.e. the TextView)
     *  columnsArrowView (i.e. the Arrow)
     * @param aTripHeaderType the tripsHeaderType
     * @param header          : The header to display
     * @param arrow           : The arrow to display
     */
    public final void init(final TripHeaderType aTripHeaderType,
            final TripsColumnsHeaderStatus header,
            final TripsColumnsArrowsStatus arrow) {
        tripHeaderType = aTripHeaderType;
        // Child 0 must be a TripsColumnsHeaderTextView and child 1 a TripsColumnsArrowsView. Until
        // init runs, setStatus, getStatus and getColumnArrowStatus have no views to use.
        columnTextView = (TripsColumnsHeaderTextView) this.getChildAt(0);
        columnArrowView  = (TripsColumnsArrowsView) this.getChildAt(1);  
        columnTextView.setStatus(header);
        columnArrowView.setStatus(arrow);
    }

    /**
     * Set the appropriate status of both the arrow and the header.
     * Whenever the pressed status is changed, it is necessary to redraw both elements of this container,
     * and observers are notified of the sorting order when the header is pressed.
     * 
     *  @param status: a TripsColumnsHeaderStatus that indicates if the current arrow/header has been pressed or not.
     */
    public final void setStatus(final TripsColumnsHeaderStatus status) {
        // The same status is received again, for example when the column that is already pressed
        // is tapped again.
        if (status == this.columnTextView.getStatus()) {  // If the paramter gets the same value as the previously one 
            // entered
            // there is no need to update the textView but only the Arrow.
            // There are 2 cases to consider:
            // - The text has been pressed so only Update the
            // Arrow to the inverse value and notify.
            // - Otherwise, keep the arrow's unpressed direction without notifying.
            if (status == TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED) {
                // Repeated presses flip the direction and notify each time: pressed UP goes to
                // DOWN, then back to UP. Any other arrow state becomes pressed UP.
                if (this.columnArrowView.getStatus() == TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_UP) {
                    this.columnArrowView.setStatus(TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_DOWN);
                    notifyObserver(SortingOrder.SORTING_DOWN);
                } else {
                    this.columnArrowView.setStatus(TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_UP);
                    notifyObserver(SortingOrder.SORTING_UP);
                }
            } else {
                // A repeated unpressed status keeps the direction, as losing the pressed state
                // does: unpressed UP stays UP, anything else becomes unpressed DOWN.
                if (this.columnArrowView.getStatus() == TripsColumnsArrowsStatus.COLUMNS_ARROWS_UNPRESSED_UP) {
                    this.columnArrowView.setStatus(TripsColumnsArrowsStatus.COLUMNS_ARROWS_UNPRESSED_UP);
                } else {
                    this.columnArrowView.setStatus(TripsColumnsArrowsStatus.COLUMNS_ARROWS_UNPRESSED_DOWN);
                }
            }
        } else {  // The header status changed
            // The text status is updated before the arrow, so a later getStatus() already reports
            // the new value.
            this.columnTextView.setStatus(status);
            if (status == TripsColumnsHeaderStatus.COLUMNS_TEXT_PRESSED) {
                // If the arrow is in the unpressed UP state, switch to the
                // pressed UP state AND NOTIFY 
                if (this.columnArrowView.getStatus() == TripsColumnsArrowsStatus.COLUMNS_ARROWS_UNPRESSED_UP) {
                    this.columnArrowView.setStatus(TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_UP);
                    notifyObserver(SortingOrder.SORTING_UP);
                // Otherwise the new status is PRESSED DOWN
                // and NOTIFY.
                } else {
                    this.columnArrowView.setStatus(TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_DOWN);
                    notifyObserver(SortingOrder.SORTING_DOWN);
                }
            } else {
               // When the column loses the pressed state, it keeps its direction: pressed UP
               // becomes unpressed UP, and anything else becomes unpressed DOWN. Observers are not
               // notified.
               if (this.columnArrowView.getStatus() == TripsColumnsArrowsStatus.COLUMNS_ARROWS_PRESSED_UP) {
                   this.columnArrowView.setStatus(TripsColumnsArrowsStatus.COLUMNS_ARROWS_UNPRESSED_UP);
               } else {
                   this.columnArrowView.setStatus(TripsColumnsArrowsStatus.COLUMNS_ARROWS_UNPRESSED_DOWN);
               }
            }
        }
    }

    /**
     * Notify all observers bound to this container that a sorting event occurs. The parameter
     * is the order of the sorting (either UP or DOWN).
     * @param sortingOrder the sorting order
     */  
    private void notifyObserver(final SortingOrder sortingOrder) {
        Comparator<TripItem> currentComparator;
        // It is necessary to select the appropriate comparator before notifying anything:
        // + If sortingOrder is UP, then select the normal way to sort
        // + Else it is necessary to select the reverse way to sort.
        if (sortingOrder == SortingOrder.SORTING_UP) {
            // A header type that is not covered by the switch yields a null comparator, and that
            // null is passed to the observers as is.
            currentComparator = selectAppropriateComparator();
        } else {
            currentComparator = selectAppropriateReverseComparator();
        }
        
        // Notify every observer of this Container to sort using the appropriate Comparator, that has already been
        // computed above.
        for (SortingObserverInterface observer : sortingObserverList) {
            // Observers are notified in the order they were added. Duplicates are not filtered, so
            // an observer added twice is notified twice.
            observer.notifyTripSorting(currentComparator);
        }
    }    


    /**
     * Select the appropriate Comparator according to the tripHeaderType.
     * @return the selected comparator.
     */
    private Comparator<TripItem> selectAppropriateComparator() {
        Comparator<TripItem> currentComparator = null;
        switch (tripHeaderType) {
        case DATE_HEADER:
            currentComparator = TripComparator.DATE_COMPARATOR;
            break;
        case UNIT_HEADER:
            // The consumption-unit preference is read on every notification, so changing the unit
            // changes the sort key without calling init again.
            if (PrefUtils.getConsumptionUnit(getContext()).
                    equals(getContext().getString(R.string.unit_international))) {
                currentComparator = TripComparator.VOLUME_OVER_DISTANCE_COMPARATOR;
            } else {
                currentComparator = TripComparator.DISTANCE_OVER_VOLUME_COMPARATOR;
            }
            break;
        case TIME_HEADER:
            currentComparator = TripComparator.TIME_COMPARATOR;
            break;
        case DISTANCE_HEADER:
            currentComparator = TripComparator.DISTANCE_COMPARATOR;
            break;
        default:
            break;
        }
        
        return currentComparator;
    }
    
    
    /**
     * Select the appropriate reverse Comparator according to the tripHeaderType.
     * @return the selected comparator.
     */
    private Comparator<TripItem> selectAppropriateReverseComparator() {
        Comparator<TripItem> currentComparator = null;
        switch (tripHeaderType) {
        case DATE_HEADER:
            currentComparator = TripComparator.DATE_COMPARATOR_REVERSE;
            break;
        case UNIT_HEADER:
            if (PrefUtils.getConsumptionUnit(getContext()).
                    equals(getContext().getString(R.string.unit_international))) {
                currentComparator = TripComparator.VOLUME_OVER_DISTANCE_COMPARATOR_REVERSE;
            } else {
                currentComparator = TripComparator.DISTANCE_OVER_VOLUME_COMPARATOR_REVERSE;
            }
            break;
        case TIME_HEADER:
            currentComparator = TripComparator.TIME_COMPARATOR_REVERSE;
            break;
        case DISTANCE_HEADER:
            currentComparator = TripComparator.DISTANCE_COMPARATOR_REVERSE;
            break;
        default:
            break;
        }
        
        return currentComparator;
    }
    
    
    /**
     * Get the status information of the associated columnTextView .
     * @return the columnTextView's statut
     */
    public final TripsColumnsHeaderStatus getStatus() {
        // This is valid only after init, because the status is held by the child text view.
        return this.columnTextView.getStatus();
    }   

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addObserverTripSorting(final SortingObserverInterface observer) {
        if (sortingObserverList == null) {
            sortingObserverList = new ArrayList<SortingObserverInterface>();
        }
        sortingObserverList.add(observer);
    }

   

    /**
     * Gets the columnTextView.
     * @return the columnTextView
     */
    public final TripsColumnsHeaderTextView getColumnTextView() {
        return columnTextView;
    }
    
    /**
     * Gets the columnArrow Status.
     * @return the columnArrow Status
     */
    public final TripsColumnsArrowsStatus getColumnArrowStatus() {
        return this.columnArrowView.getStatus();
    }

    
    /**
     * Gets the tripHeaderType.
     * @return the tripHeaderType
     */
    public final TripHeaderType getTripHeaderType() {
        return tripHeaderType;
    }

}
