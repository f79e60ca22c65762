/*
 * Bundles a param, its listener and its retry settings; BLETaskScheduler reads the package-private
 * fields directly.
 */
package com.ixlador.braceletsdk.ble.core;

/**
 * A param to send and the listener of its outcome. A request without a reply within the timeout
 * is sent again, up to the number of tries, and then ends in onError.
 */
public class BLETask {
	public interface OnTaskEventListener {
		void onSuccess(BLEParam param);

		void onError();
	}

	static final int DEFAULT_TRIES = 3;
	static final int DEFAULT_TIMEOUT = 1000; // ms

	final BLEParam param;
	final OnTaskEventListener listener;
	/**
	 * Total sends, the first one included: the default of 3 means one send and up to two resends.
	 */
	final int tries;
	/**
	 * Milliseconds to wait for a reply after each send.
	 */
	final int timeout;

	public BLETask(BLEParam param, OnTaskEventListener listener) {
		this(param, listener, DEFAULT_TRIES);
	}

	public BLETask(BLEParam param, OnTaskEventListener listener, int tries) {
		this(param, listener, tries, DEFAULT_TIMEOUT);
	}

	public BLETask(BLEParam param, OnTaskEventListener listener, int tries, int timeout) {
		this.param = param;
		this.listener = listener;
		this.tries = tries;
		this.timeout = timeout;
	}
}
