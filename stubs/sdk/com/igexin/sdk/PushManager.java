/*
 * Stand-in for Getui's push SDK, an outside service that can't be had here: it pushes no message.
 * initialize(context) assigns this phone a client id, made from its ANDROID_ID and the app's
 * package, and hands it to the app by a broadcast to the app's package (ACTION_CLIENT_ID, the id
 * in EXTRA_CLIENT_ID), which the app's own receiver takes.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
	public static final String ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID";
	public static final String EXTRA_CLIENT_ID = "clientid";

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	/**
	 * Starts no push service, unlike Getui's; it only derives a client id and broadcasts it at
	 * once.
	 */
	public void initialize(Context context) {
		String phone = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String clientId = UUID.nameUUIDFromBytes((context.getPackageName() + phone).getBytes(StandardCharsets.UTF_8))
				.toString().replace("-", "");
		context.sendBroadcast(new Intent(ACTION_CLIENT_ID).setPackage(context.getPackageName())
				.putExtra(EXTRA_CLIENT_ID, clientId));
	}
}
