/*
 * Stand-in for Google Play Services' com.google.android.gms.tagmanager.Container, which no registry
 * serves: a loaded container. Tag Manager's servers can't be reached here, so it holds
 * no tags.
 */
package com.google.android.gms.tagmanager;

public class Container {
}
