/*
 * Builds a focusable popup for one trip. It shows the trip's date, time, duration and distance, a
 * tab bar to change its flag, a delete button, and a merge button only in some cases. Confirmed
 * actions and tab picks go to the one observer set through addPopupObserver. Every callback uses
 * that observer without a null check, so it must be set before the popup is shown. show places the
 * popup at the bottom centre.
 */
package com.peldeto.sa.trips.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.tabs.TabsManager;
import com.peldeto.sa.tabs.TabsViewObserverInterface;
import com.peldeto.sa.trips.TripComparator;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.trips.TripsAdapter;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.TimeZone;

public class TripPopupWindow extends PopupWindow implements TabsViewObserverInterface, PopupResponseObservableInterface {

	public final static int PAGE_CALL_NUMBER = 2;
	private PopupResponseObserverInterface popupResponseObserver;
	/**
	 * Starts as the label set without merge. The constructor switches it only when merging is
	 * allowed, and the later switch reads it to decide whether the merge button is shown.
	 */
	private int buttonLabelsArray = R.array.popup_list_button_label_without_merge;
	private TripItem tripItem;

	public TripPopupWindow(final Context context) {
		super(context);
	}

	public TripPopupWindow(final View contentView, final TripItem itemConcerned, final Comparator<? super TripItem> currentSortingMode, final TripFlagType currentMainTabsSelected, final boolean isLastItem) {
		// Width fills the parent when the app_config string matches the literal checked here,
		// ignoring case, and otherwise wraps content. The final true makes the window focusable.
		super(contentView, contentView.getContext().getString(R.string.app_config).equalsIgnoreCase("Citroen") ? WindowManager.LayoutParams.FILL_PARENT : WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		// Init of values
		tripItem = itemConcerned;

		// Init of the view
		initViewWithATrip(contentView, tripItem);

		// Init of the tab
		final TabsManager popupTabManager = (TabsManager) contentView.findViewById(R.id.popupTabManager);
		popupTabManager.parentScreen = PAGE_CALL_NUMBER;

		popupTabManager.addTabsViewObserver(this);
		// Preselects the tab matching the trip's current flag.
		popupTabManager.selectSpecificFlag(itemConcerned.getTripFlagType());

		// Init current button to display
		if ((currentSortingMode == TripComparator.DATE_COMPARATOR || currentSortingMode == TripComparator.DATE_COMPARATOR_REVERSE) && currentMainTabsSelected == TripFlagType.TRIP_FLAG_ALL && !isLastItem) {
			buttonLabelsArray = R.array.popup_list_button_label;
		}

		// Empty background drawable
		setBackgroundDrawable(new BitmapDrawable(null, (Bitmap) null));

		// Set color
		int itemColor = contentView.getContext().getResources().getColor(R.color.yellow_btn);
		// Flag 1 maps to blue, flag 3 to red, and flag 2 or any other flag to yellow. The colour
		// is applied only under the same config match as the width.
		switch (itemConcerned.getTripFlagType()) {
			case TRIP_FLAG_1 :
				itemColor = contentView.getContext().getResources().getColor(R.color.strong_blue);
				break;

			case TRIP_FLAG_2 :
				itemColor = contentView.getContext().getResources().getColor(R.color.yellow_btn);
				break;

			case TRIP_FLAG_3 :
				itemColor = contentView.getContext().getResources().getColor(R.color.red_text);
				break;

			default :
				itemColor = contentView.getContext().getResources().getColor(R.color.yellow_btn);
				break;
		}

		// Customize buttons
		final TextView btnMerge = (TextView) contentView.findViewById(R.id.popup_list_item2);
		final TextView btnDelete = (TextView) contentView.findViewById(R.id.popup_list_item);
		// Merge starts hidden and is made visible only by the switch below.
		btnMerge.setVisibility(View.GONE);
		btnDelete.setVisibility(View.VISIBLE);

		if (contentView.getContext().getString(R.string.app_config).equalsIgnoreCase("Citroen")) {
			btnDelete.setBackgroundColor(itemColor);
			btnMerge.setBackgroundColor(itemColor);
		}

		// Delete only
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The analytics event is pushed before the confirmation, so a cancelled delete is
				// still counted.
				GTMService.getInstance(contentView.getContext()).pushClickEvent("Trajet", "Delete::Trajet", contentView.getContext().getString(R.string.delete_trip));
				// Display confirm
				final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(contentView.getContext());
				alertBuilder.setMessage(R.string.confirm_delete_trip).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// It's a part of the observer pattern
						popupResponseObserver.notifySuppressTripConfirmation(tripItem);
						dismiss();
						dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancelling closes the trip popup as well, so the user is back at the list
					// whichever button is pressed.
					public void onClick(final DialogInterface dialog, final int id) {
						// Close trip popup
						dismiss();
					}
				});
				alertBuilder.show();
			}
		});

		// Delete && merge
		switch (buttonLabelsArray) {

			// Matches only when the constructor picked the label set with merge.
			case R.array.popup_list_button_label :
				btnMerge.setVisibility(View.VISIBLE);
				btnMerge.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						GTMService.getInstance(contentView.getContext()).pushClickEvent("Trajet", "Combine::Trajet", contentView.getContext().getString(R.string.merge_with_next_trip));
						final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(contentView.getContext());
						alertBuilder.setMessage(R.string.confirm_merge_trip).setPositiveButton(R.string.merge, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// It's a part of the observer pattern
								popupResponseObserver.notifyMergeTripWithNextOneConfirmation(tripItem);
								dismiss();
								dismiss();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// Close trip popup
								dismiss();
							}
						});
						alertBuilder.show();
					}
				});
				break;
			default :
				break;

		}
	}

	/**
	 * Initialize the content of the popup with the information of one trip.
	 * 
	 * @param contentView	the popup content view
	 * @param currentTripItem	the trip to display
	 */
	@SuppressLint("SimpleDateFormat")
	private void initViewWithATrip(final View contentView, final TripItem currentTripItem) {
		final TextView labelDate1 = (TextView) contentView.findViewById(R.id.popupLabelDate1);
		// The full date style and short time style follow the default locale, and both are set to
		// GMT, so the stored value is shown without the device's time zone shift.
		final DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		final DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
		tf.setTimeZone(TimeZone.getTimeZone("GMT"));
		final SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE d MMMM yyyy',' HH'h'mm'.'");
		outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		String durationString;
		// A negative time is shown as a placeholder instead of a duration.
		if (currentTripItem.getTime() < 0) {
			durationString = " ... ";
		} else {
			// The time is split into whole hours, then the remaining seconds into whole minutes.
			// If the constants hold an hour and a minute in seconds, 3725 gives 1 hour and 2
			// minutes.
			final long hour = currentTripItem.getTime() / Utils.ONE_HOUR_IN_SECOND;
			final long min = (currentTripItem.getTime() - Utils.ONE_HOUR_IN_SECOND * hour) / Utils.ONE_MINUTE_IN_SECOND;
			// Under one hour only minutes are shown, such as "45 mn" with the mn string.
			if (hour == 0) {
				durationString = min + " " + contentView.getContext().getString(R.string.mn);
			} else {
				// Minutes below TripsAdapter.MAX_ON_ONE_DIGIT get a leading zero, so 1 hour 2
				// minutes reads "1 h 02 mn".
				if (min < TripsAdapter.MAX_ON_ONE_DIGIT) {
					durationString = hour + " " + contentView.getContext().getString(R.string.h) + " 0" + min + " " + contentView.getContext().getString(R.string.mn);
				} else {
					durationString = hour + " " + contentView.getContext().getString(R.string.h) + " " + min + " " + contentView.getContext().getString(R.string.mn);
				}
			}
		}
		// Distance is printed in the user's unit with one decimal in the default locale; getDate
		// is multiplied by 1000 to get milliseconds as a long.
		final double distanceConverted = Utils.getValueForCurrentDistanceUnit(currentTripItem.getDistance(), contentView.getContext());
		// Fill the texts
		labelDate1.setText(df.format(currentTripItem.getDate() * Utils.MILLISECOND_CONVERSION) + "\n" + tf.format(currentTripItem.getDate() * Utils.MILLISECOND_CONVERSION) + "\n" + durationString + ", " + String.format("%.1f", distanceConverted) + " " + PrefUtils.getDistanceUnitAsLabelShort(contentView.getContext()) + ".");
	}

	/**
	 * Method to display the popup at the right location (at bottom)
	 */
	public final void show() {
		// Shown at the bottom, centred horizontally, with no offset.
		showAtLocation(getContentView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Overriding the default method to enable the focus back
	 */
	@Override
	public final boolean isFocusable() {
		// Always reports focusable, whatever setFocusable was given.
		return true;
	}

	/**
	 * It's a part of the observer pattern
	 */
	@Override
	public final void notifyTabViewChange(final TripFlagType tripFlagType) {
		// Picking a tab reports the new flag for this trip to the observer, then closes the popup.
		popupResponseObserver.notifyFlagChange(tripItem, tripFlagType);
		dismiss();
	}

	/**
	 * It's a part of the observer pattern
	 */
	@Override
	public final void addPopupObserver(final PopupResponseObserverInterface observer) {
		// Only one observer is kept, and a later call replaces the earlier one.
		popupResponseObserver = observer;
	}
}
