/*
 * Converts an activation acknowledgment to and from its 4-byte payload. encode writes the result
 * and then the trip count as shorts in the protocol's default byte order, and the static decode
 * reads them back in the same order into a new wrapper. Both methods must keep the same field
 * order and byte order, or the two values swap or come out byte-reversed.
 */
package com.peldeto.sa.protocol.message.payload;

import com.peldeto.sa.protocol.message.ActivationAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.information.ActivationAcknowledgmentInformation;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.nio.ByteBuffer;

public class PayloadActivationAcknowledgementMessage extends PayloadMessage {

	final private ActivationAcknowledgmentMessage encapsulatedMessage;

	/**
	 * Constructor
	 * 
	 * @param newEncapsulatedMessage
	 *            message to encapsulate
	 */
	public PayloadActivationAcknowledgementMessage(ActivationAcknowledgmentMessage newEncapsulatedMessage) {
		encapsulatedMessage = newEncapsulatedMessage;
	}

	/**
	 * Encoding method
	 */
	@Override
	public final byte[] encode() {
		// The buffer is sized from the block size, so exactly two shorts fill it and array()
		// returns the whole backing array with no spare bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(ActivationAcknowledgmentInformation.getBlockSize());
		byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
		byteBuffer.putShort(encapsulatedMessage.getActivationResult());
		byteBuffer.putShort(encapsulatedMessage.getTripCount());
		return byteBuffer.array();
	}

	/**
	 * Decoding method
	 */
	static public final PayloadMessage decode(byte[] message) {
		// Reading starts at the beginning of the array; fewer than 4 bytes makes getShort throw
		// BufferUnderflowException, and any extra bytes are ignored.
		ByteBuffer byteBuffer = ByteBuffer.wrap(message);
		byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
		ActivationAcknowledgmentMessage newActivationAcknowledgement = new ActivationAcknowledgmentMessage();
		newActivationAcknowledgement.setActivationResult(byteBuffer.getShort());
		newActivationAcknowledgement.setTripCount(byteBuffer.getShort());
		return new PayloadActivationAcknowledgementMessage(newActivationAcknowledgement);
	}

	/**
	 * Getter declared to fulfill abstract definition
	 * 
	 * @return Encapsulated Message
	 */
	@Override
	public final ActivationAcknowledgmentMessage getEncapsulatedMessage() {
		return encapsulatedMessage;
	}
}
