/*
 * Stand-in for Google Play Services' com.google.android.gms.gcm.PeriodicTask, which no registry
 * serves: a task that GcmNetworkManager runs on its GcmTaskService every period (in seconds).
 */
package com.google.android.gms.gcm;

/**
 * Only the service, tag and period are kept here, while the library's builder also takes flex,
 * network and persistence settings.
 */
public class PeriodicTask {

    final Class<? extends GcmTaskService> service;
    final long periodSeconds;
    final String tag;

    private PeriodicTask(Builder builder) {
        this.service = builder.service;
        this.periodSeconds = builder.periodSeconds;
        this.tag = builder.tag;
    }

    public static class Builder {

        private Class<? extends GcmTaskService> service;
        private long periodSeconds;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public PeriodicTask build() {
            if (service == null || tag == null || periodSeconds <= 0) {
                throw new IllegalArgumentException("A periodic task needs a service, a tag and a period");
            }
            return new PeriodicTask(this);
        }
    }
}
