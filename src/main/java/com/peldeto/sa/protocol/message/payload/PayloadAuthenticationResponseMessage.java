/*
 * Converts an authentication response to and from its payload, a signed challenge followed by a
 * VIN. encode writes both stored byte arrays as they are. decode splits the input into a 32-byte
 * challenge and a VIN_SIZE-byte VIN, then passes the challenge through
 * EncryptionManager.decryptChallenge, so the decoded message holds the challenge after the
 * challenge key has been applied.
 */
package com.peldeto.sa.protocol.message.payload;

import com.peldeto.sa.protocol.message.AuthenticationResponseMessage;
import com.peldeto.sa.protocol.message.Message;
import com.peldeto.sa.protocol.message.encryption.EncryptionManager;
import com.peldeto.sa.protocol.message.information.AuthenticationResponseInformation;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.nio.ByteBuffer;

public class PayloadAuthenticationResponseMessage extends PayloadMessage {

    private AuthenticationResponseMessage encapsulatedMessage;

    /**
     * Constructor
     * 
     * @param authenticationResponse
     *            to encapsulate.
     */
    public PayloadAuthenticationResponseMessage(AuthenticationResponseMessage authenticationResponse) {
        super();
        this.encapsulatedMessage = authenticationResponse;
    }

    @Override
    public final byte[] encode() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(AuthenticationResponseInformation.getBlockSize());
        byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
        // Neither array's length is checked: arrays longer than the block overflow the buffer, and
        // shorter ones leave zero bytes at the end.
        byteBuffer.put(this.encapsulatedMessage.getSignedChallenge());
        byteBuffer.put(this.encapsulatedMessage.getVin());

        return byteBuffer.array();
    }

    /**
     * Decoding method
     */
    static public final PayloadMessage decode(byte[] message) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(message);
        byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);
        AuthenticationResponseMessage newAuthResponse = new AuthenticationResponseMessage();

        byte[] newChallenge = new byte[AuthenticationResponseInformation.SIGNED_CHALLENGE_SIZE];
        byteBuffer.get(newChallenge, 0, AuthenticationResponseInformation.SIGNED_CHALLENGE_SIZE);
        byte[] newVin = new byte[MessageConstants.VIN_SIZE];
        byteBuffer.get(newVin, 0, MessageConstants.VIN_SIZE);

        // Uses the singleton's challenge key, which generateKeys must set first; with encryption
        // disabled the bytes come back unchanged, and if the cipher fails the result is null.
        byte[] challengeValue = EncryptionManager.getInstance().decryptChallenge(
                newChallenge);

        newAuthResponse.setSignedChallenge(challengeValue);
        newAuthResponse.setVin(newVin);

        return new PayloadAuthenticationResponseMessage(newAuthResponse);
    }

    /**
     * Getter declared to fulfill abstract definition
     * 
     * @return Encapsulated Message
     */
    @Override
    public final Message getEncapsulatedMessage() {
        return encapsulatedMessage;
    }
}
