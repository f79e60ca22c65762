/*
 * Android service that owns one GATT connection to a bracelet and hands itself to clients through
 * a local binder. A client binds, calls initialize to obtain the adapter, then connect with an
 * address. GATT callbacks update mConnectionState and repeat each event as a broadcast restricted
 * to this package; values from the serial characteristic are rendered as hex text in EXTRA_DATA.
 * Read and notified values also go to the task scheduler, which onCreate creates and onDestroy
 * tears down. Read, write and notify calls are forwarded to the current BluetoothGatt and skipped
 * with a log while the adapter or gatt is null.
 */
package com.ixlador.braceletsdk.ble.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ixlador.braceletsdk.ble.utils.Config;
import com.ixlador.braceletsdk.ble.utils.DebugHelper;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BLEService extends Service {
	
	private final static String TAG = "BLEService";
	/* UUID 串级通讯服务*/
	public final static UUID UUID_SERIAL_COMMUNICATION = UUID.fromString(BLEGattAttributes.SERIAL_CHAR);
	/*广播的字符串变量*/
	static final String ACTION_GATT_BASE = "com.ilmen.bluetooth"; 
	
	/**
	 * Broadcast actions sent by notifyUpdate; each is ACTION_GATT_BASE plus a suffix, so receivers
	 * must register for the full concatenated string.
	 */
	public final static String ACTION_GATT_CONNECTED = ACTION_GATT_BASE+".ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED= ACTION_GATT_BASE+".ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED= ACTION_GATT_BASE+".ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_CONNECT_FAIL= ACTION_GATT_BASE+".ACTION_GATT_CONNECT_FAIL";
	public final static String ACTION_GATT_SERVICES_DISCOVERED_FAIL= ACTION_GATT_BASE+".ACTION_GATT_SERVICES_DISCOVERED_FAIL";
	/**
	 * Used for both read results and notifications; only values from the serial characteristic
	 * carry EXTRA_DATA.
	 */
	public final static String ACTION_DATA_AVAILABLE= ACTION_GATT_BASE+".ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = ACTION_GATT_BASE+".EXTRA_DATA";	
	/**
	 * Sent from onCharacteristicWrite, and only when a characteristic write reports GATT_SUCCESS.
	 */
	public final static String ACTION_WRITE_DESOK=ACTION_GATT_BASE+".ACTION_WRITE_DESOK";
	
	/*默认链接状态值*/
	protected static final int STATE_DISCONNECTED = 0;
	/**
	 * Values 0, 1 and 2 are compared directly in isConnected, isConnecting and
	 * printConnectionState.
	 */
	protected static final int STATE_CONNECTING = 1;
	protected static final int STATE_CONNECTED = 2;
	/**
	 * 蓝牙初始化所需要的对象
	 */
	protected BluetoothManager mBluetoothManager;
	/**
	 * 蓝牙对象
	 */
	protected BluetoothAdapter mBluetoothAdapter;
	/**
	 * 蓝牙设备地址
	 */
	protected String mBluetoothDeviceAddress;

	/**
	 * 蓝牙GATT封装对象
	 */
	protected BluetoothGatt mBluetoothGatt;
	
    /**
     * Written by connect, disconnect and onDestroy and by the GATT connection callback.
     */
    protected int mConnectionState = STATE_DISCONNECTED;
    
    /*蓝牙任务调度器*/
	private BLETaskScheduler scheduler = null;
	
	/**
	 * Created in onCreate, so it is null before then; onDestroy removes every pending callback and
	 * message.
	 */
	private Handler handler;//线程消息处理
	
	/**
	 * 蓝牙GATT回调
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		/**
		 * 蓝牙当前的状态的监听
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			getDebugHelper().log(TAG,"=======status:"+status);

			// Only the connected and disconnected states are handled; any other newState leaves
			// mConnectionState and the broadcasts unchanged.
			if (newState==BluetoothProfile.STATE_CONNECTED) {
				// The gatt is stored even when status is a failure, so a later connect still
				// closes it.
				mBluetoothGatt=gatt;
				String intentAction;
				// A connected state with a non-success status counts as failure: state returns to
				// disconnected and ACTION_GATT_CONNECT_FAIL is sent instead of
				// ACTION_GATT_CONNECTED.
				if(status==BluetoothGatt.GATT_SUCCESS){
					intentAction = ACTION_GATT_CONNECTED;
					mConnectionState = STATE_CONNECTED;
					notifyUpdate(intentAction);
					getDebugHelper().log(TAG,"Connected to GATT server.");
				}else{
					mConnectionState = STATE_DISCONNECTED;
					notifyUpdate(ACTION_GATT_CONNECT_FAIL);
				}

			}else if (newState==BluetoothProfile.STATE_DISCONNECTED) {
				String intentAction = ACTION_GATT_DISCONNECTED;
				mConnectionState = STATE_DISCONNECTED;
				getDebugHelper().log(TAG,"Disconnected from GATT server.");
				notifyUpdate(intentAction);
			}
		}

		/**
		 * 服务发现结果
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			getDebugHelper().log(TAG,"onServicesDiscovered received: " + status);
			
			// Clients should call getSupportedGattServices only after the success broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				notifyUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				notifyUpdate(ACTION_GATT_SERVICES_DISCOVERED_FAIL);
			}
		}
	
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only successful reads are broadcast, but the scheduler receives the characteristic
			// whatever the status.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				notifyUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
			if (scheduler != null) {
			    scheduler.onCharacteristicReceived(gatt, characteristic);
			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			getDebugHelper().log(TAG,"onDescriptorWrite received: " + status);
		}

		/**
		 * 特征值变化时广播数据并交给调度器
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
				// Notifications have no status, so every change is broadcast before the scheduler
				// sees it.
				notifyUpdate(ACTION_DATA_AVAILABLE, characteristic);
				if(characteristic.getValue()!=null)
				System.out.println(characteristic.getStringValue(0));
				System.out.println("--------onCharacteristicChanged-----");
			if (scheduler != null) {
			    scheduler.onCharacteristicReceived(gatt, characteristic);
			}
		}
				
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			System.out.println("rssi = "+rssi);
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,int status) {
			System.out.println("--------write success-----"+" status:"+status);
			// A failed write produces no broadcast at all.
			if(status==BluetoothGatt.GATT_SUCCESS)
				notifyUpdate(ACTION_WRITE_DESOK);
		}
	};	
	
	/**
	 * 更新蓝牙的通知
	 * @param action
	 */
	protected void notifyUpdate(String action) {
		// With a null characteristic the broadcast carries only the action.
		notifyUpdate(action, null);
	}
	
	/**
	 * 更新蓝牙的监听事件序列
	 * @param action
	 * @param characteristic
	 */
	protected void notifyUpdate(String action, BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		// the bracelet's data stays within the app
		intent.setPackage(getPackageName());
		
		// EXTRA_DATA is added only for the serial characteristic with a non-empty value; any other
		// characteristic is broadcast with no payload.
		if (characteristic != null) {
		    if (UUID_SERIAL_COMMUNICATION.equals(characteristic.getUuid())) {			
    			final byte[] data = characteristic.getValue();
    			if (data != null && data.length > 0) {
    				final StringBuilder stringBuilder = new StringBuilder(data.length);			
    				for(byte byteChar : data) {
    					// Each byte becomes two uppercase hex digits and a space; a Byte is
    					// formatted as unsigned, so bytes 0x0A and -1 give "0A FF ".
    					stringBuilder.append(String.format("%02X ", byteChar));
    				}
    				String stringtemp = stringBuilder.toString();
    				// The extra for those two bytes becomes "0A FF \n".
    				intent.putExtra(EXTRA_DATA, stringtemp+'\n');
    			}
		    }
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		getDebugHelper().log(TAG,"BLEService: onCreate");
		// The scheduler exists from creation; getTaskScheduler rebuilds it if deinitScheduler has
		// cleared it.
		initScheduler();
	}
	
	/*
	 * 绑定方法，此处不考虑远程访问
	 * @param: Intent
	 * @return: IBinder
	 * */
	@Override
	public IBinder onBind(Intent intent) {
		getDebugHelper().log(TAG,"BLEService: onBind");		
		// Every bind receives the same LocalBinder instance.
		return mBinder;
	}
	/*
	 * 取消绑定事件
	 * @param: Intent
	 * @return: boolean
	 * */
	@Override
	public boolean onUnbind(Intent intent) {
		getDebugHelper().log(TAG,"BLEService: onUnbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the scheduler, drops pending handler work, then closes the GATT; mBluetoothGatt
		// still holds the closed object afterwards.
		deinitScheduler();
		mConnectionState = STATE_DISCONNECTED;
		getDebugHelper().log(TAG, "BLEService: onDestroy");
		handler.removeCallbacksAndMessages(null);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
	}
	
    public class LocalBinder extends Binder {
    	/**
    	 * 获取蓝牙服务，不支持蓝牙时返回null
    	 * @return
    	 */
		public BLEService getService(){
    		// Returns null when Config reports no Bluetooth support, so callers must check before
    		// use.
    		if(!Config.isBluetoothSupported(getApplicationContext())){
    			Log.d(TAG, "Bluetooth not supported!");
    			return null;
    		}
    		return BLEService.this;
    	}
    }
    /**
     * 蓝牙服务的构建
     */
    private final IBinder mBinder = new LocalBinder();
	
	public BluetoothAdapter getBluetoothAdapter(){
		return mBluetoothAdapter;
	}
	
	/**
	 * 初始蓝牙化
	 * @return
	 */
	public boolean initialize(){
		// The manager is cached after the first success, while the adapter is read again on every
		// call.
		if(mBluetoothManager==null){
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if(mBluetoothManager==null){
				getDebugHelper().log(TAG,"Unable to initialize BluetoothManager.");
				return false;
			}
		}
		
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if(mBluetoothAdapter==null){
			getDebugHelper().log(TAG,"Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * 连接蓝牙
	 * @param address
	 * @return boolean
	 */
	protected boolean connect(final String address){
		// Checks run in order: support, an existing connection, then a missing adapter or address.
		if(!Config.isBluetoothSupported(getApplicationContext())){
			Log.d(TAG, "Bluetooth not supported!");
			return false;
		}
    	// An existing connection returns true before the address is examined, so the argument is
    	// ignored while connected.
    	if(mConnectionState==STATE_CONNECTED)
    		return true;
	    if (mBluetoothAdapter == null || address == null) {
	        getDebugHelper().log(TAG,"Connect: BluetoothAdapter not initialized or unspecified address.");
	        return false;
	    }
	    // The previous client is closed so that only one BluetoothGatt is held at a time.
	    if(mBluetoothGatt != null) {
	        mBluetoothGatt.close();
	    }
	    
	    // getRemoteDevice throws IllegalArgumentException for a malformed address instead of
	    // returning null.
	    final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	    if (device == null) {
	    	getDebugHelper().log(TAG,"Device not found.  Unable to connect.");
	        return false;
	    }
	    mBluetoothDeviceAddress = address;
	    // The state stays connecting until onConnectionStateChange reports the outcome.
	    mConnectionState = STATE_CONNECTING;
	    
	    // We want to directly connect to the device, so we are setting the autoConnect
	    // parameter to false.
	    mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
	    getDebugHelper().log(TAG,"Trying to create a new connection."+mBluetoothDeviceAddress);
	    // True means only that the request was issued; success or failure arrives later as a
	    // broadcast.
	    return true;
	}
	
	/**
	 * 断开蓝牙连接
	 */
	protected void disconnect(){
		if(!Config.isBluetoothSupported(getApplicationContext())){
			Log.d(TAG, "Bluetooth not supported!");
			return;
		}
		// With no gatt there is nothing to disconnect, so the state is left as it is.
		if(mBluetoothAdapter == null || mBluetoothGatt == null) {
			getDebugHelper().log(TAG,"Disconnect: BluetoothAdapter not initialized");
			return;
		}
		getDebugHelper().log(TAG,"disconnect()");
		if (scheduler != null) {
		    // Clears the scheduler's notify characteristic so it stops treating that
		    // characteristic as the notification source.
		    scheduler.setNotifyCharacteristic(null);
		}
		// The state is set to disconnected at once instead of waiting for the callback.
		mConnectionState = STATE_DISCONNECTED;
		mBluetoothGatt.disconnect();
		mBluetoothGatt.close();
	}
	 
	/**
	 * 写特征字元的内容操作
	 * @param characteristic
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			if(mBluetoothAdapter == null || mBluetoothGatt == null) {
				getDebugHelper().log(TAG,"Write char: BluetoothAdapter not initialized");
				return;
			}
			// The boolean from writeCharacteristic is discarded; completion is reported only
			// through onCharacteristicWrite.
			mBluetoothGatt.writeCharacteristic(characteristic);
	}
	
	/**
	 * 读特征字元的内容
	 * @param characteristic
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if(mBluetoothAdapter == null || mBluetoothGatt == null) {
			getDebugHelper().log(TAG,"Read char: BluetoothAdapter not initialized");
			return;
		}
		// The value comes back in onCharacteristicRead, which broadcasts it and passes it to the
		// scheduler.
		mBluetoothGatt.readCharacteristic(characteristic);
	}


	/**
	 * 启用或停止蓝牙通知
	 * @param characteristic BluetoothGattCharacteristic
	 * @param enabled boolean
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if(mBluetoothAdapter == null || mBluetoothGatt == null) {
			getDebugHelper().log(TAG,"Set Noty: BluetoothAdapter not initialized");
			return;
		}
		// This only changes local routing of notifications; the descriptor write below tells the
		// peripheral.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

			// Writing the client configuration descriptor makes the peripheral send or stop
			// notifications. onDescriptorWrite only logs the result.
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID.fromString(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));

			// A characteristic with no configuration descriptor is enabled only on the local side.
			if (descriptor != null) {
				System.out.println("write descriptor");
				descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
        }

	}
	
	/**
	 * 能获取系统服务的所有列表
	 * @return List<BluetoothGattService>
	 */
	public List<BluetoothGattService> getSupportedGattServices(){
		// Null until connect has created a gatt, so callers must null-check.
		if(mBluetoothGatt == null){
			return null;
		}
		return mBluetoothGatt.getServices(); 
	}
	
	public boolean getRssiVal() {
		if (mBluetoothGatt == null)
			return false;
		
		// False means no gatt or a rejected request; the RSSI value itself reaches only
		// onReadRemoteRssi, which prints it.
		return mBluetoothGatt.readRemoteRssi();
	}
	
	public boolean isConnected() {
		return (mConnectionState == STATE_CONNECTED);
	}
	
    public boolean isConnecting() {
        return (mConnectionState == STATE_CONNECTING);
    }
	
	public String getAddress() {
		return mBluetoothDeviceAddress;
	}
	
	public void initScheduler() {
	    // Called from onCreate and lazily from getTaskScheduler; it replaces the current scheduler
	    // reference.
	    scheduler = new BLETaskScheduler(this);
	}
	
    public void deinitScheduler() {
        if (scheduler != null) {
            // The notify characteristic is cleared and tasks are removed before the reference is
            // dropped.
            scheduler.setNotifyCharacteristic(null);
            scheduler.removeAllTasks();
            scheduler = null;
        }
    }

    public Handler getHandler() {
        return handler;
    }
    
    public BLETaskScheduler getTaskScheduler() {
        // A scheduler cleared by deinitScheduler is rebuilt on demand, so this never returns null.
        if (scheduler == null) {
            initScheduler();
        }
        
        return scheduler;
    }  
	
	/**
	 * 蓝牙当前的状态
	 * @return String
	 */
    public String printConnectionState () {
        return printConnectionState(false);
    }
	
	/**
	 * 蓝牙当前的状态
	 * @return String
	 */
    public String printConnectionState (boolean print) {
    	// Any value outside the three known states falls back to the unknown text.
    	String stateStr;
    	
    	if (mConnectionState == STATE_CONNECTED) {
    		stateStr = "蓝牙状态:已经连接";
    	} else if (mConnectionState == STATE_CONNECTING) {
    		stateStr = "蓝牙状态:连接中";
    	} else if (mConnectionState == STATE_DISCONNECTED) {
            stateStr = "蓝牙状态:已断开";
        } else {
            stateStr = "蓝牙状态:未知";
        }
    	
    	// The state text is logged only when print is true; it is returned in both cases.
    	if (print) {
    	    getDebugHelper().log(TAG, stateStr);
    	}
    	
    	return stateStr;
    }	
    
    protected final DebugHelper getDebugHelper() {
        // Every call returns the shared static helper held by Config, so its configuration applies
        // to all logging here.
        return Config.debugHelper;
    }
}
