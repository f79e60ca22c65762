package com.teldenia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import com.ixlador.braceletsdk.ble.core.BLEService;
import com.teldenia.app.ble.app.TeldeniaBraceletService;
import com.teldenia.app.common.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Bracelet;

/**
 * The host as the app meets it: App created from the manifest, a phone with Bluetooth LE switched
 * on, and a stand-in bracelet nearby.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final String BRACELET_ADDRESS = "C4:BE:84:00:12:34";

	protected Context app;
	protected Bracelet bracelet;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bracelet = new Bracelet(BRACELET_ADDRESS, "TELDENIA-1234");
		bracelet.start();
	}

	@After
	public void tearDownHost() throws Exception {
		bracelet.stop();
		// The app's singletons outlive a test in the same class loader: the next test starts anew.
		for (String singleton : new String[] { "com.teldenia.app.common.Global", "com.teldenia.app.model.Account",
				"com.teldenia.app.model.BabyModel", "com.teldenia.app.model.HistDataModel",
				"com.teldenia.app.model.FirmwareModel", "com.teldenia.app.common.ImageLoadHelper",
				"com.ixlador.braceletsdk.ble.core.BLEScan", "com.ilmen.commonlib.utils.HttpUtils",
				"com.ilmen.commonlib.utils.LogUtils" }) {
			Field f = Class.forName(singleton).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper, and lets real time pass for the network, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper over that much of the app's time. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Binds TeldeniaBraceletService as Activity_BaseBLE does, and binds the bracelet to the app. */
	protected TeldeniaBraceletService bindBraceletService() {
		Global.ConfigParams cp = Global.getInstance().getConfigParams();
		cp.bledevAddress = BRACELET_ADDRESS;
		cp.bledevName = bracelet.name;
		Global.getInstance().saveConfigParams();
		final TeldeniaBraceletService[] bound = new TeldeniaBraceletService[1];
		app.bindService(new Intent(app, TeldeniaBraceletService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = (TeldeniaBraceletService) ((BLEService.LocalBinder) service).getService();
				bound[0].initialize();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		waitFor("the bracelet service", () -> bound[0] != null);
		return bound[0];
	}
}
