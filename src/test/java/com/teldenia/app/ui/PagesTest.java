/*
 * Exercises the app's simpler screens: about, help and user guide, the parenting articles, the
 * community links, customer-service chat, sharing and the debug screen. Web pages are checked by
 * the last URL their WebView loaded, started screens by the intent the shadowed activity recorded,
 * and popups through the AppTest helpers. logIn registers the account on the server before logging
 * in. noNetwork removes the active network, so the next network action shows the
 * check-your-network toast; the community test calls logIn before it.
 */
package com.teldenia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ilmen.commonlib.utils.LogUtils;
import com.ilmen.commonlib.utils.PreferencesUtils;
import com.ixlador.teldenia.R;
import com.teldenia.app.AppTest;
import com.teldenia.app.common.Global;
import com.teldenia.app.model.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.sharesdk.framework.Platform;
import io.rong.imkit.RCloudContext;

public class PagesTest extends AppTest {
	static final String PHONE = "13912345678";

	static String loaded(android.app.Activity screen) {
		// The last URL handed to the screen's webView1, as the shadow records it.
		return shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	Activity_Main main() {
		// Builds Activity_Main and lets its start-up work run for 100 ms.
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		idle(100);
		return main;
	}

	void logIn() {
		// The user must exist on the server before the login call, and waitFor covers the
		// asynchronous answer.
		server.addUser(PHONE, "secret1");
		Account.getInstance().login(PHONE, "secret1", 0);
		waitFor("the login", () -> Account.getInstance().isUserLogin());
	}

	void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes connectivity checks see none, so network actions end in the
		// 请检查您的网络 toast.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void aboutOpensTheIntroductionTheUpdateCheckAndTheAgreement() {
		Activity_About about = Robolectric.buildActivity(Activity_About.class).setup().get();
		about.findViewById(R.id.listitem1).performClick();
		Activity_Introduction intro = next(Activity_Introduction.class);
		assertEquals("file:///android_asset/article_introduction.html", loaded(intro));
		about.findViewById(R.id.listitem3).performClick();
		Activity_Agreement agreement = next(Activity_Agreement.class);
		assertEquals("file:///android_asset/article_agreement.html", loaded(agreement));

		// listitem2 checks for an app update; with the server's default version it reports already
		// being newest.
		about.findViewById(R.id.listitem2).performClick();
		waitFor("no newer version", () -> popupShows("已是最新版本"));
		// With version code 2 and a name and notes on the server, the next check shows an
		// AlertDialog built from them.
		server.appVersionCode = 2;
		server.appVersionName = "1.1";
		server.appNotes = "修复了已知问题";
		about.findViewById(R.id.listitem2).performClick();
		waitFor("the newer version", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", shadowOf(update).getTitle().toString());
		assertEquals("修复了已知问题", shadowOf(update).getMessage().toString());
		// Without a network the check stops at once, so the toast is read without waiting.
		noNetwork();
		about.findViewById(R.id.listitem2).performClick();
		assertEquals("请检查您的网络", toast());
	}

	@Test
	public void mainsStartRunsTheUpdateCheckQuietly() {
		// The first start, against the server's default version, shows no dialog even after a
		// second.
		main();
		idle(1000);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		server.appVersionCode = 3;
		server.appVersionName = "1.2";
		// After the version is raised, a fresh Main shows the update dialog without any click.
		main();
		waitFor("the newer version", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void helpAndTheUserGuideShowTheirPages() {
		Activity_Help help = Robolectric.buildActivity(Activity_Help.class).setup().get();
		assertEquals("file:///android_asset/article_help.html", loaded(help));

		// After bind, a new Main opens the user guide by itself and clears SHOW_USERGUIDE, whose
		// default is true.
		bind();
		Activity_Main main = main();
		Activity_UserGuide guide = next(Activity_UserGuide.class);
		assertFalse(PreferencesUtils.getBoolean(app, "SHOW_USERGUIDE", true));
		ImageView picture = guide.findViewById(R.id.imageView1);
		assertEquals(R.drawable.guide_tongbu, shadowOf(picture.getDrawable()).getCreatedFromResId());
		// button2 goes forward one picture and button1 goes back; two steps back from the second
		// picture stop at the first, guide_tongbu.
		guide.findViewById(R.id.button2).performClick();
		assertEquals(R.drawable.guide_tiwen, shadowOf(picture.getDrawable()).getCreatedFromResId());
		guide.findViewById(R.id.button1).performClick();
		guide.findViewById(R.id.button1).performClick();
		assertEquals(R.drawable.guide_tongbu, shadowOf(picture.getDrawable()).getCreatedFromResId());
		// button3 closes only the guide, and Main stays open.
		guide.findViewById(R.id.button3).performClick();
		assertTrue(guide.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void theParentingArticlesOpenWithTheirTitles() {
		Activity_Yuerbaodian articles = Robolectric.buildActivity(Activity_Yuerbaodian.class).setup().get();
		// the item's label is the title of the page that it opens
		assertNotNull(find(articles.findViewById(R.id.listitem5), "喂养表（辅食）"));
		// The article's address travels as the url extra; the check below waits 300 ms before
		// reading what the page loaded.
		articles.findViewById(R.id.listitem5).performClick();
		Activity_WebView page = next(Activity_WebView.class);
		assertEquals("file:///android_asset/yuer_html/yuer5.html", page.getIntent().getStringExtra("url"));
		assertNotNull(find(page.findViewById(R.id.widget_actionbar), "喂养表（辅食）"));
		idle(300);
		assertEquals("file:///android_asset/yuer_html/yuer5.html", loaded(page));
	}

	@Test
	public void theCommunitysWebPagesCarryThePhoneAndTheDaysAuthkeyOrAskToLogIn() throws Exception {
		Activity_Main main = main();
		// With nobody logged in, listitem6 asks for login first, and the positive button starts
		// Activity_Login.
		main.switchFragment(Activity_Main.FRAGMENT_COMMUNITY, null);
		idle(500);
		View community = main.fragmentActive.getView();
		community.findViewById(R.id.listitem6).performClick();
		assertTrue(popupShows("使用该功能需登录，是否登录？"));
		tapInPopup(R.id.widget_dialog_btn_positive);
		assertEquals(Activity_Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		logIn();
		community.findViewById(R.id.listitem2).performClick();
		Intent member = shadowOf(main).getNextStartedActivity();
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The authkey is the MD5 of today's date as yyyyMMdd followed by a fixed salt, written as
		// 32 lowercase hex digits; %032x restores leading zeros that BigInteger drops, so a digest
		// starting with 0x0f still gives 32 characters.
		String authkey = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest((day + "YOUR_AUTH_SALT").getBytes("UTF-8"))));
		assertEquals("https://app.vendor.example/index.php/Wap/Member/index.shtml?telphone=" + PHONE + "&authkey=" + authkey,
				member.getStringExtra("url"));
		assertEquals("会员专享", member.getStringExtra("title"));
		Activity_WebView page = Robolectric.buildActivity(Activity_WebView.class, member).setup().get();
		WebView web = page.findViewById(R.id.webView1);
		// Finishing the page load by hand triggers the popup that the member page shows.
		shadowOf(web).getWebViewClient().onPageFinished(web, member.getStringExtra("url"));
		assertTrue(popupShows("购买示例奶粉赢积分\n累计妈妈的每一“分”爱"));

		noNetwork();
		// listitem3 needs the network and ends in the toast when there is none.
		community.findViewById(R.id.listitem3).performClick();
		assertEquals("请检查您的网络", toast());
	}

	@Test
	public void customerServiceConnectsWithTheTokenAndOpensTheChat() {
		Activity_Main main = main();
		main.switchFragment(Activity_Main.FRAGMENT_COMMUNITY, null);
		idle(500);
		logIn();
		// listitem4 connects with the profile's token before opening the chat, and the idle lets
		// that finish.
		main.fragmentActive.getView().findViewById(R.id.listitem4).performClick();
		idle(100);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("示例客服", chat.getStringExtra("title"));
		String token = Account.getInstance().getProfile().rongyunToken;
		// The chat library's user cache, keyed by the token, holds the logged-in phone as the
		// name.
		assertEquals(PHONE, RCloudContext.getInstance().getUserInfoCache().get(token).name);
		ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
		assertNotNull(find(conversation.findViewById(R.id.widget_actionbar), "在线客服"));
		// Only checks that the conversation list screen can be built.
		Robolectric.buildActivity(ConversationListActivity.class).setup();

		// an account without a token: nothing opens
		Global.getInstance().imkitConnected = false;
		Account.getInstance().getProfile().rongyunToken = "";
		main.fragmentActive.getView().findViewById(R.id.listitem4).performClick();
		idle(100);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void shareSavesTheScreenSharesItAndDeletesTheJpeg() {
		// Platform.SHARED is a static list, so it is emptied first to make the count start at
		// zero.
		Platform.SHARED.clear();
		bind();
		// Turning the guide off keeps Main, after bind, from opening the user guide over itself.
		PreferencesUtils.putBoolean(app, "SHOW_USERGUIDE", false);
		Activity_Main main = main();
		android.view.ViewGroup right = main.findViewById(R.id.widget_actionbar_right_container);
		// The first item on the right of the action bar opens the share popup, and button2 in it
		// shares the screen.
		right.getChildAt(0).performClick();
		idle(300);
		assertTrue(latestPopup().isShowing());
		tapInPopup(R.id.button2);
		idle(100);
		assertEquals(1, Platform.SHARED.size());
		Platform.ShareParams shared = Platform.SHARED.get(0);
		assertEquals("Wechat", shared.platform);
		assertEquals("示例手环", shared.title);
		assertTrue(shared.imagePath.endsWith(".jpg"));
		// The jpeg written for the share is already deleted once the share returns.
		assertFalse(new File(shared.imagePath).exists());

		right.getChildAt(0).performClick();
		idle(300);
		// button1 closes the popup without sharing, so the count stays at one.
		tapInPopup(R.id.button1);
		assertFalse(latestPopup().isShowing());
		assertEquals(1, Platform.SHARED.size());
	}

	@Test
	public void theDebugScreenShowsATagsLinesAndRunsItsCommands() {
		// Two tags are logged so the viewer has a choice, and only the chosen tag's lines should
		// show.
		LogUtils.getInstance().log("Data", "first line");
		LogUtils.getInstance().log("Other", "other line");
		Activity_Debug debug = Robolectric.buildActivity(Activity_Debug.class).setup().get();
		tapMenu(debug, "查看");
		android.view.ViewGroup content = latestPopup().getContentView().findViewById(R.id.widget_dialog_content);
		ListView tags = (ListView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
		// The list shows getTags in order, so the position of Other is its index there.
		int other = java.util.Arrays.asList(LogUtils.getInstance().getTags()).indexOf("Other");
		tags.performItemClick(null, other, other);
		tapInPopup(R.id.widget_dialog_btn_positive);
		TextView shown = debug.findViewById(R.id.textView1);
		assertEquals("other line\n", shown.getText().toString());

		tapMenu(debug, "命令");
		((android.widget.EditText) latestPopup().getContentView().findViewById(R.id.widget_dialog_textinput)).setText("clear");
		tapInPopup(R.id.widget_dialog_btn_positive);
		assertEquals("", LogUtils.getInstance().flush("Other"));
		tapMenu(debug, "命令");
		((android.widget.EditText) latestPopup().getContentView().findViewById(R.id.widget_dialog_textinput)).setText("fake data on");
		tapInPopup(R.id.widget_dialog_btn_positive);
		// fake data on and fake data off set and reset the static HistDataModel.FAKE_DATA.
		assertTrue(com.teldenia.app.model.HistDataModel.FAKE_DATA);
		tapMenu(debug, "命令");
		((android.widget.EditText) latestPopup().getContentView().findViewById(R.id.widget_dialog_textinput)).setText("fake data off");
		tapInPopup(R.id.widget_dialog_btn_positive);
		assertFalse(com.teldenia.app.model.HistDataModel.FAKE_DATA);
	}
}
