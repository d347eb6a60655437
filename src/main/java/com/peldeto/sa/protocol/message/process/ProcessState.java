/*
 * Holds one shared connection state, an int from the constants below, and tells registered
 * observers of each change. With authentication disabled, CONNECTED becomes AUTHENTICATED, both
 * when the flag is cleared while CONNECTED and whenever a later change lands on CONNECTED.
 */
package com.peldeto.sa.protocol.message.process;

import java.util.ArrayList;

public final class ProcessState {
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_LISTENING = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_AUTHENTICATING = 4;
	public static final int STATE_AUTHENTICATED = 5;
	public static final int SENDING_MESSAGE = 6;
	public static final int WAITING_ANSWER = 7;

	private static ProcessState instance = null;
	private int processState = STATE_DISCONNECTED;
	private ArrayList<ProcessStateListenerInterface> observers = null;
	private boolean enableAuthenticationStatus = true;

	public static ProcessState getInstance() {
		if (instance == null) {
			instance = new ProcessState();
		}
		return instance;
	}

	/** The private constructor. */
	private ProcessState() {
		super();
		this.observers = new ArrayList<ProcessStateListenerInterface>();
	}

	public int getProcessState() {
		return processState;
	}

	public synchronized void setProcessState(int newProcessState) {
		if (processState != newProcessState) {
			int oldProcessState = processState;
			processState = newProcessState;
			// Only a real change notifies, and each observer gets the old and new values, e.g. (3,
			// 5).
			for (ProcessStateListenerInterface currentObserver : observers) {
				currentObserver.notifyNewProcessState(oldProcessState, newProcessState);
			}
		}
		// Runs even when nothing changed; the nested call this can make ends after one step, as
		// AUTHENTICATED no longer matches CONNECTED.
		enableAuthentication(enableAuthenticationStatus);
	}

	public void addProcessObserver(ProcessStateListenerInterface newObserver) {
		observers.add(newObserver);
	}

	public void removeProcessObserver(ProcessStateListenerInterface observer) {
		observers.remove(observer);
	}

	/**
	 * Storing the flag changes the state only while it is CONNECTED.
	 */
	public void enableAuthentication(boolean status) {
		enableAuthenticationStatus = status;
		if (!enableAuthenticationStatus && (processState == STATE_CONNECTED)) {
			setProcessState(STATE_AUTHENTICATED);
		}
	}

	public boolean isAuthenticationEnable() {
		return enableAuthenticationStatus;
	}
}
