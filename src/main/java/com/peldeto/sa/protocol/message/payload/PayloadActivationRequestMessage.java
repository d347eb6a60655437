/*
 * Wraps an activation request and converts it to and from a 2-byte payload that holds one short in
 * the protocol's default byte order.
 */
package com.peldeto.sa.protocol.message.payload;

import com.peldeto.sa.protocol.ActivationRequestMessage;
import com.peldeto.sa.protocol.message.information.ActivationRequestInformation;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.nio.ByteBuffer;

public class PayloadActivationRequestMessage extends PayloadMessage {

	final private ActivationRequestMessage encapsulatedMessage;

	/**
	 * Constructor
	 *
	 * @param newEncapsulatedMessage
	 * 			  message to encapsulate
	 */
	public PayloadActivationRequestMessage(ActivationRequestMessage newEncapsulatedMessage) {
		encapsulatedMessage = newEncapsulatedMessage;
	}

	/**
	 * Encoding method
	 */
	@Override
	public final byte[] encode() {
		// The 2-byte buffer holds exactly the one short, so the returned backing array has no
		// unused bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(ActivationRequestInformation.getBlockSize());
		byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
		byteBuffer.putShort(encapsulatedMessage.getActivationRequest());
		return byteBuffer.array();
	}

	/**
	 * Decoding method
	 */
	static public final PayloadMessage decode(byte[] message) {
		ActivationRequestMessage newActivationRequest = new ActivationRequestMessage();
		// Input shorter than 2 bytes makes getShort throw BufferUnderflowException; bytes after
		// the first two are ignored.
		ByteBuffer byteBuffer = ByteBuffer.wrap(message);
		byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
		newActivationRequest.setActivationRequest(byteBuffer.getShort());
		return new PayloadActivationRequestMessage(newActivationRequest);
	}

	/**
	 * Getter declared to fulfill abstract definition
	 * 
	 * @return Encapsulated Message
	 */
	@Override
	public final ActivationRequestMessage getEncapsulatedMessage() {
		return encapsulatedMessage;
	}
}
