/*
 * Scans for bracelet devices over BLE and, when a finished scan has found at least one match,
 * opens the bind screen, forwarding guide mode, and closes itself. If nothing is found, it shows a
 * retry control. On creation it clears the saved device address and name. initBLE sets up the
 * BLEScan singleton with an event listener and a name filter, and onDestroy releases it with
 * deinit. Scan stops, newly found devices and the resume-time scan callback all lead to
 * refreshDisplay, which picks the screen state. In guide mode, a right-hand menu item skips
 * straight to the main screen.
 */
package com.teldenia.app.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.widget.ActionBarHelper;
import com.ixlador.teldenia.R;
import com.ixlador.braceletsdk.ble.core.BLEScan;

import java.util.List;

public class Activity_ScanDevice extends Activity_Base {
	
	View section1;
	View progress1;
	View progress2;
	TextView progressHint;
	boolean guideMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRootView(R.layout.activity_scandevice);
        // Read before initMenu, which adds the skip item only when guide mode is set.
        guideMode = getIntent().getBooleanExtra("GUIDE_MODE", false);
		initView();
		initMenu();
		initBLE();
		
    	//重置已保存的设备配置
    	Global.ConfigParams cp = Global.getInstance().getConfigParams();
    	cp.bledevAddress = "";
    	cp.bledevName = "";
    	Global.getInstance().saveConfigParams();
	}
	
	void initMenu() {
		ActionBarHelper helper = this.getActionBarHelper();
		if (guideMode) {
			helper.addActionBarMenuRight("跳过", new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					//跳转主界面
					Intent intent = new Intent(getActivity(), Activity_Main.class);
					startActivity(intent);
					finish();
				}
			});
		}
	}
	
	void initView() {
		this.setTitle("连接设备");
		section1 = findViewById(R.id.section1);
		this.progress2 = section1.findViewById(R.id.progressBar2);
		this.progress1 = section1.findViewById(R.id.progressBar1);
		this.progress1.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_always));
		progressHint = (TextView)section1.findViewById(R.id.textView1);
		// Both this area and button1 start a manual scan only when none is running, so repeated
		// taps never restart it, and refreshDisplay switches to the spinner at once.
		section1.findViewById(R.id.relativeLayout1).setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {    
            	if (!BLEScan.getInstance().isScanning()) {
    				BLEScan.getInstance().scanDevice(true, true);
    				refreshDisplay();
            	}
			}
		});
		section1.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {      
            	if (!BLEScan.getInstance().isScanning()) {
    				BLEScan.getInstance().scanDevice(true, true);
    				refreshDisplay();
            	}
			}
		});
	}
	
	@Override
	protected void onResume() {
		// A scan starts on every resume, with a callback that refreshes the display.
		BLEScan.getInstance().scanDevice(true, true, 6000, 0, new Runnable() {
            @Override
			public void run() {
				refreshDisplay();
			}
		});
		super.onResume();
	}
	
	@Override
	void refreshDisplay() {
		List<BLEScan.ScanResult> list = BLEScan.getInstance().getDevices();
		if (list != null) {
			section1.findViewById(R.id.relativeLayout1).setVisibility(View.VISIBLE);
			boolean bleEnabled = BLEScan.getInstance().getBluetoothAdapter().isEnabled();
        	if (BLEScan.getInstance().isScanning() || !bleEnabled) {
        		//正在搜索
    			if (progress1.getVisibility() == View.GONE) {
            		progress1.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_always));
            		progress1.setVisibility(View.VISIBLE);    				
    			}
    			section1.findViewById(R.id.linearLayout1).setVisibility(View.GONE);
    			section1.findViewById(R.id.button1).setVisibility(View.GONE);
    			// The Bluetooth-off hint takes precedence. Both list-size branches set the same
    			// searching text.
    			if (!bleEnabled)
    				progressHint.setText("正在启动蓝牙");
    			else
    				if (list.size() > 0) {
                        progressHint.setText("正在搜索设备");
    				}
    				else {
    	        		progressHint.setText("正在搜索设备");
    				}
        	} else {
        		//完成
        		progress1.setAnimation(null);
        		progress1.setVisibility(View.GONE);
        		if (list.size() > 0) {
        			Intent intent = new Intent(getActivity(), Activity_BindDevice.class);
                    if (guideMode) {
                        intent.putExtra("GUIDE_MODE", true);
                    }
	        		startActivity(intent);
	        		// Finishing keeps Back from returning to this scan screen after moving on.
	        		finish();
        		} else {
        			section1.findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
        			section1.findViewById(R.id.button1).setVisibility(View.VISIBLE);
        			progressHint.setText("未发现设备");
        		}
        	}
		}
	}
	
	void initBLE() {
		BLEScan.getInstance().init(this, new BLEScan.OnEventListener() {
			
			@Override
			public void onScanStop() {
				refreshDisplay();
			}
			
			@Override
			public void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			}
			
			@Override
			public void onDeviceFound(BluetoothDevice device, int rssi, boolean newDevice) {
				// Only first sightings refresh the screen, and the refresh is posted through
				// getDefaultHandler rather than run inside the callback.
				if (newDevice) {
					getDefaultHandler().post(new Runnable() {
                        @Override
						public void run() {
							refreshDisplay();
						}
					});
				}
			}
		});
		BLEScan.getInstance().setDeviceListFilter(new BLEScan.BLEScanDeviceListFilter() {
            @Override
			public boolean filter(BluetoothDevice device, int rssi) {
				String name = device.getName();
				// Devices with no name are excluded. Only names containing TELDENIA or ARC pass the
				// filter.
				if (name != null) {
                	// contains is case-sensitive and matches anywhere in the name.
                	if ((name.contains(Config.DEV_NAME)) || (name.contains(Config.DEV_NAME_OADMODE)))
                		return true;
				}
				return false;
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the init call in initBLE, so the singleton drops this activity and its
		// listener.
		BLEScan.getInstance().deinit();
	}

}
