/*
 * Builds and parses the inner, unencrypted frame. The frame holds the start identifier, payload
 * length, protocol version, message id and sequence as shorts in
 * MessageConstants.DEFAULT_BYTE_ORDER, then the payload bytes and a one-byte checksum. encode
 * serializes the payload first, so an unset length can be filled from it, and appends a checksum
 * that makes the frame's bytes sum to 0 modulo 256. decode checks the identifier, length bounds,
 * checksum and version in that order, then hands the payload bytes to the payload class chosen by
 * message id. Every rejection is an ErrorMessageException carrying an ErrorResult code.
 */
package com.peldeto.sa.protocol.message;

import com.peldeto.sa.protocol.ErrorResult;
import com.peldeto.sa.protocol.message.information.ClearMessageInformation;
import com.peldeto.sa.protocol.message.payload.EncodingFeaturesInterface;
import com.peldeto.sa.protocol.message.payload.PayloadActivationAcknowledgementMessage;
import com.peldeto.sa.protocol.message.payload.PayloadActivationRequestMessage;
import com.peldeto.sa.protocol.message.payload.PayloadAuthenticationRequestMessage;
import com.peldeto.sa.protocol.message.payload.PayloadAuthenticationResponseMessage;
import com.peldeto.sa.protocol.message.payload.PayloadErrorResponseMessage;
import com.peldeto.sa.protocol.message.payload.PayloadMessage;
import com.peldeto.sa.protocol.message.payload.PayloadTripDataAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.payload.PayloadTripDataMessage;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.nio.ByteBuffer;

public class ClearProtocolMessage extends Message implements EncodingFeaturesInterface {

  /**
   * First two bytes of every clear frame; decode rejects any other value with
   * MSG_SYNTAX_INCORRECT.
   */
  public static final short CLEAR_START_IDENTIFIER = 0x7361;

  /**
   * Written by encode and required by decode; any other value gives
   * PROTOCOL_VERSION_NOT_SUPPORTED.
   */
  public static final short PROTOCOL_VERSION = 0x0100;

  /** length. */
  private short length;

  /** messageID. */
  private short messageID;

  /** sequence. */
  private short sequence;

  /** payload. */
  private PayloadMessage payload;

  /** checkSum. */
  private byte checkSum;

  /**
   * getter.
   * 
   * @return length
   */
  public final short getLength() {
    return length;
  }

  /**
   * setter. length
   * 
   * @param lengthValue
   */
  public final void setLength(short lengthValue) {
    this.length = lengthValue;
  }

  /**
   * getter. messageID
   * 
   * @return messageID
   */
  public final short getMessageID() {
    return messageID;
  }

  /**
   * setter. messageID
   * 
   * @param messageIDValue
   */
  public final void setMessageID(short messageIDValue) {
    this.messageID = messageIDValue;
  }

  /**
   * getter.
   * 
   * @return sequence
   */
  public final short getSequence() {
    return sequence;
  }

  /**
   * setter. sequence
   * 
   * @param sequenceValue
   */
  public final void setSequence(short sequenceValue) {
    this.sequence = sequenceValue;
  }

  /**
   * getter.
   * 
   * @return payload
   */
  public final PayloadMessage getPayload() {
    return payload;
  }

  /**
   * setter. payload
   * 
   * @param payloadValue
   */
  public final void setPayload(PayloadMessage payloadValue) {
    this.payload = payloadValue;
  }

  /**
   * getter.
   * 
   * @return checkSum
   */
  public final byte getCheckSum() {
    return checkSum;
  }

