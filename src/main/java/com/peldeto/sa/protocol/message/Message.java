package com.peldeto.sa.protocol.message;

/**
 * Common base type, so spies and handlers can accept any message. It declares no members.
 */
public abstract class Message {

  // This empty class is only a super-class for all specialized messages
}
