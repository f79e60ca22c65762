/*
 * Compile-time constants shared across the app: debug and firmware-update switches, temperature
 * alarm limits, the sitting-reminder range, the anti-lost RSSI threshold, auto-exit and
 * Bluetooth-reset limits, server URLs, device names and message-code bases. getImageUrl is the
 * only method; it joins the server base to a relative picture path.
 */
package com.teldenia.app.common;

public class Config {
	public static final boolean DEBUG_MODE = false;

	public static final float HARDWARE_TEMPERATURE_MIN = 34f;

	/**
	 * 默认是分钟记录数据，与硬件的数据一致
	 */
	public static final int HARDWARE_HISTDATA_SAMPLE_INTERVAL_M = 20;// 20分钟
	/**
	 * The same 20-minute sample interval, in seconds: 1 * 20 * 60 = 1200.
	 */
	public static final int HARDWARE_HISTDATA_SAMPLE_INTERVAL_S = 1 * 20 * 60;// 20分钟
	public static final long HARDWARE_UTC_FIX = 60 * 1;// 1分钟

	public static final int TEMPERATURE_ALARM_STEP = 1;
	public static final int TEMPERATURE_ALARM_VALGAIN = 10;
	/**
	 * Limits are in tenths of a degree, so 350 and 380 mean 35.0 and 38.0 degrees.
	 * Global.ConfigParams starts from the same two values.
	 */
	public static final int TEMPERATURE_ALARM_MIN = 350; // 单位0.1摄氏度
	public static final int TEMPERATURE_ALARM_MAX = 380; // 单位0.1摄氏度

	public static final int LONGSITING_TIME_MIN = 1;
	/**
	 * The reminder interval ranges from 1 to 60 and moves in steps of 1.
	 */
	public static final int LONGSITING_TIME_MAX = 60;
	public static final int LONGSITING_TIME_STEP = 1;

	/**
	 * Default RSSI alarm value, copied into Global.ConfigParams.antilost when settings are first
	 * created.
	 */
	public static final int ANTILOST_RSSI_ALARM = -95;

	public static final String BABY_LOCAL_PIC_KEY = "cached_baby_pic";

	/**
	 * 定时退出时间，当App进入后台后的时间超过该时间后自动退出应用
	 */
	public static final int AUTO_EXIT_COUNT_PERIOD = 60000;// 1分钟
	/**
	 * 当约定次数时间到达后自动退出应用
	 */
	public static final int AUTO_EXIT_COUNTER_MAX = 1 * 30;// 模式30分钟，实际30~31分钟

	/**
	 * 自动重置蓝牙
	 */
	public static final boolean AUTO_RESET_BLUETOOTH_ENABLE = true;
	/**
	 * 同步失败错误最大次数，当达到此值时自动重置蓝牙
	 */
	public static final int DATA_SYNC_ERROR_COUNTER_MAX = 5;
	/**
	 * 从后台切换到前台应用自动清除同步错误数时延
	 */
	public static final int DATA_SYNC_ERROR_COUNTER_RESET_TIME = 60 * 5;// 5分钟

	public static final String BASE_URL = "https://app-server.example";
	public static final String APP_BASE_URL = BASE_URL + "/index.php";
	/**
	 * App升级时版本描述URL
	 */
	public static final String APP_VERSION_DESCRIPTION_URL = "";

	/**
	 * Each base is 100 above the previous one, so every group has 100 codes before its range
	 * reaches the next base.
	 */
	public static final int MSG_ACCOUNT_BASE = 100;
	public static final int MSG_APP_VERSION_BASE = 200;
	public static final int MSG_APP_BABY_BASE = 300;
	public static final int MSG_APP_HISTDATA_BASE = 400;
	public static final int MSG_APP_FIRMWARE_BASE = 500;

	/**
	 * Concatenates with no separator, so childPic needs a leading slash. For example, "/a.jpg"
	 * gives the base followed by "/a.jpg".
	 */
	public static String getImageUrl(String childPic) {
		return BASE_URL + childPic;
	}

	public static final boolean FORCE_OAD = false;

	public static final String DEV_NAME = "TELDENIA";
	public static final String DEV_NAME_OADMODE = "ARC";
	public static final String DEV_ADDR_OADMODE = "01:01:01:01:01:01";
}
