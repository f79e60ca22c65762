/*
 * Extends the bracelet service to push the baby profile, sitting reminder and vibration setting to
 * the bracelet, read its mode and vibration back, and pull stored history samples, queuing each
 * exchange as a task on the shared scheduler. requestDataSync sets the bracelet clock and works
 * out how many sample slots have passed since the last stored sample. SyncProcedure then reads
 * them one at a time, from the highest index down to 0, into HistDataModel, and uploads when a
 * user is logged in. A runnable started in onCreate counts toward the app's automatic exit.
 */
package com.teldenia.app.ble.app;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.teldenia.app.bean.Baby;
import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.model.HistDataModel;
import com.ixlador.braceletsdk.ble.core.BLEParam;
import com.ixlador.braceletsdk.ble.core.BLETask;
import com.ixlador.braceletsdk.ble.core.BLETaskScheduler;
import com.ixlador.braceletsdk.ble.core.BraceletService;
import com.ixlador.braceletsdk.ble.params.CtrlParamNotify;
import com.ixlador.braceletsdk.ble.params.GetParamData;
import com.ixlador.braceletsdk.ble.params.GetParamMode;
import com.ixlador.braceletsdk.ble.params.GetParamVibration;
import com.ixlador.braceletsdk.ble.params.SetParamMode;
import com.ixlador.braceletsdk.ble.params.SetParamProfile;
import com.ixlador.braceletsdk.ble.params.SetParamSitting;
import com.ixlador.braceletsdk.ble.params.SetParamUTC;
import com.ixlador.braceletsdk.ble.params.SetParamVibration;

import java.util.Date;

public class TeldeniaBraceletService extends BraceletService {
	
	static final boolean DEBUG_LOG = false;
	
	/**
	 * Set by requestDataSync and replaced on each call; it receives every sample read and every
	 * read error.
	 */
	private BLETask.OnTaskEventListener onReadDataListener = null;
	
	Handler autoExitHandler;
	
    /**
     * Each run bumps the counter held by Global and reposts itself every AUTO_EXIT_COUNT_PERIOD
     * until the counter reaches AUTO_EXIT_COUNTER_MAX, then exits the app; resetting the counter
     * through Global postpones the exit.
     */
    Runnable autoExitRunnable = new Runnable() {
		
		@Override
		public void run() {
			Global.getInstance().addAutoExitCounter();
			if ( Global.getInstance().getAutoExitCounter() >= Config.AUTO_EXIT_COUNTER_MAX ) {
				Log.d("TAG", "Application Exit!");
				Global.getInstance().getActivityManager().appExit();
			}else {
				autoExitHandler.postDelayed(this, Config.AUTO_EXIT_COUNT_PERIOD);
			}
		}
	};
	
