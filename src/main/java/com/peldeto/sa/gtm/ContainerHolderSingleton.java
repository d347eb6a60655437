/*
 * Keeps one Tag Manager Container in a static field shared by the process. setContainerHolder
 * unwraps a holder's container and replaces the stored one, and getContainer returns null until a
 * setter runs.
 */
package com.peldeto.sa.gtm;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;

public class ContainerHolderSingleton {

    private static Container container;

    private ContainerHolderSingleton() {

    }

    public static Container getContainer() {
        return container;
    }

    public static void setContainer(Container container) {
        ContainerHolderSingleton.container = container;
    }

    public static void setContainerHolder(ContainerHolder containerHolder) {
        setContainer(containerHolder.getContainer());
    }
}
