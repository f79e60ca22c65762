/*
 * Stand-in for Umeng's update SDK (see UmengUpdateAgent): the listener of an update check.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	/** updateStatus: 0 a newer version, 1 none, 3 no answer. */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
