/*
 * The default sink sends each line to Android's debug log under its tag.
 */
package com.ixlador.braceletsdk.ble.utils;

import android.util.Log;

/**
 * Where the SDK's log lines go; the app hands in its own through Config.debugHelper.
 */
public class DebugHelper {
	public void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
