/*
 * Callback given the old and new values on each actual state change.
 */
package com.peldeto.sa.protocol.message.process;

public interface ProcessStateListenerInterface {

	void notifyNewProcessState(int oldProcessState, int newProcessState);
}
