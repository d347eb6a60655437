package com.peldeto.sa.protocol.message.utils;

import java.nio.ByteOrder;

/**
 * A simple list of protocol-wide constant values
 *
 */
public abstract class MessageConstants {

    /**
     * ErrorResponse Message ID
     */
    public static final short MESSAGE_ID_ERROR_RESPONSE = 0;

    /**
     * Activation Message ID
     */
    public static final short MESSAGE_ID_ACTIVATION = 1;

    /**
     * Activation Acknowledge Message ID
     */
    public static final short MESSAGE_ID_ACTIVATION_ACK = 2;

    /**
     * Authorization Request Message ID
     */
    public static final short MESSAGE_ID_AUTH_REQUEST = 3;

    /**
     * Authorization Response Message ID
     */
    public static final short MESSAGE_ID_AUTH_RESPONSE = 4;

    /**
     * TripData Message ID
     */
    public static final short MESSAGE_ID_TRIP_DATA = 5;

    /**
     * TripData Acknowledge Message ID
     */
    public static final short MESSAGE_ID_TRIP_DATA_ACK = 6;

    /**
     * Default byte order to be used to Serialize/Deserialize messages
     */
    public static final ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    /**
     * Protocol-wide fixed length of a VIN field
     */
    public static final short VIN_SIZE = 17;

    /**
     * Used as a stamp for Debug purpose in logs of SmartApp
     */
    public static final String TAG_MY_PEUGEOT_LOG_TRACE = "MY_PEUGEOT_LOG_TRACE";

    /**
     * Delay, in milliseconds, used for requesting an acknowledgment.
     */
    public static final int DELAY_REQUEST_ACKNOWLEDGMENT = 2000;
}
