/*
 * Sends only the command byte; the single byte of the reply fills res_mode.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Reads the bracelet's mode: 0 sport, 1 sleep.
 */
public class GetParamMode extends BLEParam {
	public int res_mode;

	public GetParamMode() {
		super(0x13, new String[] {}, new String[] { "res_mode:1" });
	}
}
