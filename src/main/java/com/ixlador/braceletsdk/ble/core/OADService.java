/*
 * Runs an over-the-air firmware upgrade for a BLE bracelet as a BLEService subclass.
 * startProgramming first asks the normal-mode device, through a queued CtrlParamOAD task, to enter
 * upgrade mode. It then scans, connects to the device at the fixed upgrade-mode address, and calls
 * itself again; with connectedToOADDevice set, it writes the image header and starts the OadTask
 * thread, which sends the image block by block, plus a one-second timer. GATT events reach
 * notifyUpdate, which picks the characteristics via matchGattServices and reports to the internal
 * eventListener built in onCreate; that listener then resolves the pending
 * OnConnectResultListener. The mBusy flag is the write handshake: it is set before each write,
 * cleared on ACTION_WRITE_DESOK, and polled by waitIdle.
 */
package com.ixlador.braceletsdk.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.util.Log;

import com.ixlador.braceletsdk.ble.params.CtrlParamOAD;
import com.ixlador.braceletsdk.ble.params.GetParamFirmwareVer;
import com.ixlador.braceletsdk.ble.utils.Conversion;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备无线空中升级(OAD)服务
 */
public class OADService extends BLEService {
	/**
	 * 在线升级包结构体定义
	 * @see OADService#setImgHdr(ImgHdr)
	 *
	 */
	public static class ImgHdr {
		/**
		 * 固件版本
		 */
		public int ver;
		/**
		 * 长度
		 */
		public int len;
		/**
		 * 镜像UID
		 */
		public byte[] uid = new byte[4];
		/**
		 * 类型
		 */
		public Character imgType;
		/**
		 * 固件版本字符串，例如1.0.0
		 */
		public String verCode;
		/**
		 * 在线升级包完整二进制数据内容缓存
		 */
		public byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	}
	
	/**
	 * 在线升级事件侦听器，用于侦听在线升级过程的各类状态变化事件
	 * @see OADService#startProgramming(OnOADEventListener)
	 *
	 */
	public static interface OnOADEventListener{
		/**
		 * 完成升级事件
		 */
		void onComplete();
		/**
		 * 取消升级事件
		 */
		void onCancelled();
		/**
		 * 开始升级
		 */
		void onStart();
		/**
		 * 升级进度更新
		 */
		void onProgress();
	}
	
	/**
	 * 升级过程进度信息
	 *
	 */
	public static class ProgInfo {

		// 传输字节计数
		public int iBytes = 0;

		// 传输块计数
		public int iBlocks = 0;

		// 总块数计数
		public int nBlocks = 0;

		//  传输耗时计数
		public int iTimeElapsed = 0;

		// Buffer for OAD block
		public byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

