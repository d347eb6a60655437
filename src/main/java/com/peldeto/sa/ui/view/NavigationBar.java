/*
 * Builds a horizontal bar of five tabs by inflating the navigation_bar layout into itself and
 * keeping the tabs in an array at the index constants. Each tab click sends an analytics click
 * event through GTMService, starts the matching screen, and marks the tapped tab as active and
 * selected. Screens call setActiveButton to highlight their own tab and reset the other four.
 * Colours come from the tab's setAsActive, while the icon follows the selected state.
 */
package com.peldeto.sa.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.peldeto.sa.DashboardActivity;
import com.peldeto.sa.R;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.position.PositionActivity;
import com.peldeto.sa.service.ServiceScreen;
import com.peldeto.sa.statistics.StatisticsScreen;
import com.peldeto.sa.trips.TripsScreen;

public class NavigationBar extends LinearLayout {

    // Buttons index
    public static final int STATS_INDEX = 0;
    /**
     * These constants are array positions into buttons, 0 to 4, one per tab.
     */
    public static final int TRIPS_INDEX = 1;
    public static final int HOME_INDEX = 2;
    public static final int POSITION_INDEX = 3;
    public static final int SERVICES_INDEX = 4;

    public String currentPage;

    private NavigationBarTab[] buttons;




    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true the inflater returns this bar itself, so the lookups below search
        // the inflated children.
        View view = inflater.inflate(R.layout.navigation_bar, this, true);
        buttons = new NavigationBarTab[5];
        buttons[STATS_INDEX] = (NavigationBarTab) view.findViewById(R.id.button_stats);
        buttons[STATS_INDEX].setOnClickListener(buildOnClickListener(StatisticsScreen.class));

        buttons[TRIPS_INDEX] = (NavigationBarTab) view.findViewById(R.id.button_trips);
        buttons[TRIPS_INDEX].setOnClickListener(buildOnClickListener(TripsScreen.class));

        buttons[HOME_INDEX] = (NavigationBarTab) view.findViewById(R.id.button_home);
        buttons[HOME_INDEX].setOnClickListener(buildOnClickListener(DashboardActivity.class));

        buttons[POSITION_INDEX] = (NavigationBarTab) view.findViewById(R.id.button_position);
        buttons[POSITION_INDEX].setOnClickListener(buildOnClickListener(PositionActivity.class));

        buttons[SERVICES_INDEX] = (NavigationBarTab) view.findViewById(R.id.button_services);
        buttons[SERVICES_INDEX].setOnClickListener(buildOnClickListener(ServiceScreen.class));

    }

    /**
     * The target class is compared by identity against the five screens; exactly one branch fires
     * for those classes, and any other class navigates without an event.
     */
    private OnClickListener buildOnClickListener(final Class<?> targetActivityClass) {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(targetActivityClass == StatisticsScreen.class)
                    GTMService.getInstance(getContext()).pushClickEvent("xxx::menu", "Redirection::Internal::Statistique","Statistique");

                if(targetActivityClass == TripsScreen.class)
                    GTMService.getInstance(getContext()).pushClickEvent("xxx::menu", "Redirection::Internal::Trajet","Trajet");

                if(targetActivityClass == DashboardActivity.class)
                    GTMService.getInstance(getContext()).pushClickEvent("xxx::menu", "Redirection::Internal::Home","Home");

                if(targetActivityClass == PositionActivity.class)
                    GTMService.getInstance(getContext()).pushClickEvent("xxx::menu", "Redirection::Internal::Position","Position");

                if(targetActivityClass == ServiceScreen.class)
                    GTMService.getInstance(getContext()).pushClickEvent("xxx::menu", "Redirection::Internal::Service","Service");


                Intent targetActivityIntent = new Intent(view.getContext(), targetActivityClass);
                // SINGLE_TOP reuses the target activity when it is already on top of the task
                // instead of stacking a copy, and NO_ANIMATION suppresses the transition.
                targetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                view.getContext().startActivity(targetActivityIntent);
                ((NavigationBarTab)view).setAsActive(true);
                view.setSelected(true);
            }
        };
    }

    /**
     * The loop runs over a fixed count of 5, matching the array. For example,
     * setActiveButton(HOME_INDEX) selects and activates tab 2 and resets tabs 0, 1, 3 and 4. An
     * index outside 0 to 4 matches nothing, so every tab ends up normal.
     */
    public void setActiveButton(int indexActive) {
        for (int i = 0; i <  5; i++) {
            if (i == indexActive) {
                buttons[indexActive].setSelected(true);
                buttons[i].setAsActive(true);
            } else {
                buttons[i].setSelected(false);
                buttons[i].setAsActive(false);
            }
        }
    }

}
