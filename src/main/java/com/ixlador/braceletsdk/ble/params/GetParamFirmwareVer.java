/*
 * The two-byte reply lands in a String field, so res_ver holds the number as decimal text.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Reads the bracelet's firmware version, a whole number.
 */
public class GetParamFirmwareVer extends BLEParam {
	public String res_ver;

	public GetParamFirmwareVer() {
		super(0x12, new String[] {}, new String[] { "res_ver:2" });
	}
}
