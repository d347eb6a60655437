/*
 * Base type for payload wrappers: each one is a Message that can encode itself and exposes the
 * message it wraps.
 */
package com.peldeto.sa.protocol.message.payload;

import com.peldeto.sa.protocol.message.Message;

public abstract class PayloadMessage extends Message implements EncodingFeaturesInterface {

    /**
     * Encapsulated message getter
     * 
     * @return Encapsulated message
     */
    public abstract Message getEncapsulatedMessage();
}