	@Override
	protected void notifyUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		super.notifyUpdate(action, characteristic);
		if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

		} else if (ACTION_GATT_DISCONNECTED.equals(action)) {

		}
	}
	
	/**
	 * Kept only in this service instance; requestDataSync uses it as the stop time when no stored
	 * sample exists.
	 */
	private Date lastSyncDate = null;
	//Read data cycle 20min
	class SyncProcedure implements Runnable {
		/**
		 * Its param_index is the cursor of the next slot to read and is counted down by each
		 * successful read.
		 */
		GetParamData gpData;
		int counter;
		/**
		 * Counts only samples whose timestamp passed the validity check and were stored.
		 */
		int availCounter;
		SyncProcedure(final GetParamData param) {
			gpData = param;
			counter = 0;
			availCounter = 0;
			// Caps the read at index 215, the highest slot requested.
			if ( gpData.param_index > 215 ) gpData.param_index = 215;
		}
		
		@Override
		public void run() {
			// Queues a single read; the next read is queued only from onSuccess, so reads run one
			// after another, and an error ends the chain after telling the listener.
			BLETaskScheduler scheduler = getTaskScheduler();
			scheduler.addTask(new BLETask(gpData,
					new BLETask.OnTaskEventListener() {

						@Override
						public void onSuccess(final BLEParam param) {
							HistData hd = new HistData();
							GetParamData resData = (GetParamData)param;
							long t = resData.res_utc;
							// History slots get the device time shifted by HARDWARE_UTC_FIX and
							// floored to the sample interval; with a 600 s interval, 1234 would
							// become 1200. Index 0 keeps the raw time.
							if ( resData.param_index > 0 ) {
								t += Config.HARDWARE_UTC_FIX;
								t = t/Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;
								t *= Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;
							}
							
							hd.setDatausertime(t);
							hd.setDatautral(resData.res_ultraviolet);
							hd.setDatastep(resData.res_stepcount);
							hd.setDatasleep(resData.res_sleep);
							hd.setDatacalorie(resData.res_calorie);
							hd.setDatatemperature(resData.res_temperature_raw);
							hd.setDataflag(HistDataModel.HISTDATA_FLAG_UNSYNC_REMOTE);
							
							// Samples at or below this timestamp are not stored, but they still
							// advance the chain.
							if ( t > 1262275200) {
								// Index 0 becomes the real-time value; higher indexes are added as
								// history.
								if ( resData.param_index > 0 ) {
									HistDataModel.getInstance().add(hd);
								}else {
									HistDataModel.getInstance().setRTData(hd);
								}
								availCounter ++;
							}
							
							counter ++;
							if (onReadDataListener != null)
								onReadDataListener.onSuccess(resData);
							// After index 0 is handled the cursor reaches -1, which ends the chain
							// and starts the upload.
							gpData.param_index --;
							if ( gpData.param_index >= 0 ) {
								run(); 
							}else {
								if ( Account.getInstance().isUserLogin() ) {
									//Then try to upload the data to remote server
									HistDataModel.getInstance().uploadRemote();
								}
							}
							// Tested after the decrement, so lastSyncDate changes only while at
							// least one more history slot remains, which is not the case when
							// index 1 or 0 has just been read.
							if (gpData.param_index > 0) {
								lastSyncDate = new Date();
							}
						}

						@Override
						public void onError() {
							if (onReadDataListener != null)
								onReadDataListener.onError();
						}
					}, 5),true);
		}
	}
	
	/**
	 * Queues the clock update first, then the profile, sitting, vibration and mode tasks, and
	 * queues the first data read last.
	 */
	public void requestDataSync(final BLETask.OnTaskEventListener listener) {
		onReadDataListener = listener;
		
		boolean readManually = false;
		
		GetParamData gpData = new GetParamData();
		
		if ( !readManually ) {
			SetParamUTC pUTC = new SetParamUTC();
			pUTC.param_time = new Date();
			getTaskScheduler().addTask(new BLETask(pUTC,
				new BLETask.OnTaskEventListener() {

					@Override
					public void onSuccess(BLEParam param) {
					}

					@Override
					public void onError() {
					}
				}), true);				
			
			gpData.param_index = 215;
			
			// A stored sample's time takes precedence over lastSyncDate. HARDWARE_UTC_FIX is
			// subtracted to return to device time, and the elapsed seconds divided by the interval
			// give the slot count; with 600 s and a stop time 1800 s ago, the index is 3. With
			// neither value present, the count is huge and SyncProcedure clamps it to 215.
			HistData lastData = HistDataModel.getInstance().getLast();
			long stopTime = 0;
			if (lastSyncDate != null ) {
				stopTime = lastSyncDate.getTime() / 1000;
				stopTime = stopTime / Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;
				stopTime *= Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;
			}
			if ( lastData != null ) {
				stopTime = lastData.getDatausertime();
			}
			stopTime -= Config.HARDWARE_UTC_FIX;
			long curTime = (new Date()).getTime() / 1000;
			gpData.param_index = (int) (curTime-stopTime)/ Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;
			// A stop time in the future would give a negative count, so only the real-time slot is
			// read.
			if (gpData.param_index < 0) {
				gpData.param_index = 0;
			}
		}else {
			gpData.param_index = 0;
		}

		requestSyncBabyInfo();
		requestSyncLongSitting();
		// Vibration is pushed from the saved config, while the mode is read back from the device.
		setDevVibration(Global.getInstance().getConfigParams().braceletViberation);
		syncDevMode();
		new SyncProcedure(gpData).run();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}
	
	/**
	 * Reads the bracelet's mode and saves it into the persisted config on success; errors are
	 * ignored.
	 */
	public void syncDevMode() {
		BLETaskScheduler scheduler = getTaskScheduler();
		
		scheduler.addTask(new BLETask(new GetParamMode(), new BLETask.OnTaskEventListener() {
			
			@Override
			public void onSuccess(BLEParam param) {
				GetParamMode p = (GetParamMode) param;
				Global.getInstance().getConfigParams().braceletMode = p.res_mode;
				Global.getInstance().saveConfigParams();
			}
			
			@Override
			public void onError() {
			}
		}), true);
	}
	
	/**
	 * Same pattern as syncDevMode, for the vibration setting.
	 */
	public void syncDevVibration() {
		BLETaskScheduler scheduler = getTaskScheduler();
		
		scheduler.addTask(new BLETask(new GetParamVibration(), new BLETask.OnTaskEventListener() {
			
			@Override
			public void onSuccess(BLEParam param) {
				GetParamVibration p = (GetParamVibration) param;
				Global.getInstance().getConfigParams().braceletViberation = p.res_vibration;
				Global.getInstance().saveConfigParams();
			}
			
			@Override
			public void onError() {
			}
		}), true);
	}
	
	/**
	 * Fire-and-forget write: both callbacks are empty, so failures go unnoticed.
	 */
	public void setDevMode(int mode) {
		BLETaskScheduler scheduler = getTaskScheduler();
		
		SetParamMode p = new SetParamMode();
		p.param_mode = mode;
		scheduler.addTask(new BLETask(p, new BLETask.OnTaskEventListener() {
			
			@Override
			public void onSuccess(BLEParam param) {
			}
			
			@Override
			public void onError() {
			}
		}), true);
	}
	
	public void setDevVibration(int cmd) {
		BLETaskScheduler scheduler = getTaskScheduler();
		
		SetParamVibration p = new SetParamVibration();
		p.param_vibration = cmd;
		scheduler.addTask(new BLETask(p, new BLETask.OnTaskEventListener() {
			
			@Override
			public void onSuccess(BLEParam param) {
			}
			
			@Override
			public void onError() {
			}
		}), true);
	}
	
	/**
	 * Sends nothing when no baby is stored. Age is whole years from milliseconds divided down by
	 * 1000, 3600, 24 and 365, which ignores leap days. Step length is 41.5% of height, truncated,
	 * so 80 gives 33.
	 */
	public void requestSyncBabyInfo() {
		BLETaskScheduler scheduler = getTaskScheduler();
		
		SetParamProfile spProfile = new SetParamProfile();
		
		Baby baby = BabyModel.getInstance().getBaby();
		if ( baby != null ) {
			spProfile.param_height = baby.height;
			spProfile.param_weight = baby.weight;
			spProfile.param_gender = baby.gender;
			long dura = (new Date()).getTime() - baby.birth;
			dura = dura / 1000;
			dura = dura / 3600;
			dura = dura / 24;
			dura = dura / 365;
			spProfile.param_age = (int)dura;
			spProfile.param_steplen = (int)(baby.height * 0.415);
			scheduler.addTask(new BLETask(spProfile, new BLETask.OnTaskEventListener() {
				
				@Override
				public void onSuccess(BLEParam param) {
				}
				
				@Override
				public void onError() {
				}
			}), true);
		}
	}
	
	public void requestSyncLongSitting() {
		BLETaskScheduler scheduler = getTaskScheduler();
		
		SetParamSitting spSitting = new SetParamSitting();
		
		Global.ConfigParams cp = Global.getInstance().getConfigParams();
		if (cp != null) {
			// The reminder is enabled on all seven weekdays; the config holds no per-day choice.
			for ( int i = 0; i < 7; i ++) {
				spSitting.param_week[i] = true;
			}
			spSitting.param_enable = cp.longsittingEnable;
			// Start and end times are seconds of the day and become whole hours, so 34200 s gives 9.
			long tmp = cp.longsittingStartTime;
			tmp = tmp / 3600;
			spSitting.param_hour_start = (int)tmp;
			tmp = cp.longsittingEndTime;
			tmp = tmp / 3600;
			spSitting.param_hour_end = (int)tmp;
			// The period is passed through in the config's own unit, without conversion.
			spSitting.param_period = cp.longsitting;
			scheduler.addTask(new BLETask(spSitting, new BLETask.OnTaskEventListener() {
				
				@Override
				public void onSuccess(BLEParam param) {
				}
				
				@Override
				public void onError() {
				}
			}), true);
		}
	}
	
	/**
	 * Sends the notify control command with no parameters and ignores the result.
	 */
	public void requestCtrlVibrate() {
		BLETaskScheduler scheduler = getTaskScheduler();
		
		scheduler.addTask(new BLETask(new CtrlParamNotify(), new BLETask.OnTaskEventListener() {
			
			@Override
			public void onSuccess(BLEParam param) {
			}
			
			@Override
			public void onError() {
			}
		}), true);
	}

	@Override
	public String getDefaultDeviceAddress() {
		// The device address stored in the config serves as the default connection target.
		return Global.getInstance().getConfigParams().bledevAddress;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		autoExitHandler = new Handler();
		// Resetting before the first post starts the exit count from zero; the immediate post
		// brings it to 1 at once.
		Global.getInstance().resetAutoExitCounter();
		autoExitHandler.post(autoExitRunnable);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( autoExitHandler != null ) {
			// Removes the pending runnable so the countdown cannot exit the app after the service
			// is gone.
			autoExitHandler.removeCallbacks(autoExitRunnable);
		}
	}
}
