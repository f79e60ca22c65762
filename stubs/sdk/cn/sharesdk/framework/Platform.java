/*
 * Stand-in for ShareSDK (see ShareSDK): a social platform. share() records the params in SHARED,
 * with the platform's name, and reports onComplete to the listener.
 */
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Platform {
	public static final int SHARE_IMAGE = 2;
	public static final int ACTION_SHARE = 9;
	/** What was shared, oldest first. */
	public static final List<ShareParams> SHARED = new ArrayList<ShareParams>();

	final String name;
	PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	/**
	 * Posts nothing: the params are only kept in SHARED, and onComplete comes at once on the
	 * caller's thread with an empty map.
	 */
	public void share(ShareParams params) {
		params.platform = name;
		SHARED.add(params);
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	public static class ShareParams {
		public String platform;
		public String title;
		public String text;
		public String imagePath;
		public String titleUrl;
		public int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}
	}
}
