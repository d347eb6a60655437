package com.peldeto.sa.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * An ServiceScreenEntryAdapter is used to display entries into the service application.
 * Entries are :
 * - Section items.
 * - Revision items.
 * - Alert items.
 * - Previous alert items.
 */
public class ServiceScreenEntryAdapter extends ArrayAdapter<EntryItem> {

   	/** Service list view inflater. */
	private LayoutInflater inflater;
	
	/** Array list of Entry Item. */
	private ArrayList<EntryItem> currentItems;
	
	/**
	 * Constructor.
	 * @param context Context.
	 * @param items : array list of EntryItem.
	 */
    public ServiceScreenEntryAdapter(final Context context, final ArrayList<EntryItem> items) {
        // The resource id is 0 because getView inflates its own layouts, so the base adapter never
        // builds rows itself. The adapter and currentItems hold the same list.
        super(context, 0, items);
        
        //Initialisation of the inflater
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        
        //Assignation of the field parameter
        this.currentItems = items;
    }
    
    /**
     * Build the each list row.
     * @param position: position of the row into the array list.
     * @param convertView: view
     * @param parent : view group
     * @return view.
     */
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // A null entry skips the switch and returns null for that position.
        View v = null;
        EntryItem i = this.currentItems.get(position);
        
        if (i != null) {
            // A null type throws NullPointerException here. Any type other than SECTION, ALERTS or
            // PREVIOUS_ALERTS is drawn as a revision row.
            switch (i.getListItemType()) {
                default :
                {
                    // convertView is never reused, so every call inflates a new row. With a null
                    // parent, the root layout params from the XML are not applied.
                    v = inflater.inflate(R.layout.service_list_item_entry, null);
                    manageRevisionsItem(v,i);
                    
                    //Get children view matching with the layout "button_open_dealer" define into
                    //the xml file. 
                    View  buttonOpenDealer = v.findViewById(R.id.button_open_dealer);
                    
                    //Display the widget only when My Peugeot is installed and available,
                    if ( Utils.isMyPeugeotInstalled(v.getContext()) 
                    	&& v.getContext().getString(R.string.app_config).equalsIgnoreCase("Peugeot") 
                    	&& Utils.isMyPeugeotAvailableForUserCountry() ) {
                    	
                    	buttonOpenDealer.setVisibility(View.VISIBLE);
                    //hide otherwise
                    } else {
                    	buttonOpenDealer.setVisibility(View.GONE);
                    }
                    
                    break;
                }
                case SECTION :
                {
                    // Section rows use their own layout, which has no dealer button, so there is
                    // no visibility to set.
                    v = inflater.inflate(R.layout.service_list_item_section, null);
                    manageSectionItem(v,i);
                    break;
                }
                case ALERTS :
                {
                    // Alert rows reuse the entry layout, so the dealer button it contains has to
                    // be hidden below.
                    v = inflater.inflate(R.layout.service_list_item_entry, null);
                    manageAlertsItem(v,i);
                    v.findViewById(R.id.button_open_dealer).setVisibility(View.GONE);
                    break;
                }

                case PREVIOUS_ALERTS :
                {
                    v = inflater.inflate(R.layout.service_list_item_entry, null);
                    managePreviousAlertsItem(v,i);
                    v.findViewById(R.id.button_open_dealer).setVisibility(View.GONE);
                    break;
                }
             }            
        }
        
        return v;
    }
    
    /**
     * manage previous alert items.
     * 
     * @param v: view
     * @param i: entry item
     */
    @SuppressLint("SimpleDateFormat")
	private void managePreviousAlertsItem(final View v, final EntryItem i) {
        SimpleDateFormat outputFormat;
        // PREVIOUS_ALERTS entries must be AlertItem instances, or this cast throws
        // ClassCastException.
        AlertItem previousAlertItem = (AlertItem)i;
        
        //manage icon : Find the matching children view.
        ImageView imageContentPreviousAlert = (ImageView)v.findViewById(R.id.service_icon);
        
        if(imageContentPreviousAlert != null) {
            imageContentPreviousAlert.setBackgroundResource(previousAlertItem.getIconId());
        }
        
        //manage title : Find the matching children view.
        TextView textContentPreviousAlert = (TextView)v.findViewById(R.id.service_text_content);
        if(textContentPreviousAlert != null) {
        	
        	//build the date string 
            outputFormat = new SimpleDateFormat(v.getContext().getString(R.string.month_day_date_format_short));
            // Formatting in GMT shows the same calendar day on every device, whatever its time
            // zone.
            outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The alert date is in seconds and is scaled to milliseconds in long arithmetic, e.g.
            // 1400000000 s becomes 1400000000000 ms.
            String currentDate = outputFormat.format(previousAlertItem.getAlertDate() * Utils.MILLISECOND_CONVERSION);
            
            //Assign the text
            textContentPreviousAlert.setText(getContext().getString(R.string.solved_on) +" "+ currentDate +"\n" + previousAlertItem.getItemText());
        }       
    }
    
    
    /**
     * manage alerts items.
     * @param v : view
     * @param i : entry item
     */
    private void manageAlertsItem(final View v, final EntryItem i) {
    	ServiceScreenFacilities.manageAlertsItem(v, i, this.getContext());  	
    }
    
    /**
     * manage the revision items.
     * @param v : view
     * @param i : entry item
     */
    private void manageRevisionsItem(final View v, final EntryItem i) {
        //Find the matching children view.
        ImageView imageRevisionContent = (ImageView)v.findViewById(R.id.service_icon);
        if(imageRevisionContent != null) {
            // The icon comes from the item type, not from the item, so all revision rows of one
            // type share it.
            imageRevisionContent.setBackgroundResource(i.getListItemType().getIcon());
        }
        
        
        //Find the matching children view.
        TextView textRevisionContent = (TextView)v.findViewById(R.id.service_text_content);
        if(textRevisionContent != null) {
            textRevisionContent.setText(i.getItemText());
        }
    }
    
        
    /**
     * Set the section title.
     * 
     * @param v : view
     * @param i : entry item
     */
    private void manageSectionItem( final View v, final EntryItem i) {
        //To ensure that sections can not be selected
        v.setOnClickListener(null);
        v.setOnLongClickListener(null);
        v.setLongClickable(false);
        TextView sectionView = (TextView)v.findViewById(R.id.section_header);
        // Unlike the other rows, this has no null check, so the section layout must contain
        // section_header.
        sectionView.setText(i.getItemText());
    }

}
