/*
 * param_time starts at the time of construction and is sent as four bytes of whole seconds, with
 * the milliseconds dropped.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

import java.util.Date;

/**
 * Sets the bracelet's clock: seconds since 1970.
 */
public class SetParamUTC extends BLEParam {
	public Date param_time = new Date();

	public SetParamUTC() {
		super(0x01, new String[] { "param_time:4" }, new String[] {});
	}
}
