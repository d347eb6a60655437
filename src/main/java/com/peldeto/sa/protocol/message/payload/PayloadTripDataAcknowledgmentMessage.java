/*
 * Wraps a trip data acknowledgment and converts it to and from a 2-byte payload that holds one
 * short value in the protocol's default byte order.
 */
package com.peldeto.sa.protocol.message.payload;

import com.peldeto.sa.protocol.message.TripDataAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.information.TripDataAcknowledgmentInformation;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.nio.ByteBuffer;

public class PayloadTripDataAcknowledgmentMessage extends PayloadMessage {

	final private TripDataAcknowledgmentMessage tripDataAcknowledgment;

	/**
	 * Constructor
	 * 
	 * @param newTripDataAcknowledgment
	 *            message to encapsulate
	 */
	public PayloadTripDataAcknowledgmentMessage(TripDataAcknowledgmentMessage newTripDataAcknowledgment) {
		this.tripDataAcknowledgment = newTripDataAcknowledgment;
	}

	/**
	 * Encoding method
	 */
	@Override
	public final byte[] encode() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(TripDataAcknowledgmentInformation.getBlockSize());
		byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
		// The value is read through the getter, which returns the final field set in the
		// constructor.
		byteBuffer.putShort(getEncapsulatedMessage().getValue());
		return byteBuffer.array();
	}

	/**
	 * Decoding method
	 */
	static public final PayloadMessage decode(byte[] message) {
		// Only two bytes are consumed: shorter input throws BufferUnderflowException, and any
		// remaining bytes are ignored.
		ByteBuffer byteBuffer = ByteBuffer.wrap(message);
		byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
		return new PayloadTripDataAcknowledgmentMessage(
				new TripDataAcknowledgmentMessage(byteBuffer.getShort()));
	}

	/**
	 * Getter declared to fulfill abstract definition
	 * 
	 * @return Encapsulated Message
	 */
	@Override
	public final TripDataAcknowledgmentMessage getEncapsulatedMessage() {
		return tripDataAcknowledgment;
	}
}
