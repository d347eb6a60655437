/*
 * Stand-in for Google Play Services' com.google.android.gms.tagmanager.ContainerHolder, which no
 * registry serves.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

/**
 * A class here, while the library declares an interface.
 */
public class ContainerHolder {

    private final Container container;
    private final Status status;

    ContainerHolder(Container container, Status status) {
        this.container = container;
        this.status = status;
    }

    public Container getContainer() {
        return container;
    }

    public Status getStatus() {
        return status;
    }
}
