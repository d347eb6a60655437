package com.peldeto.sa.protocol.message;

/**
 * Observer called with each Message received or sent by a MessageProtocol it is added to.
 */
public interface MessageProtocolSpyInterface {
  /**
   * Notify the spy that a message is received.
   * 
   * @param message The message
   * 
   */
  void messageReceived(Message message);

  /**
   * Notify the spy that a message is sent.
   * 
   * @param message The message
   * 
   */
  void messageSent(Message message);
}
