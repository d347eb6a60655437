package com.peldeto.sa.protocol.message.process;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.peldeto.sa.protocol.ActivationRequestMessage;
import com.peldeto.sa.protocol.ErrorResult;
import com.peldeto.sa.protocol.Protocol;
import com.peldeto.sa.protocol.ProtocolListenerInterface;
import com.peldeto.sa.protocol.TripProcessingResult;
import com.peldeto.sa.protocol.message.ActivationAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.AuthenticationResponseMessage;
import com.peldeto.sa.protocol.message.ClearProtocolMessage;
import com.peldeto.sa.protocol.message.ErrorMessage;
import com.peldeto.sa.protocol.message.ErrorMessageException;
import com.peldeto.sa.protocol.message.Message;
import com.peldeto.sa.protocol.message.MessageProtocol;
import com.peldeto.sa.protocol.message.MessageProtocolSpyInterface;
import com.peldeto.sa.protocol.message.SmartAppProtocolMessage;
import com.peldeto.sa.protocol.message.TripDataAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.encryption.EncryptionException;
import com.peldeto.sa.protocol.message.encryption.EncryptionManager;
import com.peldeto.sa.protocol.message.payload.PayloadActivationAcknowledgementMessage;
import com.peldeto.sa.protocol.message.payload.PayloadActivationRequestMessage;
import com.peldeto.sa.protocol.message.payload.PayloadAuthenticationRequestMessage;
import com.peldeto.sa.protocol.message.payload.PayloadAuthenticationResponseMessage;
import com.peldeto.sa.protocol.message.payload.PayloadErrorResponseMessage;
import com.peldeto.sa.protocol.message.payload.PayloadMessage;
import com.peldeto.sa.protocol.message.payload.PayloadTripDataAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.payload.PayloadTripDataMessage;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.util.ArrayList;

/**
 * Singleton that decodes each message from the Bluetooth connection, handles it according to the
 * current ProcessState and message ID, and writes back any reply.
 */
public final class MessageManager implements ProcessStateListenerInterface, MessageReceptionObserverInterface, MessageProtocol, Protocol {
	private static MessageManager protocolInstance = null;
	private static BluetoothServerConnectionManager bluetoothConnectionManager = null;
	private ProtocolListenerInterface protocolListener = null;
	private boolean encryptionStatus = true;
	private EncryptionManager encryptionManager = null;
	private byte[] vin = null;
	private ArrayList<MessageProtocolSpyInterface> protocolSpyListener = null;
	private short currentSequence = 0;
	private final ProcessState processState = ProcessState.getInstance();

	private MessageManager() {
		super();
		processState.addProcessObserver(this);
	}

	public static Protocol getInstance() {
		return getInstance(false);
	}

	/**
	 * usespp only matters on the call that creates the instance. If no connection manager can be
	 * obtained, the instance is dropped and null is returned, so a later call tries again.
	 */
	public static Protocol getInstance(boolean usespp) {
		if (protocolInstance == null) {
			protocolInstance = new MessageManager();
			bluetoothConnectionManager = BluetoothServerConnectionManager.getInstance(usespp);
			if (bluetoothConnectionManager != null) {
				bluetoothConnectionManager.addObserver(protocolInstance);
			} else {
				protocolInstance = null;
			}
		}
		return protocolInstance;
	}

	/**
	 * Detaches from both the connection manager and ProcessState. ProcessState itself is a
	 * separate singleton and keeps its current state for the next instance.
	 */
	public static void destroyInstance() {
		if (protocolInstance != null) {
			stopConnection();
			bluetoothConnectionManager.removeObserver(protocolInstance);
			bluetoothConnectionManager = null;
			protocolInstance.unsubscribeProcessState();
			protocolInstance = null;
		}
	}

	private SmartAppProtocolMessage generateErrorMessage(PayloadErrorResponseMessage payload, short messageSequence) {
		return generateMessage(MessageConstants.MESSAGE_ID_ERROR_RESPONSE, messageSequence, payload);
	}

