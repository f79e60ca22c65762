/*
 * Each of the five values is sent as a single byte, in the order listed, so only its low eight
 * bits reach the bracelet; a reply needs only the command byte.
 */
package com.ixlador.braceletsdk.ble.params;

import com.ixlador.braceletsdk.ble.core.BLEParam;

/**
 * Sends the baby's profile: height in cm, weight in kg, gender, age in years and step length in cm.
 */
public class SetParamProfile extends BLEParam {
	public int param_height;
	public int param_weight;
	public int param_gender;
	public int param_age;
	public int param_steplen;

	public SetParamProfile() {
		super(0x02, new String[] { "param_height:1", "param_weight:1", "param_gender:1", "param_age:1", "param_steplen:1" }, new String[] {});
	}
}
