/*
 * Sizes of the clear message framing fields: start marker, version, message id, sequence and
 * length at 2 bytes each, plus a 1-byte checksum.
 */
package com.peldeto.sa.protocol.message.information;

public abstract class ClearMessageInformation {

    public static final short CLEAR_START_MARKER_SIZE = 2;
    public static final short VERSION_SIZE = 2;
    public static final short MESSAGE_ID_SIZE = 2;
    public static final short SEQUENCE_SIZE = 2;
    public static final short LENGTH_SIZE = 2;

    public static final short CHECKSUM_SIZE = 1;

    private static short blockSize = 0;

    /**
     * @return Cryptoblock size
     */
    public static final short getBlockSize() {
        // 2 + 2 + 2 + 2 + 2 + 1 = 11 bytes, stored after the first call.
        if (blockSize == 0) {
            blockSize = (CLEAR_START_MARKER_SIZE + VERSION_SIZE + MESSAGE_ID_SIZE + SEQUENCE_SIZE + LENGTH_SIZE + CHECKSUM_SIZE);
        }
        return blockSize;
    }
}
