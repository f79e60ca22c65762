/*
 * Stand-in for the bracelet, a device: a plain stand-in, not a rebuild, that drives Robolectric's
 * Bluetooth shadows. It advertises its name, signal and temperature to the phone's LE scans while
 * no link is up, accepts a link, offers its serial service and answers each param by the layout
 * of the SDK's params, from its own state. On CtrlParamOAD it restarts in firmware-update mode as
 * ARC 01:01:01:01:01:01 with the OAD service, takes an image's identify and blocks, and comes back
 * under its name with the image's version. Like a real link it answers later, on the main looper.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.ixlador.braceletsdk.ble.core.BLEGattAttributes;
import com.ixlador.braceletsdk.ble.core.BLEParam;
import com.ixlador.braceletsdk.ble.params.CtrlParamNotify;
import com.ixlador.braceletsdk.ble.params.CtrlParamOAD;
import com.ixlador.braceletsdk.ble.params.GetParamData;
import com.ixlador.braceletsdk.ble.params.GetParamFirmwareVer;
import com.ixlador.braceletsdk.ble.params.GetParamMode;
import com.ixlador.braceletsdk.ble.params.GetParamVibration;
import com.ixlador.braceletsdk.ble.params.SetParamMode;
import com.ixlador.braceletsdk.ble.params.SetParamProfile;
import com.ixlador.braceletsdk.ble.params.SetParamSitting;
import com.ixlador.braceletsdk.ble.params.SetParamUTC;
import com.ixlador.braceletsdk.ble.params.SetParamVibration;

import java.util.TreeMap;
import java.util.UUID;

public class Bracelet {
	public static final String OAD_ADDRESS = "01:01:01:01:01:01";
	static final int SLOT = 1200; // s, a record every 20 minutes
	static final int ADVERTISE_EVERY = 500; // ms
	static final int ANSWER_AFTER = 20; // ms
	static final int RESTART_AFTER = 1000; // ms

	/** One history record, as the bracelet keeps it. */
	public static class Record {
		public int uv, steps, sleep, calorie, temperature;
	}

	public final String address;
	public final String name;
	/** The signal that the phone sees, in dBm. */
	public volatile int rssi = -60;
	/** The live reading: temperature in tenths of a degree (also advertised), UV, steps, sleep, calories. */
	public volatile int temperature = 366, uv = 2, steps = 30, sleep = 255, calorie = 3;
	public volatile int battery = 80;
	public volatile int mode = 1, vibration = 1;
	public volatile int firmwareVersion = 2;
	/** Answers requests; a test turns it off to see the app's timeouts. */
	public volatile boolean answering = true;
	/** The history, by the start of each record's 20 minutes (seconds since 1970). */
	public final TreeMap<Long, Record> history = new TreeMap<Long, Record>();
	/** What the app sent last. */
	public volatile SetParamProfile profile = null;
	public volatile SetParamSitting sitting = null;
	public volatile int notifications = 0;

	/** In firmware-update mode: ARC at 01:01:01:01:01:01 with the OAD service. */
	public volatile boolean oadMode = false;
	volatile long clockOffset = 0; // s, the bracelet's clock less the phone's
	volatile boolean clockLost = false;
	byte[] image = null;
	int imageVersion, imageBlocks, blocksTaken;

	final Handler main = new Handler(Looper.getMainLooper());
	BluetoothAdapter adapter;
	BluetoothGatt link = null;
	boolean on = false;

	public Bracelet(String address, String name) {
		this.address = address;
		this.name = name;
	}

	/** Powers the bracelet on next to the phone. */
	public void start() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		for (final String addr : new String[] { address, OAD_ADDRESS }) {
			BluetoothDevice device = adapter.getRemoteDevice(addr);
			shadowOf(device).setGattConnectionInterceptor(gatt -> {
				if (on && addr.equals(currentAddress())) {
					accept(gatt);
				}
			});
		}
		on = true;
		main.post(advertise);
	}

	public void stop() {
		on = false;
		main.removeCallbacks(advertise);
		dropLink();
	}

	/** Fills the history with a record every 20 minutes over the last hours, up to the present slot. */
	public void recordHours(int hours) {
		long slot = now() / SLOT * SLOT;
		for (int i = 1; i <= hours * 3600 / SLOT; i++) {
			Record r = new Record();
			r.temperature = 360 + i % 8;
			r.uv = i % 11;
			r.steps = 10 * (i % 13);
			r.sleep = i % 3 == 0 ? 1 : (i % 3 == 1 ? 100 : 255);
			r.calorie = i % 7;
			history.put(slot - (long) i * SLOT, r);
		}
	}

	/** A reset: the history and the clock are lost; records then carry times since power-on. */
	public void reset() {
		history.clear();
		clockLost = true;
	}

	public boolean isLinked() {
		return link != null && !shadowOf(link).isClosed() && shadowOf(link).isConnected();
	}

	String currentAddress() {
		return oadMode ? OAD_ADDRESS : address;
	}

	long now() {
		return new java.util.Date().getTime() / 1000 + clockOffset;
	}

	final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (!on) {
				return;
			}
			if (!isLinked() && adapter.isEnabled()) {
				BluetoothDevice device = adapter.getRemoteDevice(currentAddress());
				shadowOf(device).setName(oadMode ? "ARC" : name);
				byte[] record = scanRecord(oadMode ? "ARC" : name);
				for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
					cb.onLeScan(device, rssi, record);
				}
			}
			main.postDelayed(this, ADVERTISE_EVERY);
		}
	};

	/** Flags, the complete name and a manufacturer field; byte 27 is the temperature, b/10 + 34 °C. */
	byte[] scanRecord(String n) {
		byte[] r = new byte[31];
		int p = 0;
		r[p++] = 2;
		r[p++] = 0x01;
		r[p++] = 0x06;
		r[p++] = (byte) (n.length() + 1);
		r[p++] = 0x09;
		for (char c : n.toCharArray()) {
			r[p++] = (byte) c;
		}
		r[p] = (byte) (30 - p);
		r[p + 1] = (byte) 0xFF;
		r[25] = (byte) battery;
		r[26] = (byte) mode;
		r[27] = (byte) Math.max(0, Math.min(255, temperature - 340));
		return r;
	}

	void accept(final BluetoothGatt gatt) {
		dropLink();
		link = gatt;
		final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new Relay(app));
		BluetoothGattService service;
		if (oadMode) {
			service = new BluetoothGattService(UUID.fromString(BLEGattAttributes.OAD_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(characteristic("f000ffc1-0451-4000-b000-000000000000"));
			service.addCharacteristic(characteristic("f000ffc2-0451-4000-b000-000000000000"));
		} else {
			service = new BluetoothGattService(UUID.fromString(BLEGattAttributes.SERIAL_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(characteristic(BLEGattAttributes.SERIAL_CHAR));
		}
		for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
			shadowOf(gatt).allowCharacteristicNotification(ch);
		}
		shadowOf(gatt).addDiscoverableService(service);
		main.postDelayed(() -> {
			if (link == gatt) {
				gatt.connect();
			}
		}, ANSWER_AFTER);
	}

	static BluetoothGattCharacteristic characteristic(String uuid) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		return ch;
	}

	/** Ends the link from the bracelet's side, as a restart does. */
	void dropLink() {
		final BluetoothGatt gatt = link;
		link = null;
		if (gatt != null && !shadowOf(gatt).isClosed() && shadowOf(gatt).isConnected()) {
			gatt.disconnect();
		}
	}

	/** Hands every callback of the link to the app later, on the main looper; writes reach the bracelet first. */
	class Relay extends BluetoothGattCallback {
		final BluetoothGattCallback app;

		Relay(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			main.post(() -> app.onConnectionStateChange(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			main.postDelayed(() -> app.onServicesDiscovered(gatt, status), ANSWER_AFTER);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			main.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			final byte[] value = ch.getValue().clone();
			main.post(() -> {
				app.onCharacteristicWrite(gatt, ch, status);
				if (gatt == link) {
					take(gatt, ch, value, app);
				}
			});
		}
	}

	void take(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, BluetoothGattCallback app) {
		String uuid = ch.getUuid().toString();
		if (uuid.startsWith("f000ffc1")) {
			imageVersion = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
			int words = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8);
			image = new byte[words * 4];
			imageBlocks = words / 4;
			blocksTaken = 0;
		} else if (uuid.startsWith("f000ffc2")) {
			int block = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
			if (image != null && block == blocksTaken && block < imageBlocks) {
				System.arraycopy(value, 2, image, block * 16, 16);
				if (++blocksTaken == imageBlocks) {
					restart(false);
				}
			}
		} else if (answering) {
			final byte[] reply = answer(value);
			if (reply != null) {
				main.postDelayed(() -> {
					if (gatt == link) {
						ch.setValue(reply);
						app.onCharacteristicChanged(gatt, ch);
					}
				}, ANSWER_AFTER);
			}
		}
	}

	/** Restarts into firmware-update mode, or back to normal mode with the image taken. */
	void restart(final boolean toOad) {
		main.postDelayed(() -> {
			dropLink();
			if (!toOad) {
				firmwareVersion = imageVersion;
				image = null;
			}
			oadMode = toOad;
		}, RESTART_AFTER);
	}

	static final BLEParam[] PARAMS = { new SetParamUTC(), new SetParamProfile(), new SetParamSitting(),
			new SetParamVibration(), new SetParamMode(), new GetParamData(), new GetParamFirmwareVer(),
			new GetParamMode(), new GetParamVibration(), new CtrlParamNotify(), new CtrlParamOAD() };

	/** The reply to a request, made from the bracelet's state by the param's own layout. */
	byte[] answer(byte[] request) {
		BLEParam p = null;
		for (BLEParam known : PARAMS) {
			if (known.getCommand() == (request[0] & 0xFF)) {
				try {
					p = known.getClass().getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		if (p == null || !p.setRequest(request)) {
			return null;
		}
		if (p instanceof SetParamUTC) {
			clockOffset = ((SetParamUTC) p).param_time.getTime() / 1000 - new java.util.Date().getTime() / 1000;
		} else if (p instanceof SetParamProfile) {
			profile = (SetParamProfile) p;
		} else if (p instanceof SetParamSitting) {
			sitting = (SetParamSitting) p;
		} else if (p instanceof SetParamVibration) {
			vibration = ((SetParamVibration) p).param_vibration;
		} else if (p instanceof SetParamMode) {
			mode = ((SetParamMode) p).param_mode;
		} else if (p instanceof GetParamData) {
			fill((GetParamData) p);
		} else if (p instanceof GetParamFirmwareVer) {
			((GetParamFirmwareVer) p).res_ver = Integer.toString(firmwareVersion);
		} else if (p instanceof GetParamMode) {
			((GetParamMode) p).res_mode = mode;
		} else if (p instanceof GetParamVibration) {
			((GetParamVibration) p).res_vibration = vibration;
		} else if (p instanceof CtrlParamNotify) {
			notifications++;
		} else if (p instanceof CtrlParamOAD) {
			restart(true);
		}
		return p.getResponse();
	}

	void fill(GetParamData p) {
		p.res_battery = battery;
		if (p.param_index == 0) {
			p.res_utc = now();
			p.res_temperature_raw = temperature;
			p.res_ultraviolet = uv;
			p.res_stepcount = steps;
			p.res_sleep = sleep;
			p.res_calorie = calorie;
			return;
		}
		long slot = now() / SLOT * SLOT - (long) p.param_index * SLOT;
		Record r = history.get(slot);
		p.res_utc = clockLost && r == null ? Math.max(0, 3600 - p.param_index * SLOT) : slot;
		if (r != null) {
			p.res_temperature_raw = r.temperature;
			p.res_ultraviolet = r.uv;
			p.res_stepcount = r.steps;
			p.res_sleep = r.sleep;
			p.res_calorie = r.calorie;
		} else {
			p.res_sleep = 255;
		}
	}
}
