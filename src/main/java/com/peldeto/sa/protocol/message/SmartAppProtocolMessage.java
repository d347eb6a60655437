/*
 * Wraps an encrypted clear frame in the outer frame: start identifier and length as shorts, the
 * ciphertext, and a one-byte checksum. encode encodes the clear message, encrypts it through the
 * EncryptionManager singleton and frames the result. decode validates the outer frame against the
 * received byte count, decrypts it and delegates to ClearProtocolMessage.decode. The static
 * checksum helpers are shared with ClearProtocolMessage: a frame is valid when its unsigned bytes
 * sum to 0 modulo 256.
 */
package com.peldeto.sa.protocol.message;

import com.peldeto.sa.protocol.ErrorResult;
import com.peldeto.sa.protocol.message.encryption.EncryptionException;
import com.peldeto.sa.protocol.message.encryption.EncryptionManager;
import com.peldeto.sa.protocol.message.information.SmartAppMessageInformation;
import com.peldeto.sa.protocol.message.payload.EncodingFeaturesInterface;
import com.peldeto.sa.protocol.message.utils.MessageConstants;
import com.peldeto.sa.protocol.message.utils.UnsignedValueConverter;

import java.nio.ByteBuffer;

public class SmartAppProtocolMessage extends Message implements EncodingFeaturesInterface {

  private static final int MODULO_VALUE_FOR_MESSAGE_VALIDATION = 256;

  public static final short SMART_APP_START_IDENTIFIER = 0x5341;

  /**
   * Bytes around the ciphertext: 2 for the identifier, 2 for the length and 1 for the checksum.
   */
  public static final short PROTOCOL_MESSAGE_DESCRIPTION_SIZE = 5;

  /** length. */
  private short length;

  /** clearMessage. */
  private ClearProtocolMessage clearMessage;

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
   * getter clearMessage.
   * 
   * @return clearMessage
   */
  public final ClearProtocolMessage getClearMessage() {
    return clearMessage;
  }

  /**
   * setter clearMessage.
   * 
   * @param clearMessageValue
   */
  public final void setClearMessage(ClearProtocolMessage clearMessageValue) {
    this.clearMessage = clearMessageValue;
  }

  /**
   * getter checkSum.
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

  @Override
  public final byte[] encode() {
    byte[] encryptedMessage = null;

    byte[] result = null;

    // clearMessage must be set before encoding.
    encryptedMessage = EncryptionManager.getInstance().encrypt(clearMessage.encode());

    // When encryption yields null, no frame is built and encode returns null.
    if (encryptedMessage != null) {
      if (this.getLength() == 0) {
        this.setLength((short) encryptedMessage.length);
      }

      // Sized from the length field, so a preset non-zero length smaller than the ciphertext makes
      // put overflow the buffer.
      ByteBuffer byteBuffer = ByteBuffer.allocate(SmartAppMessageInformation.getBlockSize() + this.getLength());
      byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);

      byteBuffer.putShort(SMART_APP_START_IDENTIFIER);
      byteBuffer.putShort(this.getLength());
      byteBuffer.put(encryptedMessage);
      byteBuffer.put(defineCheckSum(byteBuffer.array()));

      result = byteBuffer.array();
    }
    return result;
  }

  public static final SmartAppProtocolMessage decode(byte[] message, int byteReceived) throws ErrorMessageException, EncryptionException {

    SmartAppProtocolMessage newSmartAppMessage = new SmartAppProtocolMessage();

    ByteBuffer byteBuffer = ByteBuffer.wrap(message);
    byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);

    if (byteBuffer.getShort() != SMART_APP_START_IDENTIFIER) {
      // A wrong outer identifier reports UNKNOWN_ERROR, unlike the clear frame, which reports a
      // syntax error.
      throw new ErrorMessageException(ErrorResult.UNKNOWN_ERROR.getValue());
    }

    newSmartAppMessage.setLength(byteBuffer.getShort());

    // The frame must fill the received bytes exactly; for example length 32 needs 37 bytes
    // received.
    if ((newSmartAppMessage.getLength() + PROTOCOL_MESSAGE_DESCRIPTION_SIZE) != byteReceived) {
      throw new ErrorMessageException(ErrorResult.MSG_SYNTAX_INCORRECT.getValue());
    }

    if (newSmartAppMessage.getLength() < 0
        || newSmartAppMessage.getLength() + PROTOCOL_MESSAGE_DESCRIPTION_SIZE > message.length) {
      throw new ErrorMessageException(ErrorResult.MSG_SYNTAX_INCORRECT.getValue());
    }

    if (!isAValidMessage(message, (short) (newSmartAppMessage.getLength() + PROTOCOL_MESSAGE_DESCRIPTION_SIZE))) {
      throw new ErrorMessageException(ErrorResult.MSG_SYNTAX_INCORRECT.getValue());
    }

    byte[] cryptedMessage = new byte[newSmartAppMessage.getLength()];

    byteBuffer.get(cryptedMessage, 0, cryptedMessage.length);

    newSmartAppMessage.setCheckSum(byteBuffer.get());

    // Decryption runs only after the checksum passes; an EncryptionException propagates to the
    // caller.
    byte[] decryptedMessage = EncryptionManager.getInstance().decrypt(cryptedMessage);

    newSmartAppMessage.setClearMessage(ClearProtocolMessage.decode(decryptedMessage));

    return newSmartAppMessage;
  }

  /**
   * True when the first messageLength bytes sum to 0 modulo 256, which holds for any frame ending
   * in a defineCheckSum byte.
   */
  public static boolean isAValidMessage(byte[] message, short messageLength) {
    byte result = byteSum(message, messageLength);
    return result == 0;
  }

  public static byte defineCheckSum(byte[] message) {
    byte byteSum = byteSum(message, (short) message.length);

    byte checksum;

    if (byteSum != 0) {
      // byteSum is a signed byte: a sum of 200 modulo 256 arrives as -56, 256 - (-56) = 312 casts
      // to 56, and 200 + 56 = 256 ≡ 0.
      checksum = (byte) (MODULO_VALUE_FOR_MESSAGE_VALIDATION - byteSum);
    } else {
      checksum = byteSum;
    }

    return checksum;
  }

  private static byte byteSum(byte[] message, short messageLength) {
    int sum = 0;
    for (int i = 0; i < messageLength; i++) {
      // Each byte is counted as unsigned 0 to 255 and added into an int, so the sum cannot
      // overflow for any short length.
      sum = sum + UnsignedValueConverter.convertUnsignedByteToShort(message[i]);
    }
    return (byte) (sum % MODULO_VALUE_FOR_MESSAGE_VALIDATION);
  }

}
