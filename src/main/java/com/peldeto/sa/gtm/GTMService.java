package com.peldeto.sa.gtm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fast reminder: <code>com.google.android.gms.tagmanager
 * .DataLayer.mapOf("key1", "value1", "key2", "value2", ...)</code> allows to
 * create a map for the following methods.
 */
public class GTMService {

    private static GTMService sInstance;
    private Context context;
    private String containerID;
    private static final long TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS = 2000;
    private Map<String, Object> commonMap;
    private boolean isDemo;
    private final static boolean LOGGING_ENABLED = true;

    private GTMService(Context context) {
        // Keeps the application context so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.isDemo= false;
    }

    public static GTMService getInstance(Context context) {
        // Created on first use; every later call returns the same instance and ignores its
        // context.
        if (sInstance == null) {
            sInstance = new GTMService(context);
        }
        return sInstance;
    }

    /**
     * Initializes the service: starts loading the GTM container and builds the
     * common data layer map. Must be called before any push.
     *
     */
    public void initialize(String GTMContainerID,
                           int defaultContainerRawResId,
                           String brand, String language, String country, String siteTypeLevel1, String siteTypeLevel2,
                           String siteOwner, String siteTarget, String siteFamily ) {
        // fail immediately if the ID is not properly set

        if (GTMContainerID == null || !GTMContainerID.startsWith("GTM-")) {
            throw new IllegalArgumentException(
                    "The GTM container ID must match GTM-XXXXX");
        }
        this.containerID = GTMContainerID;

        // Start loading the container, this is an asynchronous process
        TagManager.getInstance(context).setVerboseLoggingEnabled(LOGGING_ENABLED);
        // Loading is asynchronous; it prefers a fresh container and falls back to the bundled raw
        // resource.
        PendingResult<ContainerHolder> pending =
                TagManager.getInstance(context).loadContainerPreferFresh(
                        this.containerID, defaultContainerRawResId);
        // Perform a call back logging the state of the container load, waiting at most
        // TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS milliseconds
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                //Store the inner container
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                if (!containerHolder.getStatus().isSuccess()) {
                    Log.e("initialize", "GTM Containe failed to initialize");
                } else {
                    Log.i("initialize", "GTM Container : ok");
                    ContainerHolderSingleton.setContainerHolder(containerHolder);
                }

            }
        }, TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS, TimeUnit.MILLISECONDS);


        // A non-null commonMap marks the service as initialized; every push throws
        // IllegalStateException until this runs.
        commonMap = new HashMap<String, Object>();
        //Map general mandatory
        commonMap.put("brand", brand);// Brand of the website
        commonMap.put("language", language);// Language
        commonMap.put("country", country);
        commonMap.put("siteTypeLevel1", siteTypeLevel1);
        commonMap.put("siteTypeLevel2", siteTypeLevel2);
        commonMap.put("siteOwner", siteOwner);
        commonMap.put("siteTarget", siteTarget); // Market (uk,worldwide etc.)
        commonMap.put("siteFamily", siteFamily); //specific families or other values

    }

    public void pushOpenScreenEvent(final String screenPath) {
        if ( commonMap == null ) throw new IllegalStateException("You must call the initialize() method before using the service");
        if ( isDemo ) return;

        //Make pageName with all composant params  = pageName : siteTypeLevel1/siteTypeLevel2/siteOwner/siteTarget/siteFamily/mobile/virtualPageURL
        String pageName = commonMap.get("siteTypeLevel1") + "/" +  commonMap.get("siteTypeLevel2") + "/" + commonMap.get("siteOwner") + "/"
                + commonMap.get("siteTarget") + "/" + commonMap.get("siteFamily") + "/mobile" + screenPath;

        Map<String, Object> openScreenMap =  DataLayer.mapOf("event", "openScreen",
                "pageName", pageName,
                "virtualPageURL",screenPath);

        // Common values are added last, so a common key with the same name would replace the
        // event's own value.
        openScreenMap.putAll(commonMap);


        TagManager.getInstance(context).getDataLayer().push( openScreenMap );
    }

    public void pushClickEvent(final String eventCategory, final String eventAction,
                               final String eventLabel) {
        if ( commonMap == null ) throw new IllegalStateException("You must call the initialize() method before using the service");
        // While isDemo is set, nothing is pushed.
        if ( isDemo ) return;

        // Click events carry only their three fields, not the common map.
        TagManager.getInstance(context).getDataLayer().pushEvent("uaevent",
                DataLayer.mapOf(
                        "eventCategory", eventCategory,
                        "eventAction", eventAction,
                        "eventLabel", eventLabel ));
    }

    /**
     * Resets the user-related values of the common map and pushes it to the data layer
     */
    public void clearAllUserData() {

        if ( commonMap == null ) throw new IllegalStateException("You must call the initialize() method before using the service");


        // Clearing user data also leaves demo mode, so later events are pushed again.
        if ( isDemo ) isDemo = false;

        //put Map common empty
        commonMap.put("uiLogged", 0);
        commonMap.put("uiUser", null);
        commonMap.put("uiGender", null);
        commonMap.put("uiEdealerID", null);
        commonMap.put("uiEdealerIDLocal", null);
        commonMap.put("uiEdealerSiteGeo", null);
        commonMap.put("uiVehicleModelBodystyle", null);
        commonMap.put("uiVehicleModelBodystyleLabel", null);

        TagManager.getInstance(context).getDataLayer().push( commonMap );
    }


}
