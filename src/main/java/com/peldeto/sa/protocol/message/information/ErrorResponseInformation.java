/*
 * Size of the error response payload, a single 2-byte error code; getBlockSize caches and returns
 * 2.
 */
package com.peldeto.sa.protocol.message.information;

public abstract class ErrorResponseInformation {

    public static final short ERROR_CODE_SIZE = 2;

    private static short blockSize = 0;

    /**
     * @return Cryptoblock size
     */
    public static final short getBlockSize() {
        if (blockSize == 0) {
            blockSize = (ERROR_CODE_SIZE);
        }
        return blockSize;
    }
}
