/*
 * Wraps an error message and converts it to and from a 2-byte payload that carries the error code
 * as one short in the default byte order.
 */
package com.peldeto.sa.protocol.message.payload;

import com.peldeto.sa.protocol.message.ErrorMessage;
import com.peldeto.sa.protocol.message.information.ErrorResponseInformation;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.nio.ByteBuffer;

public class PayloadErrorResponseMessage extends PayloadMessage {

	final private ErrorMessage errorMessage;

	/**
	 * Constructor
	 * 
	 * @param errorMessageValue
	 *            Error message to encapsulate
	 */
	public PayloadErrorResponseMessage(ErrorMessage errorMessageValue) {
		errorMessage = errorMessageValue;
	}

	/**
	 * Encoding method
	 */
	@Override
	public final byte[] encode() {
		// The buffer is exactly one short wide, matching ErrorResponseInformation's 2-byte block.
		ByteBuffer byteBuffer = ByteBuffer.allocate(ErrorResponseInformation.getBlockSize());
		byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
		byteBuffer.putShort(getEncapsulatedMessage().getValue());
		return byteBuffer.array();
	}

	/**
	 * Decoding method
	 */
	static public final PayloadMessage decode(byte[] message) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(message);
		byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
		// Only the first two bytes are read; a shorter array throws BufferUnderflowException.
		return new PayloadErrorResponseMessage(new ErrorMessage(byteBuffer.getShort()));
	}

	/**
	 * Getter declared to fulfill abstract definition
	 * 
	 * @return Encapsulated Message
	 */
	@Override
	public final ErrorMessage getEncapsulatedMessage() {
		return errorMessage;
	}
}
