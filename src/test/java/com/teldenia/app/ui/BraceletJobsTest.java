/*
 * Tests the bracelet jobs run from the app's screens: scanning and binding, firmware-mode and
 * no-Bluetooth cases, syncs by pull-to-refresh or by button with their battery and temperature
 * warnings, failing syncs that reset Bluetooth, service bindings released on early close, settings
 * sent at the next sync, resets reported to the server, and the background exit counter.
 * `bracelet`, `bind` and `server` come from `AppTest`; tests that start further `Bracelet` objects
 * stop them in `finally`. `openMain` returns only after Main's first sync has ended, so later
 * checks see a sync they started themselves.
 */
package com.teldenia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.ilmen.commonlib.utils.PreferencesUtils;
import com.ixlador.teldenia.R;
import com.teldenia.app.AppTest;
import com.teldenia.app.common.Global;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.HistDataModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import standin.Bracelet;
import standin.Server;

public class BraceletJobsTest extends AppTest {

	/** Opens Main, whose resume syncs a bound bracelet, and lets that sync end. */
	Activity_Main openMain() {
		// Main binds the bracelet service on its start; the sync on resume begins only once the
		// service is connected.
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		waitFor("the bracelet service", () -> main.braceletService != null);
		// Gives the sync time to start, so the wait below does not see `isRefreshing` before it
		// was ever set.
		idle(600);
		waitFor("the sync on Main's start", () -> !main.isRefreshing);
		return main;
	}

	static View health(Activity_Main main) {
		return main.getFragmentById(Activity_Main.FRAGMENT_HEALTH).getView();
	}

	/**
	 * Walks section, then part, then the view id, reading the text shown there.
	 */
	static String text(View root, int section, int part, int id) {
		return ((TextView) root.findViewById(section).findViewById(part).findViewById(id)).getText().toString();
	}

	/** Syncs from the Health tab's button and waits for the pull-to-refresh to end. */
	static void syncByButton(Activity_Main main) {
		// `section2`'s `button1` on the Health tab starts a sync.
		health(main).findViewById(R.id.section2).findViewById(R.id.button1).performClick();
		waitFor("the sync to end", () -> !main.isRefreshing);
	}

	@Test
	public void bindFindsTheStrongestBraceletMakesItVibrateAndOpensMain() {
		// The default bracelet is weaker at -75 than the nearer one at -50; the headphones are
		// strongest at -40, but the bind list leaves them out.
		bracelet.rssi = -75;
		Bracelet nearer = new Bracelet("C4:BE:84:00:56:78", "TELDENIA-5678");
		nearer.rssi = -50;
		nearer.start();
		Bracelet other = new Bracelet("00:11:22:33:44:55", "HEADPHONES");
		other.rssi = -40;
		other.start();
		// The extra devices are stopped even if an assertion fails, so they cannot reach later
		// tests.
		try {
			Activity_Main main = openMain();
			health(main).findViewById(R.id.frameLayout2).findViewById(R.id.frameLayout3).performClick();
			Activity_ScanDevice scan = next(Activity_ScanDevice.class);
			// After one second the scan is still searching; after seven seconds in all it has
			// ended and closed.
			idle(1000);
			assertEquals("正在搜索设备", ((TextView) scan.findViewById(R.id.textView1)).getText().toString());
			idle(6000);
			assertTrue(scan.isFinishing());

			Activity_BindDevice bindScreen = next(Activity_BindDevice.class);
			// one scan opens one bind screen
			assertEquals(null, shadowOf(scan).peekNextStartedActivity());
			// Only the strongest bracelet is offered.
			assertEquals(1, bindScreen.deviceList.size());
			assertEquals(nearer.address, bindScreen.deviceList.get(0).getAddress());
			// The link to the chosen bracelet is up before bind is tapped.
			waitFor("the link", () -> nearer.isLinked());
			bindScreen.findViewById(R.id.section1).findViewById(R.id.button1).performClick();
			// Binding makes the bracelet vibrate once, and its address and name are stored in the
			// config.
			waitFor("the vibration", () -> nearer.notifications == 1);
			assertEquals(nearer.address, Global.getInstance().getConfigParams().bledevAddress);
			assertEquals(nearer.name, Global.getInstance().getConfigParams().bledevName);
			// Main opens after a short delay following the bind.
			idle(1600);
			next(Activity_Main.class);
		} finally {
			nearer.stop();
			other.stop();
		}
	}

