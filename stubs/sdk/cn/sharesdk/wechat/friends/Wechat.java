/*
 * Stand-in for ShareSDK (see cn.sharesdk.framework.ShareSDK): the Wechat platform's name and params.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";

	public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
	}
}
