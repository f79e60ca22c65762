/*
 * A bare command byte goes out; the reply's one byte after the command becomes res_vibration.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Reads whether the bracelet's vibration is on (1) or off (0).
 */
public class GetParamVibration extends BLEParam {
	public int res_vibration;

	public GetParamVibration() {
		super(0x14, new String[] {}, new String[] { "res_vibration:1" });
	}
}
