package com.peldeto.sa.gtm;

import com.google.android.gms.tagmanager.Container;

/**
 * Static holder for a single Container; getContainer returns null until setContainer is called.
 */
public class GoogleTagManagerContainerHolder {

    private static Container container;

    private GoogleTagManagerContainerHolder() {

    }

    public static Container getContainer() {
        return container;
    }

    public static void setContainer(Container container) {
        GoogleTagManagerContainerHolder.container = container;
    }
}
