/*
 * Lets an observer register to be told of received messages.
 */
package com.peldeto.sa.protocol.message.process;

public interface MessageReceptionObservableInterface {

	void addObserver(MessageReceptionObserverInterface newObserver);
}