	private SmartAppProtocolMessage generateAuthenticationResponseMessage(PayloadAuthenticationResponseMessage payload,
			short messageSequence) {
		return generateMessage(MessageConstants.MESSAGE_ID_AUTH_RESPONSE, messageSequence, payload);
	}

	private SmartAppProtocolMessage generateTripDataAckMessage(PayloadTripDataAcknowledgmentMessage payload,
			short messageSequence) {
		return generateMessage(MessageConstants.MESSAGE_ID_TRIP_DATA_ACK, messageSequence, payload);
	}

	private SmartAppProtocolMessage generateActivationRequestMessage(PayloadActivationRequestMessage payload,
			short messageSequence) {
		return generateMessage(MessageConstants.MESSAGE_ID_ACTIVATION, messageSequence, payload);
	}

	/**
	 * Message IDs used here: 0 error, 1 activation request, 2 activation ack, 3 authentication
	 * request, 4 authentication response, 5 trip data, 6 trip data ack. Replies reuse the sequence
	 * of the message they answer.
	 */
	private SmartAppProtocolMessage generateMessage(short clearMessageID, short clearMessageSequence,
			PayloadMessage payloadMessage) {
		SmartAppProtocolMessage smartAppMessage = new SmartAppProtocolMessage();
		ClearProtocolMessage clearMessage = new ClearProtocolMessage();
		clearMessage.setMessageID(clearMessageID);
		clearMessage.setSequence(clearMessageSequence);
		clearMessage.setPayload(payloadMessage);
		smartAppMessage.setClearMessage(clearMessage);
		return smartAppMessage;
	}

	private SmartAppProtocolMessage manageAuthenticationRequest(PayloadAuthenticationRequestMessage payloadAuthenticationRequest,
			short messageSequence) {
		/*
		 * Handles a received Authentication Request: its challenge is signed and answered with an Authentication Response.
		 */
		SmartAppProtocolMessage result = null;
		AuthenticationResponseMessage authenticationResponse = new AuthenticationResponseMessage();
		// encryptionManager is only created by setVin, so setVin must run before any
		// Authentication Request arrives.
		authenticationResponse.setSignedChallenge(encryptionManager.encryptChallenge(payloadAuthenticationRequest.getEncapsulatedMessage()
				.getChallenge()));
		// Only bit 0 of the service status is read, as the activation flag.
		protocolListener.notifyActivationStatus((payloadAuthenticationRequest.getEncapsulatedMessage().getServiceStatus() & 0x01) == 1);
		// Three outcomes: null sends an error reply, "no_answer" sends nothing (null is returned),
		// and any other string is sent as the VIN.
		String currentVin = protocolListener.validateAuthentication();
		if (currentVin != null) {
			if (!currentVin.equals("no_answer")) {// If protocolListener.validateAuthentication() didn't return no_answer it means a valid VIN has been sent
				// Stepping through these states while WAITING_ANSWER would leave that state, so
				// the pending activation ack would be ignored and its timeout would never fire.
				if (processState.getProcessState() != ProcessState.WAITING_ANSWER) {// If WAITING_ANSWER has already been activated, we don't
																					// go through state authenticating
																					// and authenticated
					// messageReceived sets AUTHENTICATED once the response is written.
					processState.setProcessState(ProcessState.STATE_AUTHENTICATING);
				}
				authenticationResponse.setVin(currentVin.getBytes());
				result = generateAuthenticationResponseMessage(new PayloadAuthenticationResponseMessage(authenticationResponse), messageSequence);
			}
		} else {// protocolListener.validateAuthentication() returned null
			result = generateErrorMessage(
					new PayloadErrorResponseMessage(new ErrorMessage(ErrorResult.UNKNOWN_ERROR.getValue())), messageSequence);
		}
		return result;
	}

