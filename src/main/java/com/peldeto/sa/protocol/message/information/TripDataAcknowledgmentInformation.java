/*
 * Size of the trip data acknowledgment payload, one 2-byte value; getBlockSize caches and returns
 * 2.
 */
package com.peldeto.sa.protocol.message.information;

public abstract class TripDataAcknowledgmentInformation {

	public static final short ACKNOWLEDGMENT_SIZE = 2;

	private static short blockSize = 0;

	/**
	 * @return Cryptoblock size
	 */
	public static final short getBlockSize() {
		if (blockSize == 0) {
			blockSize = (ACKNOWLEDGMENT_SIZE);
		}
		return blockSize;
	}
}
