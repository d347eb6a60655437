/*
 * Mutable data holder for one trip, extending Message, with a getter and setter per field; the two
 * address texts also keep a length field that their array setters fill in. Fields meant to carry
 * unsigned values sit in signed Java types of the same width, so each has a second getter that
 * passes the raw bits to UnsignedValueConverter and returns a wider type able to hold the full
 * unsigned range. The byte constants name codes for the energy type, maintenance and position
 * quality fields, but the setters store any byte without checking.
 */
package com.peldeto.sa.protocol;

import com.peldeto.sa.protocol.message.Message;
import com.peldeto.sa.protocol.message.utils.UnsignedValueConverter;

public class TripMessage extends Message {

	/**
	 * Codes for otherEnergyType; setOtherEnergyType does not restrict its argument to these four.
	 */
	public final static byte OTHER_ENERGY_TYPE_NOT_APPLICABLE = 0x00;
	public final static byte OTHER_ENERGY_TYPE_LPG = 0x01;
	public final static byte OTHER_ENERGY_TYPE_ELECTRICITY = 0x02;
	public final static byte OTHER_ENERGY_TYPE_HYDROGEN = 0x03;
	
	
	/**
	 * Codes for maintenancePassed. The cast makes MAINTENANCE_NO_DATA the byte -1, so a field
	 * holding the bit pattern 0xFF compares equal to it with a plain == on bytes.
	 */
	public final static byte MAINTENANCE_NO_DATA = (byte) 0xFF;
	public final static byte MAINTENANCE_NOT_PASSED = 0x00;
	public final static byte MAINTENANCE_PASSED = 0x01;
	
	
	/**
	 * Codes for startPositionPQI and endPositionPQI: MAXIMUM_ACCURACY 0 up to MINIMUM_ACCURACY 14
	 * form the accuracy range, 15 is undetermined, and 0xFF, cast to the byte -1, is not
	 * available.
	 */
	public final static byte POSITION_NOT_AVAILABLE = (byte) 0xFF;
	public final static byte MAXIMUM_ACCURACY = 0x00;
	public final static byte MINIMUM_ACCURACY = 0x0E;
	public final static byte POSITION_UNDETERMINED = 0x0F;
	
	
	/**
	 * Holds the raw 32 bits; a stored pattern of 0xFFFFFFFF reads as -1 from the plain getter,
	 * which is why the Converted getter exists.
	 */
	private int unsignedTripNumber;
	private long startDateTime;
	private int unsignedStartMileage;
	private byte startPositionPQI;
	private int startPositionLatitude;
	private int startPositionLongitude;
	private short startPositionAltitude;
	private long endDateTime;
	private int unsignedEndMileage;
	private byte endPositionPQI;
	private int endPositionLatitude;
	private int endPositionLongitude;
	private short endPositionAltitude;
	private int destinationPositionLatitude;
	private int destinationPositionLongitude;
	private int unsignedTripFuelConsumption;
	private int unsignedDistanceToNextMaintenance;
	/**
	 * Unsigned 16-bit value in a signed short: 60000 is held as 60000 - 65536 = -5536.
	 */
	private short unsignedDaysUntilNextMaintenance;
	private byte maintenancePassed;
	/**
	 * Unsigned 8-bit value in a signed byte, so a level of 200 is held as 200 - 256 = -56; use
	 * getUnsignedFuelLevelConverted for arithmetic.
	 */
	private byte unsignedFuelLevel;
	private short unsignedFuelAutonomy;
	private byte otherEnergyType;
	private short unsignedOtherEnergyLevel;
	private short unsignedOtherEnergyAutonomy;
	/**
	 * Byte arrays are kept by reference: setters store the caller's array, not a copy, and getters
	 * return that same array.
	 */
	private byte[] miscIndicatorsAndAlerts;
	/**
	 * Meant to match endPositionAddrText.length; setEndPositionAddrText keeps it in step, but
	 * setEndPositionAddrTextLength can set any value.
	 */
	private short endPositionAddrTextLength;
	private byte[] endPositionAddrText;	
	private short destinationAddrTextLength;
	private byte[] destinationAddrText;
	
	/**
	 * Leaves every field at its Java default, with numbers at 0 and arrays null. An unset
	 * maintenancePassed therefore reads as MAINTENANCE_NOT_PASSED and an unset PQI as
	 * MAXIMUM_ACCURACY, not as the no-data codes.
	 */
	public TripMessage(){

	}

	public final int getUnsignedTripNumber() {
		return unsignedTripNumber;
	}

	/**
	 * Passes the raw bits to UnsignedValueConverter; the long return type has room for trip
	 * numbers above Integer.MAX_VALUE, which the int getter shows as negative.
	 */
	public final long getUnsignedTripNumberConverted() {
		return (UnsignedValueConverter.convertUnsignedIntToLong(unsignedTripNumber));
	}
	
