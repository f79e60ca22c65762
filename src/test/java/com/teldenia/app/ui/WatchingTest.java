package com.teldenia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.ixlador.teldenia.R;
import com.teldenia.app.AppTest;
import com.teldenia.app.ble.app.TeldeniaBraceletWatcherService;
import com.teldenia.app.common.Global;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WatchingTest extends AppTest {

	/**
	 * Gives the notification posted under id 1, or null while none is showing; every alarm
	 * assertion below goes through this.
	 */
	Notification alarm() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	@Test
	public void liveTemperatureIsAveragedFromTheAdvertisementsAndAlarmsOutsideTheRange() {
		bind();
		bracelet.temperature = 366;
		Activity_TempMonitor monitor = Robolectric.buildActivity(Activity_TempMonitor.class).setup().get();
		// Five seconds of looper time lets the readings reach the screen before anything is read.
		idle(5000);
		// The bracelet's value is in tenths of a degree, so 366 shows as "36.6".
		assertEquals("36.6", ((TextView) monitor.findViewById(R.id.textView1)).getText().toString());
		assertEquals("正常", ((TextView) monitor.findViewById(R.id.textView3)).getText().toString());
		assertEquals(null, alarm());

		bracelet.temperature = 395;
		idle(5000);
		assertEquals("39.5", ((TextView) monitor.findViewById(R.id.textView1)).getText().toString());
		assertEquals("偏高", ((TextView) monitor.findViewById(R.id.textView3)).getText().toString());
		Notification n = alarm();
		assertEquals("温度异常警报", shadowOf(n).getContentTitle().toString());
		assertEquals(Activity_TempMonitor.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The out-of-range alarm also vibrates the phone for 800 ms.
		assertEquals(800, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		bracelet.temperature = 366;
		idle(5000);
		// Once the reading is back in range, the notification is withdrawn, not merely left
		// unrepeated.
		assertEquals(null, alarm());
	}

	@Test
	public void theAlarmRangeIsKeptAndTheWatcherAlarmsByIt() {
		bind();
		Activity_TempAlarm range = Robolectric.buildActivity(Activity_TempAlarm.class).setup().get();
		assertEquals("35.0", ((TextView) range.findViewById(R.id.textView1)).getText().toString());
		assertEquals("38.0", ((TextView) range.findViewById(R.id.textView2)).getText().toString());
		RangeBar bar = range.findViewById(R.id.rangebar1);
		// Indices 10 and 15 are stored as 360 and 365, so index i maps to 350 + i tenths of a
		// degree. Index 0 is therefore 35.0, and index 15 shows as "36.5".
		bar.setThumbIndices(10, 15);
		assertEquals(360, Global.getInstance().getConfigParams().tempalarmValMin);
		assertEquals(365, Global.getInstance().getConfigParams().tempalarmValMax);
		assertEquals("36.5", ((TextView) range.findViewById(R.id.textView2)).getText().toString());

		// 370 lies inside the default 35.0–38.0 range but above the new maximum of 365. The alarm
		// can only come from the range just stored.
		bracelet.temperature = 370;
		Robolectric.buildActivity(Activity_TempMonitor.class).setup();
		idle(5000);
		assertEquals("温度异常警报", shadowOf(alarm()).getContentTitle().toString());
	}

	@Test
	public void settingsAsksToBindABraceletBeforeTheAlarmRange() {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		main.switchFragment(Activity_Main.FRAGMENT_SETTINGS, null);
		// Lets the fragment switch finish before its view is used.
		idle(500);
		// No bracelet is bound in this test, so the alarm-range entry asks for one instead of
		// opening.
		main.fragmentActive.getView().findViewById(R.id.listitem1).performClick();
		assertTrue(popupShows("请先绑定手环"));
		tapInPopup(R.id.widget_dialog_btn_positive);
		assertEquals(Activity_ScanDevice.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theWatcherServiceWithoutAWatcherOrOnceDestroyedRaisesNothing() {
		bind();
		org.robolectric.android.controller.ServiceController<TeldeniaBraceletWatcherService> running =
				Robolectric.buildService(TeldeniaBraceletWatcherService.class).create();
		TeldeniaBraceletWatcherService service = running.get();
		float[] heard = { 0 };
		// Any event value lands in `heard`; staying 0 through three seconds of scanning shows that
		// a service with no watcher reports nothing.
		service.setOnEventListener(z -> heard[0] = z);
		service.scanCmd(true);
		idle(3000);
		assertEquals(0, heard[0], 0);

		// a service that ends with the silence check set: no alarm comes after it
		service.scanCmd(false);
		service.setAntiLostWatcher();
		service.getWatcher().enableAlarmOnIdle(true);
		running.destroy();
		// The service is destroyed with the idle alarm on. Eleven seconds later there must still
		// be no notification.
		idle(11000);
		assertEquals(null, alarm());
	}

	@Test
	public void antiLostShowsTheSignalsLevelAndAlarmsWhenFarOrSilent() {
		bind();
		bracelet.rssi = -60;
		Activity_AntiLost antiLost = Robolectric.buildActivity(Activity_AntiLost.class).setup().get();
		idle(5000);
		ImageView level = antiLost.findViewById(R.id.imageView1);
		// At -60 dBm the level image is `p1_3`; -55 gives `p1_4` and -100 gives `p1_1`.
		assertEquals(R.drawable.activity_antilost_p1_3, shadowOf(level.getDrawable()).getCreatedFromResId());
		assertEquals(null, alarm());
		bracelet.rssi = -55;
		idle(5000);
		assertEquals(R.drawable.activity_antilost_p1_4, shadowOf(level.getDrawable()).getCreatedFromResId());
		// the screen's content moves under the bar, and back over it, as it is told
		android.view.View content = antiLost.findViewById(R.id.activity_contentview);
		antiLost.getActionBarHelper().setActionBarFloating(false);
		idle(100);
		// With the bar not floating, the content starts one action-bar height down; floating puts
		// it back at 0.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.widget_actionbar_height), content.getTop());
		antiLost.getActionBarHelper().setActionBarFloating(true);
		idle(100);
		assertEquals(0, content.getTop());

		bracelet.rssi = -100;
		idle(5000);
		assertEquals(R.drawable.activity_antilost_p1_1, shadowOf(level.getDrawable()).getCreatedFromResId());
		assertEquals("安全距离警报", shadowOf(alarm()).getContentTitle().toString());

		bracelet.rssi = -60;
		idle(5000);
		assertEquals(null, alarm());
		// Stopping the bracelet ends its signal, so after eleven seconds of silence the distance
		// alarm shows again.
		bracelet.stop();
		idle(11000);
		assertEquals("安全距离警报", shadowOf(alarm()).getContentTitle().toString());

		((android.widget.ToggleButton) antiLost.findViewById(R.id.toggleButton1)).performClick();
		// Clicking the toggle stores 1 as the anti-lost setting.
		assertEquals(1, Global.getInstance().getConfigParams().antilost);
	}
}
