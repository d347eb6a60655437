package com.peldeto.sa.edit.trips.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.trips.TripFlagType;

/**
 * Component manager of the trip edition bar.
 * Manages the click listeners of the bar components
 * and sets the bar background depending on the trip flag
 */
public class EditbarManager extends LinearLayout implements EditBarViewObservableInterface {
	/**
     * Defines button identifiers
     */
    public final static int BACK_BUTTON_PRESSED = 0;
    /**
     * Observers tell the buttons apart by these values, so they must stay distinct.
     */
    public final static int EDIT_BUTTON_PRESSED = 1;
    private TextView tripTitle;
    private RelativeLayout backButton;
    private ImageView editButton;
    private EditBarViewObserverInterface currentObserver;

    /**
     * Constructor 
     * @param context Context
     * @param attrs Layout attributes
     */
	public EditbarManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Instantiates the edit bar components
	 */
	@Override
	final protected void onFinishInflate() {
		// Child views exist only after inflation, so they are looked up and wired here rather than
		// in the constructor.
		super.onFinishInflate();

		backButton = (RelativeLayout) findViewById(R.id.trips_bar_back);
        backButton.setOnClickListener(backButtonListener);

        editButton = (ImageView) findViewById(R.id.trips_bar_edit_icon);
        editButton.setOnClickListener(editButtonListener);
	}

	/**
	 * Sets the bar background depending on the passed trip flag
	 * @param type Trip flag type
	 */
	public final void selectSpecificFlag(TripFlagType type) {
		// The colour changes only when app_config matches the checked literal, ignoring case.
		// Other configs keep the layout background but still show the bar.
		String config = getContext().getString(R.string.app_config);

		switch(type) {
		case TRIP_FLAG_1:
			if(config.equalsIgnoreCase("Citroen")) {
				this.setBackgroundColor(getResources().getColor(R.color.strong_blue));
			}
			this.setVisibility(View.VISIBLE);
			break;
			
		case TRIP_FLAG_2:
			if(config.equalsIgnoreCase("Citroen")) {
				this.setBackgroundColor(getResources().getColor(R.color.yellow_btn));
			}
			this.setVisibility(View.VISIBLE);
			break;
			
		case TRIP_FLAG_3:
			if(config.equalsIgnoreCase("Citroen")) {
				this.setBackgroundColor(getResources().getColor(R.color.red_text));
			}
			this.setVisibility(View.VISIBLE);
			break;
			
		default:
			// Any other flag hides the bar. A null type throws NullPointerException in the switch.
			this.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Sets the EditBarViewObserver notified of button clicks
	 * @param obs observer
	 */
	@Override
	public void addEditbarViewObserver(EditBarViewObserverInterface obs) {
		// This replaces any previous observer. Passing null turns click notifications off.
		currentObserver = obs;
	}
	
	/**
	 * Field initialisers run before the constructor body, so these listeners exist by the time
	 * onFinishInflate attaches them.
	 */
	private OnClickListener backButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            // Clicks before an observer is set are dropped.
            if(currentObserver != null) {
                currentObserver.notifyEditBarViewChange(BACK_BUTTON_PRESSED);
            }
		}
	};
	private OnClickListener editButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            if(currentObserver != null) {
                currentObserver.notifyEditBarViewChange(EDIT_BUTTON_PRESSED);
            }
		}
	};
}
