/*
 * Converts between signed Java types and unsigned values one width smaller. Each narrowing method
 * casts and keeps only the low bits, and each widening method masks the sign-extended value to
 * recover the unsigned magnitude.
 */
package com.peldeto.sa.protocol.message.utils;

public abstract class UnsignedValueConverter {

    private static final int MASK_FOR_INT_CONVERSION = 0xFFFF;
    private static final long MASK_FOR_LONG_CONVERSION = 0xFFFFFFFFL;
    private static final short MASK_FOR_SHORT_CONVERSION = 0xFF;

    public static final int convertToUnsignedInt(long valueToconvert) {
        return (int) valueToconvert;
    }

    public static final long convertUnsignedIntToLong(int valueToconvert) {
        return valueToconvert & MASK_FOR_LONG_CONVERSION;
    }

    public static final short convertToUnsignedShort(int valueToconvert) {
        return (short) valueToconvert;
    }

    public static final int convertUnsignedShortToInt(short valueToconvert) {
        return valueToconvert & MASK_FOR_INT_CONVERSION;
    }

    public static final byte convertToUnsignedByte(short valueToconvert) {
        return (byte) valueToconvert;
    }

    public static final short convertUnsignedByteToShort(byte valueToconvert) {
        // The byte is sign-extended to int before the mask, so byte -1 gives 0xFFFFFFFF & 0xFF =
        // 255.
        return (short) (valueToconvert & MASK_FOR_SHORT_CONVERSION);
    }
}
