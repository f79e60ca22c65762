/*
 * Base for the Robolectric tests. Before each test it starts the server and tees its console into
 * a buffer. It then points the app at the server through the app.server property, fakes the
 * phone's Bluetooth LE, settings and media, and starts the bracelet. After each test it stops
 * both, cancels pending requests and nulls static state, so the next test builds everything
 * afresh. The helpers drive the main looper, read SMS codes from the captured console, follow
 * started activities and find views by their text.
 */
package com.teldenia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixlador.braceletsdk.ble.core.BLEService;
import com.teldenia.app.ble.app.TeldeniaBraceletService;
import com.teldenia.app.common.Global;
import com.teldenia.app.model.HistDataModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Bracelet;
import standin.Server;

/**
 * The host as the app meets it: App created from the manifest, a phone with Bluetooth LE switched
 * on, a stand-in bracelet nearby and the stand-in server, to which the app's setting points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Shared by the bracelet's construction and bind(), so the address the app saves matches the
	 * device it meets.
	 */
	public static final String BRACELET_ADDRESS = "C4:BE:84:00:12:34";

	protected Context app;
	protected Bracelet bracelet;
	protected Server server;
	/**
	 * Collects every byte the server prints during the whole test; smsCode searches it.
	 */
	protected final ByteArrayOutputStream console = new ByteArrayOutputStream();

	@Before
	public void setUpHost() throws Exception {
		server = Server.start(0);
		// the server's console shows in the test's output, and the test reads the codes from it
		server.console = new PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				// Each byte goes to the buffer and also to the real standard output.
				console.write(b);
				System.out.write(b);
			}
		}, true, "UTF-8");
		System.setProperty("app.server", server.url());
		app = RuntimeEnvironment.getApplication();
		// The phone reports Bluetooth LE support and an enabled default adapter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// a phone has its ANDROID_ID, which the app sends as phoneuuid
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// and a notification sound, which the app's alarms play
		android.net.Uri sound = android.net.Uri.parse("content://media/internal/audio/media/1");
		Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
		// Both the set sound and the default notification Uri get media info, 500 ms long with no
		// preparation delay. ShadowMediaPlayer fails on a data source that has none.
		for (android.net.Uri uri : new android.net.Uri[] { sound, Settings.System.DEFAULT_NOTIFICATION_URI }) {
			org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
					org.robolectric.shadows.util.DataSource.toDataSource(app, uri),
					new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
		}
		bracelet = new Bracelet(BRACELET_ADDRESS, "TELDENIA-1234");
		bracelet.start();
	}

	@After
	public void tearDownHost() throws Exception {
		// The bracelet stops first, before the pending requests are cancelled and the server
		// stops.
		bracelet.stop();
		// a request still on its way is the test's own: its late answer must not reach the next test
		com.ilmen.commonlib.utils.HttpUtils.getInstance().getQueue().cancelAll(request -> true);
		server.stop();
		// The app's singletons outlive a test in the same class loader: the next test starts anew,
		// with nineoldandroids' animations too, whose frames the looper's reset dropped.
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		// The update agent's settings are static, so the auto popup is turned back on and any
		// listener a test set is dropped.
		com.umeng.update.UmengUpdateAgent.setUpdateAutoPopup(true);
		com.umeng.update.UmengUpdateAgent.setUpdateListener(null);
		// The animation handler sits in a static ThreadLocal; removing this thread's value makes
		// the next animation create a fresh handler.
		Field handler = com.nineoldandroids.animation.ValueAnimator.class.getDeclaredField("sAnimationHandler");
		handler.setAccessible(true);
		((ThreadLocal<?>) handler.get(null)).remove();
		Field sent = com.teldenia.app.widget.VerCodeHelper.class.getDeclaredField("lastTimeRecord");
		sent.setAccessible(true);
		// lastTimeRecord is static, so it is put back to 0 for the next test.
		sent.setLong(null, 0);
		Field db = HistDataModel.class.getDeclaredField("db");
		db.setAccessible(true);
		// The database is closed before the singleton is dropped, so the connection is not left
		// open when the next test's instance opens its own.
		if (db.get(HistDataModel.getInstance()) != null) {
			((SQLiteDatabase) db.get(HistDataModel.getInstance())).close();
		}
		for (String singleton : new String[] { "com.teldenia.app.common.Global", "com.teldenia.app.model.Account",
				"com.teldenia.app.model.BabyModel", "com.teldenia.app.model.HistDataModel",
				"com.teldenia.app.model.FirmwareModel", "com.teldenia.app.common.ImageLoadHelper",
				"com.ixlador.braceletsdk.ble.core.BLEScan", "com.ilmen.commonlib.utils.HttpUtils",
				"com.ilmen.commonlib.utils.LogUtils" }) {
			// Each listed class must hold its singleton in a static field named instance; a
			// missing field throws NoSuchFieldException and fails the teardown.
			Field f = Class.forName(singleton).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper, and lets real time pass for the network, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// A wall-clock limit of 20 s, however far the looper's own clock has moved.
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before each round, so one that already holds returns at once
		// without running the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Each round advances the looper 20 ms and sleeps 2 ms of real time, so threads doing
			// network I/O get to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				// The interrupt is rethrown unchecked because waitFor declares no exceptions.
				throw new RuntimeException(e);
			}
		}
	}

	/** The last code that the server's console shows sent to this phone. */
	protected String smsCode(String phone) throws Exception {
		// For example, a console line "SMS to 555 (login): 4821" matches for phone 555 and gives
		// 4821; the part in parentheses must be word characters.
		Matcher m = Pattern.compile("SMS to " + phone + " \\(\\w+\\): (\\d+)").matcher(console.toString("UTF-8"));
		String code = null;
		// Every match is walked and the last one wins, so a later code sent to the same phone
		// replaces an earlier one; the result is null when none matches.
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** The next activity that the app started, created and shown as Android does. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Class<T> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A null intent or another class fails the test, and fail throws, so the build below runs
		// only for the expected class.
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to start, not " + intent);
		}
		// setup() takes the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The app's Dialog, BottomDialog or share sheet that opened last. */
	protected static PopupWindow latestPopup() {
		// Robolectric's record of the latest PopupWindow, even if it has since been dismissed;
		// null when none has opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Whether the popup that opened last shows this text. */
	protected static boolean popupShows(String text) {
		PopupWindow popup = latestPopup();
		// A dismissed popup counts as not showing, even while it is still the latest.
		return popup != null && popup.isShowing() && find(popup.getContentView(), text) != null;
	}

	/** Taps a view of the popup that opened last: its button, say. */
	protected static void tapInPopup(int id) {
		// Throws a NullPointerException when no popup has opened or the id is not in its content.
		latestPopup().getContentView().findViewById(id).performClick();
	}

	/** Taps the action-bar menu item with this text. */
	protected static void tapMenu(Activity activity, String text) {
		// Only the action bar's subtree is searched, so matching text elsewhere on the screen is
		// ignored.
		View found = find(activity.findViewById(com.ixlador.teldenia.R.id.widget_actionbar), text);
		if (found == null) {
			fail("no menu " + text);
		}
		found.performClick();
	}

	/** The TextView that shows this text, below v. */
	protected static TextView find(View v, String text) {
		// Matches the whole text by its characters through contentEquals. The search is
		// depth-first, and the first match in child order wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The text of the toast that showed last. */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper over that much of the app's time. */
	public static void idle(long ms) {
		// Unlike waitFor, this lets no real time pass, so network answers not yet posted to the
		// looper do not arrive during it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The stand-in bracelet is the app's bound one, as the bind screen keeps it. */
	protected void bind() {
		// Writes the bracelet into the shared ConfigParams and persists them.
		Global.ConfigParams cp = Global.getInstance().getConfigParams();
		cp.bledevAddress = BRACELET_ADDRESS;
		cp.bledevName = bracelet.name;
		Global.getInstance().saveConfigParams();
	}

	/** Binds TeldeniaBraceletService as Activity_BaseBLE does, with the bracelet bound to the app. */
	protected TeldeniaBraceletService bindBraceletService() {
		bind();
		// A one-element array lets the anonymous connection pass the service out of its callback.
		final TeldeniaBraceletService[] bound = new TeldeniaBraceletService[1];
		app.bindService(new Intent(app, TeldeniaBraceletService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = (TeldeniaBraceletService) ((BLEService.LocalBinder) service).getService();
				// initialize() runs inside the callback, so it has already run by the time waitFor
				// returns the service.
				bound[0].initialize();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection is called back through the main looper, which waitFor runs until the
		// service arrives.
		waitFor("the bracelet service", () -> bound[0] != null);
		return bound[0];
	}
}