	private void manageActivationAcknowledgment(PayloadActivationAcknowledgementMessage payloadActivationAcknowledgement) {
		/*
		 * Handles an Activation Ack, only while an Activation Request is waiting for its acknowledgment.
		 */
		ActivationAcknowledgmentMessage activationAcknowledgment = payloadActivationAcknowledgement.getEncapsulatedMessage();
		// Acks arriving in any other state, for example after the timer has already reset to
		// AUTHENTICATED, are dropped without notice.
		if (processState.getProcessState() == ProcessState.WAITING_ANSWER) {// We sent an Activation Request
			processState.setProcessState(ProcessState.STATE_AUTHENTICATED);
			protocolListener.activationResponse(activationAcknowledgment.getTripCount(), activationAcknowledgment.isServiceActive());
		}
	}
	
	/**
	 * Only two error codes are recognised. Any other value is reported as UNKNOWN_ERROR.
	 */
	private void manageErrorMessage(PayloadErrorResponseMessage payloadErrorResponse) {
		short errorRetrieved = payloadErrorResponse.getEncapsulatedMessage().getValue();
		ErrorResult errorResult;
		
		if (errorRetrieved == ErrorResult.PROTOCOL_VERSION_NOT_SUPPORTED.getValue()) {
			errorResult = ErrorResult.PROTOCOL_VERSION_NOT_SUPPORTED;
		} else if (errorRetrieved == ErrorResult.MSG_SYNTAX_INCORRECT.getValue()) {
			errorResult = ErrorResult.MSG_SYNTAX_INCORRECT;
		} else {
			errorResult = ErrorResult.UNKNOWN_ERROR;
		}
		protocolListener.notifyError(errorResult);
	}
	
	/**
	 * Before authentication, only an Authentication Request or an Error is accepted.
	 */
	private SmartAppProtocolMessage checkValidMessageForConnectedState(ClearProtocolMessage currentClearMessage) {
		SmartAppProtocolMessage messageResponse = null;// Instance to return by studyMessage (i.e. the message the server responds back to the device).
		short currentMessageId = currentClearMessage.getMessageID();
		
		switch (currentMessageId) {// Study case by case according to messageID
		case MessageConstants.MESSAGE_ID_AUTH_REQUEST:// The server is requesting an authentication
			// The cast relies on decode producing the payload type that matches the message ID. A
			// mismatch throws ClassCastException, which studyMessage does not catch.
			messageResponse = manageAuthenticationRequestAtReception((PayloadAuthenticationRequestMessage) currentClearMessage.getPayload(),
					currentClearMessage.getSequence());
			break;
		case MessageConstants.MESSAGE_ID_ERROR_RESPONSE:// Error response
			PayloadErrorResponseMessage payloadErrorResponse = (PayloadErrorResponseMessage) currentClearMessage.getPayload();
			manageErrorMessage(payloadErrorResponse);
			break;
		default:// All messageID that are NOT : authentication request nor error response
			// The message is not expected in this state, notify it
			protocolListener.notifyInternalError(com.peldeto.sa.protocol.InternalError.MESSAGE_NOT_EXPECTED);
			break;
		}
		return messageResponse;
	}

	private SmartAppProtocolMessage manageAuthenticationRequestAtReception(PayloadAuthenticationRequestMessage payloadAuthenticationRequest,
			short messageSequence) {
		SmartAppProtocolMessage messageResponse = null;
		// With authentication disabled, ProcessState has already moved CONNECTED to AUTHENTICATED,
		// so a request arriving now is reported as unexpected.
		if (processState.isAuthenticationEnable()) {// If authentication has not been disabled by the application
			messageResponse = manageAuthenticationRequest(payloadAuthenticationRequest, messageSequence);
		} else {// Although authentication has been disabled by the application, the peer is trying to authenticate
			protocolListener.notifyInternalError(com.peldeto.sa.protocol.InternalError.MESSAGE_NOT_EXPECTED);
		}
		return messageResponse;
	}

