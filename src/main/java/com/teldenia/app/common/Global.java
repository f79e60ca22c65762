/*
 * A lazily created, process-wide holder for the application, the activity registry, the
 * Bluetooth-support flag, network and device-id queries, persisted user settings and an auto-exit
 * counter. init must run before the other instance methods, because application and
 * activityManager stay null until then. Settings are read once from shared preferences as JSON,
 * kept in memory, and written back whole by saveConfigParams.
 */
package com.teldenia.app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.teldenia.app.ui.App;
import com.google.gson.Gson;
import com.ilmen.commonlib.utils.PreferencesUtils;

public class Global {
	private static Global instance = null;
	private static App application = null;
	private ActivityManager activityManager;
	private ConfigParams configParams = null;

	private boolean bluetoothSupported;
	int autoExitCounter;
	public boolean imkitConnected = false;
	public boolean imkitRefreshUserInfo = false;

	/**
	 * Creates the instance on first use. The application field is static and is set only by init.
	 */
	public static Global getInstance() {
		if (instance == null) {
			instance = new Global();
		}
		return instance;
	}

	public App getApplication() {
		return application;
	}

	public ActivityManager getActivityManager() {
		return activityManager;
	}

	public void init(App app) {
		application = app;
		activityManager = new ActivityManager();
		bluetoothSupported = com.ixlador.braceletsdk.ble.utils.Config.isBluetoothSupported(application);
	}

	public boolean isBluetoothSupported() {
		return bluetoothSupported;
	}

	/**
	 * Returns false when there is no active network; otherwise returns whether that network is
	 * connected.
	 */
	public boolean checkNetworkConnection() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) application
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			result = info.isConnected();
		}
		return result;
	}

	public String getUUID() {
		return Settings.Secure.getString(getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	/*
	 * 配置参数, 写入到sharedpreference中持久化保存
	 */
	static final String KEY_CONFIGURATION_PARAMS = "CONFIGURATION_PARAMS";
	/**
	 * Serialized by Gson field by field under KEY_CONFIGURATION_PARAMS. Renaming a field stops a
	 * saved value from being read back into it.
	 */
	public class ConfigParams {
		/**
		 * 温度报警阈值，单位0.1度
		 */
		public int tempalarmValMin = 350;
		public int tempalarmValMax = 380;

		public int longsitting = 10;
		public boolean longsittingEnable = false;
		/**
		 * Times are seconds since midnight: 9 * 3600 = 32400 is 09:00, and 23 * 3600 = 82800 is
		 * 23:00.
		 */
		public long longsittingStartTime = 9 * 3600;
		public long longsittingEndTime = 23 * 3600;
		/**
		 * 防丢失报警RSSI值
		 */
		public int antilost = Config.ANTILOST_RSSI_ALARM;
		public String bledevAddress = "";
		public String bledevName = "";
		public int braceletViberation = 1;
		public int braceletMode = 1;
	}

	public ConfigParams getConfigParams() {
		// Loaded once, then cached. A missing or unparsable saved value is replaced by defaults,
		// which are written back so the next read finds valid JSON.
		if (configParams == null) {
			// 查看是否存在已保存的配置参数
			String str = PreferencesUtils.getString(application,
					KEY_CONFIGURATION_PARAMS);
			if (str != null) {
				Gson gson = new Gson();
				try {
					configParams = gson.fromJson(str, ConfigParams.class);
				} catch (Exception e) {
					// 解析json失败，直接重置参数
					configParams = new ConfigParams();
					saveConfigParams();
				}
			} else {
				configParams = new ConfigParams();
				saveConfigParams();
			}
		}
		return configParams;
	}

	public void saveConfigParams() {
		Gson gson = new Gson();
		String str = gson.toJson(configParams);
		PreferencesUtils.putString(application, KEY_CONFIGURATION_PARAMS, str);
	}

	public void addAutoExitCounter() {
		autoExitCounter++;
		Log.d("TAG", "ExitCounter: " + autoExitCounter);
	}
	
	public int getAutoExitCounter() {
		return autoExitCounter;
	}

	/**
	 * The counter only goes back to zero through this method.
	 */
	public void resetAutoExitCounter() {
		autoExitCounter = 0;
	}
}
