/*
 * Stand-in for Umeng's update SDK (see UmengUpdateAgent): the newer version that a check found.
 */
package com.umeng.update;

public class UpdateResponse {
	public int versionCode;
	public String version;
	public String updateLog;
}