	private SmartAppProtocolMessage checkValidMessageForAuthenticatedState(ClearProtocolMessage currentClearMessage) {
		SmartAppProtocolMessage messageResponse = null;// Instance to return by studyMessage (i.e. the message the server responds back to the device).
		short currentMessageId = currentClearMessage.getMessageID();
		
		switch (currentMessageId) {
		case MessageConstants.MESSAGE_ID_AUTH_REQUEST:// The server is requesting an authentication
			messageResponse = manageAuthenticationRequestAtReception((PayloadAuthenticationRequestMessage) currentClearMessage.getPayload(),
					currentClearMessage.getSequence());
			break;
		case MessageConstants.MESSAGE_ID_ACTIVATION_ACK:// The peer acknowledges our activation request
			PayloadActivationAcknowledgementMessage payloadActivationAck = (PayloadActivationAcknowledgementMessage) currentClearMessage
					.getPayload();
			// Only the ack carrying the sequence of the last Activation Request sent is handled.
			// Stale or foreign acks are ignored.
			if (currentSequence == currentClearMessage.getSequence()) {
				manageActivationAcknowledgment(payloadActivationAck);
			}
			break;
		case MessageConstants.MESSAGE_ID_TRIP_DATA:// The device just finished a trip and the application shall process it
			PayloadTripDataMessage payloadTripDataMessage = (PayloadTripDataMessage) currentClearMessage.getPayload();
			TripProcessingResult userProcessingResult = protocolListener.processTrip(payloadTripDataMessage.getEncapsulatedMessage());
			// A null result or APPLICATION_FAILURE sends no ack. Otherwise the ack echoes the trip
			// message's sequence.
			if ((userProcessingResult != null) && (userProcessingResult != TripProcessingResult.APPLICATION_FAILURE)) {
				PayloadTripDataAcknowledgmentMessage payloadTripDataAcknowledgment = new PayloadTripDataAcknowledgmentMessage(
						new TripDataAcknowledgmentMessage(userProcessingResult.getValue()));
				messageResponse = generateTripDataAckMessage(payloadTripDataAcknowledgment, currentClearMessage.getSequence());
			}
			break;
		case MessageConstants.MESSAGE_ID_ERROR_RESPONSE:// Error response
			PayloadErrorResponseMessage payloadErrorResponse = (PayloadErrorResponseMessage) currentClearMessage.getPayload();
			manageErrorMessage(payloadErrorResponse);
			break;
		default:
			protocolListener.notifyInternalError(com.peldeto.sa.protocol.InternalError.MESSAGE_NOT_EXPECTED);
			break;
		}
		return messageResponse;
	}

	/**
	 * Returns the reply to send, or null when nothing should be answered. Spies see every decoded
	 * message, including ones later rejected as unexpected.
	 */
	public SmartAppProtocolMessage studyMessage(byte[] message, int byteReceived) {
		/*
		 * The received message is decrypted and decoded by a call to SmartAppProtocolMessage.decode(), The returned SmartAppProtocolMessage is then handled according
		 * to the current process state and the received MessageID
		 */
		SmartAppProtocolMessage messageResponse = null;// Instance to return by studyMessage (i.e. the message the server responds back to the device).
		try {
			ClearProtocolMessage currentClearMessage = SmartAppProtocolMessage.decode(message, byteReceived).getClearMessage();
			/*
			 * Do some stuff with the message (notify spies, study message, answer message...)
			 */
			// SPIES
			if (protocolSpyListener != null) {
				for (MessageProtocolSpyInterface currentMessageProtocolSpyInterface : protocolSpyListener) {
					currentMessageProtocolSpyInterface.messageReceived(currentClearMessage.getPayload().getEncapsulatedMessage());
				}
			}
			int processCurrentState = ProcessState.getInstance().getProcessState();
			switch (processCurrentState) {
			case ProcessState.STATE_CONNECTED:
				messageResponse = checkValidMessageForConnectedState(currentClearMessage);
				break;
			case ProcessState.STATE_AUTHENTICATED:
				/* FALLTHROUGH */// Handle state Authenticated like state WAITING_ANSWER
			case ProcessState.WAITING_ANSWER:
				messageResponse = checkValidMessageForAuthenticatedState(currentClearMessage);
				break;
			default:// All processState that are NOT : STATE_CONNECTED nor STATE_AUTHENTICATED nor WAITING_ANSWER
				protocolListener.notifyInternalError(com.peldeto.sa.protocol.InternalError.MESSAGE_NOT_EXPECTED);
				break;
			}
		} catch (ErrorMessageException e) {
			// send answer to device with an error response built from the type stored in the exception
			PayloadErrorResponseMessage payloadErrorResponse = new PayloadErrorResponseMessage(new ErrorMessage(e.getCurrentErrorType()));
			// Decoding failed, so the received sequence is not available and 0 is used.
			messageResponse = generateErrorMessage(payloadErrorResponse, (short) 0);
		} catch (EncryptionException e) {// A call to SmartAppProtocolMessage.decode() causes decryption of the message and raised an exception
			// Decryption failed, tell the user and send no answer
			protocolListener.notifyInternalError(com.peldeto.sa.protocol.InternalError.ENCRYPTION_FAILS);
			messageResponse = null;
		}
		return messageResponse;
	}

