/*
 * Process-wide startup: it keeps a static reference to the application and initializes shared
 * helpers and the SDKs in dependency order. It also sets the BLE library to auto-connect, to
 * disconnect when idle, and to send its debug output through the app's logger.
 */
package com.teldenia.app.ui;

import android.app.Application;

import com.teldenia.app.common.Global;
import com.teldenia.app.common.ImageLoadHelper;
import com.teldenia.app.common.Storage;
import com.teldenia.app.model.HistDataModel;
import com.ixlador.braceletsdk.ble.utils.Config;
import com.ixlador.braceletsdk.ble.utils.DebugHelper;
import com.ilmen.commonlib.utils.HttpUtils;
import com.ilmen.commonlib.utils.LogUtils;

import im.fir.sdk.FIR;

import io.rong.imkit.RongIM;

public class App extends Application {
	public static App thisApp;

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before `init` so code run during initialization can already reach the application
		// through `thisApp`.
		thisApp = this;

		init();
	}
	
	public static void checkStaticDataNeedReload(){
	
	}

	public void init() {
		Global.getInstance().init(this);

		LogUtils.DEBUG = false;
		Storage.createPath();

		// The HTTP helper must be initialized first, because the image loader is built on its
		// request queue.
		HttpUtils.getInstance().initialize(this);
		ImageLoadHelper.getInstance().initialize(this,
				HttpUtils.getInstance().getQueue());

		HistDataModel.getInstance().init(this);

		FIR.init(this);
		RongIM.init(this);

		Config.BLE_AUTO_CONNECT = true;
		Config.BLE_IDLE_AUTO_DISCONNECT = true;

		// Routes the BLE library's log lines into `LogUtils`, so the `DEBUG` setting above applies
		// to them as well.
		Config.debugHelper = new DebugHelper() {

			@Override
			public void log(String tag, String msg) {
				LogUtils.getInstance().log(tag, msg);
			}
		};
	}
}
