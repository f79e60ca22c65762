/*
 * Stand-in for ShareSDK (see cn.sharesdk.framework.ShareSDK): the QQ platform's name and params.
 */
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";

	public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
	}
}
