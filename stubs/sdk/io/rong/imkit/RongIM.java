/*
 * Stand-in for RongCloud's IM kit, an outside chat service: a plain stand-in. connect() answers on
 * the main thread, onSuccess (the token is the user's id) for a non-empty token and onError for an
 * empty one; startCustomerServiceChat() opens the app's ConversationActivity with the service's id
 * and title.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;

public class RongIM {
	private static final RongIM instance = new RongIM();
	static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static RongIM getInstance() {
		return instance;
	}

	/**
	 * No server is reached: any non-empty token succeeds and is passed back as the user id.
	 */
	public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token != null && token.length() > 0) {
					callback.onSuccess(token);
				} else {
					callback.onError(RongIMClient.ConnectCallback.ErrorCode.TOKEN_INCORRECT);
				}
			}
		});
	}

	public void startCustomerServiceChat(Context context, String serviceId, String title) {
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), "com.teldenia.app.ui.ConversationActivity");
		intent.putExtra("targetId", serviceId);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}
}
