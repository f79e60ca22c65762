/*
 * Runs the app's bracelet service against the bracelet through Robolectric's Bluetooth shadows.
 * The first test syncs three recorded hours and checks the stored history and the live reading. It
 * also checks the settings written back, the package limit on data broadcasts and the notification
 * descriptor. The second drives the task scheduler with try counts and intervals. It checks that
 * unanswered tasks are tried again, then end in onError, and that later tasks still run.
 */
package com.teldenia.app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ixlador.braceletsdk.ble.core.BLEGattAttributes;
import com.ixlador.braceletsdk.ble.core.BLEParam;
import com.ixlador.braceletsdk.ble.core.BLEService;
import com.ixlador.braceletsdk.ble.core.BLETask;
import com.ixlador.braceletsdk.ble.params.GetParamData;
import com.ixlador.braceletsdk.ble.params.GetParamMode;
import com.teldenia.app.AppTest;
import com.teldenia.app.ble.app.TeldeniaBraceletService;
import com.teldenia.app.common.Global;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.HistDataModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.Bracelet;

public class BraceletServiceTest extends AppTest {

	/**
	 * Records what a task reports: every onSuccess param in order, and a count of onError calls.
	 */
	static class Outcome implements BLETask.OnTaskEventListener {
		final List<BLEParam> successes = new ArrayList<BLEParam>();
		int errors = 0;

		@Override
		public void onSuccess(BLEParam param) {
			successes.add(param);
		}

		@Override
		public void onError() {
			errors++;
		}
	}

	@Test
	public void dataSyncFillsTheRecordsAndSendsTheSettings() {
		bracelet.recordHours(3);
		// Seconds of the day: 10 * 3600 = 36000 is 10:00, which the bracelet must receive as hour
		// 10.
		Global.getInstance().getConfigParams().longsittingStartTime = 10 * 3600;
		Global.getInstance().getConfigParams().longsittingEndTime = 20 * 3600;
		TeldeniaBraceletService service = bindBraceletService();
		final Outcome outcome = new Outcome();
		service.requestDataSync(outcome);
		// one param reads index after index, down to 0, the live reading
		waitFor("index 0", () -> !outcome.successes.isEmpty()
				&& ((GetParamData) outcome.successes.get(0)).param_index < 0);

		assertEquals(0, outcome.errors);
		// every slot that the bracelet recorded is stored, oldest first, with its values
		HistDataModel.getInstance().getDataMonth(false);
		List<HistData> records = HistDataModel.getInstance().monthData;
		// The newest stored record is taken as the live reading, so the recorded slots are the
		// history.size() records before it; with 3 slots and 5 records, that is subList(1, 4).
		assertTrue(records.size() > bracelet.history.size());
		List<HistData> recorded = records.subList(records.size() - 1 - bracelet.history.size(), records.size() - 1);
		int i = 0;
		// The slots are walked in the map's key order, which must match the stored order, oldest
		// first.
		for (long slot : bracelet.history.keySet()) {
			Bracelet.Record r = bracelet.history.get(slot);
			HistData stored = recorded.get(i++);
			// Each slot key must equal the record's stored datausertime.
			assertEquals(slot, (long) stored.getDatausertime());
			assertEquals(r.temperature, (int) stored.getDatatemperature());
			assertEquals(r.steps, (int) stored.getDatastep());
			assertEquals(r.sleep, (int) stored.getDatasleep());
		}
		assertEquals(bracelet.temperature, (int) HistDataModel.getInstance().getRTData().getDatatemperature());
		// the settings went out: the sitting hours are whole hours of the stored seconds of the day
		assertEquals(10, bracelet.sitting.param_hour_start);
		assertEquals(20, bracelet.sitting.param_hour_end);
		assertNotNull(bracelet.profile);
		assertEquals(bracelet.mode, Global.getInstance().getConfigParams().braceletMode);

		// the bracelet's data reaches no other app
		List<android.content.Intent> data = new ArrayList<android.content.Intent>();
		for (android.content.Intent b : org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Only intents carrying EXTRA_DATA count. The list must not be empty, or the package
			// check below would pass with nothing checked.
			if (b.hasExtra(BLEService.EXTRA_DATA)) {
				data.add(b);
			}
		}
		assertFalse(data.isEmpty());
		for (android.content.Intent b : data) {
			assertEquals(app.getPackageName(), b.getPackage());
		}
		// the serial line's notifications are switched on, and off again, by its descriptor
		BluetoothGattDescriptor config = null;
		for (BluetoothGattService s : service.getSupportedGattServices()) {
			// The last service exposing the serial characteristic supplies the descriptor; if none
			// does, config stays null and the assertion throws.
			if (s.getCharacteristic(BLEService.UUID_SERIAL_COMMUNICATION) != null) {
				config = s.getCharacteristic(BLEService.UUID_SERIAL_COMMUNICATION)
						.getDescriptor(UUID.fromString(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			}
		}
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		// Switching notifications off through the service writes DISABLE_NOTIFICATION_VALUE into
		// the same descriptor.
		service.setCharacteristicNotification(config.getCharacteristic(), false);
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, config.getValue());
	}

	@Test
	public void aTaskWithoutAReplyIsTriedAgainThenEndsInOnError() {
		TeldeniaBraceletService service = bindBraceletService();
		final Outcome first = new Outcome();
		// Getting one answer first shows the link is up before answering is turned off.
		service.getTaskScheduler().addTask(new BLETask(new GetParamMode(), first), true);
		waitFor("the link", () -> !first.successes.isEmpty());

		bracelet.answering = false;
		final Outcome lost = new Outcome();
		final Outcome next = new Outcome();
		service.getTaskScheduler().addTask(new BLETask(new GetParamMode(), lost, 3, 1000), true);
		service.getTaskScheduler().addTask(new BLETask(new GetParamMode(), next), true);
		// With answering off, the first try at once and the second about 1000 ms later go
		// unanswered. 1500 ms is still within lost's three tries, so no error has been reported
		// yet.
		idle(1500);
		assertEquals(0, lost.errors);
		bracelet.answering = true;
		// two tries went unanswered: the third is answered
		waitFor("the retried task", () -> lost.successes.size() == 1);
		// next was queued behind lost, so its success shows the queue moved on after the retried
		// task.
		waitFor("the task after it", () -> next.successes.size() == 1);

		bracelet.answering = false;
		final Outcome failed = new Outcome();
		final Outcome after = new Outcome();
		// Both tries go unanswered, so onError fires once and no success is recorded.
		service.getTaskScheduler().addTask(new BLETask(new GetParamMode(), failed, 2, 1000), true);
		// A single unanswered try fails after as well, which shows that a failed task does not
		// stall the tasks behind it.
		service.getTaskScheduler().addTask(new BLETask(new GetParamMode(), after, 1, 1000), true);
		waitFor("the failure", () -> failed.errors == 1);
		assertTrue(failed.successes.isEmpty());
		waitFor("the queue to go on", () -> after.errors == 1);
	}
}