	public final void setUnsignedTripNumber(int unsignedTripNumberValue) {
		this.unsignedTripNumber = unsignedTripNumberValue;
	}

	public final long getStartDateTime() {
		return startDateTime;
	}

	public final void setStartDateTime(long startDateTimeValue) {
		this.startDateTime = startDateTimeValue;
	}

	public final int getUnsignedStartMileage() {
		return unsignedStartMileage;
	}

	public final long getUnsignedStartMileageConverted() {
		return (UnsignedValueConverter.convertUnsignedIntToLong(unsignedStartMileage));
	}
	
	public final void setUnsignedStartMileage(int startMileageValue) {
		this.unsignedStartMileage = startMileageValue;
	}

	public final byte getStartPositionPQI() {
		return startPositionPQI;
	}

	public final void setStartPositionPQI(byte startPositionPQIValue) {
		this.startPositionPQI = startPositionPQIValue;
	}

	public final int getStartPositionLatitude() {
		return startPositionLatitude;
	}

	public final void setStartPositionLatitude(int startPositionLatitudeValue) {
		this.startPositionLatitude = startPositionLatitudeValue;
	}

	public final int getStartPositionLongitude() {
		return startPositionLongitude;
	}

	public final void setStartPositionLongitude(int startPositionLongitudeValue) {
		this.startPositionLongitude = startPositionLongitudeValue;
	}

	public final short getStartPositionAltitude() {
		return startPositionAltitude;
	}

	public final void setStartPositionAltitude(short startPositionaltitudeValue) {
		this.startPositionAltitude = startPositionaltitudeValue;
	}

	public final long getEndDateTime() {
		return endDateTime;
	}

	public final void setEndDateTime(long endDateTimeValue) {
		this.endDateTime = endDateTimeValue;
	}

	public final int getUnsignedEndMileage() {
		return unsignedEndMileage;
	}
	
	public final long getUnsignedEndMileageConverted() {
		return (UnsignedValueConverter.convertUnsignedIntToLong(unsignedEndMileage));
	}

	public final void setUnsignedEndMileage(int endMileageValue) {
		this.unsignedEndMileage = endMileageValue;
	}

	public final byte getEndPositionPQI() {
		return endPositionPQI;
	}

	public final void setEndPositionPQI(byte endPositionPQIValue) {
		this.endPositionPQI = endPositionPQIValue;
	}

	public final int getEndPositionLatitude() {
		return endPositionLatitude;
	}

	public final void setEndPositionLatitude(int endPositionLatitudeValue) {
		this.endPositionLatitude = endPositionLatitudeValue;
	}

	public final int getEndPositionLongitude() {
		return endPositionLongitude;
	}

	public final void setEndPositionLongitude(int endPositionLongitudeValue) {
		this.endPositionLongitude = endPositionLongitudeValue;
	}

	public final short getEndPositionAltitude() {
		return endPositionAltitude;
	}

	public final void setEndPositionAltitude(short endPositionAltitudeValue) {
		this.endPositionAltitude = endPositionAltitudeValue;
	}

	public final int getDestinationPositionLatitude() {
		return destinationPositionLatitude;
	}

	public final void setDestinationPositionLatitude(
			int destinationPositionLatitudeValue) {
		this.destinationPositionLatitude = destinationPositionLatitudeValue;
	}

	public final int getDestinationPositionLongitude() {
		return destinationPositionLongitude;
	}

	public final void setDestinationPositionLongitude(
			int destinationPositionLongitudeValue) {
		this.destinationPositionLongitude = destinationPositionLongitudeValue;
	}

	public final int getTripFuelConsumption() {
		return unsignedTripFuelConsumption;
	}
	
	public final long getTripFuelConsumptionConverted() {
		return (UnsignedValueConverter.convertUnsignedIntToLong(unsignedTripFuelConsumption));
	}

	/**
	 * Takes the raw 32 bits, so an unsigned 3000000000 is passed as (int) 3000000000L =
	 * -1294967296.
	 */
	public final void setTripFuelConsumption(int tripFuelConsumptionValue) {
		this.unsignedTripFuelConsumption = tripFuelConsumptionValue;
	}

	public final int getUnsignedDistanceToNextMaintenance() {
		return unsignedDistanceToNextMaintenance;
	}
	
	public final long getUnsignedDistanceToNextMaintenanceConverted() {
		return (UnsignedValueConverter.convertUnsignedIntToLong(unsignedDistanceToNextMaintenance));		
	}

	public final void setUnsignedDistanceToNextMaintenance(
			int distanceToNextMaintenanceValue) {
		this.unsignedDistanceToNextMaintenance = distanceToNextMaintenanceValue;
	}

