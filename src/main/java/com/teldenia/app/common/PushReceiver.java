/*
 * Forwards the client id carried in each received broadcast's PushManager.EXTRA_CLIENT_ID extra to
 * the Account singleton's updatePushToken.
 */
package com.teldenia.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.teldenia.app.model.Account;

/**
 * Takes the client id that the push service assigns this phone and sends it to the app's server.
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Account.getInstance().updatePushToken(intent.getStringExtra(PushManager.EXTRA_CLIENT_ID));
	}
}
