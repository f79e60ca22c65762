/*
 * Lets the user bind one scanned BLE device and then opens the main screen on its health page.
 * onCreate sorts the scan results strongest signal first and keeps only the top device. After a
 * 500 ms delay it either offers a firmware download, when the address matches the upgrade-mode
 * address, or connects to the device. Pressing the bind button saves the device's address and name
 * to the config params and requests a vibration. It then swaps the visible section and opens
 * Activity_Main 1500 ms later. refreshDisplay builds one pager page per kept device, and the
 * pager's selection sets curDevInd, which the bind button reads.
 */
package com.teldenia.app.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.CommonViewPager;
import com.teldenia.app.widget.Dialog;
import com.ixlador.teldenia.R;
import com.ixlador.braceletsdk.ble.core.BLEScan;
import com.ilmen.commonlib.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Activity_BindDevice extends Activity_BaseBLE {
	
	static final boolean SINGLE_CHOICE_ENABLE = true;
	boolean guideMode;
	
	View section1;
	
	View section2;
	
	/**
	 * Scan results as returned by BLEScan, sorted in onCreate by descending rssi.
	 */
	List<BLEScan.ScanResult> scanResultList;
	/**
	 * Devices taken from scanResultList in sorted order, then cut down to at most one entry, the
	 * strongest, which is the device that is connected and bound.
	 */
	List<BluetoothDevice> deviceList;
	
	CommonViewPager viewPager = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRootView(R.layout.activity_binddevice);
        
        // Defaults to false when the extra is missing; it only changes what the action bar back
        // button does.
        guideMode = getIntent().getBooleanExtra("GUIDE_MODE", false);
        
        scanResultList = BLEScan.getInstance().getDevices();
        // Sorts by ascending rssi. Reversing the list afterwards puts the strongest signal first,
        // so rssi -90, -50, -70 ends up as -50, -70, -90.
        Collections.sort(scanResultList, new Comparator<BLEScan.ScanResult>(){
			@Override
			public int compare(BLEScan.ScanResult lhs, BLEScan.ScanResult rhs) {
				if (lhs.rssi < rhs.rssi) return -1;
				else if (lhs.rssi > rhs.rssi) return 1;
				else return 0;
			}
        });
        Collections.reverse(scanResultList);
        
        //初始化scanResultList -> deviceList
        deviceList = new ArrayList<BluetoothDevice>();
        for (BLEScan.ScanResult sr : scanResultList) {
        	deviceList.add(sr.device);
        }
        
        //以下仅取第一个device进行绑定
        if (deviceList != null) {
			// Replaces deviceList with a one-element list holding the strongest device. An empty
			// scan leaves deviceList empty, with no dialog and no connection.
			List<BluetoothDevice> tmp = new ArrayList<BluetoothDevice>();
			if (deviceList.size() > 0) {
				tmp.add(deviceList.get(0));
				deviceList = tmp;
				BluetoothDevice dev = deviceList.get(0);

	        	// A device at the upgrade-mode address is never connected here. After 500 ms a
	        	// dialog appears: cancel closes this screen, and confirm opens Activity_Download
	        	// and closes this screen.
	        	if (dev.getAddress().equals(Config.DEV_ADDR_OADMODE)) {
	                //延迟提示
	        		getDefaultHandler().postDelayed(new Runnable() {
	        			public void run() {
	            			Dialog.create(Activity_BindDevice.this.getActivity())
	            			.message("设备处于升级模式，需要更新固件后才能正常使用")
	            			.negativeButton("取消", new Dialog.OnClickListener() {
								@Override
								public boolean onClick(
										Dialog dlg) {
									Activity_BindDevice.this.finish();
									return true;
								}
	            			})
	            			.positiveButton("确定",new Dialog.OnClickListener() {
								@Override
								public boolean onClick(
										Dialog dlg) {
				                	//前往下载页面
					                Intent intent;
				                	intent = new Intent(Activity_BindDevice.this.getActivity(), Activity_Download.class);
				                	Activity_BindDevice.this.startActivity(intent);
				                	Activity_BindDevice.this.finish();
									return true;
								}
	            			})
	            			.show();
	        			}
	        		}, 500);
	        	} else {
	        		//延迟绑定
	        		getDefaultHandler().postDelayed(new Runnable() {
	        			public void run() {
	    		            //发起连接
	        				if (getBLEService() != null) {
	        					// deviceList is read when the runnable fires. If the BLE service
	        					// is not available yet, the connection is skipped and not retried.
	        					getBLEService().connectDevice(deviceList.get(0).getAddress());
	        				}
	        			}
	        		}, 500);
	        	}
			}
		}
        
        // initView must run first, because it creates the sections, button and pager that the rest
        // of the screen depends on.
        initView();
        initMenu();
	}
	
	void initMenu() {
		// Only in guide mode does back go to Activity_Main. Otherwise the action bar keeps its
		// default back behaviour.
		if (guideMode) 
		getActionBarHelper().setOnBackButtonClickListener(new ActionBarHelper.OnBackButtonClickListener(){
			@Override
			public boolean onBackButtonClick() {
				Intent intent = new Intent(Activity_BindDevice.this.getActivity(), Activity_Main.class);
				Activity_BindDevice.this.startActivity(intent);
				Activity_BindDevice.this.finish();
				return true;
			}
		});
	}
	
	void initView() {
		setTitle("绑定设备");
		
		section1 = findViewById(R.id.section1);
		section2 = findViewById(R.id.section2);
		// Section 2 stays hidden until the bind button succeeds.
		section2.setVisibility(View.GONE);

		section1.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	// With nothing scanned there is no device to bind, so the user gets a toast and
	        	// nothing is saved.
	        	if (deviceList == null || deviceList.size() == 0) {
	        		Toast.makeText(Activity_BindDevice.this.getActivity(), "无法绑定设备", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	        	// curDevInd follows the selected pager page. Since deviceList holds at most one
	        	// device, this resolves to index 0.
	        	BluetoothDevice dev = deviceList.get(curDevInd);

	        	//升级模式的设备不在此绑定
	        	if (dev.getAddress().equals(Config.DEV_ADDR_OADMODE)) {
	            	// Upgrade-mode devices are already handled by the dialog from onCreate, so the
	            	// button silently does nothing for them.
	            	return;
	        	}
	        	
	        	//保存配置参数
        		Global.ConfigParams cp = Global.getInstance().getConfigParams();
        		// The address and name are written to the shared config params and persisted
        		// before any BLE request.
        		cp.bledevAddress = dev.getAddress();
        		cp.bledevName = dev.getName();
        		Global.getInstance().saveConfigParams();
	            

	            // Clears every queued BLE task and then requests a vibration on the device being
	            // bound.
	            getBLEService().getTaskScheduler().removeAllTasks();
	            getBLEService().requestCtrlVibrate();
	        	
	            // Swaps the bind form for the second section while the delayed navigation below is
	            // pending.
	            section1.setVisibility(View.GONE);
	            section2.setVisibility(View.VISIBLE);
	            
        		// After 1500 ms, opens Activity_Main and closes this screen.
        		getDefaultHandler().postDelayed(new Runnable() {
        			public void run() {
	    	            //前往仪表盘页面
	    	            Intent intent = new Intent(Activity_BindDevice.this.getActivity(), Activity_Main.class);
	    	            // Set before startActivity so Activity_Main opens on Health.
	    	            Activity_Main.entranceFragment = Activity_Main.FRAGMENT_HEALTH;
	    	            Activity_BindDevice.this.startActivity(intent);
	    	            Activity_BindDevice.this.finish();

        			}
        		}, 1500);
			}
		});
		
		viewPager = (CommonViewPager) findViewById(R.id.viewPager1);
        Resources res = getResources();
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageMargin(res.getDimensionPixelSize(R.dimen.binddevice_item_margin_horizontal));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
		        // Ignores positions that have no device behind them. A valid position becomes the
		        // device used by the bind button, and its name is shown in a toast.
		        if (deviceList == null || position >= deviceList.size()) {
		        	return;
		        }
		        
			    curDevInd = position;
		        BluetoothDevice dev = deviceList.get(curDevInd);

	        	Toast.makeText(Activity_BindDevice.this.getActivity(), dev.getName(), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	//选中项
	int curDevInd = 0;

	@Override
	protected void onPause() {
		super.onPause();
	}
	
    @Override
    void refreshDisplay() {
    	// Rebuilds the pager from scratch: each device gets its own inflated list item, tagged
    	// with its BluetoothDevice, and is logged with its name and address.
    	viewPager.clearPages();
        if (deviceList != null) {
	        for (BluetoothDevice device : deviceList) {
	        	LogUtils.getInstance().log("Activity_BindDevice", "设备: " + device.getName() + ", 地址: " + device.getAddress());
	        	View item = LayoutInflater.from(this).inflate(R.layout.activity_binddevice_listitem, null);
	        	item.setTag(device);
	        	viewPager.addPage(item);
	        }	
        }
	}

}
