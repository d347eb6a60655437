/*
 * Converts a trip record to and from a byte array. encode writes the fixed-width trip fields in a
 * set order, then two address texts, each preceded by a short length. decode reads the same
 * sequence back into a new TripMessage and wraps it in a new instance. Both sides use
 * MessageConstants.DEFAULT_BYTE_ORDER and must keep the same field order and widths.
 * checkTextLength lets decode reject a text length that is negative or longer than the bytes left.
 */
package com.peldeto.sa.protocol.message.payload;

import com.peldeto.sa.protocol.TripMessage;
import com.peldeto.sa.protocol.message.information.TripDataFieldInformation;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PayloadTripDataMessage extends PayloadMessage {

    /**
     * Width in bytes of the short that precedes the destination address text; encode adds it to
     * the buffer capacity.
     */
    public static final short DESTINATION_POSITION_ADDRESS_TEXT_LENGTH_SIZE = 2;

    /**
     * Width in bytes of the short that precedes the end position address text; encode adds it to
     * the buffer capacity.
     */
    public static final short END_POSITION_ADDRESS_TEXT_LENGTH_SIZE = 2;

    /**
     * TripMessage encapsulated
     */
    private final TripMessage encapsulatedMessage;

    /**
     * Build a payload message trip.
     *
     * @param newEncapsulatedMessage TripMessage to encapsulate.
     */
    public PayloadTripDataMessage(final TripMessage newEncapsulatedMessage) {
        // Stored as given; encode dereferences it, so a null here only fails later with a
        // NullPointerException when encoding.
        encapsulatedMessage = newEncapsulatedMessage;
    }

    /**
     * Encode all trip information message in tableau byte array.
     *
     * @return return tableau of bytes which represent all trip information message.
     */
    @Override
    public final byte[] encode() {
        // Capacity is the fixed block size plus two 2-byte length prefixes plus both text lengths.
        // For example, texts of 10 and 0 bytes add 2 + 10 + 2 + 0 = 14 bytes to the block. A put
        // past this capacity throws BufferOverflowException.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(TripDataFieldInformation.getBlockSize()
                + END_POSITION_ADDRESS_TEXT_LENGTH_SIZE
                + encapsulatedMessage.getEndPositionAddrTextLength()
                + DESTINATION_POSITION_ADDRESS_TEXT_LENGTH_SIZE
                + encapsulatedMessage.getDestinationAddrTextLength());
        // The order is set before any put, and decode sets the same order before reading.
        byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
        byteBuffer.putInt(encapsulatedMessage.getUnsignedTripNumber());
        byteBuffer.putLong(encapsulatedMessage.getStartDateTime());
        byteBuffer.putInt(encapsulatedMessage.getUnsignedStartMileage());
        byteBuffer.put(encapsulatedMessage.getStartPositionPQI());
        byteBuffer.putInt(encapsulatedMessage.getStartPositionLatitude());
        byteBuffer.putInt(encapsulatedMessage.getStartPositionLongitude());
        byteBuffer.putShort(encapsulatedMessage.getStartPositionAltitude());
        byteBuffer.putLong(encapsulatedMessage.getEndDateTime());
        byteBuffer.putInt(encapsulatedMessage.getUnsignedEndMileage());
        byteBuffer.put(encapsulatedMessage.getEndPositionPQI());
        byteBuffer.putInt(encapsulatedMessage.getEndPositionLatitude());
        byteBuffer.putInt(encapsulatedMessage.getEndPositionLongitude());
        byteBuffer.putShort(encapsulatedMessage.getEndPositionAltitude());
        byteBuffer.putInt(encapsulatedMessage.getDestinationPositionLatitude());
        byteBuffer.putInt(encapsulatedMessage.getDestinationPositionLongitude());
        byteBuffer.putInt(encapsulatedMessage.getTripFuelConsumption());
        byteBuffer.putInt(encapsulatedMessage.getUnsignedDistanceToNextMaintenance());
        byteBuffer.putShort(encapsulatedMessage.getUnsignedDaysUntilNextMaintenance());
        byteBuffer.put(encapsulatedMessage.getMaintenancePassed());
        byteBuffer.put(encapsulatedMessage.getUnsignedFuelLevel());
        byteBuffer.putShort(encapsulatedMessage.getUnsignedFuelAutonomy());
        byteBuffer.put(encapsulatedMessage.getOtherEnergyType());
        byteBuffer.putShort(encapsulatedMessage.getUnsignedOtherEnergyLevel());
        byteBuffer.putShort(encapsulatedMessage.getUnsignedOtherEnergyAutonomy());
        // decode reads back exactly MISC_INDICATORS_SIZE bytes here, so what is written must have
        // that length or the text fields after it shift.
        byteBuffer.put(encapsulatedMessage.getMiscIndicatorsAndAlerts());
        // The length prefix is written even when it is zero, and text bytes follow only when it is
        // nonzero, so an empty text costs just the 2 prefix bytes.
        byteBuffer.putShort(encapsulatedMessage.getEndPositionAddrTextLength());
        if (encapsulatedMessage.getEndPositionAddrTextLength() != 0) {
            byteBuffer.put(encapsulatedMessage.getEndPositionAddrText());
        }
        byteBuffer.putShort(encapsulatedMessage.getDestinationAddrTextLength());
        if (encapsulatedMessage.getDestinationAddrTextLength() != 0) {
            byteBuffer.put(encapsulatedMessage.getDestinationAddrText());
        }
        // Returns the buffer's backing array, whose size is the capacity computed above.
        return byteBuffer.array();
    }

    /**
     * Decode tableau of bytes to build a TripMessage and encapsulate
     * it in PayloadTripDataMessage object
     *
     * @param message tableau of bytes which represents all trip information messsage.
     * @return PayloadTripDataMessage which contains a TripMessage.
     */
    public static final PayloadMessage decode(final byte[] message) {
        final TripMessage newTrip = new TripMessage();
        // Reading starts at position 0 of the caller's array, and any read past its end throws
        // BufferUnderflowException.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(message);
        byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
        // Each read mirrors a put in encode; changing the order or width on one side shifts every
        // later field.
        newTrip.setUnsignedTripNumber(byteBuffer.getInt());
        newTrip.setStartDateTime(byteBuffer.getLong());
        newTrip.setUnsignedStartMileage(byteBuffer.getInt());
        newTrip.setStartPositionPQI(byteBuffer.get());
        newTrip.setStartPositionLatitude(byteBuffer.getInt());
        newTrip.setStartPositionLongitude(byteBuffer.getInt());
        newTrip.setStartPositionAltitude(byteBuffer.getShort());
        newTrip.setEndDateTime(byteBuffer.getLong());
        newTrip.setUnsignedEndMileage(byteBuffer.getInt());
        newTrip.setEndPositionPQI(byteBuffer.get());
        newTrip.setEndPositionLatitude(byteBuffer.getInt());
        newTrip.setEndPositionLongitude(byteBuffer.getInt());
        newTrip.setEndPositionAltitude(byteBuffer.getShort());
        newTrip.setDestinationPositionLatitude(byteBuffer.getInt());
        newTrip.setDestinationPositionLongitude(byteBuffer.getInt());
        newTrip.setTripFuelConsumption(byteBuffer.getInt());
        newTrip.setUnsignedDistanceToNextMaintenance(byteBuffer.getInt());
        newTrip.setUnsignedDaysUntilNextMaintenance(byteBuffer.getShort());
        newTrip.setMaintenancePassed(byteBuffer.get());
        newTrip.setUnsignedFuelLevel(byteBuffer.get());
        newTrip.setUnsignedFuelAutonomy(byteBuffer.getShort());
        newTrip.setOtherEnergyType(byteBuffer.get());
        newTrip.setUnsignedOtherEnergyLevel(byteBuffer.getShort());
        newTrip.setUnsignedOtherEnergyAutonomy(byteBuffer.getShort());
        // The misc indicators are always read as a fixed block.
        final byte[] extractedMisc = new byte[TripDataFieldInformation.MISC_INDICATORS_SIZE];
        // A bulk get throws BufferUnderflowException when fewer than MISC_INDICATORS_SIZE bytes
        // remain.
        byteBuffer.get(extractedMisc, 0, extractedMisc.length);
        newTrip.setMiscIndicatorsAndAlerts(extractedMisc);
        // getShort yields a signed value, so a prefix with the high bit set reads as negative; for
        // example, bytes 0xFF 0xFF give -1, which checkTextLength rejects.
        newTrip.setEndPositionAddrTextLength(byteBuffer.getShort());
        // With a zero length, no end position text is set on newTrip.
        if (newTrip.getEndPositionAddrTextLength() != 0) {
            // The length is validated before the array is allocated, so a corrupt length throws
            // before any text bytes are taken.
            checkTextLength(byteBuffer, newTrip.getEndPositionAddrTextLength());
            final byte[] extractedPositionAddrText =
                    new byte[newTrip.getEndPositionAddrTextLength()];
            byteBuffer.get(extractedPositionAddrText, 0, extractedPositionAddrText.length);
            newTrip.setEndPositionAddrText(extractedPositionAddrText);
        }
        // The destination text uses the same length-then-bytes scheme as the end position text.
        newTrip.setDestinationAddrTextLength(byteBuffer.getShort());
        if (newTrip.getDestinationAddrTextLength() != 0) {
            checkTextLength(byteBuffer, newTrip.getDestinationAddrTextLength());
            final byte[] extractedDestinationAddrText =
                    new byte[newTrip.getDestinationAddrTextLength()];
            byteBuffer.get(extractedDestinationAddrText, 0, extractedDestinationAddrText.length);
            newTrip.setDestinationAddrText(extractedDestinationAddrText);
        }
        // Bytes after the destination text, if any, are not read.
        return new PayloadTripDataMessage(newTrip);
    }

    /**
     * Check that a text length read from the message fits in the remaining bytes.
     *
     * @param byteBuffer buffer being decoded.
     * @param length     text length read from the message.
     */
    private static void checkTextLength(final ByteBuffer byteBuffer, final int length) {
        // For example, with 5 bytes remaining, a length of 5 passes and 6 throws; a negative
        // length throws whatever remains.
        if (length < 0 || length > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }
    }

    /**
     * Get TripMessage encapsulated.
     *
     * @return TripMessage encapsulated.
     */
    @Override
    public final TripMessage getEncapsulatedMessage() {
        // Returns the object passed to the constructor, or the one decode built.
        return encapsulatedMessage;
    }
}