	@Test
	public void aBraceletInFirmwareUpdateModeLeadsToTheFirmwareScreen() {
		// A bracelet in firmware update mode is sent to the download screen instead of being
		// bound.
		bracelet.oadMode = true;
		Activity_ScanDevice scan = Robolectric.buildActivity(Activity_ScanDevice.class).setup().get();
		idle(6500);
		Activity_BindDevice bindScreen = next(Activity_BindDevice.class);
		idle(600);
		assertTrue(popupShows("设备处于升级模式，需要更新固件后才能正常使用"));
		tapInPopup(R.id.widget_dialog_btn_positive);
		assertEquals(Activity_Download.class.getName(),
				shadowOf(bindScreen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(scan.isFinishing());
	}

	@Test
	public void theScanScreenAsksToTurnBluetoothOnAndSaysWhenNothingIsFound() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		Activity_ScanDevice scan = Robolectric.buildActivity(Activity_ScanDevice.class).setup().get();
		// A disabled adapter makes the scan screen ask for Bluetooth to be turned on.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scan).getNextStartedActivity().getAction());
		assertEquals("正在启动蓝牙", ((TextView) scan.findViewById(R.id.textView1)).getText().toString());

		shadowOf(adapter).setEnabled(true);
		// With the default bracelet stopped, the new scan finds nothing.
		bracelet.stop();
		scan.findViewById(R.id.section1).findViewById(R.id.button1).performClick();
		idle(6500);
		assertEquals("未发现设备", ((TextView) scan.findViewById(R.id.textView1)).getText().toString());
		// `linearLayout1` appears once nothing has been found.
		assertEquals(View.VISIBLE, scan.findViewById(R.id.linearLayout1).getVisibility());
	}

	@Test
	public void pullToRefreshSyncsTheDayThatHealthShowsAndWarnsOfBatteryAndTemperature() {
		// Keeps two hours of past records, so today's total exceeds the bracelet's live steps.
		bracelet.recordHours(2);
		bind();
		PreferencesUtils.putBoolean(app, "SHOW_USERGUIDE", false);
		Activity_Main main = openMain();
		// Set after Main's first sync, so only the pulled sync sees them; a temperature of 345 is
		// shown as 34.5.
		bracelet.battery = 5;
		bracelet.temperature = 345;
		View root = health(main).findViewById(R.id.relativeLayout1);
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 down to y 700 with the same event time triggers pull-to-refresh.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 200, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 700, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
		// The refresh starts as the finger lifts.
		assertTrue(main.isRefreshing);
		waitFor("the battery", () -> popupShows("设备电量不足，请及时充电"));
		// The battery level read by the sync is stored in preferences.
		assertEquals(5, PreferencesUtils.getInt(app, Activity_Main.PREFERENCES_KEY_BATTERY_VALUE, -1));
		waitFor("the sync to end", () -> !main.isRefreshing);
		assertTrue(popupShows("检测体温低于35度，请检查手环是否正确佩戴于宝宝腋下"));

		// the day: the live temperature, and today's steps and calories from the kept records
		HistDataModel.getInstance().getDataADay(new java.util.Date(), false, false);
		long steps = 0, calories = 0;
		for (HistData d : HistDataModel.getInstance().dayData) {
			steps += d.getDatastep();
			calories += d.getDatacalorie();
		}
		assertEquals("34.5", text(health(main), R.id.section2, R.id.part1, R.id.textView1));
		assertEquals("偏低", text(health(main), R.id.section2, R.id.part1, R.id.textView2));
		assertEquals(steps + "", text(health(main), R.id.section2, R.id.part4, R.id.textView1));
		assertEquals(calories + "", text(health(main), R.id.section2, R.id.part4, R.id.textView2));
		assertTrue(steps > bracelet.steps);
		assertEquals("1级", text(health(main), R.id.section2, R.id.part3, R.id.textView1));
	}

	@Test
	public void aBraceletThatDoesNotAnswerFailsTheSyncAndFiveFailuresResetBluetooth() {
		bind();
		PreferencesUtils.putBoolean(app, "SHOW_USERGUIDE", false);
		Activity_Main main = openMain();
		// A bracelet that never answers makes each sync fail.
		bracelet.answering = false;
		syncByButton(main);
		// The failure hint is the first child of the action bar's overlay container.
		TextView hint = (TextView) main.actionBarHelper.getOverlayContainer().getChildAt(0);
		assertEquals("数据同步失败", hint.getText().toString());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// The first failure is counted; further syncs run until Bluetooth goes off, or five syncs
		// have run.
		int syncs = 1;
		while (BluetoothAdapter.getDefaultAdapter().isEnabled() && syncs < 5) {
			syncByButton(main);
			syncs++;
		}
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// with the service gone, five more failures within the minutes reset nothing
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Calls the disconnect with a null name, as when the service is gone.
		main.connection.onServiceDisconnected(null);
		for (int i = 0; i < 5; i++) {
			syncByButton(main);
		}
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void aScreenClosedBeforeItsServiceConnectsReleasesTheBinding() {
		bind();
		for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(Activity_Main.class,
				Activity_BabyInfo.class, Activity_AntiLost.class)) {
			// The screen is destroyed before its service binding connects, and no bound connection
			// may remain; the screen's name labels a failed check.
			Robolectric.buildActivity(screen).create().destroy();
			assertTrue(screen.getSimpleName(), shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		}
	}

	@Test
	public void theDayMissingAfterLoginIsFetchedFromTheServer() {
		Server.User user = server.addUser("13912345678", "secret1");
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 20);
		// Today's record at 00:20 carries the 777 that the Health tab should show.
		user.keepRecord(today.getTimeInMillis() / 1000, 365, 777, 1);
		Account.getInstance().login("13912345678", "secret1", 0);
		waitFor("the login", () -> Account.getInstance().isUserLogin());
		// With no steps on the bracelet, the value shown comes from the server's day.
		bracelet.steps = 0;
		bind();
		PreferencesUtils.putBoolean(app, "SHOW_USERGUIDE", false);
		Activity_Main main = openMain();
		waitFor("the server's day", () -> "777".equals(text(health(main), R.id.section2, R.id.part4, R.id.textView1)));
	}

	@Test
	public void vibrationGoesOutAtTheNextSyncAndTheModeAtOnce() {
		bind();
		PreferencesUtils.putBoolean(app, "SHOW_USERGUIDE", false);
		Activity_Main main = openMain();
		// Main's start synced: the profile went out
		assertNotNull(bracelet.profile);
		main.switchFragment(Activity_Main.FRAGMENT_SETTINGS, null);
		idle(500);
		View settings = main.fragmentActive.getView();
		((ToggleButton) settings.findViewById(R.id.listitem11).findViewById(R.id.toggleButton1)).performClick();
		// Turning vibration off is stored at once, but the bracelet keeps 1 until the next sync.
		assertEquals(0, Global.getInstance().getConfigParams().braceletViberation);
		assertEquals(1, bracelet.vibration);
		((ToggleButton) settings.findViewById(R.id.listitem12).findViewById(R.id.toggleButton1)).performClick();
		// The mode goes to the bracelet at once, and vibration still waits for a sync.
		waitFor("the mode", () -> bracelet.mode == 0);
		assertEquals(1, bracelet.vibration);
		syncByButton(main);
		assertEquals(0, bracelet.vibration);
		assertEquals(0, Global.getInstance().getConfigParams().braceletMode);
	}

	@Test
	public void theLongSittingReminderIsKeptAndSentAtTheNextSync() {
		bind();
		PreferencesUtils.putBoolean(app, "SHOW_USERGUIDE", false);
		Activity_Main main = openMain();
		main.switchFragment(Activity_Main.FRAGMENT_SETTINGS, null);
		idle(500);
		main.fragmentActive.getView().findViewById(R.id.listitem2).performClick();
		Activity_LongSitting sitting = next(Activity_LongSitting.class);
		((ToggleButton) sitting.findViewById(R.id.toggleButton1)).performClick();
		((SeekBar) sitting.findViewById(R.id.seekBar1)).setProgress(29);
		// Progress 29 is shown as 30, so the period is one more than the seek bar's progress.
		assertEquals("30", ((TextView) sitting.findViewById(R.id.textView1)).getText().toString());
		sitting.findViewById(R.id.listitem1).performClick();
		TimePicker picker = (TimePicker) ((android.view.ViewGroup) latestPopup().getContentView()
				.findViewById(R.id.widget_dialog_content)).getChildAt(0);
		// Sets the start hour to 8.
		picker.setHour(8);
		tapInPopup(R.id.widget_dialog_btn_positive);
		sitting.findViewById(R.id.listitem2).performClick();
		picker = (TimePicker) ((android.view.ViewGroup) latestPopup().getContentView()
				.findViewById(R.id.widget_dialog_content)).getChildAt(0);
		picker.setHour(7);
		tapInPopup(R.id.widget_dialog_btn_positive);
		// An end hour of 7 is earlier than the start, so it is refused and the start stays 08:00.
		assertEquals("结束时间必须大于起始时间", toast());
		assertEquals("08:00", ((TextView) sitting.findViewById(R.id.listitem1).findViewById(R.id.textView2)).getText().toString());

		syncByButton(main);
		// The sync sends the reminder: on, 30 minutes, from 8 to 23, the refused end having
		// changed nothing.
		assertTrue(bracelet.sitting.param_enable);
		assertEquals(30, bracelet.sitting.param_period);
		assertEquals(8, bracelet.sitting.param_hour_start);
		assertEquals(23, bracelet.sitting.param_hour_end);
	}

	@Test
	public void aResetBraceletIsToldToTheServer() {
		// A bracelet that was reset is reported with its address at the next sync.
		bracelet.reset();
		bind();
		PreferencesUtils.putBoolean(app, "SHOW_USERGUIDE", false);
		Activity_Main main = openMain();
		syncByButton(main);
		waitFor("the server", () -> !server.resets.isEmpty());
		assertEquals(BRACELET_ADDRESS, server.resets.get(0).get("devmac"));
	}

	@Test
	public void inTheBackgroundTheServiceCountsTowardTheExitAndAReturnResetsTheCount() {
		bind();
		PreferencesUtils.putBoolean(app, "SHOW_USERGUIDE", false);
		Activity_Main main = openMain();
		// one count as the service starts, then one a minute
		idle(3 * 60 * 1000 + 100);
		// One count when the service starts and one for each of three minutes gives 4.
		assertEquals(4, Global.getInstance().getAutoExitCounter());
		// A resuming screen sets the counter back to 0, and Main stays open.
		Robolectric.buildActivity(Activity_About.class).setup();
		assertEquals(0, Global.getInstance().getAutoExitCounter());
		assertFalse(main.isFinishing());
	}
}
