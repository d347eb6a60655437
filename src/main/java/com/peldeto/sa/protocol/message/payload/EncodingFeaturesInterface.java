package com.peldeto.sa.protocol.message.payload;

/**
 * Interface to encode a message into a byte array
 */
public interface EncodingFeaturesInterface {

    /**
     * Encoding method.
     * 
     * @return Encoded message into byte array
     */
    byte[] encode();
}
