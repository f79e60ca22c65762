/*
 * Stand-in for RongCloud's IM kit (see RongIM): it holds the user-info cache.
 */
package io.rong.imkit;

import io.rong.imkit.cache.RongCache;
import io.rong.imlib.RongIMClient;

public class RCloudContext {
	private static final RCloudContext instance = new RCloudContext();
	private final RongCache<String, RongIMClient.UserInfo> userInfoCache = new RongCache<String, RongIMClient.UserInfo>();

	public static RCloudContext getInstance() {
		return instance;
	}

	public RongCache<String, RongIMClient.UserInfo> getUserInfoCache() {
		return userInfoCache;
	}
}
