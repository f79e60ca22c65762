/*
 * A one-byte request with no fields; a reply counts once its first byte matches the command.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Sends the bracelet into firmware-update mode.
 */
public class CtrlParamOAD extends BLEParam {
	public CtrlParamOAD() {
		super(0x22, new String[] {}, new String[] {});
	}
}
