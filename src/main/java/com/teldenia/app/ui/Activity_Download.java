/*
 * Runs a firmware update of the paired bracelet over Bluetooth. Binding to TeldeniaOADService
 * leads to start(), which first gets the target version from FirmwareModel through the handler and
 * then scans for the configured device. The connect listener compares the two versions and asks
 * for confirmation. loadFirmwareAndStart() then downloads or loads the image and begins
 * programming, and oadListener reports progress back. FirmwareModel results reach this activity
 * only while the handler is bound, between onResume and onPause, and leaving is intercepted while
 * programming runs.
 */
package com.teldenia.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.teldenia.app.ble.app.TeldeniaBraceletService;
import com.teldenia.app.ble.app.TeldeniaOADService;
import com.teldenia.app.common.Global;
import com.teldenia.app.model.FirmwareModel;
import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.Dialog;
import com.teldenia.app.widget.OADDownloadProgressWheel;
import com.ixlador.teldenia.R;
import com.ixlador.braceletsdk.ble.core.BLEService;
import com.ixlador.braceletsdk.ble.core.OADService;
import com.ilmen.commonlib.utils.LogUtils;

public class Activity_Download extends Activity_Base {
	
	/**
	 * Target version from the server; an empty or null value means it has not been fetched yet,
	 * which is how start() picks its branch.
	 */
	String newFwVersion = "";
	TeldeniaBraceletService braceletService = null;
	TeldeniaOADService oadService = null;
	OADDownloadProgressWheel progressWheel;
	/**
	 * Percent of blocks sent, from 0 to 100.
	 */
	int oadProgress = 0;
	TextView tv1, tv2, tv3;
	/**
	 * The retry menu item, hidden while work runs and shown after each failure.
	 */
	View actionMenuView = null;
	Handler handler = null;
	/**
	 * Version the device reported; it may be null, and is then shown as unknown.
	 */
	String fwVer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRootView(R.layout.activity_download);
		
		initView();
		initMenu();
		initHandler();
		
