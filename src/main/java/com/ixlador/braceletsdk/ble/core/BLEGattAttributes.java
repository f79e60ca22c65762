/*
 * UUID strings that the bracelet's services, characteristic and descriptor are looked up by, kept
 * as text so callers turn them into UUIDs where needed.
 */
package com.ixlador.braceletsdk.ble.core;

/**
 * The bracelet's GATT services and characteristics.
 */
public class BLEGattAttributes {
	/** The serial service: requests are written to its characteristic, replies come as its notifications. */
	public static final String SERIAL_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	/**
	 * The serial service's characteristic, one for both directions: requests are written to it and
	 * replies arrive as its notifications.
	 */
	public static final String SERIAL_CHAR = "0000fff4-0000-1000-8000-00805f9b34fb";
	/** The firmware-update service of firmware-update mode: its identify and block characteristics, in that order. */
	public static final String OAD_SERVICE = "f000ffc0-0451-4000-b000-000000000000";
	/** Bluetooth's client characteristic configuration descriptor. */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
