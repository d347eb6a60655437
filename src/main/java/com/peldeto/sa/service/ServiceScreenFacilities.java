package com.peldeto.sa.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Service screen facilities.
 */
public final class ServiceScreenFacilities {
    /**
     * Constructor.
     */
    private ServiceScreenFacilities() {
    }

    /**
     * Manage the revision items.
     * 
     * @param v : view.
     * @param i : item.
     * @param currentContext : context.
     */
    public static void manageRevisionsItem(final View v, final EntryItem i, 
            				final Context currentContext) {

        //Find the matching children view.
        TextView serviceRevisionInfo = (TextView)v.findViewById(R.id.tiles_service_revision_info);
        // There is no null check, so the layout must contain tiles_service_revision_info.
        serviceRevisionInfo.setText(i.getItemText());
    }    
    
    /**
     * Manage alerts items.
     * 
     * @param v : view
     * @param i : item
     * @param currentContext : context
     */
    @SuppressLint("SimpleDateFormat")
	public static void manageAlertsItem(final View v, final EntryItem i, 
    					final Context currentContext) {
    	
        SimpleDateFormat outputFormat;
        // Only AlertItem entries may reach this method, or the cast throws ClassCastException.
        AlertItem alertItem = (AlertItem)i;
        
        //manage icon : Find the matching children view.
        ImageView imageContent = (ImageView)v.findViewById(R.id.service_icon);
        if(imageContent != null) {
            imageContent.setBackgroundResource(alertItem.getIconId());
        }
        
        //manage title : Find the matching children view.
        TextView textContent = (TextView)v.findViewById(R.id.service_text_content);
        if(textContent != null) {
            //build the date string 
            outputFormat = new SimpleDateFormat(currentContext.getString(R.string.month_day_date_format_short));
            // GMT keeps the displayed day independent of the device time zone.
            outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Seconds to milliseconds as a long, e.g. 1400000000 becomes 1400000000000.
            String currentDate = outputFormat.format(alertItem.getAlertDate() * Utils.MILLISECOND_CONVERSION);
            //Build the text of the line.
            textContent.setText(currentDate
                + " - " + currentContext.getString(R.string.alert )
                + " "+alertItem.getAlertId()+"\n" 
                + alertItem.getItemText());
        }
         
        //Find url text box.
        TextView alertUrl = (TextView)v.findViewById(R.id.service_item_url);
        
        // The formatted generic_alert_url text, which includes the alert id, is used as the name
        // of a string resource. getIdentifier returns 0 when no resource has that name.
        int urlId = currentContext.getResources().getIdentifier(
        				currentContext.getString(R.string.generic_alert_url, alertItem.getAlertId()),
        				"string", currentContext.getPackageName());
        
        
        if (urlId != 0) {
        	String alertUrlContent = currentContext.getString(urlId);
        	// Without a resource, or with an empty one, alertUrl keeps whatever text the layout
        	// gave it. alertUrl is only touched once a non-empty URL is found.
        	if (alertUrlContent != null && !alertUrlContent.equals("")) {
        		alertUrl.setText(alertUrlContent);
        	}
        }
    }
    
    /**
     * set the section title.
     * @param v : view
     * @param i : item
     * @param currentContext : context
     */
    public static void manageSectionItem(final View v, final EntryItem i, 
    		final Context currentContext) {
        //To ensure that sections can not be selected
        v.setOnClickListener(null);
        // Section headers must not react to clicks or long clicks.
        v.setOnLongClickListener(null);
        v.setLongClickable(false);
        
        //Find the text view giving the title.
        TextView sectionView = (TextView)v.findViewById(R.id.tiles_service_alert_title);

        //Set its value.
        sectionView.setText(i.getItemText());
    }
}
