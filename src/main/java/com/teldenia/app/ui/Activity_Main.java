/*
 * Hosts the app's main screen, which keeps one of three tab fragments visible and drives data
 * syncs with the bracelet through the action bar's pull-to-refresh control. onCreate binds the
 * bracelet service and queues a first refresh. onResume starts that refresh once a device is
 * bound, and may reconcile the stored baby profile with the one in the login response. A pull
 * calls refreshRTData, which asks the service for a data sync and reports progress, completion or
 * failure back to the refresh helper. The refresh helper then calls refreshListener, which counts
 * failures and re-checks battery and temperature. The service and refresh listeners are attached
 * only while the activity is resumed.
 */
package com.teldenia.app.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.teldenia.app.bean.Baby;
import com.teldenia.app.ble.app.TeldeniaBraceletService;
import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.common.ImageLoadHelper;
import com.teldenia.app.common.MessageHandler;
import com.teldenia.app.common.UmengStaticsEvent;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.ActionBarPullToRefreshHelper;
import com.teldenia.app.widget.Dialog;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.ixlador.teldenia.R;
import com.ixlador.braceletsdk.ble.core.BLEParam;
import com.ixlador.braceletsdk.ble.core.BLEScan;
import com.ixlador.braceletsdk.ble.core.BLEService;
import com.ixlador.braceletsdk.ble.core.BLETask;
import com.ixlador.braceletsdk.ble.core.BraceletService;
import com.ixlador.braceletsdk.ble.params.GetParamData;
import com.igexin.sdk.PushManager;
import com.ilmen.commonlib.utils.HttpUtils;
import com.ilmen.commonlib.utils.LogUtils;
import com.ilmen.commonlib.utils.PreferencesUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Main extends FragmentActivity {
	/**
	 * Ids for the tab fragments, used as keys in fragments and FRAGMENT_TITLE and passed to the
	 * action bar's switchToGroup; FRAGMENT_INVALID marks that no start fragment is pending.
	 */
	final public static int FRAGMENT_INVALID = -1;
	final public static int FRAGMENT_HEALTH = 0;
	final public static int FRAGMENT_COMMUNITY = 1;
	final public static int FRAGMENT_SETTINGS = 2;
	
	/**
	 * Tab title for each fragment id, filled once by the static block below with one entry per
	 * valid id.
	 */
	final public static HashMap<Integer, String> FRAGMENT_TITLE = new HashMap<Integer, String>(); 
	static{
		FRAGMENT_TITLE.put(FRAGMENT_HEALTH, "健康");
		FRAGMENT_TITLE.put(FRAGMENT_COMMUNITY, "社区");
		FRAGMENT_TITLE.put(FRAGMENT_SETTINGS, "设置");
	}
	
	/**
	 * Cache of fragments created by showFragment, keyed by id; each id is built at most once and
	 * then hidden or shown.
	 */
	HashMap<Integer, Fragment_Base> fragments = null;
	Fragment_Base fragmentActive = null;

	ActionBarHelper actionBarHelper = null;
	ActionBarPullToRefreshHelper actionBarPullToRefreshHelper;
	
	boolean isResumed = false;
	TeldeniaBraceletService braceletService = null;
	/**
	 * Guards refreshListener.onRefresh so a second pull does not start another sync; cleared on
	 * failure, on completion and in onResume.
	 */
	boolean isRefreshing;

	/**
	 * Fragment switches go through this handler rather than being done inline; it is told about
	 * onResume and onPause.
	 */
	MessageHandler switchFragmentHandler;

	/**
	 * Check if need to refresh in onResume()
	 */
	private boolean requestRefreshOnResume = false; 
	/**
	 * Sets a flag that onResume reads; the flag is cleared only after the delayed refresh actually
	 * starts, so it survives resumes where no device is bound.
	 */
	public void requestRefreshOnResume(){
		requestRefreshOnResume = true;
	}
	
	boolean showSplash = true;
	Handler handler;
	/**
	 * Whole-second time of the last sync failure, 0 until the first one; used with
	 * dataSyncErrorCounter in refreshListener.onFail.
	 */
	long lastDataSyncErrorTime = 0;
	int dataSyncErrorCounter;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The fragments are this activity's own, made anew in its map: none is restored beside them.
		super.onCreate(null);
		
		handler = new Handler();
		
		actionBarHelper = new ActionBarHelper(this);
		actionBarHelper.setContentView(R.layout.activity_main);
		initActionBar();
		
		initHandler();
		
		initView();	
		
		// The start tab comes from the intent extra written by setEntranceFragment, defaulting to
		// the health tab; onStart consumes it.
		entranceFragment = getIntent().getIntExtra("ENTRENCE", Activity_Main.FRAGMENT_HEALTH);
		fragments = new HashMap<Integer, Fragment_Base>();
		
		LogUtils.getInstance().log("Activity_Main onCreate");
		Global.getInstance().getActivityManager().addActivity(this.getClass().getName(), this);

        Intent intent = new Intent(this, TeldeniaBraceletService.class);
        // The connection's callbacks set braceletService, so the field stays null until binding
        // completes and every use checks for null.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        
        //first check update from umeng
        UmengUpdateAgent.update(this);
        dataSyncErrorCounter = 0;
        
        // The first onResume after creation refreshes, and the health fragment is flagged to sync
        // remote data.
        Fragment_Health.SYNC_REMOTE = true;
        requestRefreshOnResume();
        
        Log.d("GetuiSdk", "initializing sdk...");
        PushManager.getInstance().initialize(this.getApplicationContext());
	}
	
	void initView(){
		actionBarHelper.setActionBarTitle(R.drawable.actionbar_logo);
	}
	
	void initHandler(){
		switchFragmentHandler = new MessageHandler() {
			@Override
			public void handle(Message msg) {
				// The message's what is the fragment id and obj the parameter passed to
				// switchFragment.
				showFragment(msg.what, msg.obj);
			}
		};
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		// The pending start tab is shown only on the first onStart after creation; resetting it
		// afterwards stops later onStart calls from switching tabs back.
		if( entranceFragment != FRAGMENT_INVALID ) {
			showFragment(entranceFragment, null);
		}
		entranceFragment = FRAGMENT_INVALID;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		LogUtils.getInstance().log("Activity_Main onResume");
		
		switchFragmentHandler.onResume();
		Global.getInstance().resetAutoExitCounter();
		
		MobclickAgent.onResume(this);
		
		// A refresh left running when the activity paused would otherwise block new pulls for
		// good.
		isRefreshing = false;
		actionBarPullToRefreshHelper.setRefreshEventListener(refreshListener);
		Activity_Main act = (Activity_Main) getActivity();
		if (act != null) {
			if (requestRefreshOnResume) {
                // false means no bind dialog is shown; if no device is bound the request stays
                // pending for a later resume.
                boolean bHasBindDev = act.checkIfDevBound(false);
                if(bHasBindDev) {
                    // The refresh starts 500 ms later through the helper, which then calls
                    // refreshListener.onRefresh.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionBarPullToRefreshHelper.notifyRefreshStart();
                            requestRefreshOnResume = false;
                        }
                    }, 500);
                }
			}
		}
		
		if( braceletService != null ) {
	        braceletService.setOnEventListener(braceletEventListener);
		}
		
		isResumed = true;
		
        // One-shot check: the flag is cleared before the delayed work, and if the activity pauses
        // within the 200 ms the check is dropped, not retried.
        if (checkBabyInfo) {
            checkBabyInfo = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed) {
                        JSONObject loginRes = Account.getInstance().getLoginResponse();
                        if (loginRes != null) {
                            try {
                                final Baby baby = BabyModel.getInstance().getBabyFromJson(loginRes.getJSONObject("baby"));
                                if (baby != null && BabyModel.getInstance().getBaby() != null) {
                                    // Two modes. With the dialog flag set, a local profile whose
                                    // editTime is 0 is replaced silently; any other mismatch asks
                                    // the user which side to keep. Without it, the server copy
                                    // wins only when newer: server 150 against local 100 is
                                    // adopted, server 150 against local 200 is ignored.
                                    if (checkBabyInfoAndShowDialog) {
                                        checkBabyInfoAndShowDialog = false;
                                        if (BabyModel.getInstance().getBaby().editTime == 0) {
                                            BabyModel.getInstance().setBaby(baby);
                                            BabyModel.getInstance().saveBabyLocal();
                                            if (fragmentActive != null) {
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fragmentActive.refreshDisplay();
                                                    }
                                                }, 500);
                                            }
                                        } else if (baby.editTime != BabyModel.getInstance().getBaby().editTime) {
                                            Dialog.create(getActivity())
                                                    .setTitle("更新宝宝信息？")
                                                    .message("检测到本地宝宝信息与服务器端不一致，请选择要保留的数据")
                                                    .negativeButton("本地", new Dialog.OnClickListener() {
                                                        // Keeping the local profile pushes it to the server
                                                        // with edit(), together with its picture.
                                                        @Override
                                                        public boolean onClick(Dialog dlg) {
                                                            Baby baby = BabyModel.getInstance().getBaby();
                                                            // The picture to upload is looked up in the image
                                                            // cache by its URL, then under the fixed
                                                            // Config.BABY_LOCAL_PIC_KEY. It may still be null after
                                                            // both lookups.
                                                            String url = Config.getImageUrl(baby.pic);
                                                            baby.picToUpload = ImageLoadHelper.getInstance().getCache().getBitmap(url);
                                                            if (baby.picToUpload == null) {
                                                                baby.picToUpload = ImageLoadHelper.getInstance().getCache()
                                                                        .getBitmap(Config.BABY_LOCAL_PIC_KEY);
                                                            }
                                                            // After BabyModel sends its message, the handler
                                                            // drops the bitmap held for upload.
                                                            BabyModel.getInstance().bindHandler(new Handler(){
                                                                @Override
                                                                public void handleMessage(Message msg){
                                                                    super.handleMessage(msg);
                                                                    BabyModel.getInstance().getBaby().picToUpload = null;
                                                                }
                                                            });
                                                            BabyModel.getInstance().edit();
                                                            return true;
                                                        }
                                                    }).positiveButton("服务器", new Dialog.OnClickListener() {
                                                        @Override
                                                        public boolean onClick(Dialog dlg) {
                                                            BabyModel.getInstance().setBaby(baby);
                                                            BabyModel.getInstance().saveBabyLocal();
                                                            // The redraw is delayed 500 ms after the server
                                                            // profile is saved locally.
                                                            if (fragmentActive != null) {
                                                                handler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        fragmentActive.refreshDisplay();
                                                                    }
                                                                }, 500);
                                                            }
                                                            return true;
                                                        }
                                                    }).show();
                                        }
                                    } else {
                                        if (baby.editTime > BabyModel.getInstance().getBaby().editTime) {
                                            BabyModel.getInstance().setBaby(baby);
                                            BabyModel.getInstance().saveBabyLocal();
                                            if (fragmentActive != null) {
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fragmentActive.refreshDisplay();
                                                    }
                                                }, 500);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 200);
        }
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// While paused the service gets no event listener and the refresh helper no listener, so
		// bracelet and refresh callbacks are not acted on until onResume attaches them again.
		switchFragmentHandler.onPause();
		
		MobclickAgent.onPause(this);
		
		actionBarPullToRefreshHelper.setRefreshEventListener(null);

		if( braceletService != null ) {
			braceletService.setOnEventListener(null);
		}
		
		isResumed = false;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		LogUtils.getInstance().log("Activity_Main onDestroy");
		// Undoes the registration made in onCreate under the same class-name key.
		Global.getInstance().getActivityManager().removeActivity(this.getClass().getName());
		
		// The binding is released whether or not the service connected; any exception from it is
		// ignored.
		try {
			unbindService(connection);
		}catch(Exception e) {
			
		}
	}

	public final static String PREFERENCES_KEY_BATTERY_VALUE = "BATTERY_RECORD_VALUE";
	void initActionBar(){
		// The refresh gives up after 15000 ms; the texts set below are the pull, running, success
		// and failure hints.
		actionBarPullToRefreshHelper = new ActionBarPullToRefreshHelper(getActivity(), actionBarHelper);
		actionBarPullToRefreshHelper.init();
		actionBarPullToRefreshHelper.setTimeout(15000);
		actionBarPullToRefreshHelper.setTextPullToRefresh("下拉同步...");
		actionBarPullToRefreshHelper.setTextRefreshing("正在同步...");
		actionBarPullToRefreshHelper.setTextComplete("数据同步成功");
		actionBarPullToRefreshHelper.setTextFail("数据同步失败");
	}

	/**
	 * Returns null for an id that showFragment has not yet built.
	 */
	public Fragment_Base getFragmentById(int fragmentId){
		return fragments.get(fragmentId);
	}
	
	/**
	 * Asynchronous counterpart of showFragment; param is passed along but showFragment does not
	 * read it.
	 */
	public void switchFragment(int fragmentId, Object param){
		Message msg = new Message();
		msg.what = fragmentId;
		msg.obj = param;
		switchFragmentHandler.sendMessage(msg);
	}
	
	private void showFragment(int fragmentId, Object param){
		// Builds the fragment on first use. An unknown id leaves frag null, stores null under that
		// id, and commits an empty transaction.
		Fragment_Base frag = fragments.get(fragmentId);
		boolean newFrag = false;
		if( frag == null ) {
			newFrag = true;
		
			switch( fragmentId ) {
			case FRAGMENT_HEALTH:
				frag = new Fragment_Health();
				break;
			case FRAGMENT_COMMUNITY:
				frag = new Fragment_Community();
				break;
			case FRAGMENT_SETTINGS:
				frag = new Fragment_Settings();
				break;
			default:
				break;
			}
			
			fragments.put(fragmentId, frag);
		}
		
		FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();

		// Only fragments other than health fade in when first added, so the start tab appears
		// without animation.
		if( newFrag && fragmentId != Activity_Main.FRAGMENT_HEALTH) {
			trans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);	
		}
		
		if( frag != null ) {
			if( fragmentActive != null ) {
				// Fragments are hidden rather than removed, so each keeps its state between
				// switches.
				trans.hide(fragmentActive);
			}
			if( !frag.isAdded() ) {
				trans.add(R.id.fragment1, frag);
			}else{
				trans.show(frag);
			}
			
			fragmentActive = frag;
		
			actionBarHelper.switchToGroup(fragmentId);
		}
		
		trans.commit();
		
		if( frag != null ) {
			// Runs right after commit, for new and cached fragments alike.
			frag.refreshDisplay();
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back sends the user to the home screen instead of finishing this activity, so the
		// activity and its service binding stay alive.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}
	
	/**
	 * Static, but onCreate overwrites it from the intent, and setEntranceFragment only writes the
	 * intent extra, not this field.
	 */
	public static int entranceFragment = FRAGMENT_INVALID;
	public static void setEntranceFragment(int fragment, Intent intent) {
		intent.putExtra("ENTRENCE", fragment);
	}
	
	public void customStartActivity(Class dst){
		Intent intent = new Intent(this, dst);
		startActivity(intent);
	}
	
	
	/**
	 * 检测是否绑定设备
	 */
	public boolean checkIfDevBound(){
		return checkIfDevBound(true);
	}

	/**
	 * A device counts as bound only when config params exist and hold a non-empty bracelet
	 * address. Null config returns false without a dialog; otherwise the dialog appears only when
	 * unbound and showDialog is true, and its confirm button opens the scan screen.
	 */
	public boolean checkIfDevBound(boolean showDialog){
		final boolean bFlag;
		Global.ConfigParams cp = Global.getInstance().getConfigParams();
		if( cp != null ) {
			if( cp.bledevAddress != null && cp.bledevAddress.length() > 0) {
				bFlag = true;
			}else{
				bFlag = false;
			}
			
			if( bFlag == false && showDialog == true ) {
				Dialog.create(this)
					.message("请先绑定手环")
					.negativeButton()
					.positiveButton("确定", new Dialog.OnClickListener() {
						
						@Override
						public boolean onClick(Dialog dlg) {
							Intent intent = new Intent(Activity_Main.this, Activity_ScanDevice.class);
							startActivity(intent);
							return true;
						}
					})
					.show();
			}
			return bFlag;
		}else{
			return false;
		}
	}


	void startBLEScanForOADDevice(){
		// Scans for a bracelet in firmware-update mode after a failed sync. The listener is
		// registered first, then the name filter, then the scan is started.
		BLEScan.getInstance().init(getActivity(), new BLEScan.OnEventListener() {
			@Override
			public void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			}
			
			@Override
			public void onDeviceFound(BluetoothDevice device, int rssi, boolean newDevice){
				// Only the first sighting of a device stops the scan and shows the dialog;
				// confirming drops the current connection before opening the download screen.
				if(newDevice){
					BLEScan.getInstance().scanDevice(false);	
					
					Dialog.create(getActivity())
							.message("检测到您的设备处于升级模式，需要更新固件后才能正常使用")
							.negativeButton()
							.positiveButton("确定",new Dialog.OnClickListener() {
								@Override
								public boolean onClick(Dialog dlg) {
									if( braceletService != null ) {
										braceletService.disconnect();
									}
									customStartActivity(Activity_Download.class);
									return true;
								}
							}).show();
				}
			}
			@Override
			public void onScanStop() {
				// The scanner is released whenever a scan stops, whether it timed out or was
				// stopped above.
				BLEScan.getInstance().deinit();
			}
		});
			
		BLEScan.getInstance().setDeviceListFilter(new BLEScan.BLEScanDeviceListFilter() {
			@Override
			public boolean filter(BluetoothDevice device, int rssi) {
				boolean bFlag;
				String name = device.getName();
				// Devices with no name are filtered out; others pass only if their name contains
				// Config.DEV_NAME_OADMODE.
				if( name != null && name.contains(Config.DEV_NAME_OADMODE)) {
					bFlag = true;
				}else{
					bFlag = false;
				}

				return bFlag;
			}
		});
		
		BLEScan.getInstance().scanDevice(true, false, 3000, 0, null);
	}
	
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is assumed to be a BLEService.LocalBinder whose service is an
            // TeldeniaBraceletService.
            braceletService = (TeldeniaBraceletService)((BLEService.LocalBinder)service).getService();
            if( braceletService != null ) {
                // The service is initialized and given this activity's listeners before the active
                // fragment redraws, so that redraw already sees a connected service.
                braceletService.initialize();
                braceletService.setOnEventListener(braceletEventListener);
                braceletService.setOnDeviceResetListener(new BraceletService.OnDeviceResetListener() {
                    @Override
                    public void onResetDetected(String addr) {
                        final HashMap<String, String> paramMap = new HashMap<String, String>();

                        paramMap.put("devmac", addr);
                        paramMap.put("devuuid", "");
                        // The reset time is sent as whole seconds since the epoch, the device UUID
                        // as an empty string.
                        paramMap.put("devresettime",""+(new Date().getTime()/1000));

                        // Volley form POST; only a successful response is logged, and no error
                        // listener is given.
                        HttpUtils.getInstance().getQueue().add(new StringRequest(StringRequest.Method.POST,
                                "https://baby.vendor.example/index.php/Deviceapp/devicereset",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        LogUtils.getInstance().log("RESET RES: " + response);
                                    }
                                },
                                null
                        ) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                return paramMap;
                            }
                        });
                    }
                });

                if (fragmentActive != null) {
                    fragmentActive.refreshDisplay();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls see no service and skip bracelet work until it reconnects.
            braceletService = null;
        }
    };
	
	BraceletService.OnEventListener braceletEventListener = new BraceletService.OnEventListener() {
		@Override
		public void onDisconnected() {
		}
		
		@Override
		public void onConnected() {
		}
		
		@Override
		public void onConnectFailed() {
			// A failed connection and a failed service discovery both end the pending refresh as
			// failed.
			actionBarPullToRefreshHelper.notifyRefreshFail();
		}
		
		@Override
		public void onServiceDiscovered(boolean bDiscovered) {
			if( !bDiscovered ) {
				actionBarPullToRefreshHelper.notifyRefreshFail();
			}
		}
	};
	
	ActionBarPullToRefreshHelper.RefreshEventListener refreshListener = new ActionBarPullToRefreshHelper.RefreshEventListener() {
		@Override
		public void onRefresh() {
			// A pull while a sync is running is ignored; the flag is set after refreshRTData,
			// which returns at once when no service is bound.
			if( !isRefreshing ) {
				refreshRTData();
				isRefreshing = true;
			}
		}
		
		@Override
		public void onFail() {
			LogUtils.getInstance().log("刷新失败，扫描蓝牙设备");
			startBLEScanForOADDevice();
			
			// Times here are whole seconds since the epoch, to match the five-minute window.
			long thisTime = new Date().getTime()/1000;
			// On the first failure the gap below is 0, so the counter goes from 0 to 1.
			if( lastDataSyncErrorTime == 0 ) {
				lastDataSyncErrorTime = thisTime;
			}
			
			//小于五分钟内失败五次则尝试重新开启蓝牙
			if( thisTime - lastDataSyncErrorTime > Config.DATA_SYNC_ERROR_COUNTER_RESET_TIME ) {
				dataSyncErrorCounter = 0;
			}else{
				dataSyncErrorCounter++;
				if( dataSyncErrorCounter == Config.DATA_SYNC_ERROR_COUNTER_MAX ) {
					dataSyncErrorCounter = 0;
					if( braceletService != null ) {
						braceletService.getBluetoothAdapter().disable();
						MobclickAgent.onEvent(getActivity(), UmengStaticsEvent.EVENT_AUTO_RESET_BLUETOOTH);
					}
				}
			}
			
			lastDataSyncErrorTime = thisTime;
			// Lets the next pull start a new sync.
			isRefreshing = false;
			MobclickAgent.onEvent(getActivity(), UmengStaticsEvent.EVENT_DATA_SYNC_FAIL);	
		}
		
		@Override
		public void onComplete() {
			isRefreshing = false;
			// A success clears the failure run, so later failures count from zero again.
			dataSyncErrorCounter = 0;
			
			MobclickAgent.onEvent(getActivity(), UmengStaticsEvent.EVENT_DATA_SYNC_SUCCESS);
			
			if( fragmentActive != null ) {
				fragmentActive.refreshDisplay();
			}
			
			HistData rtData = HistDataModel.getInstance().getRTData();
			if( rtData != null ) {
				boolean tempWarning = false;
				float temp = rtData.getValueTemperature();
				Global.ConfigParams cp = Global.getInstance().getConfigParams();
				// The alarm threshold is stored in tenths: a stored 350 becomes 35.0, and only a
				// live reading below that shows the warning.
				float tempMin = cp.tempalarmValMin/10.0f;
				if( temp < tempMin ) {
					tempWarning = true;
				}
				
				if( tempWarning == true ) {
					Dialog.create(getActivity())
						.message("检测体温低于35度，请检查手环是否正确佩戴于宝宝腋下")
						.positiveButton().show();
				}
			}
		};
	};

	/**
	 * Total number of records for the running sync, set from the first nonzero index it reports;
	 * -1 means not yet known.
	 */
	int syncDataIndexRecord = -1;
	/**
	 * Cleared after the first low-battery dialog and never set again, so each activity instance
	 * warns at most once.
	 */
	boolean batteryAlertOn = true;
	void refreshRTData(){
		final Activity_Main act = (Activity_Main)getActivity();
		if( act.braceletService == null ) {
			return;
		}
		
		// A running scan is stopped first, and the sync is retried every 500 ms until the scanner
		// reports it has stopped.
		if(BLEScan.getInstance().isScanning()){
			BLEScan.getInstance().scanDevice(false);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshRTData();		
				}
			}, 500);
		}else{
			syncDataIndexRecord = -1;
			act.braceletService.requestDataSync(new BLETask.OnTaskEventListener() {
				@Override
				public void onSuccess(BLEParam param) {
					GetParamData resData = (GetParamData) param;
					// A record with index 0 is taken as the end of the sync: the refresh
					// completes, and the battery level is stored under
					// PREFERENCES_KEY_BATTERY_VALUE and checked against the 10 threshold.
					if( resData.param_index == 0 ) {
						actionBarPullToRefreshHelper.notifyRefreshComplete();
						PreferencesUtils.putInt(getActivity(), PREFERENCES_KEY_BATTERY_VALUE, resData.res_battery);
						
						int batPercentage = resData.res_battery;
						if( batteryAlertOn && batPercentage < 10) {
							Dialog.create(getActivity())
									.message("设备电量不足，请及时充电")
									.positiveButton()
									.show();
							
							batteryAlertOn = false;
						}
						
					}else{
						// The first nonzero index fixes the total, at least 1. If the first index
						// is 9 the total is 10, giving 10%; index 5 later gives (10-5)*100/10 =
						// 50%.
						if( syncDataIndexRecord < 0 ) {
							syncDataIndexRecord = resData.param_index+1;
							syncDataIndexRecord = syncDataIndexRecord > 1 ? syncDataIndexRecord : 1;
						}
						
						int progress = (syncDataIndexRecord-resData.param_index)*100/syncDataIndexRecord;
						actionBarPullToRefreshHelper.updateHintText("正在同步 "+progress+"%");
					}
				}
				
				@Override
				public void onError() {
					actionBarPullToRefreshHelper.notifyRefreshFail();
				}
			});
		}
	}
	
	
	/**
	 * Returns this activity, so code written against the fragment-style getActivity() works here.
	 */
	Activity getActivity(){
		return this;
	}

	/**
	 * Static switches set elsewhere: the first asks the next onResume to compare the baby profile
	 * once, the second chooses the dialog mode for that comparison.
	 */
	public static boolean checkBabyInfo = false;
	public static boolean checkBabyInfoAndShowDialog = false;
}
