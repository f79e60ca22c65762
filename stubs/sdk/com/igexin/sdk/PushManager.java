/*
 * Stand-in for Getui's push SDK, an outside service: the app's calls do nothing here.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
	}
}
