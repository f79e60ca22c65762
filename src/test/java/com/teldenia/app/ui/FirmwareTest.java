/*
 * Drives the firmware update screen, Activity_Download, against the bracelet and server that
 * AppTest provides. The screen is reached from the settings list or built directly. It asks for
 * confirmation, downloads the image, programs the bracelet and reports the result in textView1 and
 * textView2. Tests read the screen only through those text lines and the progress wheel, and they
 * check the bracelet's own fields to see that it restarted on the new version. bind() runs first
 * in every bracelet test, and the error test changes app.server and the server's image folder
 * between retries, so its steps only work in the order written.
 */
package com.teldenia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.ixlador.teldenia.R;
import com.teldenia.app.AppTest;
import com.teldenia.app.widget.OADDownloadProgressWheel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class FirmwareTest extends AppTest {

	/**
	 * Reads one status line of the screen as a plain string, for comparison with the expected
	 * texts.
	 */
	static String line(Activity_Download d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * The wheel keeps its percentage in a private field named progress, so it is read by
	 * reflection; a finished update leaves it at 100.
	 */
	static int progress(Activity_Download d) {
		return ReflectionHelpers.getField((OADDownloadProgressWheel) d.findViewById(R.id.view2), "progress");
	}

	@Test
	public void updateFromSettingsRunsToTheEndAndTheBraceletReportsTheImagesVersion() {
		bind();
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		main.switchFragment(Activity_Main.FRAGMENT_SETTINGS, null);
		idle(500);
		// listitem6 of the settings list is the firmware entry; clicking it starts
		// Activity_Download, which next() picks up.
		main.fragmentActive.getView().findViewById(R.id.listitem6).performClick();
		Activity_Download download = next(Activity_Download.class);
		// The question names the newest version the server offers (3); nothing is programmed until
		// its positive button is tapped.
		waitFor("the question", () -> popupShows("固件最新版本3\n您确定要升级固件吗？"));
		tapInPopup(R.id.widget_dialog_btn_positive);
		waitFor("the programming", () -> line(download, R.id.textView1).equals("正在升级固件，请勿退出"));
		waitFor("the end", () -> line(download, R.id.textView2).equals("已是最新版本"));
		assertEquals("当前的固件版本为3", line(download, R.id.textView1));
		assertEquals(100, progress(download));
		// The downloaded image is kept in the cache folder under its version number with a .b
		// suffix, here 3.b.
		assertTrue(new File(com.teldenia.app.common.Storage.CACHE_PATH, "3.b").isFile());
		// Checked last and with its own wait, since the bracelet's restart is separate from the
		// screen's final text.
		waitFor("the bracelet's restart", () -> bracelet.firmwareVersion == 3 && !bracelet.oadMode);
	}

	@Test
	public void theNewestBraceletIsToldSo() {
		bind();
		// With the bracelet already on 3, the version the server offers, the screen skips the
		// question and only reports the current version.
		bracelet.firmwareVersion = 3;
		Activity_Download download = Robolectric.buildActivity(Activity_Download.class).setup().get();
		waitFor("the answer", () -> line(download, R.id.textView2).equals("已是最新版本"));
		assertEquals("当前的固件版本为3", line(download, R.id.textView1));
	}

	@Test
	public void aBraceletInFirmwareUpdateModeGoesStraightToTheProgramming() {
		bind();
		// A bracelet already in update mode skips the question, and programming starts at once.
		bracelet.oadMode = true;
		Activity_Download download = Robolectric.buildActivity(Activity_Download.class).setup().get();
		waitFor("the end", () -> line(download, R.id.textView2).equals("已是最新版本"));
		waitFor("the bracelet's restart", () -> bracelet.firmwareVersion == 3 && !bracelet.oadMode);
	}

	@Test
	public void aLinkLostBetweenBurstsEndsTheUpdateAsFailed() {
		bind();
		bracelet.oadMode = true;
		Activity_Download download = Robolectric.buildActivity(Activity_Download.class).setup().get();
		// oadService is null until the screen has its update service; 14 programmed blocks is the
		// point the test takes as past the first burst.
		waitFor("the first burst", () -> download.oadService != null && download.oadService.getProgInfo().iBlocks >= 14);
		// Dropping the link mid-update must end in the failure text and leave the service no
		// longer programming.
		bracelet.stop();
		waitFor("the failure", () -> line(download, R.id.textView1).equals("固件升级失败"));
		assertTrue(!download.oadService.isProgramming());
	}

	@Test
	public void theErrorsThatTheScreenShows() throws Exception {
		bind();
		// no server: the retry menu
		System.setProperty("app.server", "http://127.0.0.1:1");
		Activity_Download download = Robolectric.buildActivity(Activity_Download.class).setup().get();
		waitFor("no server", () -> line(download, R.id.textView1).equals("无法连接到服务器"));
		View retry = find(download.findViewById(R.id.widget_actionbar), "重试");
		assertEquals(View.VISIBLE, retry.getVisibility());

		// a download that fails
		File images = Files.createTempDirectory("firmware").toFile();
		// A 512-byte image named 4.bin is what makes the question below offer version 4.
		Files.write(new File(images, "4.bin").toPath(), new byte[512]);
		server.firmware = images;
		System.setProperty("app.server", server.url());
		retry.performClick();
		waitFor("the question", () -> popupShows("固件最新版本4\n您确定要升级固件吗？"));
		// Deleting the image after the question shows but before confirming lets the version check
		// pass and makes only the download fail.
		new File(images, "4.bin").delete();
		tapInPopup(R.id.widget_dialog_btn_positive);
		waitFor("the failed download", () -> line(download, R.id.textView1).equals("下载固件失败"));

		// a bracelet that can't be found
		bracelet.stop();
		// With the bracelet stopped, the retry gets past the server but finds no device to connect
		// to.
		retry.performClick();
		waitFor("no bracelet", () -> line(download, R.id.textView1).equals("无法连接设备"));
	}

	@Test
	public void aPhoneThatTheCodeRefusesGetsItsDialog() {
		// The popup is checked without waiting, so the refusal for this manufacturer happens on
		// the click itself, before any update screen opens.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
		try {
			Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
			main.switchFragment(Activity_Main.FRAGMENT_SETTINGS, null);
			idle(500);
			main.fragmentActive.getView().findViewById(R.id.listitem6).performClick();
			assertTrue(popupShows("很抱歉，您的手机暂不支持固件升级"));
		} finally {
			// Put back even when an assertion fails.
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
		}
	}
}
