/*
 * Size constant for the activation request payload, which holds a single 2-byte field, so
 * getBlockSize returns 2.
 */
package com.peldeto.sa.protocol.message.information;

public abstract class ActivationRequestInformation {

	public static final short ACTIVATION_REQUEST_SIZE = 2;

	private static short blockSize = 0;

	/**
	 * @return Cryptoblock size
	 */
	public static final short getBlockSize() {
		if (blockSize == 0) {
			blockSize = (ACTIVATION_REQUEST_SIZE);
		}
		return blockSize;
	}
}
