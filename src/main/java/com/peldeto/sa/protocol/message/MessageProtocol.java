package com.peldeto.sa.protocol.message;

/**
 * Define methods needed on implementation of message protocol classes.
 * 
 */
public interface MessageProtocol {
  /**
   * Add a spy for messages.
   * 
   */
  void addMessageSpy(MessageProtocolSpyInterface spy);

  /**
   * Remove a spy for message.
   * 
   */
  void removeMessageSpy(MessageProtocolSpyInterface spy);
}
