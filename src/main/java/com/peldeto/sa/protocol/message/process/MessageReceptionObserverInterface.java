/*
 * Callback taking received bytes plus a count; MessageManager passes both to decoding.
 */
package com.peldeto.sa.protocol.message.process;

public interface MessageReceptionObserverInterface {

	void messageReceived(byte[] messageReceived, int bytesReceived);
}
