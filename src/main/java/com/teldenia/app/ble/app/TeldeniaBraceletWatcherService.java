/*
 * Follows one bracelet through its BLE advertisements. The scan callback keeps only packets from
 * the configured address and passes four payload bytes plus RSSI to the selected Watcher, which
 * judges them. The filtered value then goes to a bound listener on the handler thread. Two
 * watchers, anti-loss by averaged RSSI and temperature by an averaged sensor byte, share one alarm
 * path: a single notification plus vibration and ringtone repeated every three seconds until
 * cancelled. Clients bind through LocalBinder, pick a watcher and then call scanCmd, which is the
 * only place the address is read from config.
 */
package com.teldenia.app.ble.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.teldenia.app.bean.Baby;
import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.common.ImageLoadHelper;
import com.teldenia.app.common.VibrateHelper;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.ui.Activity_AntiLost;
import com.teldenia.app.ui.Activity_TempMonitor;
import com.ixlador.teldenia.R;
import com.ixlador.braceletsdk.ble.core.BLEScan;
import com.ilmen.commonlib.utils.LogUtils;

public class TeldeniaBraceletWatcherService extends Service {
	final static boolean DEBUG_LOG = true;
	/**
	 * Both watchers use this one notification id, so a new alarm replaces the earlier notification
	 * and a normal reading removes it.
	 */
	final static int NOTIFY_ID = 1;
	
	NotificationManager notificationManager;
	
	// 绑定Binder
	public class LocalBinder extends Binder {
		public TeldeniaBraceletWatcherService getService() { return TeldeniaBraceletWatcherService.this; }
	}
	
	// 这一部分是scan服务
	BLEScan scan;
	/**
	 * Stays null until scanCmd runs, and while it is null every scan result is ignored because
	 * equals(null) is false.
	 */
	String deviceAddress = null;
	
	// 扫描服务的回调函数
	public interface OnEventListener {
		public void onUpdate(float z);
	}
	
	// 传递温度的回调
	public interface OnEvenListener {
		void onTemperatureUpdate(float temp);
	}
	
	// 扫描服务的初始化，绑定的设备地址在OnCreate中默认为空
	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is tied to the thread running onCreate; listener callbacks and the alarm
		// loop run there.
		handler = new Handler();
		watcher = null;
		eventListener = null;
		vibrate = new VibrateHelper(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		scan = BLEScan.getInstance();
		scan.init(this, new BLEScan.OnEventListener() {
			@Override
			public void onScan(BluetoothDevice device, int rssi, byte[] rawData) {
				String addr = device.getAddress();
				LogUtils.getInstance().log("TeldeniaBraceletWatcherService", "OnScan(from " + device.getAddress() + "): rssi" + rssi);
				
				// Slots 0 to 3 hold payload bytes 25 to 28 as unsigned values and slot 4 holds
				// RSSI; both watchers read this layout.
				int data[] = new int[5];
				StringBuilder sb = new StringBuilder();
				if (addr.equals(deviceAddress)) {
					for (int i = 0; i < 4; i++) {
						// Masking with 0xFF turns a signed byte into 0 to 255, so byte -1 becomes
						// 255.
						data[i] = rawData[i + 25] & 0xFF;
						sb.append(String.format("%02X", data[i]));
						sb.append(" ");
					}
					data[4] = rssi;
					LogUtils.getInstance().log("TeldeniaBraceletWatcherService", "ScanRecord(from " + device.getAddress() + "): " + sb.toString());
					
					// Update and check run on the scan callback thread, not on the handler.
					if (watcher != null) {
						watcher.update(data);
						watcher.checkWarning();
					}
					
					if (eventListener != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Checked again because the listener can be cleared between
								// posting and running on the handler thread; with no watcher
								// selected yet there is nothing to report.
								if (eventListener != null && watcher != null)
									eventListener.onUpdate(watcher.getData());
							}
						});
					}
				}
			}

