/*
 * Builds the single flags value carried by an activation request. Three boolean setters set or
 * clear bits 0, 1 and 2 of activationRequestDetails, or setActivationRequest replaces the whole
 * value at once. getActivationStatus reads back bit 0.
 */
package com.peldeto.sa.protocol;

import com.peldeto.sa.protocol.message.Message;

public class ActivationRequestMessage extends Message {

	private static final short REQUEST_ACTIVATE_SERVICE_ACTIVATED_MASK = 0x01;
	private static final short REQUEST_ACTIVATE_SERVICE_DEACTIVATED_MASK = (short) 0xFE;
	
	private static final short REQUEST_CLEAR_TRIP_ACTIVATED_MASK = 0x02;
	private static final short REQUEST_CLEAR_TRIP_DEACTIVATED_MASK = (short) 0xFD;
	
	private static final short REQUEST_POSITION_RECORDING_ACTIVATED_MASK = 0x04;
	private static final short REQUEST_POSITION_RECORDING_DEACTIVATED_MASK = (short) 0xFB;	
	
	private short activationRequestDetails;

	/**
	 * @return the activationRequest
	 */
	public final short getActivationRequest() {
		return activationRequestDetails;
	}

	/**
	 * The sense is inverted: true clears bit 0 and false sets it, so
	 * setDeactivateServiceonHU(false) makes getActivationStatus return true.
	 */
	public final void setDeactivateServiceonHU(boolean deactivate) {
		if (deactivate) {
			activationRequestDetails &= REQUEST_ACTIVATE_SERVICE_DEACTIVATED_MASK;
		} else {
			activationRequestDetails |= REQUEST_ACTIVATE_SERVICE_ACTIVATED_MASK;
		}
	}
	
	/**
	 * true clears bit 1 and false sets it; starting from 0, setKeepExistingData(false) leaves the
	 * value at 0x02.
	 */
	public final void setKeepExistingData(boolean keepExistingData) {
		if (keepExistingData) {
			activationRequestDetails &= REQUEST_CLEAR_TRIP_DEACTIVATED_MASK;
		} else {
			activationRequestDetails |= REQUEST_CLEAR_TRIP_ACTIVATED_MASK;
		}
	}
	
	public final void setDeactivatePositionRecording(boolean deactivate) {
		if (deactivate) {
			activationRequestDetails &= REQUEST_POSITION_RECORDING_DEACTIVATED_MASK;
		} else {
			activationRequestDetails |= REQUEST_POSITION_RECORDING_ACTIVATED_MASK;
		}
	}
	
	/**
	 * @param activationRequestMessage
	 *            the activationRequest to set
	 */
	public final void setActivationRequest(short activationRequestMessage) {
		this.activationRequestDetails = activationRequestMessage;
	}

	
	/**
	 * Masks bit 0 alone, so the intermediate value is only 0 or 1; for flags 0x05 the mask gives 1
	 * and the status is true.
	 */
	public final boolean getActivationStatus() {
		boolean activationStatus = false; 	
		int activationRequestVal = activationRequestDetails & REQUEST_ACTIVATE_SERVICE_ACTIVATED_MASK;  
		
		if(activationRequestVal == 1) {
			activationStatus = true;
		}
		return activationStatus;
	}
	
}
