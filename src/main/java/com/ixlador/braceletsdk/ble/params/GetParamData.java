/*
 * Only param_index is sent, as two bytes, low byte first. The reply must echo it, so a reply for
 * another index is ignored; a matching reply then fills every res_ field. A full reply is 16 bytes
 * long.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Reads one record of the bracelet's history: index 0 is the live reading, the others count back
 * 20 minutes each. The reply echoes the index, then the record's time (seconds since 1970), UV,
 * steps, sleep, calories, temperature (tenths of a degree) and the battery in percent.
 */
public class GetParamData extends BLEParam {
	public int param_index;
	public long res_utc;
	public int res_ultraviolet;
	public int res_stepcount;
	public int res_sleep;
	public int res_calorie;
	public int res_temperature_raw;
	public int res_battery;

	public GetParamData() {
		super(0x11, new String[] { "param_index:2" },
				new String[] { "param_index:2", "res_utc:4", "res_ultraviolet:1", "res_stepcount:2",
						"res_sleep:1", "res_calorie:2", "res_temperature_raw:2", "res_battery:1" });
	}
}