			@Override
			public void onDeviceFound(BluetoothDevice device, int rssi,
					boolean firstAdded) {
			}

			@Override
			public void onScanStop() {
			}
		});
	}
	
	// 打开/关闭扫描服务
	public void scanCmd(boolean on) {
        // The address is refreshed on every call, so a newly saved device takes effect the next
        // time scanning is switched.
        Global.ConfigParams cp = Global.getInstance().getConfigParams();
        if (cp != null) {
        	deviceAddress = cp.bledevAddress;
        }
        
        if (on) {
        	scan.scanDevice(true, true, 5000, -1, null);
		}
		else {
			scan.scanDevice(false);
		}
	}
	
	// 服务的销毁
	@Override
	public void onDestroy() {
		super.onDestroy();
		scan.scanDevice(false);
		
		// Stops the alarm loop and the idle timer, then drops the runnable so a later postAlarm
		// cannot post it again.
		cancelAlarm();
		if (watcher != null)
			watcher.enableAlarmOnIdle(false);
		if (alarmRunnable != null && handler != null)
			handler.removeCallbacks(alarmRunnable);
		alarmRunnable = null;
	}
	
	//这一部分是扫描藩篱类型的监控
	OnEventListener eventListener;
	Watcher watcher;
	AntiLostWatcher antiLostWatcher = new AntiLostWatcher();
	TemperatureWatcher temperatureWatcher = new TemperatureWatcher();
	Handler handler;
	VibrateHelper vibrate;
	
	/**
	 * alarmTaskRunning stops a second alarm loop from starting, and alarmTaskLeave asks the
	 * running loop to end.
	 */
	private boolean alarmTaskRunning = false;
	private boolean alarmTaskLeave = false;	//离开位置告警
	/**
	 * Vibrates and plays the default notification sound, then reposts itself every 3 s; after
	 * cancelAlarm it sounds once more on its next run and clears alarmTaskRunning so a later
	 * postAlarm can start again.
	 */
	private Runnable alarmRunnable = new Runnable() {
		@Override
		public void run() {
			LogUtils.getInstance().log("TeldeniaBraceletWatcherService", "Alarm");
	    	vibrate.vibrate();		//震动
	    	Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		    r.play();				//响铃
		    
		    if (alarmTaskLeave)
		    	alarmTaskRunning = false;
		    else
		    	handler.postDelayed(this, 3 * 1000);
		}
	};

	// Service onBind返回了mBinder
	@Override
	public IBinder onBind(Intent intent) {		
		return(mBinder);
	}
	private final IBinder mBinder = new LocalBinder();
	
	// 设置Watcher用以监控各种类型，默认下，可选2种类型，一个是anti-lost，另一个是temperature
	private void setWatcher(Watcher watcher) {
		// Stops the alarm and the old watcher's idle timer before switching, so a timer left by
		// the previous watcher cannot raise an alarm; idle checking on the new watcher must be
		// enabled separately.
		cancelAlarm();
		if (this.watcher != null)
			this.watcher.enableAlarmOnIdle(false);
		
		this.watcher = watcher;
	}
	public Watcher getWatcher() {
		return watcher;
	}
	public void setAntiLostWatcher() {
		setWatcher(antiLostWatcher);
	}
	public void setTemperatureWatcher() {
		setWatcher(temperatureWatcher);
	}
	
	// 设置回调函数
	public void setOnEventListener(OnEventListener listener) {
		this.eventListener = listener;
	}
	
	// 根据传递给本函数的参数，帖出notification告警
	public void postAlarm(String title, String text, Class<?> activity) {
		// Clearing the leave flag keeps a running loop going; in that case the call returns here,
		// so the notification is posted only when a new loop starts.
		alarmTaskLeave = false;
		if (alarmTaskRunning == false) {
			alarmTaskRunning = true;	
		} else {
			return;
		}
		
		// 图片
		Baby baby = BabyModel.getInstance().getBaby();
		Bitmap thumb = null;
		if (baby != null) {
			String url = Config.getImageUrl(baby.pic);
			thumb = ImageLoadHelper.getInstance().getCache().getBitmap(url);
			if (thumb == null) {
				thumb = ImageLoadHelper.getInstance().getCache().getBitmap(Config.BABY_LOCAL_PIC_KEY);
			}
		}
		
		// notification
		Intent resultIntent = new Intent(this, activity);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder =
			new NotificationCompat.Builder(this);
		builder.setContentTitle(title)
			.setContentText(text)
			.setLights(0xFF00, 1000, 1000)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentIntent(resultPendingIntent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		if (thumb != null)
			builder.setLargeIcon(thumb);
		notificationManager.notify(NOTIFY_ID, builder.getNotification());
		
		if (alarmRunnable != null)
			handler.post(alarmRunnable);
	}
	
	// 取消铃声和震动告警
	public void cancelAlarm() {
		// Only sets a flag; the loop ends on its next run, at most 3 s later.
		alarmTaskLeave = true;
	}
		
	// 监控判决接口
	public interface Watcher {
		float getData();
		boolean checkWarning();
		void enableAlarmOnIdle(boolean enable);
		void update(int data[]);
	}
	
	// 放丢离开监测算法
	public class AntiLostWatcher implements Watcher {
		static final int IDLE_TIME_THRESHOLD = 10 * 1000;
		
		/**
		 * Fires when no update arrives within IDLE_TIME_THRESHOLD while idle checking is on; it
		 * posts the alarm once and reports ANTILOST_RSSI_ALARM to the listener as if the signal
		 * had crossed the threshold.
		 */
		Runnable checkIdleTask = new Runnable() {
			@Override
			public void run() {
				postAlarm("安全距离警报", "宝宝离开了您的身边！", Activity_AntiLost.class);
				LogUtils.getInstance().log("TeldeniaBraceletWatcherService","防丢警报");
				if (eventListener != null)
					eventListener.onUpdate(Config.ANTILOST_RSSI_ALARM);
			}
		};
		
		// 防丢算法内容，8个采样滤波/10S没有采样则报警
		float filter[] = new float[8];
		int fltIndex = 0;
		float fltOut = 0;
		boolean checkIdle = false;
		public AntiLostWatcher() {
			for (int i = 0; i < filter.length; ++ i)
				filter[i] = 9999;
			fltIndex = 0;
			fltOut = 0;
			
			checkIdle = false;
		}
		
		@Override
		public boolean checkWarning() {
			boolean warning = false;
			// Alarms when the averaged RSSI is below the threshold, meaning a weaker signal;
			// returns true on warning.
			if (fltOut < Config.ANTILOST_RSSI_ALARM)
				warning = true;
			
			if (warning)
				postAlarm("安全距离警报", "宝宝离开了您的身边！", Activity_AntiLost.class);
			else {
				cancelAlarm();
				notificationManager.cancel(NOTIFY_ID);
			}
			
			return warning;
		}

		@Override
		public void enableAlarmOnIdle(boolean enable) {
			// Any pending timer is removed first, so enabling twice never leaves two timers
			// queued.
			handler.removeCallbacks(checkIdleTask);
			if (enable) {
				checkIdle = true;
				handler.postDelayed(checkIdleTask, IDLE_TIME_THRESHOLD);
			}
			else
				checkIdle = false;
		}

		@Override
		public void update(int data[]) {
			float rawData = data[4];
			
			filter[fltIndex ++] = rawData;
			if (fltIndex >= filter.length)
				fltIndex = 0;
			
			float tmpOut = 0;
			int cnt = 0;
			// Only filled slots are averaged: after readings -60 and -70 the sum is -130 over 2
			// slots, giving -65.
			for (int i = 0; i < filter.length; ++ i) {
				if (filter[i] < 9999) {
					tmpOut += filter[i];
					cnt ++;
				}
			}
			
			if (cnt == 0)
				cnt = 1;
			// Real RSSI values make the sum negative, so the average is taken; 9999 is returned
			// only if the sum reaches 9999.
			fltOut = (tmpOut < 9999) ? (tmpOut / cnt) : 9999;
			LogUtils.getInstance().log("TeldeniaBraceletWatcherService", "update: " + fltOut);
			
			// Each sample moves the idle deadline 10 s forward.
			if (checkIdle) {
				handler.removeCallbacks(checkIdleTask);
				handler.postDelayed(checkIdleTask, IDLE_TIME_THRESHOLD);
			}
		}
		
		@Override
		public float getData() {
			return fltOut;
		}
	}
	
	// 温度采集算法
	public class TemperatureWatcher implements Watcher {
		// 温度阈值
		float valMax;
		float valMin;
		
		// 温度滤波，8个采样
		float filter[] = new float[8];
		int fltIndex = 0;
		float fltOut = 0;
		/**
		 * Slots start at -1 to mark them empty, and fltOut -1 means no reading yet.
		 */
		public TemperatureWatcher() {
			for (int i = 0; i < filter.length; ++ i)
				filter[i] = -1;
			fltIndex = 0;
			fltOut = -1;
			
			resetTempMinMax();
		}
		
		// 设定温度阈值
		public void resetTempMinMax() {
			float valMin = 35;
			float valMax = 38;
			// Config keeps thresholds in tenths of a degree, so 365 becomes 36.5; without config
			// the range is 35 to 38.
			Global.ConfigParams cp = Global.getInstance().getConfigParams();
	        if (cp != null) {
	        	valMin = cp.tempalarmValMin / 10.0f;
	        	valMax = cp.tempalarmValMax / 10.0f;
	        }
	        setTempMinMax(valMin, valMax);
		}
		public float getTempMin() {
			return this.valMin;
		}
		public float getTempMax() {
			return this.valMax;
		}
		public void setTempMinMax(float min, float max) {
			this.valMin = min;
			this.valMax = max;
		}
		
		@Override
		public boolean checkWarning() {
			boolean normal = true;
			// Alarms when the value is out of range or there is no reading yet (-1); unlike
			// AntiLostWatcher, this returns true when the reading is normal.
			if (fltOut <= 0 || fltOut < valMin || fltOut > valMax)
				normal = false;
			
			if (!normal) {
				postAlarm("温度异常警报", "宝宝的体温出现异常!", Activity_TempMonitor.class);
				LogUtils.getInstance().log("TeldeniaBraceletWatcherService","体温警报");
			} else {
				cancelAlarm();
				notificationManager.cancel(NOTIFY_ID);
			}
				
			return normal;
		}

		/**
		 * Temperature has no idle timer, so setWatcher can call this safely.
		 */
		@Override
		public void enableAlarmOnIdle(boolean enable) {
			// do nothing
		}

		@Override
		public void update(int data[]) {
			// 第3个字节为温度值，单位0.1度，以34度为起点
	        float resultTempInC = data[2] / 10.0f + Config.HARDWARE_TEMPERATURE_MIN;
	        
			filter[fltIndex ++] = resultTempInC;
			if (fltIndex >= filter.length)
				fltIndex = 0;
			
			float tmpOut = 0;
			int cnt = 0;
			for (int i = 0; i < filter.length; ++ i) {
				// Only positive slots count, so the -1 placeholders are skipped until eight
				// samples have filled the ring.
				if (filter[i] > 0) {
					tmpOut += filter[i];
					cnt ++;
				}
			}
			
			if (cnt == 0)
				cnt = 1;
			fltOut = (tmpOut > 0) ? (tmpOut / cnt) : -1;
			LogUtils.getInstance().log("TeldeniaBraceletWatcherService", "update: " + fltOut);
		}
		
		@Override
		public float getData() {
			return fltOut;
		}
	}

	
}
