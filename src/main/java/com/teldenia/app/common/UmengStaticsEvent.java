/*
 * Event-name string constants for data-sync success and failure and for automatic Bluetooth
 * resets.
 */
package com.teldenia.app.common;

public class UmengStaticsEvent {
	public static final String EVENT_DATA_SYNC_SUCCESS = "data_sync_success";
	
	public static final String EVENT_DATA_SYNC_FAIL = "data_sync_fail";
	
	/**
	 * 自动重置蓝牙
	 */
	public static final String EVENT_AUTO_RESET_BLUETOOTH = "auto_reset_bluetooth";
}
