/*
 * Stand-in for fir.im's crash-report SDK, an outside service: the app's call does nothing here.
 */
package im.fir.sdk;

import android.content.Context;

public class FIR {
	/**
	 * Installs no crash reporter here, unlike fir.im's SDK.
	 */
	public static void init(Context context) {
	}
}
