/*
 * Stand-in for Umeng's analytics SDK, an outside service: the app's calls do nothing here.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	/**
	 * Records nothing here, unlike Umeng's SDK, which tracks sessions and events.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String event) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
