/*
 * Writes param_mode as one byte; with no reply fields, any reply that starts with the command
 * completes the task.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Sets the bracelet's mode: 0 sport, 1 sleep.
 */
public class SetParamMode extends BLEParam {
	public int param_mode;

	public SetParamMode() {
		super(0x05, new String[] { "param_mode:1" }, new String[] {});
	}
}
