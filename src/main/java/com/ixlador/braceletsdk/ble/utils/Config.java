/*
 * Static settings that are read at the moment of use, so a change applies to calls made after it.
 */
package com.ixlador.braceletsdk.ble.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The SDK's settings, which the app sets once at its start.
 */
public class Config {
	/** A task added with its connect flag connects to the service's default device when no link is up. */
	public static boolean BLE_AUTO_CONNECT = false;
	/** The link is closed once the task queue has stayed empty for a while. */
	public static boolean BLE_IDLE_AUTO_DISCONNECT = false;
	/**
	 * BLEScan and BLETaskScheduler log through whatever instance this field holds when they log.
	 */
	public static DebugHelper debugHelper = new DebugHelper();

	/** Bluetooth LE needs Android 4.3 (API 18) and a phone that has it. */
	public static boolean isBluetoothSupported(Context context) {
		return Build.VERSION.SDK_INT >= 18
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
}
