package com.peldeto.sa;

/**
 * Class that define each permission that other applications might use
 */
public final class Manifest {


    /**
     * Permissions of the application
     */
    public static final class permission {

        /**
         * Permission to insert and delete data in the SmartAppApplication
         */
        public static final String WRITE_DATA = "com.peldeto.sa.permission.WRITE_DATA";

        /**
         * Permission to get data from the SmartAppApplication
         */
        public static final String READ_DATA = "com.peldeto.sa.permission.READ_DATA";

        /**
         * External permission used to export trips
         */
        public static final String EXPORT_TRIPS = "com.peldeto.sa.permission.EXPORT_TRIPS";

    }

    /**
     * Permissions group of the application
     */
    public static final class permission_group {
        /**
         * Group name for the permissions above; each permission string starts with this value
         * followed by a dot.
         */
        public static final String permission = "com.peldeto.sa.permission";
    }

}
