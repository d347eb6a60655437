/*
 * Serialises an authentication request into its 36-byte payload and back: the challenge bytes come
 * first, then the type and the service status as shorts in the default byte order. decode mirrors
 * encode field by field, so a layout change made in one must also be made in the other.
 */
package com.peldeto.sa.protocol.message.payload;

import com.peldeto.sa.protocol.message.AuthenticationRequestMessage;
import com.peldeto.sa.protocol.message.information.AuthenticationRequestInformation;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.nio.ByteBuffer;

public class PayloadAuthenticationRequestMessage extends PayloadMessage {

    private AuthenticationRequestMessage encapsulatedMessage;

    /**
     * Constructor
     * 
     * @param newEncapsulatedMessage
     *            message to encapsulate
     */
    public PayloadAuthenticationRequestMessage(AuthenticationRequestMessage newEncapsulatedMessage) {
        encapsulatedMessage = newEncapsulatedMessage;
    }

    /**
     * Encoding method
     */
    @Override
    public final byte[] encode() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(AuthenticationRequestInformation.getBlockSize());
        byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
        // The challenge is written with its own length: more than 32 bytes overflows the 36-byte
        // buffer with BufferOverflowException, while fewer moves the two shorts forward and leaves
        // zeros at the end.
        byteBuffer.put(encapsulatedMessage.getChallenge());
        byteBuffer.putShort(encapsulatedMessage.getBtelType());
        byteBuffer.putShort(encapsulatedMessage.getServiceStatus());
        return byteBuffer.array();
    }

    /**
     * Decoding method
     */
    static public final PayloadMessage decode(byte[] message) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(message);
        byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
        AuthenticationRequestMessage newAuthRequest = new AuthenticationRequestMessage();
        // Exactly 32 bytes are taken for the challenge, so the shorts are read from offsets 32 and
        // 34; input with fewer bytes throws BufferUnderflowException.
        byte[] newChallenge = new byte[AuthenticationRequestInformation.CHALLENGE_SIZE];
        byteBuffer.get(newChallenge, 0, AuthenticationRequestInformation.CHALLENGE_SIZE);
        newAuthRequest.setChallenge(newChallenge);
        newAuthRequest.setBtelType(byteBuffer.getShort());
        newAuthRequest.setServiceStatus(byteBuffer.getShort());
        return new PayloadAuthenticationRequestMessage(newAuthRequest);
    }

    /**
     * Getter declared to fulfill abstract definition
     * 
     * @return Encapsulated Message
     */
    @Override
    public final AuthenticationRequestMessage getEncapsulatedMessage() {
        return encapsulatedMessage;
    }
}
