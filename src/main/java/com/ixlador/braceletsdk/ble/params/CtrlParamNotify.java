/*
 * The request is the command byte alone, and any reply that begins with it completes the task.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Makes the bracelet vibrate once.
 */
public class CtrlParamNotify extends BLEParam {
	public CtrlParamNotify() {
		super(0x21, new String[] {}, new String[] {});
	}
}
