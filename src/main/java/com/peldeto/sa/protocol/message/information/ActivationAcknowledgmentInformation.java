/*
 * Byte sizes of the activation acknowledgment payload: a 2-byte result followed by a 2-byte trip
 * count, so getBlockSize returns 4.
 */
package com.peldeto.sa.protocol.message.information;

public abstract class ActivationAcknowledgmentInformation {

	public static final short ACTIVATION_RESULT_SIZE = 2;
	public static final short TRIP_COUNT_SIZE = 2;

	private static short blockSize = 0;

	/**
	 * @return Cryptoblock size
	 */
	public static final short getBlockSize() {
		// Zero means not yet computed, so the sum is stored on the first call and reused.
		if (blockSize == 0) {
			blockSize = (short) (ACTIVATION_RESULT_SIZE + TRIP_COUNT_SIZE);
		}
		return blockSize;
	}
}