	@Override
	public void registerListener(ProtocolListenerInterface listener) {
		protocolListener = listener;
	}

	@Override
	public void removeListener() {
		protocolListener = null;
	}

	@Override
	public boolean sendActivation(ActivationRequestMessage activationRequest) {// Trigger the timer task for timeout
		boolean result = false;
		if (processState.getProcessState() == ProcessState.STATE_AUTHENTICATED) {
			Log.d("MY_PEUGEOT_LOG_TRACE", "MessageManager : sendActivation in Authenticated state");
			processState.setProcessState(ProcessState.SENDING_MESSAGE);
			PayloadActivationRequestMessage payloadActivationRequest = new PayloadActivationRequestMessage(activationRequest);
			// Incremented even if the send then fails. As a short, it wraps from 32767 to -32768.
			currentSequence++;
			SmartAppProtocolMessage message = generateActivationRequestMessage(payloadActivationRequest, currentSequence);
			byte[] encodingResult = message.encode();
			if (encodingResult != null) {
				if (bluetoothConnectionManager.write(message.encode())) {
					Log.i("MY_PEUGEOT_LOG_TRACE", "MessageManager : Activation sent");
					// Must be set before the timer starts, because the timer only acts if this
					// state is still current when it expires.
					processState.setProcessState(ProcessState.WAITING_ANSWER);
					// SPIES
					if (protocolSpyListener != null) {
						for (MessageProtocolSpyInterface currentMessageProtocolSpyInterface : protocolSpyListener) {
							currentMessageProtocolSpyInterface.messageSent(activationRequest);
						}
					}
					final TimerForActivationAcknowledgment messageActivationAcknowledgmentTask = new TimerForActivationAcknowledgment(
							activationRequest);
					// AsyncTask.execute must be called on the main thread, so it is posted to the
					// main looper.
					handler.post(new Runnable() {
						@Override
						public void run() {
							messageActivationAcknowledgmentTask.execute();
						}
					});

					result = true;
				} else {
					result = false;
					processState.setProcessState(ProcessState.STATE_AUTHENTICATED);
				}
			} else {
				result = false;
				processState.setProcessState(ProcessState.STATE_AUTHENTICATED);
			}
		}
		return result;
	}

	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Waits 2000 ms. If the state is still WAITING_ANSWER for this request after that, no matching
	 * ack came: the listener is told and the state goes back to AUTHENTICATED.
	 */
	private class TimerForActivationAcknowledgment extends AsyncTask<Void, Void, Void> {
		// A new task is created for each activation request sent
		private Message messageSent = null;
		// The sequence of its request: a later request waits for its own ack and timer
		private final short sequenceSent = currentSequence;

		public TimerForActivationAcknowledgment(Message currentMessageSent) {
			messageSent = currentMessageSent;
		}

