/*
 * Stand-in for RongCloud's IM library, an outside chat service (see io.rong.imkit.RongIM).
 */
package io.rong.imlib;

public class RongIMClient {
	public static abstract class ConnectCallback {
		public enum ErrorCode {
			/**
			 * Only this code exists here; RongCloud's enum has many more.
			 */
			TOKEN_INCORRECT
		}

		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);
	}

	public static class UserInfo {
		public final String userId;
		public final String name;
		public final String portraitUri;

		public UserInfo(String userId, String name, String portraitUri) {
			this.userId = userId;
			this.name = name;
			this.portraitUri = portraitUri;
		}
	}
}
