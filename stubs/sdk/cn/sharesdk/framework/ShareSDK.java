/*
 * Stand-in for ShareSDK, an outside social-sharing service: a plain stand-in. A platform's share()
 * keeps what was shared (Platform.SHARED) and reports onComplete to its listener.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/**
	 * Empty here; ShareSDK's own initSDK sets the SDK up.
	 */
	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return getPlatform(name);
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