		Intent intent = new Intent(getActivity(), TeldeniaOADService.class);		
		// Nothing else starts here; onServiceConnected makes the first start() call once the
		// service is available.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * FirmwareModel results come back here. A found update means the server version is known, so
	 * start() runs again. A download goes on to load the firmware. A failed check or download shows
	 * an error and the retry menu.
	 */
	void initHandler () {
		// Created with no looper argument inside onCreate, so it uses the main looper and may
		// update views directly.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FirmwareModel.MSG_CHECK_VERSION_UPDATE:
					newFwVersion = FirmwareModel.getInstance().getFirmwareVersion();
					start();
					break;
					
				case FirmwareModel.MSG_CHECK_VERSION_FAIL:
					tv1.setText("无法连接到服务器");
					tv2.setText("请检查您的网络并重试");
					tv3.setText("");
					showMenu(true);					
					break;
					
				case FirmwareModel.MSG_DOWNLOAD_FIRMWARE_SUCCESS:
					loadFirmwareAndStart();
					break;
					
				case FirmwareModel.MSG_DOWNLOAD_FIRMWARE_FAIL:
					tv1.setText("下载固件失败");
					tv2.setText("请检查您的网络并重试");
					tv3.setText("");
					showMenu(true);				
					break;
				}
			}
			
		};
		
	}
	
	void showMenu (boolean show) {
		if (actionMenuView != null) {
			if (show) {
				actionMenuView.setVisibility(View.VISIBLE);
			} else {
				actionMenuView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * This runs twice on a first pass. With no target version yet it only asks the server, and the
	 * MSG_CHECK_VERSION_UPDATE message calls it again with the version set.
	 */
	void start () {
		if (newFwVersion == null || newFwVersion.length() == 0) {
			// 从服务器上获取新的固件版本号，获取到后通过handler回调路由
			LogUtils.getInstance().log("Download", "从服务器获取固件版本");
			FirmwareModel.getInstance().checkUpdate("");

		} else {
			// 尝试从设备上获取固件版本信息，获取到后通过onConnectResultListener回调路由
			progressWheel.setProgress(0);
			tv1.setText("正在准备升级信息...");
			tv2.setText("请耐心等待");
			tv3.setText("");
			showMenu(false);
			// The outcome comes back on onConnectResultListener, as onTargetDeviceConnected with a
			// version, onOADDeviceConnected, or one of the two failure callbacks.
			oadService.scanAndConnectDevice(
					Global.getInstance().getConfigParams().bledevAddress,
					onConnectResultListener);
		}
	}
	
	void initMenu() {
		// Retry simply reruns start(); once newFwVersion is known it skips the server check and
		// goes straight to scanning.
		actionMenuView = getActionBarHelper().addActionBarMenuRight("重试", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}			
		});
		
		getActionBarHelper().setOnBackButtonClickListener(new ActionBarHelper.OnBackButtonClickListener() {

			@Override
			public boolean onBackButtonClick() {
				// Both the action bar back button and onBackPressed go through checkBeforeExit, so
				// both get the same guard.
				return checkBeforeExit();
			}
			
		});
		
		showMenu(false);
	}
	
	void initView () {
		setTitle("固件升级");
	    
	    tv1 = (TextView)findViewById(R.id.textView1);
	    tv2 = (TextView)findViewById(R.id.textView2);
	    tv3 = (TextView)findViewById(R.id.textView3);
	    
	    tv1.setText("");
	    tv2.setText("");
	    tv3.setText("");
	    
	    progressWheel = (OADDownloadProgressWheel) findViewById(R.id.view2);
	}
	
	/**
	 * This is also reached from MSG_DOWNLOAD_FIRMWARE_SUCCESS, so a missing local image leads to a
	 * download and then a second pass through here.
	 */
	void loadFirmwareAndStart () {
		LogUtils.getInstance().log("Download", "检查本地固件是否存在");
		// A non-null header from FirmwareModel is taken to mean the image for this version is
		// present locally.
		boolean isImageFileExist = FirmwareModel.getInstance().getImgHdr(newFwVersion) != null;		
		if (!isImageFileExist) {
			LogUtils.getInstance().log("Download", "从服务器下载固件");
			FirmwareModel.getInstance().downloadFirmware(newFwVersion);
		} else {
			// The service's header is only set when it has none, so a header set on an earlier
			// pass is reused.
			if (oadService.getImgHdr() == null) {
				OADService.ImgHdr h = FirmwareModel.getInstance().getImgHdr(newFwVersion);
				if (h == null) {
					tv1.setText("无法加载固件文件");
					tv2.setText("请重试");
					tv3.setText("");
					showMenu(true);
					return ;
				}
				
				if (oadService != null) oadService.setImgHdr(h);
			}
			
			// Transfer events arrive on oadListener.
			oadService.startProgramming(oadListener);
		}
	}
	
	ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
        	// The cast through BLEService.LocalBinder works only because the service runs in this
        	// process.
        	oadService = (TeldeniaOADService) ((BLEService.LocalBinder)service).getService();
        	oadService.initialize();
        	// On a fresh activity newFwVersion is still empty, so this first call only asks the
        	// server.
        	start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	oadService = null;
        }
    };
    
    OADService.OnConnectResultListener onConnectResultListener = new OADService.OnConnectResultListener() {

    	@Override
		public void onTargetDeviceConnected(String fwVersion) {
			fwVer = fwVersion;
			
			// Both strings are parsed as decimal numbers: server "12" and device "11" give 11 >=
			// 12 false, so the confirm dialog appears. If the server string fails to parse, both
			// stay 0 and the device counts as newest. If only the device string fails, 0 is below
			// any positive server version and an update is offered.
			long deviceVersion = 0L, serverVersion = 0L;
			
			try {
				serverVersion = Long.parseLong(newFwVersion);
				deviceVersion = Long.parseLong(fwVer);
			} catch (Exception e) {
			}
			
			Log.d("Download", fwVer + ", " + serverVersion);

			// Equal versions count as up to date.
			boolean isNewestVersion = deviceVersion >= serverVersion;
			
			if (isNewestVersion) {
				progressWheel.setProgress(100);
				tv1.setText("当前的固件版本为" + (fwVer == null ? "未知" : fwVer));
				tv2.setText("已是最新版本");
				tv3.setText("");
				showMenu(false);
				findViewById(R.id.view1).setBackgroundResource(R.drawable.activity_download_p3);
				
			} else {

				tv1.setText("正在配置设备...");
				tv2.setText("请耐心等待");
				showMenu(false);
								
				Dialog.create(getActivity())
				.message("固件最新版本" + newFwVersion + "\n您确定要升级固件吗？")
				
				.negativeButton("取消", new Dialog.OnClickListener() {

					@Override
					public boolean onClick(Dialog dlg) {
						tv1.setText("当前的固件版本为" + (fwVer == null ? "未知" : fwVer));	
						tv2.setText("已取消固件升级");	
						tv3.setText("");		
						showMenu(true);
						
						return true;
					}
					
				})
				
				.positiveButton("确定", new Dialog.OnClickListener() {

					@Override
					public boolean onClick(Dialog dlg) {					
						// Confirming goes on to load or download the image, then programs it.
						loadFirmwareAndStart();
						return true;
					}
					
				})
				
				.show();
			}

		}

		@Override
		public void onOADDeviceConnected() {
			// Unlike onTargetDeviceConnected, this path skips the version check and the dialog and
			// goes straight to loading and programming.
			loadFirmwareAndStart();
		}

		@Override
		public void onDeviceNotFound() {
			tv1.setText("无法连接设备");
			tv2.setText("请重试");
			tv3.setText("");
			showMenu(true);
		}

		@Override
		public void onConnectFail() {	
			tv1.setText("无法连接设备");
			tv2.setText("请重试");
			tv3.setText("");
			showMenu(true);
		}
    	
    };
	

	OADService.OnOADEventListener oadListener = new OADService.OnOADEventListener() {

		@Override
		public void onCancelled() {
			// Each event posts its view changes through runOnUiThread, so the service can call
			// these from any thread.
			Activity_Download.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {	
					oadProgress = 0;		
					progressWheel.setProgress(0);	
					tv1.setText("固件升级失败");
					tv2.setText("请重试");
					tv3.setText("");
					showMenu(true);
				}
				
			});
		}

		@Override
		public void onComplete() {
			Activity_Download.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {		
					// After success the device version is taken to be the target, so later text
					// shows it without reconnecting.
					fwVer = newFwVersion;
					tv1.setText("当前的固件版本为" + fwVer);
					tv2.setText("已是最新版本");	
					tv3.setText("");
					progressWheel.setProgress(100);	
					// Same background as the already-up-to-date case in onTargetDeviceConnected.
					findViewById(R.id.view1).setBackgroundResource(R.drawable.activity_download_p3);
				}
				
			});
			
		}

		@Override
		public void onProgress() {
			Activity_Download.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Integer math with the multiplication first: 37 of 120 blocks gives 3700 /
					// 120 = 30.
					oadProgress = oadService.getProgInfo().iBlocks * 100 / oadService.getProgInfo().nBlocks;
					tv1.setText("正在升级固件，请勿退出");
					tv2.setText("请耐心等待");	
					tv3.setText("已完成"+oadProgress+"%...");
					progressWheel.setProgress(oadProgress);	
					// Retry stays hidden for the whole transfer.
					showMenu(false);
				}
				
			});
			
		}
		
    	@Override
    	public void onStart() {
    		Activity_Download.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {	
					oadProgress = 0;
					tv1.setText("正在升级固件，请勿退出");
					tv2.setText("请耐心等待");	
					tv3.setText("已完成"+oadProgress+"%...");
					progressWheel.setProgress(0);	
					showMenu(false);
				}
				
			});
    	}
		
	};	

	@Override
	void refreshDisplay() {
	}
	
	@Override
	public void onBackPressed() {
		boolean bFlag = checkBeforeExit();
		if (!bFlag) 
			super.onBackPressed();
	}
	
	/**
	 * Returns true only while the service is programming. In that case the dialog is shown and the
	 * back press is swallowed; otherwise the caller goes ahead with leaving.
	 */
	boolean checkBeforeExit () {
		// 返回按钮，如果退出事会中断传输的时候，增加提示
		// true则表示自行处理,false为框架自动处理
		boolean stateCritical = oadService != null && oadService.isProgramming();
		if (stateCritical) {
			// Choosing to cancel shows a second notice whose only button finishes the activity,
			// and onDestroy then stops programming. Continuing just closes the dialog.
			Dialog.create(getActivity())
    		.message("固件正在升级中\n取消升级将导致设备无法使用")
    		.negativeButton("取消升级", new Dialog.OnClickListener() {

				@Override
				public boolean onClick(Dialog dlg) {
					Dialog.create(getActivity())
		    		.message("已取消固件升级\n当前设备不可用，请尽快更新固件")
		    		.negativeButton("我知道了", new Dialog.OnClickListener() {

						@Override
						public boolean onClick(Dialog dlg) {
							finish();
							return true;
						}
						
					})
		    		.show();
					return true;
				}
				
			})
    		.positiveButton("继续升级", new Dialog.OnClickListener() {

				@Override
				public boolean onClick(Dialog dlg) {
					return true;
				}
				
			})
    		.show();
		}
		// The dialog is not modal to this call; the value is returned at once, before the user
		// picks.
		return stateCritical;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// bindHandler(null) in onPause undoes this.
		FirmwareModel.getInstance().bindHandler(handler);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		FirmwareModel.getInstance().bindHandler(null);
		
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Stops any transfer still running before the service is unbound.
        if (oadService != null) oadService.stopProgramming();
        
        try {
        	// Any exception from unbinding, such as the one thrown when the connection was never
        	// bound, is ignored.
        	unbindService(connection);
        } catch(Exception ex) {
        	// do nothing
        }
    }

}
