/*
 * A task moves from the queue into current, is sent, and leaves current either when a matching
 * reply arrives or when its tries run out; only then does schedule start the next one. The timeout
 * runnable, posted again on every send, drives the resends. notifyCharacteristic also serves as
 * the flag that the link is ready. Once the queue runs dry on a BraceletService, an idle
 * disconnect can be armed, and any new task cancels it.
 */
package com.ixlador.braceletsdk.ble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ixlador.braceletsdk.ble.utils.Config;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs a service's tasks one at a time: the task's request is written to the serial
 * characteristic and its reply comes back as that characteristic's notification. Tasks wait in
 * the queue until the link hands the characteristic over. Listeners are called on the service's
 * (main) thread.
 */
public class BLETaskScheduler {
	private static final String TAG = "BLETaskScheduler";
	static final int IDLE_DISCONNECT_DELAY = 3000; // ms

	private final BLEService service;
	private final LinkedList<BLETask> tasks = new LinkedList<BLETask>();
	private BLETask current = null;
	/**
	 * How many times current has been sent; reset to 0 when a task starts.
	 */
	private int sent = 0;
	private BluetoothGattCharacteristic notifyCharacteristic = null;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			if (current == null) {
				return;
			}
			// With 3 tries, sends 1 and 2 time out and are resent, and when send 3 times out the
			// task fails; a dropped link fails the task at its next timeout.
			if (sent < current.tries && notifyCharacteristic != null) {
				log("timeout, again: " + current.param.getClass().getSimpleName());
				send();
			} else {
				finish(false);
			}
		}
	};

	private final Runnable idleDisconnect = new Runnable() {
		@Override
		public void run() {
			// Rechecked when it fires, because tasks may have come and gone during the delay.
			if (current == null && tasks.isEmpty() && service.isConnected()) {
				log("idle, disconnect");
				service.disconnect();
			}
		}
	};

	public BLETaskScheduler(BLEService service) {
		this.service = service;
	}

	public void addTask(BLETask task) {
		addTask(task, false);
	}

	public void addTask(BLETask task, boolean connect) {
		addTask(task, connect, false);
	}

	/**
	 * @param connect connect to the service's default device when no link is up (with
	 *                Config.BLE_AUTO_CONNECT)
	 * @param first   put the task at the head of the queue
	 */
	public void addTask(BLETask task, boolean connect, boolean first) {
		if (first) {
			tasks.addFirst(task);
		} else {
			tasks.addLast(task);
		}
		service.getHandler().removeCallbacks(idleDisconnect);
		if (connect && Config.BLE_AUTO_CONNECT && service instanceof BraceletService
				&& !service.isConnected() && !service.isConnecting()) {
			BraceletService bs = (BraceletService) service;
			bs.connectDevice(bs.getDefaultDeviceAddress());
		}
		schedule();
	}

	public void removeAllTasks() {
		tasks.clear();
		// The task in flight is dropped without calling its listener; failAll is the path that
		// reports errors.
		current = null;
		service.getHandler().removeCallbacks(timeout);
	}

	/** The serial characteristic of a link that is ready, or null when there is none. */
	public void setNotifyCharacteristic(BluetoothGattCharacteristic characteristic) {
		notifyCharacteristic = characteristic;
		if (characteristic != null) {
			schedule();
		}
	}

	/** Starts the next task where none is in flight and the link is ready. */
	public void schedule() {
		if (current != null || notifyCharacteristic == null) {
			return;
		}
		current = tasks.poll();
		if (current == null) {
			if (Config.BLE_IDLE_AUTO_DISCONNECT && service instanceof BraceletService) {
				service.getHandler().postDelayed(idleDisconnect, IDLE_DISCONNECT_DELAY);
			}
			return;
		}
		sent = 0;
		send();
	}

	private void send() {
		sent++;
		notifyCharacteristic.setValue(current.param.getRequest());
		service.writeCharacteristic(notifyCharacteristic);
		service.getHandler().postDelayed(timeout, current.timeout);
	}

	private void finish(boolean success) {
		BLETask task = current;
		// current is cleared before the listener runs, so a task added from the listener starts at
		// once and the schedule call below then returns.
		current = null;
		service.getHandler().removeCallbacks(timeout);
		if (success) {
			task.listener.onSuccess(task.param);
		} else {
			log("no reply: " + task.param.getClass().getSimpleName());
			task.listener.onError();
		}
		schedule();
	}

	/** Ends the queued tasks in onError: the link that they waited for did not come up. */
	void failAll() {
		List<BLETask> failed = new ArrayList<BLETask>();
		if (current != null) {
			failed.add(current);
		}
		// Copied before removeAllTasks empties the queue, and the listeners run afterwards, so one
		// that adds a task finds an empty queue.
		failed.addAll(tasks);
		removeAllTasks();
		for (BLETask task : failed) {
			task.listener.onError();
		}
	}

	public void onCharacteristicReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (!BLEService.UUID_SERIAL_COMMUNICATION.equals(characteristic.getUuid()) || characteristic.getValue() == null) {
			return;
		}
		// Copied here, because the characteristic's value may be replaced before the posted check
		// runs.
		final byte[] reply = characteristic.getValue().clone();
		service.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// A reply that is not current's, by command or by echo, is ignored, and the
				// timeout keeps running.
				if (current != null && current.param.setResponse(reply)) {
					finish(true);
				}
			}
		});
	}

	public void dump() {
		StringBuilder sb = new StringBuilder("tasks: ");
		sb.append(current == null ? "none in flight" : "in flight " + current.param.getClass().getSimpleName());
		for (BLETask task : tasks) {
			sb.append(", ").append(task.param.getClass().getSimpleName());
		}
		log(sb.toString());
	}

	private void log(String msg) {
		Config.debugHelper.log(TAG, msg);
	}
}
