/*
 * Drives one link through its phases from notifyUpdate. When the link connects, it starts service
 * discovery under a second timeout. When services are discovered, it enables notifications on the
 * serial characteristic and hands that characteristic to the task scheduler. On failure or timeout
 * it disconnects and fails every queued task. Each notification is also checked for a history
 * record that shows the bracelet was reset. The event listener is always called later, through the
 * main-thread handler.
 */
package com.ixlador.braceletsdk.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ixlador.braceletsdk.ble.params.GetParamData;

import java.util.List;
import java.util.UUID;

/**
 * The bracelet's link in normal mode: connect, discover its services, enable notifications on the
 * serial characteristic and hand that to the task scheduler, whose queued tasks then run. The
 * listeners are called on the main thread.
 */
public class BraceletService extends BLEService {
	private static final String TAG = "BraceletService";
	static final int CONNECT_TIMEOUT = 8000; // ms
	static final int DISCOVER_TIMEOUT = 6000; // ms
	/** A record time at or before this (2010-01-01) shows that the bracelet lost its clock: it was reset. */
	static final long RESET_UTC = 1262275200L;

	public interface OnEventListener {
		void onDisconnected();

		void onConnected();

		void onConnectFailed();

		void onServiceDiscovered(boolean found);
	}

	public interface OnDeviceResetListener {
		void onResetDetected(String addr);
	}

	private OnEventListener eventListener = null;
	private OnDeviceResetListener resetListener = null;
	/**
	 * Set once a reset has been reported, so a reset is told at most once until connectDevice
	 * clears it for a new link.
	 */
	private boolean resetReported = false;

	/**
	 * One runnable covers both phases: connectDevice arms it for the connect, and the connected
	 * event arms it again for discovery; when it fires, it reports a connect failure.
	 */
	private final Runnable linkTimeout = new Runnable() {
		@Override
		public void run() {
			getDebugHelper().log(TAG, "link timeout: " + printConnectionState());
			notifyUpdate(ACTION_GATT_CONNECT_FAIL, null);
		}
	};

	public void setOnEventListener(OnEventListener listener) {
		eventListener = listener;
	}

	public void setOnDeviceResetListener(OnDeviceResetListener listener) {
		resetListener = listener;
	}

	/** The address that tasks connect to when they ask for a link; none here. */
	public String getDefaultDeviceAddress() {
		return null;
	}

	public boolean connectDevice(String address) {
		initialize();
		if (mBluetoothAdapter == null || address == null || address.length() == 0 || !mBluetoothAdapter.isEnabled()) {
			getDebugHelper().log(TAG, "cannot connect: " + address);
			notifyUpdate(ACTION_GATT_CONNECT_FAIL, null);
			return false;
		}
		// A link that is already up or under way is left alone and reported as success, without
		// arming the timeout again.
		if (isConnected() || isConnecting()) {
			return true;
		}
		resetReported = false;
		getHandler().removeCallbacks(linkTimeout);
		getHandler().postDelayed(linkTimeout, CONNECT_TIMEOUT);
		return connect(address);
	}

	@Override
	public void disconnect() {
		getHandler().removeCallbacks(linkTimeout);
		super.disconnect();
	}

	@Override
	protected void notifyUpdate(String action, BluetoothGattCharacteristic characteristic) {
		super.notifyUpdate(action, characteristic);
		if (ACTION_GATT_CONNECTED.equals(action)) {
			getHandler().removeCallbacks(linkTimeout);
			// The discovery timeout replaces the connect timeout that was still pending.
			getHandler().postDelayed(linkTimeout, DISCOVER_TIMEOUT);
			mBluetoothGatt.discoverServices();
			post(new Runnable() {
				public void run() {
					eventListener.onConnected();
				}
			});
		} else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
			getHandler().removeCallbacks(linkTimeout);
			BluetoothGattCharacteristic serial = findSerialCharacteristic(getSupportedGattServices());
			if (serial == null) {
				notifyUpdate(ACTION_GATT_SERVICES_DISCOVERED_FAIL, null);
				return;
			}
			// Notifications are turned on before the scheduler gets the characteristic, because
			// that may start a queued task at once and its reply must be able to arrive.
			setCharacteristicNotification(serial, true);
			getTaskScheduler().setNotifyCharacteristic(serial);
			post(new Runnable() {
				public void run() {
					eventListener.onServiceDiscovered(true);
				}
			});
		} else if (ACTION_GATT_SERVICES_DISCOVERED_FAIL.equals(action)) {
			disconnect();
			getTaskScheduler().failAll();
			post(new Runnable() {
				public void run() {
					eventListener.onServiceDiscovered(false);
				}
			});
		} else if (ACTION_GATT_CONNECT_FAIL.equals(action)) {
			disconnect();
			getTaskScheduler().failAll();
			post(new Runnable() {
				public void run() {
					eventListener.onConnectFailed();
				}
			});
		} else if (ACTION_GATT_DISCONNECTED.equals(action)) {
			// Without the characteristic the scheduler starts nothing new, and a task in flight
			// fails at its next timeout instead of being resent.
			getTaskScheduler().setNotifyCharacteristic(null);
			post(new Runnable() {
				public void run() {
					eventListener.onDisconnected();
				}
			});
		} else if (ACTION_DATA_AVAILABLE.equals(action) && characteristic != null) {
			checkReset(characteristic.getValue());
		}
	}

	/** A history record whose time is before 2010 shows a reset; it is told once per link. */
	private void checkReset(byte[] reply) {
		// The reply echoes its request first, so the param's own layout reads the index from it.
		GetParamData record = new GetParamData();
		// setRequest reads param_index from the reply's echo, so setResponse's echo check then
		// passes; the reply must start with 0x11 and be at least 1 + 2 + 4 + 1 + 2 + 1 + 2 + 2 + 1
		// = 16 bytes long.
		if (!resetReported && record.setRequest(reply) && record.setResponse(reply) && record.res_utc <= RESET_UTC) {
			resetReported = true;
			final String address = getAddress();
			getDebugHelper().log(TAG, "reset detected: " + address);
			getHandler().post(new Runnable() {
				public void run() {
					if (resetListener != null) {
						resetListener.onResetDetected(address);
					}
				}
			});
		}
	}

	/** Calls the event listener later on the main thread, where there is one then. */
	private void post(final Runnable call) {
		// The listener is checked when the call runs, so a listener cleared in between is not
		// called.
		getHandler().post(new Runnable() {
			public void run() {
				if (eventListener != null) {
					call.run();
				}
			}
		});
	}

	private static BluetoothGattCharacteristic findSerialCharacteristic(List<BluetoothGattService> services) {
		if (services == null) {
			return null;
		}
		for (BluetoothGattService service : services) {
			if (service.getUuid().equals(UUID.fromString(BLEGattAttributes.SERIAL_SERVICE))) {
				// The first matching service decides; the result is also null when that service
				// lacks the characteristic.
				return service.getCharacteristic(UUID_SERIAL_COMMUNICATION);
			}
		}
		return null;
	}
}
