/*
 * Stand-in for ShareSDK (see cn.sharesdk.framework.ShareSDK): the WechatMoments platform's name and params.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";

	public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
	}
}
