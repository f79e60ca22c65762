/*
 * param_week becomes one byte with day i at bit i, so setting days 0 and 2 gives 5; param_enable
 * goes as 0 or 1, and the rest go as single bytes.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Sets the long-sitting reminder: its days (a bit a day), on or off, its hours and its period in minutes.
 */
public class SetParamSitting extends BLEParam {
	public boolean[] param_week = new boolean[7];
	public boolean param_enable;
	public int param_hour_start;
	public int param_hour_end;
	public int param_period;

	public SetParamSitting() {
		super(0x03, new String[] { "param_week:1", "param_enable:1", "param_hour_start:1", "param_hour_end:1", "param_period:1" }, new String[] {});
	}
}
