/*
 * Static entry point for the protocol: each method delegates to MessageManager, and startProtocol
 * returns what MessageManager.getInstance gives for the usespp flag, typed as Protocol.
 */
package com.peldeto.sa.protocol;

import com.peldeto.sa.protocol.message.process.MessageManager;

public abstract class ProtocolActivator {

	public static final Protocol startProtocol(boolean usespp) {
		return MessageManager.getInstance(usespp);
	}

	public static void reInitializeConnection() {
		MessageManager.reInitializeConnection();
	}

	public static void stopConnection() {
		MessageManager.stopConnection();
	}

	public static void destroyProtocol() {
		MessageManager.destroyInstance();
	}

}
