/*
 * Advertisements arrive on the adapter's callback and are posted to a main-thread handler, so the
 * device list, the scanning flag and the listener calls are only touched there. At the end of each
 * period, the periodEnd runnable restarts the scan while repeats remain, and then stops it through
 * scanDevice(false), which also delivers the end-of-scan call. Starting a new scan while one is
 * running stops the old one first, so its end is reported before the new scan begins.
 */
package com.ixlador.braceletsdk.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixlador.braceletsdk.ble.utils.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The one Bluetooth LE scan of the app. Every advertisement goes to onScan; the devices that pass
 * the filter are kept, with their latest signal, in getDevices() and told to onDeviceFound. A scan
 * runs for its period, then again as many times as its repeat count says (a negative count: until
 * it is stopped). Callbacks come on the main thread.
 */
public class BLEScan {
	private static final String TAG = "BLEScan";
	static final int DEFAULT_PERIOD = 6000; // ms

	public interface OnEventListener {
		void onScan(BluetoothDevice device, int rssi, byte[] scanRecord);

		void onDeviceFound(BluetoothDevice device, int rssi, boolean newDevice);

		void onScanStop();
	}

	public interface BLEScanDeviceListFilter {
		boolean filter(BluetoothDevice device, int rssi);
	}

	public static class ScanResult {
		public BluetoothDevice device;
		public int rssi;
	}

	private static BLEScan instance = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ScanResult> devices = new ArrayList<ScanResult>();
	private Context context = null;
	private BluetoothAdapter adapter = null;
	private OnEventListener listener = null;
	private BLEScanDeviceListFilter filter = null;
	private boolean scanning = false;
	private int repeat = 0;
	private int period = DEFAULT_PERIOD;
	private Runnable onStop = null;

	private final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onAdvertisement(device, rssi, scanRecord);
				}
			});
		}
	};

	private final Runnable periodEnd = new Runnable() {
		@Override
		public void run() {
			// Counts the repeats down: with repeat 2 the scan runs three periods, restarted twice,
			// then stops; a negative count never reaches 0.
			if (repeat != 0) {
				if (repeat > 0) {
					repeat--;
				}
				adapter.stopLeScan(callback);
				adapter.startLeScan(callback);
				handler.postDelayed(this, period);
			} else {
				scanDevice(false);
			}
		}
	};

	public static BLEScan getInstance() {
		if (instance == null) {
			instance = new BLEScan();
		}
		return instance;
	}

	public void init(Context context, OnEventListener listener) {
		// The application context is kept, so an activity passed in is not held after it ends.
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.filter = null;
		BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Left null when there is no manager; getBluetoothAdapter then falls back to the default
		// adapter.
		adapter = manager == null ? null : manager.getAdapter();
	}

	/** Stops the scan and lets go of the listener and the filter; the devices found stay. */
	public void deinit() {
		scanDevice(false);
		listener = null;
		filter = null;
	}

	public void setDeviceListFilter(BLEScanDeviceListFilter filter) {
		this.filter = filter;
	}

	public boolean scanDevice(boolean enable) {
		return scanDevice(enable, false);
	}

	public boolean scanDevice(boolean enable, boolean clearDevices) {
		return scanDevice(enable, clearDevices, DEFAULT_PERIOD, 0, null);
	}

	/**
	 * Starts (or stops) a scan of periodMs, repeated repeat more times. When it ends, onStop runs
	 * in place of the listener's onScanStop, so that one scan's end is told once.
	 * With Bluetooth off it asks the user to turn it on and does not scan.
	 */
	public boolean scanDevice(boolean enable, boolean clearDevices, int periodMs, int repeat, Runnable onStop) {
		if (!enable) {
			if (scanning) {
				scanning = false;
				handler.removeCallbacks(periodEnd);
				adapter.stopLeScan(callback);
				// Cleared before it runs, so it belongs to this scan only, and a scan started from
				// inside it can set its own.
				Runnable stopped = this.onStop;
				this.onStop = null;
				if (stopped != null) {
					stopped.run();
				} else if (listener != null) {
					listener.onScanStop();
				}
			}
			return true;
		}
		BluetoothAdapter bt = getBluetoothAdapter();
		if (bt == null) {
			return false;
		}
		if (!bt.isEnabled()) {
			Config.debugHelper.log(TAG, "Bluetooth is off: asking to turn it on");
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Needed because the kept context is the application context, not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (context != null) {
				context.startActivity(intent);
			}
			return false;
		}
		if (scanning) {
			// Stopping first reports the old scan's end through its own onStop or through
			// onScanStop.
			scanDevice(false);
		}
		if (clearDevices) {
			devices.clear();
		}
		this.period = periodMs;
		this.repeat = repeat;
		this.onStop = onStop;
		// scanning follows startLeScan's result, so a refused start returns false with no period
		// timer armed.
		scanning = bt.startLeScan(callback);
		if (scanning) {
			handler.postDelayed(periodEnd, period);
		}
		return scanning;
	}

	public boolean isScanning() {
		return scanning;
	}

	/** The devices found, which the caller may sort. */
	public List<ScanResult> getDevices() {
		return devices;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		return adapter;
	}

	private void onAdvertisement(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Drops results that were posted before a stop but run after it.
		if (!scanning) {
			return;
		}
		if (listener != null) {
			listener.onScan(device, rssi, scanRecord);
		}
		// onScan has already seen the device; the filter only decides whether it is listed.
		if (filter != null && !filter.filter(device, rssi)) {
			return;
		}
		ScanResult found = null;
		for (ScanResult r : devices) {
			if (r.device.getAddress().equals(device.getAddress())) {
				found = r;
			}
		}
		boolean newDevice = found == null;
		if (newDevice) {
			found = new ScanResult();
			found.device = device;
			devices.add(found);
		}
		// The signal is refreshed on every advertisement, whether the device is new or not.
		found.rssi = rssi;
		if (listener != null) {
			listener.onDeviceFound(device, rssi, newDevice);
		}
	}
}
