/*
 * Tests the baby profile from end to end: editing it through dialogs, picking or shooting a
 * picture that is cropped, uploaded, cached and shown round, fetching a picture from the server
 * into a disk cache, choosing between the local and the server profile after login, and sending
 * the profile to the bracelet. Edits live in the `BabyModel` singleton; saving sends them to the
 * test `server`, whose `baby` map holds the stored fields as strings. `MediaProvider` answers the
 * call the camera intent makes, so a test can write the camera's picture to the path that was
 * asked for.
 */
package com.teldenia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlador.teldenia.R;
import com.teldenia.app.AppTest;
import com.teldenia.app.ble.app.TeldeniaBraceletService;
import com.teldenia.app.bean.Baby;
import com.teldenia.app.common.BitmapCache;
import com.teldenia.app.common.ImageLoadHelper;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.BabyModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import standin.Server;

/**
 * Native graphics give bitmaps real pixels, so the crop sizes, the compression and the `getPixel`
 * checks work.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BabyInfoTest extends AppTest {
	static final String PHONE = "13912345678";

	/**
	 * Logs in through `Account` directly, without any screen, and returns the server's user so its
	 * stored fields can be read.
	 */
	Server.User logIn() {
		Server.User user = server.addUser(PHONE, "secret1");
		Account.getInstance().login(PHONE, "secret1", 0);
		waitFor("the login", () -> Account.getInstance().isUserLogin());
		return user;
	}

	/**
	 * Fills the text field of the newest dialog and confirms it.
	 */
	static void answerInput(String text) {
		((EditText) latestPopup().getContentView().findViewById(R.id.widget_dialog_textinput)).setText(text);
		tapInPopup(R.id.widget_dialog_btn_positive);
	}

	/**
	 * Reads the value shown in `textView2` of one list item.
	 */
	static String value(Activity a, int item) {
		return ((TextView) a.findViewById(item).findViewById(R.id.textView2)).getText().toString();
	}

	@Test
	public void editTheProfileThroughItsDialogsAndKeepItOnTheServer() {
		Server.User user = logIn();
		Activity_BabyInfo info = Robolectric.buildActivity(Activity_BabyInfo.class,
				new Intent(app, Activity_BabyInfo.class).putExtra("GUIDE_MODE", true)).setup().get();
		// A name that was never set shows this placeholder.
		assertEquals("请设置", value(info, R.id.listitem1));

		info.findViewById(R.id.listitem1).performClick();
		answerInput("小明");
		info.findViewById(R.id.listitem3).performClick();
		// An empty answer leaves the weight at the 20Kg it already shows.
		answerInput("");
		assertEquals("20Kg", value(info, R.id.listitem3));
		info.findViewById(R.id.listitem3).performClick();
		answerInput("12");
		info.findViewById(R.id.listitem4).performClick();
		answerInput("86");
		((ToggleButton) info.findViewById(R.id.listitem5).findViewById(R.id.toggleButton1)).performClick();
		// One toggle switches the gender to girl, which the server later stores as "1".
		assertEquals("女孩", value(info, R.id.listitem5));

		info.findViewById(R.id.listitem2).performClick();
		// The date picker is the first child of the dialog's content.
		DatePicker picker = (DatePicker) ((android.view.ViewGroup) latestPopup().getContentView()
				.findViewById(R.id.widget_dialog_content)).getChildAt(0);
		// The first of January next year is in the future, so the date is refused with a popup.
		picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
		tapInPopup(R.id.widget_dialog_btn_positive);
		assertTrue(popupShows("出生日期不能大于今天\n请重新设置"));
		info.findViewById(R.id.listitem2).performClick();
		picker = (DatePicker) ((android.view.ViewGroup) latestPopup().getContentView()
				.findViewById(R.id.widget_dialog_content)).getChildAt(0);
		// `DatePicker` months count from zero, so 2 is March, shown as 2024-03-05.
		picker.updateDate(2024, 2, 5);
		tapInPopup(R.id.widget_dialog_btn_positive);
		assertEquals("2024-03-05", value(info, R.id.listitem2));
		// The refused date left the earlier answers as they were.
		assertEquals("小明", value(info, R.id.listitem1));
		assertEquals("12Kg", value(info, R.id.listitem3));
		assertEquals("86cm", value(info, R.id.listitem4));

		((TextView) info.findViewById(R.id.button1)).performClick();
		// In guide mode, saving goes on to the scan screen and still carries `GUIDE_MODE`.
		Intent scan = shadowOf(info).getNextStartedActivity();
		assertEquals(Activity_ScanDevice.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getBooleanExtra("GUIDE_MODE", false));
		// The profile reaches the server asynchronously.
		waitFor("the server", () -> "小明".equals(user.baby.get("babyname")));
		assertEquals("1", user.baby.get("babygender"));
		assertEquals("12", user.baby.get("babyweight"));
		assertEquals("86", user.baby.get("babyheight"));
		Calendar birth = Calendar.getInstance();
		// The server keeps the birth date in seconds, so it is multiplied by 1000 for `Calendar`.
		birth.setTimeInMillis(Long.parseLong(user.baby.get("babybirth")) * 1000);
		assertEquals(2024, birth.get(Calendar.YEAR));
		assertEquals("小明", BabyModel.getInstance().getBaby().name);
	}

	@Test
	public void aPictureFromTheGalleryIsCroppedSentKeptAndShownRound() throws Exception {
		Server.User user = logIn();
		File photo = new File(app.getCacheDir(), "photo.png");
		// A wide 600 by 400 picture; the crop below makes a 300 by 300 square of it.
		Bitmap wide = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.rgb(200, 40, 40));
		FileOutputStream out = new FileOutputStream(photo);
		wide.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Activity_BabyInfo info = Robolectric.buildActivity(Activity_BabyInfo.class).setup().get();
		// Tapping the picture opens a chooser popup: `button2` picks from the gallery and
		// `button1` uses the camera.
		info.findViewById(R.id.section1).findViewById(R.id.imageView1).performClick();
		tapInPopup(R.id.button2);
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Answers the gallery request with the file's uri, as the gallery would.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		Bitmap picked = BabyModel.getInstance().getBaby().picToUpload;
		assertEquals(300, picked.getWidth());
		assertEquals(300, picked.getHeight());
		ImageView shown = info.findViewById(R.id.imageView1);
		Bitmap round = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
		// The round picture's corner is transparent, while its centre keeps the red.
		assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
		assertEquals(Color.rgb(200, 40, 40), round.getPixel(150, 150));

		// the camera's picture, which it writes where the helper asked, is cropped the same way; the
		// phone's media provider hands the camera that file
		android.content.pm.ProviderInfo media = new android.content.pm.ProviderInfo();
		// With the authority "media", the app's call on that authority reaches this provider.
		media.authority = "media";
		Robolectric.buildContentProvider(MediaProvider.class).create(media);
		info.findViewById(R.id.section1).findViewById(R.id.imageView1).performClick();
		tapInPopup(R.id.button1);
		Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// `scanned` holds the path the app passed in its call, which is where the camera is
		// expected to write.
		Uri target = Uri.fromFile(new File(MediaProvider.scanned));
		// A tall 200 by 260 picture is cropped to a 200 by 200 square.
		Bitmap tall = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888);
		tall.eraseColor(Color.rgb(40, 200, 40));
		out = new FileOutputStream(new File(target.getPath()));
		tall.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The camera returns no data; the app reads the file it asked for.
		shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(200, BabyModel.getInstance().getBaby().picToUpload.getWidth());
		assertEquals(200, BabyModel.getInstance().getBaby().picToUpload.getHeight());

		((TextView) info.findViewById(R.id.button1)).performClick();
		// Saving puts the picture in the cache under "cached_baby_pic" before the upload ends.
		assertNotNull(ImageLoadHelper.getInstance().getCache().getBitmap("cached_baby_pic"));
		// Once uploaded, the stored value is a server path starting with "/", and the local `pic`
		// then takes that same path.
		waitFor("the picture on the server", () -> user.baby.get("babypic").startsWith("/"));
		waitFor("the picture's path", () -> user.baby.get("babypic").equals(BabyModel.getInstance().getBaby().pic));
		assertNotNull(server.pictures.get(user.baby.get("babypic")));

		// a new picture that can't reach the server leaves the profile the one it has there
		String kept = BabyModel.getInstance().getBaby().pic;
		// Points the app at port 1 on the local host, where the edit cannot connect.
		System.setProperty("app.server", "http://127.0.0.1:1");
		int[] answer = { 0 };
		// Records the message code so that the test can wait for the failure.
		BabyModel.getInstance().bindHandler(new android.os.Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				answer[0] = msg.what;
			}
		});
		BabyModel.getInstance().getBaby().picToUpload = tall;
		BabyModel.getInstance().edit();
		waitFor("the failed edit", () -> answer[0] == BabyModel.MSG_EDIT_BABY_FAIL);
		assertEquals(kept, BabyModel.getInstance().getBaby().pic);
		// The stored `BABY_INFO` preference still holds the kept path.
		assertTrue(com.ilmen.commonlib.utils.PreferencesUtils.getString(app, "BABY_INFO").contains(kept));
	}

	/** The phone's media provider, as far as the camera's intent asks it: a file's content uri. */
	public static class MediaProvider extends android.content.ContentProvider {
		/**
		 * Static because the provider instance is created by Robolectric; the test reads the path
		 * through the class.
		 */
		static String scanned;

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			scanned = arg;
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void aServerPictureIsFetchedCachedAndOutlivesARestart() throws Exception {
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.rgb(10, 120, 200));
		java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.JPEG, 100, jpg);
		// A 40 by 40 JPEG kept on the server under the path that the profile names.
		server.pictures.put("/Uploads/baby/7.jpg", jpg.toByteArray());
		BabyModel.getInstance().getBaby().pic = "/Uploads/baby/7.jpg";
		// The full image url is the key the cache uses.
		String url = com.teldenia.app.common.Config.getImageUrl("/Uploads/baby/7.jpg");

		Activity_BabyInfo info = Robolectric.buildActivity(Activity_BabyInfo.class).setup().get();
		waitFor("the picture", () -> ImageLoadHelper.getInstance().getCache().getBitmap(url) != null);
		ImageView shown = info.findViewById(R.id.imageView1);
		waitFor("the round picture", () -> shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 40);
		// Pausing a second screen comes before the new cache reads the disk.
		Robolectric.buildActivity(Activity_BabyInfo.class).setup().pause();

		// a new process' cache reads what the last one flushed
		BitmapCache afterRestart = new BitmapCache(app);
		assertEquals(40, afterRestart.getBitmap(url).getWidth());
	}

	@Test
	public void afterLoginMainAsksWhichBabyToKeepWhereTheServersDiffers() {
		Server.User user = server.addUser(PHONE, "secret1");
		user.baby.put("babyname", "服务器宝宝");
		user.baby.put("babygender", "1");
		user.baby.put("babybirth", "1700000000");
		user.baby.put("babyheight", "70");
		user.baby.put("babyweight", "9");
		// The server's edit time is 100 seconds earlier than the local one set below; the two
		// profiles differ, so Main asks.
		user.baby.put("babyedittime", "1700000100");
		user.baby.put("babypic", "");
		Baby local = BabyModel.getInstance().getBaby();
		local.name = "本地宝宝";
		local.editTime = 1700000200;
		// The local profile is saved before the login, so both versions exist.
		BabyModel.getInstance().saveBabyLocal();

		Account.getInstance().login(PHONE, "secret1", 0);
		waitFor("the login", () -> Account.getInstance().isUserLogin());
		// Both flags are set before each Main is built, so that its start compares the profiles
		// and shows the dialog.
		Activity_Main.checkBabyInfo = true;
		Activity_Main.checkBabyInfoAndShowDialog = true;
		Robolectric.buildActivity(Activity_Main.class).setup();
		idle(300);
		tapInPopup(R.id.widget_dialog_btn_negative); // 本地
		// Keeping the local baby sends it to the server.
		waitFor("the local baby on the server", () -> "本地宝宝".equals(user.baby.get("babyname")));

		Activity_Main.checkBabyInfo = true;
		Activity_Main.checkBabyInfoAndShowDialog = true;
		Robolectric.buildActivity(Activity_Main.class).setup();
		idle(300);
		tapInPopup(R.id.widget_dialog_btn_positive); // 服务器
		// Taking the server's profile replaces the local one at once.
		assertEquals("服务器宝宝", BabyModel.getInstance().getBaby().name);
		assertEquals(1, BabyModel.getInstance().getBaby().gender);
	}

	@Test
	public void theProfileGoesToTheBraceletAtTheNextSync() {
		Baby baby = BabyModel.getInstance().getBaby();
		baby.height = 80;
		baby.weight = 11;
		baby.gender = Baby.GENDER_FEMALE;
		// Born 800 days ago, which the bracelet receives as age 2.
		baby.birth = System.currentTimeMillis() - 800L * 24 * 3600 * 1000;
		// Bound directly, without Main, so the sync is requested by hand.
		TeldeniaBraceletService service = bindBraceletService();
		// A one-element array, so the anonymous listener can set it.
		final boolean[] done = new boolean[1];
		service.requestDataSync(new com.ixlador.braceletsdk.ble.core.BLETask.OnTaskEventListener() {
			@Override
			public void onSuccess(com.ixlador.braceletsdk.ble.core.BLEParam param) {
				done[0] = true;
			}

			@Override
			public void onError() {
			}
		});
		waitFor("the sync", () -> done[0]);
		assertEquals(80, bracelet.profile.param_height);
		assertEquals(11, bracelet.profile.param_weight);
		assertEquals(Baby.GENDER_FEMALE, bracelet.profile.param_gender);
		assertEquals(2, bracelet.profile.param_age);
		assertEquals(33, bracelet.profile.param_steplen);
	}
}