		@Override
		protected Void doInBackground(Void... notUsed) {
			try {
				Thread.sleep(MessageConstants.DELAY_REQUEST_ACKNOWLEDGMENT);
			} catch (InterruptedException e) {
				// An interrupt only shortens the wait; the state check in onPostExecute still
				// runs.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (processState.getProcessState() == ProcessState.WAITING_ANSWER && sequenceSent == currentSequence) {
				protocolListener.acknowledgmentTimeout(messageSent);
				processState.setProcessState(ProcessState.STATE_AUTHENTICATED);
			}
		}
	};

	@Override
	public void notifyNewProcessState(int oldProcessState, int newProcessState) {
		// Transitions are ignored while no listener is registered.
		if (protocolListener != null) {
			if (newProcessState == ProcessState.STATE_CONNECTED) {
				protocolListener.notifyConnection(true);
			} else if (newProcessState == ProcessState.STATE_DISCONNECTED) {
				protocolListener.notifyConnection(false);
			} else if ((oldProcessState == ProcessState.STATE_AUTHENTICATING) && (newProcessState == ProcessState.STATE_AUTHENTICATED)) {// Arrived after
																															// STATE_AUTHENTICATING
				// The old process state was "STATE_AUTHENTICATING" and the new state is "STATE_AUTHENTICATED", thus we
				// just sent a message that belongs to the authentication procedure.
				protocolListener.notifyAuthenticationAckSent();
			}
		}
	}

	@Override
	public void messageReceived(byte[] message, int bytesReceived) {
		SmartAppProtocolMessage response = studyMessage(message, bytesReceived);
		if (response != null) {
			if (bluetoothConnectionManager.write(response.encode())) {
				Log.i("MY_PEUGEOT_LOG_TRACE", "Message sent");
				// SPIES
				if (protocolSpyListener != null) {
					for (MessageProtocolSpyInterface currentMessageProtocolSpyInterface : protocolSpyListener) {
						currentMessageProtocolSpyInterface.messageSent(response.getClearMessage().getPayload().getEncapsulatedMessage());
					}
				}
				// Only a reply that was actually written completes authentication. A failed write
				// leaves the state unchanged and is not reported.
				if (processState.getProcessState() == ProcessState.STATE_AUTHENTICATING) {
					processState.setProcessState(ProcessState.STATE_AUTHENTICATED);
				}
			}
		}
	}

	@Override
	public void addMessageSpy(MessageProtocolSpyInterface spy) {// Simple spy at this point
		if (protocolSpyListener == null) {
			protocolSpyListener = new ArrayList<MessageProtocolSpyInterface>();
		}
		// Clearing first keeps at most one spy, so a new spy replaces the previous one.
		protocolSpyListener.clear();
		protocolSpyListener.add(spy);
	}

	@Override
	public void removeMessageSpy(MessageProtocolSpyInterface spy) {
		if (protocolSpyListener != null) {
			protocolSpyListener.remove(spy);
		}
	}

	@Override
	public void setVin(String newVin) {
		// Keys are derived from the VIN bytes in the platform default charset. encryptionStatus is
		// re-applied so a call to enableEncryption made before setVin still takes effect.
		vin = newVin.getBytes();
		encryptionManager = EncryptionManager.getInstance();
		encryptionManager.generateKeys(vin);
		encryptionManager.setEnable(encryptionStatus);
	}

	@Override
	public void enableEncryption(boolean status) {
		// Remembered even before any encryption manager exists, so setVin can apply it later.
		encryptionStatus = status;
		if (encryptionManager != null) {
			encryptionManager.setEnable(status);
		}
	}

	@Override
	public void enableAuthentication(boolean status) {
		processState.enableAuthentication(status);
	}

	/*
	 * Brief : re-initializes the bluetooth server connection. Input : NA Output : NA
	 */
	public static void reInitializeConnection() {
		BluetoothServerConnectionManager.reInitializeConnection();
	}

	/*
	 * Brief : stops the bluetooth server connection. Input : NA Output : NA
	 */
	public static void stopConnection() {
		BluetoothServerConnectionManager.stopConnection();
	}

	private void unsubscribeProcessState() {
		if (processState != null) {
			processState.removeProcessObserver(this);
		}
	}
};
