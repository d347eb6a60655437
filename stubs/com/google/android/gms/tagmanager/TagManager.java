/*
 * Stand-in for Google Play Services' com.google.android.gms.tagmanager.TagManager, which no
 * registry serves. Tag Manager's servers can't be reached here: a container loads at once, empty,
 * and what the app pushes stays in this process's DataLayer.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class TagManager {

    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enableVerboseLogging) {
        // Nothing is logged here.
    }

    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        return new PendingResult<>(new ContainerHolder(new Container(), Status.RESULT_SUCCESS));
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }
}
