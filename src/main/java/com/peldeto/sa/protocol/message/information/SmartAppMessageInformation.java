/*
 * Framing sizes for the outer message: a 2-byte start marker, a 2-byte length and a 1-byte
 * checksum.
 */
package com.peldeto.sa.protocol.message.information;

public abstract class SmartAppMessageInformation {

	public static final short START_MARKER_SIZE = 2;
	public static final short LENGTH_SIZE = 2;
	public static final short CHECKSUM_SIZE = 1;

	private static short blockSize = 0;

	/**
	 * @return Cryptoblock size
	 */
	public static final short getBlockSize() {
		// 2 + 2 + 1 = 5, stored once and reused.
		if (blockSize == 0) {
			blockSize = (START_MARKER_SIZE + LENGTH_SIZE + CHECKSUM_SIZE);
		}
		return blockSize;
	}
}
