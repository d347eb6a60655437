package com.peldeto.sa.protocol;

/**
 * Obtained from ProtocolActivator.startProtocol. The call order follows the comments below: setVin
 * before any authentication, then sendActivation. Replacing or removing the listener stops an
 * authentication in progress.
 */
public interface Protocol {

	/** 
	 * Set the vehicle identification number to be used in authentication step.
	 * It has to be set before starting any authentication and ciphering procedure
	 * @param vin
	 * @return void
	 */
	void setVin(String vin);
	/** 
	 * Configure the protocol object to enable or disable the authentication
	 * @param <b>On</b>/<b>Off</b>
	 * @return void
	 */
	void enableAuthentication(boolean enableauthentication);

	/** 
	 * Configure the protocol object to enable or disable the encryption
	 * @param <b>On</b>/<b>Off</b>
	 * @return void
	 */
	void enableEncryption(boolean enableencryption);
	
	/** <pre>
	 * Send activation request:
	 * --> Authentication according to authentication flag
	 * --> Then if successful secure application request (Ciphering on) and HU_ACK
	 *     OR
	 *     nonsecure application request and HU_Status (Ciphering off)
	 * </pre>
	 * @param activationRequest the activation request to be processed
	 * @return the result of sending the request
	 */
	boolean sendActivation(ActivationRequestMessage activationRequest);	

	
	/** 
	 * Register a listener to receive protocol events and messages from HU.
	 * A change of listener will override the contexts and any operation in progress like authentication will be stopped
	 * @param <b>listener</b> the PSA protocol listener implementation
	 * @return void
	 */
	void registerListener(ProtocolListenerInterface listener);

	/** 
	 * Unregister the listener
	 * Any operation in progress like authentication will be stopped
	 * Logged messages will be wiped out
	 * @return void 
	 */
	void removeListener();
}
