/*
 * Stand-in for ShareSDK (see cn.sharesdk.framework.ShareSDK): the SinaWeibo platform's name and params.
 */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";

	public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
	}
}