	public final short getUnsignedDaysUntilNextMaintenance() {
		return unsignedDaysUntilNextMaintenance;
	}

	
	/**
	 * Returns long although it calls the short-to-int converter; the int result is widened to long
	 * implicitly.
	 */
	public final long getUnsignedDaysUntilNextMaintenanceConverted() {
		return (UnsignedValueConverter.convertUnsignedShortToInt(unsignedDaysUntilNextMaintenance));		
	}

	public final void setUnsignedDaysUntilNextMaintenance(
			short daysUntilNextMaintenanceValue) {
		this.unsignedDaysUntilNextMaintenance = daysUntilNextMaintenanceValue;
	}

	public final byte getMaintenancePassed() {
		return maintenancePassed;
	}

	public final void setMaintenancePassed(byte maintenancePassedStatus) {
		this.maintenancePassed = maintenancePassedStatus;
	}

	public final byte getUnsignedFuelLevel() {
		return unsignedFuelLevel;
	}
	
	public final short getUnsignedFuelLevelConverted() {
		// Returns a short so that levels 128 to 255, which the byte getter shows as negative, fit
		// as positive values.
		return (UnsignedValueConverter.convertUnsignedByteToShort(unsignedFuelLevel));
		
	}

	public final void setUnsignedFuelLevel(byte fuelLevelValue) {
		this.unsignedFuelLevel = fuelLevelValue;
	}

	public final short getUnsignedFuelAutonomy() {
		return unsignedFuelAutonomy;
	}
	
	public final int getUnsignedFuelAutonomyConverted() {
		return (UnsignedValueConverter.convertUnsignedShortToInt(unsignedFuelAutonomy));		
	}

	public final void setUnsignedFuelAutonomy(short fuelAutonomyValue) {
		this.unsignedFuelAutonomy = fuelAutonomyValue;
	}

	public final byte getOtherEnergyType() {
		return otherEnergyType;
	}

	public final void setOtherEnergyType(byte otherEnergyTypeValue) {
		this.otherEnergyType = otherEnergyTypeValue;
	}

	public final short getUnsignedOtherEnergyLevel() {
		return unsignedOtherEnergyLevel;
	}

	public final int getUnsignedOtherEnergyLevelConverted() {
		return (UnsignedValueConverter.convertUnsignedShortToInt(unsignedOtherEnergyLevel));		
	}

	public final void setUnsignedOtherEnergyLevel(short otherEnergyLevelValue) {
		this.unsignedOtherEnergyLevel = otherEnergyLevelValue;
	}

	public final short getUnsignedOtherEnergyAutonomy() {
		return unsignedOtherEnergyAutonomy;
	}

	public final int getUnsignedOtherEnergyAutonomyConverted() {
		return (UnsignedValueConverter.convertUnsignedShortToInt(unsignedOtherEnergyAutonomy));		
	}

	public final void setUnsignedOtherEnergyAutonomy(
			short otherEnergyAutonomyValue) {
		this.unsignedOtherEnergyAutonomy = otherEnergyAutonomyValue;
	}

	public final byte[] getMiscIndicatorsAndAlerts() {
		return miscIndicatorsAndAlerts;
	}

	public final void setMiscIndicatorsAndAlerts(
			byte[] miscIndicatorsAndAlertsValue) {
		this.miscIndicatorsAndAlerts = miscIndicatorsAndAlertsValue;
	}

	public final short getEndPositionAddrTextLength() {
		return endPositionAddrTextLength;
	}

	public final void setEndPositionAddrTextLength(
			short endPositionAddrTextLengthValue) {
		this.endPositionAddrTextLength = endPositionAddrTextLengthValue;
	}

	public final byte[] getEndPositionAddrText() {
		return endPositionAddrText;
	}

	/**
	 * Stores the array first and then derives the length field from it. A null argument throws
	 * NullPointerException on .length after the field is already null, leaving the old length in
	 * place. Lengths over 32767 wrap in the short cast: 40000 bytes gives 40000 - 65536 = -25536.
	 */
	public final void setEndPositionAddrText(
			byte[] endPositionAddrTextValue) {
		this.endPositionAddrText = endPositionAddrTextValue;
		setEndPositionAddrTextLength((short)endPositionAddrText.length);
	}

	public final short getDestinationAddrTextLength() {
		return destinationAddrTextLength;
	}

	public final void setDestinationAddrTextLength(
			short destinationAddrTextLengthValue) {
		this.destinationAddrTextLength = destinationAddrTextLengthValue;
	}

	public final byte[] getDestinationAddrText() {
		return destinationAddrText;
	}

	/**
	 * Same steps as setEndPositionAddrText: store the array, then set destinationAddrTextLength
	 * from its length; a later setDestinationAddrTextLength call can make the two disagree.
	 */
	public final void setDestinationAddrText(
			byte[] destinationAddrTextValue) {
		this.destinationAddrText = destinationAddrTextValue;
		setDestinationAddrTextLength((short)destinationAddrText.length);
	}
}