  /**
   * setter. checkSum
   * 
   * @param checkSumValue
   */
  public final void setCheckSum(byte checkSumValue) {
    this.checkSum = checkSumValue;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.peldeto.sa.protocol.message.payload.EncodingFeaturesInterface#encode()
   */
  @Override
  public final byte[] encode() {
    // The payload must already be set; it is encoded first because its size fills the length and
    // sizes the buffer.
    byte[] encodedPayload = getPayload().encode();

    // Zero means unset, so a 6-byte payload gives length 6; a non-zero length set earlier is
    // written as is, while the buffer is still sized from the encoded payload.
    if (this.getLength() == 0) {
      this.setLength((short) encodedPayload.length);
    }

    ByteBuffer byteBuffer = ByteBuffer.allocate(ClearMessageInformation.getBlockSize() + encodedPayload.length);
    byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
    byteBuffer.putShort(CLEAR_START_IDENTIFIER);
    byteBuffer.putShort(this.getLength());
    byteBuffer.putShort(PROTOCOL_VERSION);
    byteBuffer.putShort(this.getMessageID());
    byteBuffer.putShort(this.getSequence());
    byteBuffer.put(encodedPayload);
    // The checksum is computed over the whole backing array, whose unwritten bytes are still zero
    // from allocate, so only the written bytes decide it.
    byteBuffer.put(SmartAppProtocolMessage.defineCheckSum(byteBuffer.array()));

    return byteBuffer.array();
  }

  /**
   * Parses a clear frame from the start of the array and rejects it before any payload decoding if
   * the identifier, length, checksum or version is wrong.
   */
  public static final ClearProtocolMessage decode(byte[] message) throws ErrorMessageException {

    ByteBuffer byteBuffer = ByteBuffer.wrap(message);
    byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
    PayloadMessage newPayload;
    ClearProtocolMessage newClearMessage = new ClearProtocolMessage();

    if (byteBuffer.getShort() != CLEAR_START_IDENTIFIER) {
      throw new ErrorMessageException(ErrorResult.MSG_SYNTAX_INCORRECT.getValue());
    }

    newClearMessage.setLength(byteBuffer.getShort());

    // Length is a signed short, so values above 0x7FFF read as negative and are rejected; the
    // length plus the block size must fit in the array, and extra trailing bytes are allowed.
    if (newClearMessage.getLength() < 0
        || newClearMessage.getLength() + ClearMessageInformation.getBlockSize() > message.length) {
      throw new ErrorMessageException(ErrorResult.MSG_SYNTAX_INCORRECT.getValue());
    }

    // Sums exactly length plus block size bytes, so trailing bytes past the frame do not affect
    // the check.
    if (!SmartAppProtocolMessage.isAValidMessage(message, (short) (newClearMessage.getLength() + ClearMessageInformation.getBlockSize()
        ))) {
      throw new ErrorMessageException(ErrorResult.MSG_SYNTAX_INCORRECT.getValue());
    }

    // The version is read only after the checksum passes, so a corrupted frame reports a syntax
    // error rather than a version error.
    if (byteBuffer.getShort() != PROTOCOL_VERSION) {
      throw new ErrorMessageException(ErrorResult.PROTOCOL_VERSION_NOT_SUPPORTED.getValue());
    }

    newClearMessage.setMessageID(byteBuffer.getShort());
    newClearMessage.setSequence(byteBuffer.getShort());

    byte[] payloadMessage = new byte[newClearMessage.getLength()];

    byteBuffer.get(payloadMessage, 0, payloadMessage.length);

    // The message id decides which decoder reads these bytes; any exception that decoder raises
    // propagates unchanged.
    newPayload = payloadSelection(newClearMessage.getMessageID(), payloadMessage);

    newClearMessage.setPayload(newPayload);

    // The stored checksum is only recorded, since the whole frame's sum was already verified
    // above.
    newClearMessage.setCheckSum(byteBuffer.get());

    return newClearMessage;
  }

  /**
   * Force the type for the payload message.
   * 
   * @param messageID
   *          The message id - must be known.
   * @param payloadMessage
   *          The message without wrapping
   * @return a instance of the class related to the specified message id
   * @throws ErrorMessageException when the type of message id is unknown.
   */
  private static PayloadMessage payloadSelection(short messageID, byte[] payloadMessage) throws ErrorMessageException {
    PayloadMessage newPayload;

    switch (messageID) {
      case MessageConstants.MESSAGE_ID_ERROR_RESPONSE: // error response
        newPayload = PayloadErrorResponseMessage.decode(payloadMessage);
        break;

      case MessageConstants.MESSAGE_ID_ACTIVATION: // activation request
        newPayload = PayloadActivationRequestMessage.decode(payloadMessage);
        break;

      case MessageConstants.MESSAGE_ID_ACTIVATION_ACK: // activation acknowledgement
        newPayload = PayloadActivationAcknowledgementMessage.decode(payloadMessage);
        break;

      case MessageConstants.MESSAGE_ID_AUTH_REQUEST: // authentication request
        newPayload = PayloadAuthenticationRequestMessage.decode(payloadMessage);
        break;

      case MessageConstants.MESSAGE_ID_AUTH_RESPONSE: // authentication response
        newPayload = PayloadAuthenticationResponseMessage.decode(payloadMessage);
        break;

      case MessageConstants.MESSAGE_ID_TRIP_DATA: // trip data
        newPayload = PayloadTripDataMessage.decode(payloadMessage);
        break;

      case MessageConstants.MESSAGE_ID_TRIP_DATA_ACK: // trip data acknowledgment
        newPayload = PayloadTripDataAcknowledgmentMessage.decode(payloadMessage);
        break;

      // Any id not listed above is treated as a syntax error.
      default:
        throw new ErrorMessageException(ErrorResult.MSG_SYNTAX_INCORRECT.getValue());
    }

    return newPayload;
  }
}
