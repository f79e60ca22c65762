/*
 * param_vibration goes out as one byte after the command; the reply only needs to carry that
 * command back.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Turns the bracelet's vibration on (1) or off (0).
 */
public class SetParamVibration extends BLEParam {
	public int param_vibration;

	public SetParamVibration() {
		super(0x04, new String[] { "param_vibration:1" }, new String[] {});
	}
}
