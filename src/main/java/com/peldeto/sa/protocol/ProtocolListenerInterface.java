/*
 * Callbacks an application implements and hands to Protocol.registerListener. Most return nothing,
 * while processTrip answers each TripMessage with a TripProcessingResult and
 * validateAuthentication supplies a String.
 */
package com.peldeto.sa.protocol;

import com.peldeto.sa.protocol.message.Message;

public interface ProtocolListenerInterface {

	public abstract void notifyAuthenticationAckSent();

	public abstract void activationResponse(short tripCount, boolean serviceLinkActivated);
	
	public abstract TripProcessingResult processTrip(TripMessage tripData);
	
	public abstract String validateAuthentication();
	
	public abstract void acknowledgmentTimeout(Message expectedMessage);

	public abstract void notifyError(ErrorResult errorResult);

	public abstract void notifyInternalError(InternalError internalError);

	public abstract void notifyConnection(boolean connectionStatus);
	
	public abstract void notifyActivationStatus (boolean activation);
}
