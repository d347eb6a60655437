/*
 * Block size of the authentication response payload: the 32-byte signed challenge plus
 * MessageConstants.VIN_SIZE bytes.
 */
package com.peldeto.sa.protocol.message.information;

import com.peldeto.sa.protocol.message.utils.MessageConstants;

public abstract class AuthenticationResponseInformation {

    public static final short SIGNED_CHALLENGE_SIZE = 32;

    private static short blockSize = 0;

    /**
     * @return Cryptoblock size
     */
    public static final short getBlockSize() {
        // Zero means not yet computed, so the sum is stored on the first call and reused.
        if (blockSize == 0) {
            // signed challenge followed by the VIN
            blockSize = SIGNED_CHALLENGE_SIZE + MessageConstants.VIN_SIZE;
        }
        return blockSize;
    }
}
