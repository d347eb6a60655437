/*
 * Stand-in for Google Play Services' com.google.android.gms.gcm.TaskParams, which no registry
 * serves: the parameters handed to GcmTaskService.onRunTask. The app reads none of them.
 */
package com.google.android.gms.gcm;

public class TaskParams {
}
