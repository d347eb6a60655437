/*
 * Field widths of the trip data record, and the special byte values used in its PQI and
 * maintenance-passed fields. getBlockSize adds all the widths into a fixed block size, computed on
 * the first call and cached in blockSize.
 */
package com.peldeto.sa.protocol.message.information;

public abstract class TripDataFieldInformation {

	/**
	 * Fuel data takes 7 bytes: consumption 4, level 1, autonomy 2.
	 */
	public static final short TRIP_FUEL_CONSUMPTION_SIZE = 4;
	public static final short FUEL_LEVEL_SIZE = 1;
	public static final short FUEL_AUTONOMY_SIZE = 2;
	public static final short START_DATE_TIME_SIZE = 8;
	public static final short END_DATE_TIME_SIZE = 8;
	public static final short START_MILEAGE_SIZE = 4;
	public static final short END_MILEAGE_SIZE = 4;
	/**
	 * Start and end positions take 11 bytes each (latitude 4, longitude 4, altitude 2, PQI 1); the
	 * destination has only latitude and longitude, for 8 bytes.
	 */
	public static final short START_POSITION_LATITUDE_SIZE = 4;
	public static final short START_POSITION_LONGITUDE_SIZE = 4;
	public static final short START_POSITION_ALTITUDE_SIZE = 2;
	public static final short START_POSITION_PQI_SIZE = 1;
	public static final short END_POSITION_LATITUDE_SIZE = 4;
	public static final short END_POSITION_LONGITUDE_SIZE = 4;
	public static final short END_POSITION_ALTITUDE_SIZE = 2;
	public static final short END_POSITION_PQI_SIZE = 1;
	public static final short DESTINATION_POSITION_LATITUDE_SIZE = 4;
	public static final short DESTINATION_POSITION_LONGITUDE_SIZE = 4;
	public static final short DISTANCE_TO_NEXT_MAINTENANCE_SIZE = 4;
	public static final short DAYS_UNTIL_NEXT_MAINTENANCE_SIZE = 2;
	public static final short MAINTENANCE_PASSED_SIZE = 1;
	public static final short TRIP_NUMBER_SIZE = 4;
	public static final short OTHER_ENERGY_LEVEL_SIZE = 2;
	public static final short OTHER_ENERGY_AUTONOMY_SIZE = 2;
	public static final short OTHER_ENERGY_TYPE_SIZE = 1;
	public static final short MISC_INDICATORS_SIZE = 32;

	/**
	 * Values for a PQI byte: 0x0F is named undetermined, 0x00 maximum accuracy and 0x0E minimum
	 * accuracy.
	 */
	public static final byte POSITION_UNDETERMINED = 0x0F;
	public static final byte MAXIMUM_ACCURACY = 0x00;
	public static final byte MINIMUM_ACCURACY = 0x0E;
	/**
	 * The cast is needed because the int literal 0xFF is 255, outside the signed byte range; the
	 * stored value is -1.
	 */
	public static final byte PQI_NOT_AVAILABLE = (byte) 0xFF;

	/**
	 * Values for the 1-byte maintenance-passed field: 0xFF for no data, 0 for not passed, 1 for
	 * passed.
	 */
	public static final byte MAINTENANCE_NO_DATA = (byte) 0xFF;
	public static final byte MAINTENANCE_NOT_PASSED_VALUE = 0;
	public static final byte MAINTENANCE_PASSED_VALUE = 1;

	private static short blockSize = 0;

	/**
	 * @return Cryptoblock size
	 */
	public static final short getBlockSize() {
		// Running total: fuel 7, dates 16 (23), mileage 8 (31), start and end positions 11 each
		// (53), destination 8 (61), maintenance 7 (68), trip number 4 (72), other energy 5 (77),
		// indicators 32 (109).
		if (blockSize == 0) {
			blockSize = (TRIP_FUEL_CONSUMPTION_SIZE + FUEL_LEVEL_SIZE + FUEL_AUTONOMY_SIZE + START_DATE_TIME_SIZE
					+ END_DATE_TIME_SIZE + START_MILEAGE_SIZE + END_MILEAGE_SIZE + START_POSITION_LATITUDE_SIZE
					+ START_POSITION_LONGITUDE_SIZE + START_POSITION_ALTITUDE_SIZE + START_POSITION_PQI_SIZE
					+ END_POSITION_LATITUDE_SIZE + END_POSITION_LONGITUDE_SIZE + END_POSITION_ALTITUDE_SIZE
					+ END_POSITION_PQI_SIZE + DESTINATION_POSITION_LATITUDE_SIZE
					+ DESTINATION_POSITION_LONGITUDE_SIZE + DISTANCE_TO_NEXT_MAINTENANCE_SIZE
					+ DAYS_UNTIL_NEXT_MAINTENANCE_SIZE + MAINTENANCE_PASSED_SIZE + TRIP_NUMBER_SIZE
					+ OTHER_ENERGY_LEVEL_SIZE + OTHER_ENERGY_AUTONOMY_SIZE + OTHER_ENERGY_TYPE_SIZE + MISC_INDICATORS_SIZE);
		}
		return blockSize;
	}
}