		/**
		 * Zeroes the counters and derives the block count from the header length, which is counted
		 * in 4-byte flash words; each 16-byte block covers 4 words, so len 4096 gives 1024 blocks.
		 * A null header gives zero blocks, so the first programBlock call ends the transfer.
		 */
		void reset(ImgHdr fileImgHdr) {
			iBytes = 0;
			iBlocks = 0;
			iTimeElapsed = 0;
			if(fileImgHdr != null){
				// len以FLASH字为单位
				nBlocks = fileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE);
			}else{
				nBlocks = 0;
			}
		}
	}

	private static final String TAG = "OADService";

	private static final long TIMER_INTERVAL = 1000; 							// ms
	private static final int FILE_BUFFER_SIZE = 0x40000;
	/**
	 * Burst pacing: each burst starts at 14 acknowledged blocks and loses one per write timeout,
	 * stopping at 4.
	 */
	private static final int BLOCKS_PER_CONNECTION_INIT = 14;
	private static final int BLOCKS_PER_CONNECTION_MIN = 4;
	private static final int BLOCKS_PER_CONNECTION_DEC = 1;
	/**
	 * The pause before each burst starts at 100 ms and grows by 10 ms per write timeout; from 100,
	 * fourteen timeouts reach the 240 ms cap.
	 */
	private static final int SEND_INTERVAL_INIT = 100;							// ms
	private static final int SEND_INTERVAL_MAX = 240;
	private static final int SEND_INTERVAL_INC = 10;
	/**
	 * Write-acknowledgement limits passed to waitIdle: 300 ms for the header write, 500 ms for
	 * each block write.
	 */
	private static final int GATT_WRITE_TIMEOUT = 300; 							// ms
	private static final int GATT_PROGRAMING_WRITE_TIMEOUT = 500; 				// ms

	/**
	 * A block packet is a 2-byte block index followed by 16 image bytes (18 bytes in all); the
	 * header write buffer is 4 + 8 = 12 bytes.
	 */
	private static final int OAD_BLOCK_SIZE = 16;
	private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
	private static final int HAL_FLASH_WORD_SIZE = 4;
	private static final int OAD_IMG_HDR_SIZE = 8;

	/**
	 * Static, so they are shared by every instance; startProgramming resets them on each start,
	 * and OadTask shrinks or grows them on timeouts.
	 */
	private static int BLOCKS_PER_CONNECTION;
	private static int SEND_INTERVAL;

	OnOADEventListener oadListener = null;
	private OnEventListener eventListener = null;
    private BluetoothGattCharacteristic mCharSerial = null;
	private BluetoothGattCharacteristic mCharIdentify = null;
	private BluetoothGattCharacteristic mCharBlock = null;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * One ProgInfo is reused across upgrades, and getProgInfo hands out this same object while the
	 * worker thread updates it.
	 */
	private ProgInfo mProgInfo = new ProgInfo();
	private ImgHdr mFileImgHdr = null;
	/**
	 * Set by startProgramming and cleared by programBlock (on timeout or when all blocks are
	 * sent), by OadTask on link loss, and by stopProgramming; OadTask keeps looping while it is
	 * true.
	 */
	private boolean mProgramming = false;
	
	boolean mBusy = false;
	
	@Override
	protected void notifyUpdate(String action, BluetoothGattCharacteristic characteristic){
        getDebugHelper().log(TAG, "NotifyUpdate: " + action);
        // Any connect or discovery outcome cancels the pending disconnectTask watchdog; the
        // connected branch below re-arms it for discovery afterwards, so the removal must come
        // first.
        if(action.endsWith(ACTION_GATT_SERVICES_DISCOVERED) ||
			action.endsWith(ACTION_GATT_SERVICES_DISCOVERED_FAIL) ||
			action.endsWith(ACTION_GATT_CONNECTED)||
			action.endsWith(ACTION_GATT_CONNECT_FAIL)||
			action.endsWith(ACTION_GATT_DISCONNECTED)) {
			
			getHandler().removeCallbacks(disconnectTask);//判断是否正常被连接
        }

		if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
			// A successful match waits 3 s before installing the serial characteristic on the
			// scheduler and dropping every queued task, so tasks queued before that moment never
			// run.
			boolean okFlag = matchGattServices(getSupportedGattServices());
			Log.d(TAG,"matchGattServices: "+okFlag);
			if(okFlag)
			{
				getHandler().postDelayed(new Runnable(){
					public void run(){
						getTaskScheduler().setNotifyCharacteristic(mCharSerial);
						getTaskScheduler().removeAllTasks();
						//通知连接成功(服务)
						if(eventListener != null){
							eventListener.onServiceDiscovered(true);
						}
					}
				}, 3000);//连接三秒之后再允许通信
			}
			else{
				// Failure is posted to the handler as well, so onServiceDiscovered runs on the
				// handler thread in both cases.
				getHandler().post(new Runnable(){
					public void run(){
						//通知连接失败(服务)
						if(eventListener != null){
							eventListener.onServiceDiscovered(false);
						}
					}
				});
			}
		}else if (ACTION_GATT_SERVICES_DISCOVERED_FAIL.equals(action)) {
			if(eventListener != null){
				eventListener.onServiceDiscovered(false);
			}
			getTaskScheduler().setNotifyCharacteristic(null);
		} else if (ACTION_GATT_CONNECTED.equals(action)) {
			// A missing GATT object is routed through the connect-fail branch, which disconnects
			// and reports onConnectFailed.
			if(mBluetoothGatt == null){
				notifyUpdate(ACTION_GATT_CONNECT_FAIL, null);
				getDebugHelper().log(TAG,"mBluetoothGatt NULL !!! ");
			}else{
				// 调用异步方法搜寻设备的服务
				getDebugHelper().log(TAG,"Attempting to start service discovery:" +
						mBluetoothGatt.discoverServices());
				//服务发现超时事件
				getHandler().postDelayed(disconnectTask, 2000 * 3);
				// The 6000 ms watchdog posted just above disconnects the link if discovery has not
				// resolved by then.
				getHandler().post(new Runnable() {
	
					@Override
					public void run() {
						if(eventListener != null){
							eventListener.onConnected();///通知连接成功(设备)
						}
					}
				});
			}
		} else if(ACTION_GATT_CONNECT_FAIL.equals(action)){
			disconnect();
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					// The callback is posted twice over, so it runs only after any work already
					// queued on the handler.
					getHandler().post(new Runnable() {
		
						@Override
						public void run() {
							if(eventListener != null){
								eventListener.onConnectFailed();///通知连接失败(设备)
							}
						}
					});
				}
			});
		} else if (ACTION_GATT_DISCONNECTED.equals(action)) {
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					if(eventListener != null){
						eventListener.onDisconnected();///通知断开连接(设备)
					}
				}
			});

		} else if (ACTION_DATA_AVAILABLE.equals(action)) {
			//数据接收
		} else if (ACTION_WRITE_DESOK.equals(action)) {
	            	// The write acknowledgement releases whichever waitIdle call is polling mBusy.
	            	mBusy = false;	 
		}
	};

	/**
	 * Set during a scan when the target address or the upgrade-mode address is seen; onScanStop
	 * prefers the target.
	 */
	boolean scanDeviceFound,scanOADDeviceFound;
	/**
	 * Holds the caller of the current scan; each path that reports an outcome nulls it, so one
	 * scan yields at most one result.
	 */
	OnConnectResultListener onConnectResultListener;
	
	boolean bScanDevice;
	/**
	 * Chooses which service matchGattServices accepts and which branch startProgramming takes.
	 */
	boolean connectedToOADDevice;
	static final int SCAN_PERIOD = 3 * 1000;
	
	/**
	 * Returns true when already connected or connecting, or when connect accepts the address;
	 * returns false when there is no adapter, when Bluetooth is off, or when the address is empty.
	 */
	boolean connectDevice(String devAddress){
		boolean result = false;
		initialize();
		
		//没有支持蓝牙的设备
		if (mBluetoothAdapter == null) {
			return result;
		} else if(!mBluetoothAdapter.isEnabled()) {
			boolean hasEnable = mBluetoothAdapter.isEnabled();
			if(!hasEnable){
				// With Bluetooth off, it asks the user to enable it, then polls every 2 s up to 10
				// times; once Bluetooth is on, it retries this method after 1.5 s, so the retry's
				// result is not returned to the first caller.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);    
				enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(enableBtIntent);
				getDebugHelper().log(TAG, "请求开启蓝牙");
				//正在开启中
				getHandler().postDelayed(new Runnable() {
					// Kept as a field of the runnable, so the count survives each repost of this
					// same runnable; the 10th check comes about 20 s after the request.
					int retryCounter = 10;
					@Override
					public void run() {
						retryCounter--;
						getDebugHelper().log(TAG, "等待开启蓝牙("+retryCounter+")");
						if(mBluetoothAdapter.isEnabled()){
							getHandler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									connectDevice(devAddress);
								}
							}, 1500);
						} else {
							if(retryCounter > 0){
								getHandler().postDelayed(this, 2000);
							}else{
								getDebugHelper().log(TAG, "等待开启蓝牙(超时)");
							}
						}
					}
				}, 2000);
			}
		} else {
			//已开启
			getDebugHelper().log(TAG, printConnectionState());
			if(isConnected()){
				getDebugHelper().log(TAG, "蓝牙已连接，取消本次连接请求");
				result = true;
			} else if(isConnecting()){
				getDebugHelper().log(TAG, "蓝牙正在连接中，取消本次连接请求");
				result = true;
			} else if ( (devAddress != null) && (devAddress.length() > 0)) {
				
				getDebugHelper().log(TAG, "连接默认设备: " + devAddress);
				if (getAddress() != null) {
					getAddress().equals(devAddress);
				}
				// Any earlier watchdog is removed before the 8 s connect timeout is armed, so only
				// one timeout is pending.
				getHandler().removeCallbacks(disconnectTask);
				//连接超时时限
				getHandler().postDelayed(disconnectTask, 1000 * 8);
				result = connect(devAddress);
			}
		}
		return result;
	}
	
	/**
	 * In upgrade mode, it accepts the OAD service only if it has exactly two characteristics,
	 * taking the first as the header (identify) channel and the second as the block channel by
	 * position. In normal mode, it takes the serial characteristic and enables notifications on
	 * it. It returns false for a null list or when nothing matches.
	 */
	private boolean matchGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null){
        	return false;
        }
		for (BluetoothGattService gattService : gattServices) {
			if (connectedToOADDevice) {
				if (gattService.getUuid().toString().equalsIgnoreCase(BLEGattAttributes.OAD_SERVICE))
				{
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					getDebugHelper().log(TAG, "Service found: " + gattService.getUuid().toString() + ", Characteristics size is: " + gattCharacteristics.size());
					if (gattCharacteristics.size() == 2)
					{
						// store the characteristic when found
						mCharIdentify = gattCharacteristics.get(0);
						mCharBlock    = gattCharacteristics.get(1);
						return true;
					}
				}
			} else {
				if (gattService.getUuid().toString().equalsIgnoreCase(BLEGattAttributes.SERIAL_SERVICE))
				{
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						if(gattCharacteristic.getUuid().toString().equalsIgnoreCase(BLEGattAttributes.SERIAL_CHAR)){
							getDebugHelper().log(TAG, "Service found: " + gattService.getUuid().toString());
							if(gattCharacteristic != null){
								setCharacteristicNotification(gattCharacteristic, true);
								mCharSerial = gattCharacteristic;
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
    
    
	/**
	 * Watchdog for both connect and discovery timeouts: a connected link is dropped, a
	 * still-pending connect is reported as a failure, and any other state is ignored.
	 */
	private Runnable disconnectTask = new Runnable() {

		@Override
		public void run() {
			String connectionState = printConnectionState(false);
			if(isConnected()){
				getDebugHelper().log(TAG, "事件("+ connectionState +")：断开连接 ");
				disconnect();
			}else if(isConnecting()){
				getDebugHelper().log(TAG, "事件("+ connectionState +")：连接超时");
				notifyUpdate(ACTION_GATT_CONNECT_FAIL, null);
			}else{
				getDebugHelper().log(TAG, "事件("+ connectionState +")：不作处理");
			}
		}
	};
	
	public static interface OnConnectResultListener{
		/**
		 * 未发现指定标识的设备
		 */
		void onDeviceNotFound();
		/**
		 * 已连接至OAD模式的设备
		 */
		void onOADDeviceConnected();
		/**
		 * 发现指定标识的设备，且连接成功
		 * @param fwVersion 固件版本号
		 */
		void onTargetDeviceConnected(String fwVersion);
		/**
		 * 连接失败
		 */
		void onConnectFail();
	}
	
	/**
	 * Bridges GATT events to scan and connect outcomes; onCreate installs the only implementation,
	 * and onUnbind clears it so later events reach no one.
	 */
	interface OnEventListener {

		void onConnectFailed();
		/**
		 * @param serviceFound 如果已发现指定服务则为true，否则false
		 */
		void onServiceDiscovered(boolean serviceFound);
		void onConnected();
		void onDisconnected();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		eventListener = null;
		return super.onUnbind(intent);
	}
	
	/**
	 * 设置待升级的BIN固件文件的OAD包数据缓存，需要注意的是无论如何都需要调用此方法将有效的FileImgHdr对象传递给OADService用于升级过程引用
	 * @param img FileImgHdr对象
	 */
	public void setImgHdr(ImgHdr img){
		// Stored as given; startProgramming reads ver, len and uid from it, and programBlock
		// copies from mFileBuffer throughout the transfer.
		mFileImgHdr = img;
	}

	/**
	 * 获取待升级的BIN固件文件的OAD包数据缓存
	 * @return FileImgHdr对象
	 */
	public ImgHdr getImgHdr(){
		return mFileImgHdr;
	}
	
	/**
	 * 获取当前升级过程的进度信息
	 * @return ProgInfo对象
	 * @see ProgInfo
	 */
	public ProgInfo getProgInfo() {
		return mProgInfo;
	}

	/**
	 * 判断是否正在进行升级
	 * @return true表示正在升级，false表示无升级进行中
	 */
    public boolean isProgramming() {
        return mProgramming;
    }

    /**
     * 启动之前通过setImgHdr方法设置的BIN固件包进行升级更新
     * @param listener 监听升级过程中各类状态变化事件的侦听器
     * @see OADService#setImgHdr(ImgHdr)
     */
    public void startProgramming(final OnOADEventListener listener) {
    	// Normal mode queues the upgrade command (passing 5 and 500 to BLETask); once it succeeds,
    	// it scans for the upgrade-mode device and, on connection, calls itself again with the
    	// same listener. Finding the normal-mode target again, finding nothing, or failing to
    	// connect all end in onCancelled.
    	this.oadListener = listener;
    	if(connectedToOADDevice == false)
    	{
			getTaskScheduler().addTask(new BLETask(new CtrlParamOAD(), new BLETask.OnTaskEventListener() {
				
				@Override
				public void onSuccess(BLEParam param) {
					scanAndConnectDevice("01:01:01:01:01:01", new OnConnectResultListener() {
					
						@Override
						public void onTargetDeviceConnected(String fwVersion) {
							if(oadListener != null){
								oadListener.onCancelled();
							}
						}
						
						@Override
						public void onOADDeviceConnected() {
							startProgramming(listener);
						}
						
						@Override
						public void onDeviceNotFound() {
							if(oadListener != null){
								oadListener.onCancelled();
							}
						}
						
						@Override
						public void onConnectFail() {
							if(oadListener != null){
								oadListener.onCancelled();
							}
						}
					});
				}
				
				@Override
				public void onError() {
					if(oadListener != null){
						oadListener.onCancelled();
					}
				}
			}, 5, 500));
    	}
    	else
    	{
            // Pacing is reset on every start, so back-off from an earlier transfer does not carry
            // over.
            SEND_INTERVAL = SEND_INTERVAL_INIT;
            BLOCKS_PER_CONNECTION = BLOCKS_PER_CONNECTION_INIT;
			if(mFileImgHdr == null) {
				// With no header set, stopProgramming sees a null image and reports onCancelled.
				stopProgramming();
			} else {
                    mProgramming = true;
                    // ver and len are each split into two bytes via Conversion and the 4 uid bytes
                    // are copied to offsets 4 to 7; bytes 8 to 11 stay zero.
                    byte[] buf = new byte[HAL_FLASH_WORD_SIZE+OAD_IMG_HDR_SIZE];
                    buf[0] = Conversion.loUint16(mFileImgHdr.ver);
                    buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
                    buf[2] = Conversion.loUint16(mFileImgHdr.len);
                    buf[3] = Conversion.hiUint16(mFileImgHdr.len);
                    System.arraycopy(mFileImgHdr.uid, 0, buf, HAL_FLASH_WORD_SIZE, HAL_FLASH_WORD_SIZE);
                    // Write image info
                    mCharIdentify.setValue(buf);
                    // mBusy is raised before the write so that an early acknowledgement is not
                    // lost; the wait allows up to 300 ms.
                    mBusy = true;
                    writeCharacteristic(mCharIdentify);
                    waitIdle(GATT_WRITE_TIMEOUT);

                    // Prepare for programming
                    mProgInfo.reset(mFileImgHdr);

                    // Start programming thread and timer
	            	new Thread(new OadTask()).start();
                    
                    mTimer = new Timer();
                    mTimerTask = new ProgTimerTask();
                    // The first tick runs at once, so iTimeElapsed reads 1000 right after start
                    // and grows by 1000 each second after that.
                    mTimer.scheduleAtFixedRate(mTimerTask, 0, TIMER_INTERVAL);
                    if(oadListener != null){
                    	oadListener.onStart();
                    }
            }
    	}
    }

    /**
     * 停止升级
     */
    public void stopProgramming() {
        // stop timer
        if(mTimer != null){
            // Cancelling the timer stops further ticks; iTimeElapsed keeps the last value it
            // reached.
            mTimer.cancel();
            mTimer.purge();
            if(mTimerTask!=null)
                mTimerTask.cancel();
            mTimerTask = null;
        }
        mProgramming = false;
        // This reports completion only when an image was set and every block of it was sent;
        // otherwise the upgrade counts as cancelled.
        if(mFileImgHdr != null && mProgInfo.iBlocks == mProgInfo.nBlocks){
            if(oadListener != null){
                oadListener.onComplete();
            }
        }else{
            if(oadListener != null){
                oadListener.onCancelled();
            }
        }
    }


    final int WAIT_SLEEP_TSLICE = 5;
    /**
     * Polls mBusy in 5 ms slices, so 300 ms becomes 60 slices. One sleep always happens first; it
     * returns true if mBusy clears before the slices run out, and false after 60 sleeps with mBusy
     * still set.
     */
    public boolean waitIdle(int timeout) {
        timeout /= WAIT_SLEEP_TSLICE;
        do {
            try {
				Thread.sleep(WAIT_SLEEP_TSLICE);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        } while (mBusy && --timeout > 0);
        return timeout > 0;
    }


    /**
     * 开启一个BLOCK的OAD升级包数据传输
     */
    private void programBlock() {
        // The packet carries the block index in its first two bytes, then 16 image bytes from
        // offset iBytes; for block 3, iBytes is 48, so bytes 48 to 63 are sent. Counters advance
        // only when the write is acknowledged within 500 ms, so after a timeout the next call
        // resends the same block.
        if (mProgramming) {
            if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
                mProgramming = true;

                // OAD image block header
                mProgInfo.mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
                mProgInfo.mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);

                // Copy 1 block
                System.arraycopy(mFileImgHdr.mFileBuffer, mProgInfo.iBytes, mProgInfo.mOadBuffer, 2, OAD_BLOCK_SIZE);

                if (mProgInfo.iBlocks % 50 == 0) {
                    getDebugHelper().log(TAG, "blocks: " + mProgInfo.iBlocks);
                }

                // Send block
                mBusy = true;
                mCharBlock.setValue(mProgInfo.mOadBuffer);
                writeCharacteristic(mCharBlock);
                if(!waitIdle(GATT_PROGRAMING_WRITE_TIMEOUT)){
                    mProgramming = false;
                    getDebugHelper().log(TAG, "programBlock: timeout");
                }
                if(mProgramming)
                {
                    mProgInfo.iBlocks++;        // count this block
                    mProgInfo.iBytes += OAD_BLOCK_SIZE;
                }
            } else {
                // All blocks are sent, so clearing the flag ends the transfer loop.
                mProgramming = false;
            }
        }
    }

	/**
	 * 在线升级线程
	 */
	private class OadTask implements Runnable {
		@Override
		public void run() {
			while (mProgramming) {
				try {
					Thread.sleep(SEND_INTERVAL);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The error counter is reset for each burst, so cancelling needs 8 timeouts within
				// a single burst.
				int programingErrorCounter = 0;
				int i = 0;
				// i counts only successfully sent blocks, so a burst ends after
				// BLOCKS_PER_CONNECTION acknowledged writes. A lost link ends the transfer in the body.
				while (i < BLOCKS_PER_CONNECTION & mProgramming) {
					if (isConnected()) {
						programBlock();
					} else {
						mProgramming = false;
					}
					if (!mProgramming) {
						if (oadListener != null
								&& mProgInfo.iBlocks == mProgInfo.nBlocks) {
							oadListener.onComplete();
							break;
						}
						if (isConnected()) {
							getDebugHelper().log(TAG, "传输超时"
									+ programingErrorCounter);
							programingErrorCounter++;
							if(SEND_INTERVAL < SEND_INTERVAL_MAX){
								SEND_INTERVAL += SEND_INTERVAL_INC;
							}
							if(BLOCKS_PER_CONNECTION > BLOCKS_PER_CONNECTION_MIN){
								BLOCKS_PER_CONNECTION -= BLOCKS_PER_CONNECTION_DEC;
							}
							try {
								// The sleep grows with the interval and the blocks already sent in
								// this burst: at interval 110 with i = 3, it is 770 + 396 = 1166
								// ms.
								int tSleep = (SEND_INTERVAL*7) + (int)((SEND_INTERVAL * i) * 1.2f);
					            Thread.sleep(tSleep);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(programingErrorCounter == 8){
								if (oadListener != null
										&& mProgInfo.iBlocks < mProgInfo.nBlocks) {
									oadListener.onCancelled();
								}
								break;
							}else{
								// Re-raising the flag makes the next inner pass resend the block
								// that timed out.
								mProgramming = true;
							}
						} else {
							if (oadListener != null) {
								oadListener.onCancelled();
							}
							break;
						}
					} else {
						// 仅在成功传输一个块后计数
						i++;
					}
					// Fires when the block count is a multiple of 5, such as 5, 10 or 15; after a
					// retried timeout, the same count can fire again.
					if (mProgramming && mProgInfo.iBlocks % 5 == 0) {
						if (oadListener != null) {
							oadListener.onProgress();
						}
					}
				}
			}
			// the transfer has ended: its timer ends with it
			Timer timer = mTimer;
			if (timer != null) {
				timer.cancel();
			}
		}
	}
	
	/**
	 * 进度刷新定时器线程
	 *
	 */
	private class ProgTimerTask extends TimerTask {
		//每过1秒累加传输耗时
	    @Override
	    public void run() {
	        // Runs on the Timer's own thread, one tick per TIMER_INTERVAL.
	        mProgInfo.iTimeElapsed += TIMER_INTERVAL;
	    }
	}

	@Override
	public void onDestroy() {
		if(bScanDevice){
			BLEScan.getInstance().scanDevice(false);
		}
		// The listener is cleared before stopProgramming, so destruction reports neither
		// completion nor cancellation.
		this.oadListener = null;
		this.stopProgramming();
		if(mTimerTask != null){
			mTimerTask.cancel();
	    }
		mTimer = null;
		super.onDestroy();
	}

	/**
	 * 搜索并连接指定的目标设备，如已在OAD模式，则无论addr为何值均会连接至OAD模式的设备；如已在普通模式，则搜索标识地址符合addr的BLE设备
	 * @param addr 目标设备的标识地址
	 * @param listener 连接结果侦听器
	 */
	public void scanAndConnectDevice(final String addr,  OnConnectResultListener listener) {
		if(isConnected() || isConnecting()){
			disconnect();
			getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					scanAndConnectDevice(addr, listener);
				}
			}, 1000 * 3);
		}else{
			if(addr == null || BLEScan.getInstance().isScanning()){
				return;
			}
			onConnectResultListener = listener;
			scanDeviceFound = false;
			scanOADDeviceFound = false;
			BLEScan.getInstance().init(this, new BLEScan.OnEventListener() {
				
				@Override
				public void onScanStop() {
					bScanDevice = false;
					BLEScan.getInstance().deinit();
					// The normal-mode target wins over the upgrade-mode device when both are seen
					// in one scan.
					if(scanDeviceFound){
						connectedToOADDevice = false;
						connectDevice(addr);
					}else if(scanOADDeviceFound){
						connectedToOADDevice = true;
						connectDevice("01:01:01:01:01:01");
					}else{
						if(onConnectResultListener != null){
							onConnectResultListener.onDeviceNotFound();
							onConnectResultListener = null;
						}
					}
				}
				
				@Override
				public void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					
				}
				
				@Override
				public void onDeviceFound(BluetoothDevice device, int rssi, boolean newDevice) {
					if(newDevice){
						// When addr is itself the upgrade-mode address, only this flag can be set,
						// because of the guard below, so the scan ends by connecting in upgrade
						// mode.
						if(device.getAddress().equals("01:01:01:01:01:01")){
							scanOADDeviceFound = true;
						}
						if(addr != null && !addr.equals("01:01:01:01:01:01")){
							if(addr.equals(device.getAddress())){
								scanDeviceFound = true;
							}
						}
					}
					
				}
			});
			BLEScan.getInstance().setDeviceListFilter(new BLEScan.BLEScanDeviceListFilter() {
				
				@Override
				public boolean filter(BluetoothDevice device, int rssi) {
					// Accepts every device, so onDeviceFound sees all of them and matches
					// addresses itself.
					return true;
				}
			});
			
			bScanDevice = true;
			//开始搜索准备
			BLEScan.getInstance().scanDevice(true, true, SCAN_PERIOD, 0, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Maps discovery results to OnConnectResultListener outcomes and nulls the listener after
		// each call. In normal mode, a connection counts only once a GetParamFirmwareVer task
		// succeeds, and its res_ver is passed as fwVersion.
		eventListener = new OnEventListener() {
			
			@Override
			public void onServiceDiscovered(boolean serviceFound) {
				if(serviceFound)
				{
					if(connectedToOADDevice)
					{
						if(onConnectResultListener != null){
							onConnectResultListener.onOADDeviceConnected();
							onConnectResultListener = null;
						}
					}
					else
					{
						// The firmware version query goes through the task scheduler, so it is
						// queued like the other tasks.
						getTaskScheduler().addTask(new BLETask(new GetParamFirmwareVer(), new BLETask.OnTaskEventListener() {
							
							@Override
							public void onSuccess(BLEParam param) {
								GetParamFirmwareVer ver = (GetParamFirmwareVer)param;
								if(onConnectResultListener != null){
									onConnectResultListener.onTargetDeviceConnected(ver.res_ver);
									onConnectResultListener = null;
								}
							}
							
							@Override
							public void onError() {
								if(onConnectResultListener != null){
									onConnectResultListener.onConnectFail();
									onConnectResultListener = null;
								}
							}
						}));
					}
				}else {
					if(onConnectResultListener != null){
						onConnectResultListener.onConnectFail();
						onConnectResultListener = null;
					}
				}
			}
			
			@Override
			public void onDisconnected() {
			}
			
			@Override
			public void onConnectFailed() {
				if(onConnectResultListener != null){
					onConnectResultListener.onConnectFail();
					onConnectResultListener = null;
				}
			}
			
			@Override
			public void onConnected() {
			}
		};
	}
	
	/**
	 * 断开蓝牙连接
	 */
	public void disconnect(){
		// Public entry point that delegates to BLEService; disconnectTask and the connect-fail
		// branch call it too.
		super.disconnect();
	}
}
