/*
 * Field sizes of the authentication request payload: a 32-byte challenge, a 2-byte type and a
 * 2-byte service status, giving a 36-byte block.
 */
package com.peldeto.sa.protocol.message.information;

public abstract class AuthenticationRequestInformation {

	public static final short NAC = 32;
	public static final short SMEGI = 16;
	public static final short RCC = 48;
	public static final short CHALLENGE_SIZE = 32;
	public static final short BTEL_TYPE_SIZE = 2;
	public static final short SERVICE_STATUS_SIZE = 2;

	private static short blockSize = 0;

	/**
	 * @return Cryptoblock size
	 */
	public static final short getBlockSize() {
		// NAC, SMEGI and RCC take no part in this sum.
		if (blockSize == 0) {
			blockSize = (CHALLENGE_SIZE + BTEL_TYPE_SIZE + SERVICE_STATUS_SIZE);
		}
		return blockSize;
	}
}
