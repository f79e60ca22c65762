/*
 * Drives the account screens as a user would, under Robolectric: registration, login and member
 * login, guide-mode skip, auto-login, logout, password reset and change, and feedback, each
 * checked against the test `server` object. The `type` helpers fill an `EditText` found by id, and
 * `logIn` chains them with the login button and a wait. Tests share the `Account`, `HistDataModel`
 * and `BabyModel` singletons and the stored preferences. Server answers come back asynchronously,
 * so those checks go through `waitFor`. Checks the screens make locally show their toast or popup
 * at once, so those use a plain assertion.
 */
package com.teldenia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.ilmen.commonlib.utils.PreferencesUtils;
import com.ixlador.teldenia.R;
import com.teldenia.app.AppTest;
import com.teldenia.app.common.Global;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.HistDataModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import standin.Server;

public class AccountTest extends AppTest {
	/**
	 * An 11-digit number starting with 139, so it passes the phone check that refuses the 7-digit
	 * "1390000" below.
	 */
	static final String PHONE = "13912345678";

	/**
	 * Casts without checking, so an id that is not an `EditText` throws `ClassCastException`; the
	 * `View` form searches a fragment's own view.
	 */
	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/**
	 * Searches from the window's decor view, so any id anywhere on the screen can be reached.
	 */
	static void type(android.app.Activity screen, int id, String text) {
		type(screen.getWindow().getDecorView(), id, text);
	}

	/**
	 * Each call builds and resumes a fresh Login screen with `GUIDE_MODE` set; earlier instances
	 * stay as they were.
	 */
	Activity_Login guideLogin() {
		return Robolectric.buildActivity(Activity_Login.class,
				new Intent(app, Activity_Login.class).putExtra("GUIDE_MODE", true)).setup().get();
	}

	/** Logs in from the login screen as a user does; Main opens. */
	Activity_Main logIn(Activity_Login login, String phone, String password) {
		type(login, R.id.editText1, phone);
		type(login, R.id.editText2, password);
		login.findViewById(R.id.button1).performClick();
		// Polls the `Account` singleton, because the click only starts an asynchronous login.
		waitFor("the login", () -> Account.getInstance().isUserLogin());
		// Lets delayed work run after the login, so that Main has been started before `next` is
		// asked for it.
		idle(1500);
		return next(Activity_Main.class);
	}

	@Test
	public void registerChecksThePhoneAndTheCodeThenOpensTheBabyInfoInGuideMode() throws Exception {
		// This phone is already registered, so asking for a code for it must be refused.
		server.addUser("13900000000", "taken1");
		Activity_Login login = guideLogin();
		login.findViewById(R.id.textView1).performClick();
		Activity_Register register = next(Activity_Register.class);
		// `curFrag` is step one of registration; its view holds the phone field, the code field
		// and the send label.
		View s1 = register.curFrag.getView();

		// Seven digits are refused locally, so the toast is there as soon as the click returns.
		type(s1, R.id.editText1, "1390000");
		s1.findViewById(R.id.textView1).performClick();
		assertEquals("请输入正确的手机号码", toast());
		type(s1, R.id.editText1, "13900000000");
		s1.findViewById(R.id.textView1).performClick();
		// The refusal of a taken phone comes from the server, so the toast appears only later.
		waitFor("the taken phone's answer", () -> "此手机已被注册".equals(toast()));

		type(s1, R.id.editText1, PHONE);
		idle(1000);
		s1.findViewById(R.id.textView1).performClick();
		waitFor("the code", () -> "验证码已发送".equals(toast()));
		idle(1000);
		// The countdown label starts at 60 seconds and drops by one each second, so one idle
		// second reads 59.
		assertEquals("等待59秒", ((TextView) s1.findViewById(R.id.textView1)).getText().toString());
		String code = smsCode(PHONE);
		assertNotNull(code);

		// Chooses a code that always differs from the real one: "111111" if the real code is
		// "000000", otherwise "000000".
		type(s1, R.id.editText2, code.equals("000000") ? "111111" : "000000");
		s1.findViewById(R.id.button1).performClick();
		waitFor("the wrong code's answer", () -> "验证码错误".equals(toast()));
		type(s1, R.id.editText2, code);
		s1.findViewById(R.id.button1).performClick();
		// The switch to step two waits for the server to accept the code.
		waitFor("step 2", () -> register.curFrag instanceof Fragment_RegisterS2);
		idle(500);

		View s2 = register.curFrag.getView();
		type(s2, R.id.editText1, "abc12345");
		// Differs from the first password in its last digit, so the screen refuses it locally and
		// the toast can be asserted at once.
		type(s2, R.id.editText2, "abc12346");
		s2.findViewById(R.id.button1).performClick();
		assertEquals("两次输入的密码不一致", toast());
		type(s2, R.id.editText2, "abc12345");
		s2.findViewById(R.id.button1).performClick();
		// Finishing registration also logs the new account in.
		waitFor("the account", () -> Account.getInstance().isUserLogin());
		idle(100);

		// Takes the intent that the register screen started; guide mode is passed on to the baby
		// info screen.
		Intent babyInfo = shadowOf(register).getNextStartedActivity();
		assertEquals(Activity_BabyInfo.class.getName(), babyInfo.getComponent().getClassName());
		assertTrue(babyInfo.getBooleanExtra("GUIDE_MODE", false));
		// The server keeps the password exactly as it was typed in step two.
		assertEquals("abc12345", server.users.get(PHONE).password);
		assertEquals(PHONE, Account.getInstance().getRecordedAccount().cellphone);
	}

	@Test
	public void logInKeepsTheAccountAndTakesTheServersMonthsThenMainOpens() {
		Server.User user = server.addUser(PHONE, "secret1");
		user.baby.put("babyname", "小明");
		Calendar c = Calendar.getInstance();
		// Times go to the server in seconds, hence the division of milliseconds by 1000; the 42
		// comes back below as the month's "t".
		user.keepRecord(c.getTimeInMillis() / 1000, 365, 0, 42);

		Activity_Login login = guideLogin();
		type(login, R.id.editText1, PHONE);
		type(login, R.id.editText2, "wrong11");
		// the server answers late, after the form's slide has ended: it holds this lock while it answers
		synchronized (server) {
			login.findViewById(R.id.button1).performClick();
			idle(1100);
		}
		// The refusal can only arrive after the synchronized block has released the server.
		waitFor("the refusal", () -> "登陆失败，请检查账号和密码是否正确".equals(toast()));
		assertFalse(Account.getInstance().isUserLogin());

		// The same Login screen is used again for the right password.
		Activity_Main main = logIn(login, PHONE, "secret1");
		assertNotNull(main);
		// A normal login remembers the phone under this key; a member login uses a separate key.
		assertEquals(PHONE, PreferencesUtils.getString(app, "Activity_Login_Account"));
		assertEquals(PHONE, Account.getInstance().getRecordedAccount().cellphone);
		assertTrue(Account.getInstance().getRecordedAccount().available);
		int year = c.get(Calendar.YEAR);
		// `Calendar.MONTH` counts from zero, so January is 0 + 1 = 1, the month number
		// `getMonthData` is given.
		int month = c.get(Calendar.MONTH) + 1;
		assertEquals(42, HistDataModel.getInstance().getMonthData(year, month).optInt("t"));
		// The refused attempt is not counted; only the successful login is.
		assertEquals(1, user.loginTimes);
	}

	@Test
	public void mainSendsThePhonesPushClientIdToTheServer() {
		server.addUser(PHONE, "secret1");
		logIn(guideLogin(), PHONE, "secret1");
		waitFor("the push client id", () -> !server.pushTokens.isEmpty());
		// Finds the broadcast that handed the app its push client id; `get()` throws if no such
		// broadcast was sent.
		Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> PushManager.ACTION_CLIENT_ID.equals(i.getAction())).findFirst().get();
		assertEquals(handed.getStringExtra(PushManager.EXTRA_CLIENT_ID), server.pushTokens.get(0).get("tsclientid"));
		assertEquals("9774d56d682e549c", server.pushTokens.get(0).get("tsphoneuuid"));
	}

	@Test
	public void logInAsAnotherAccountFirstAsksToClearTheLocalData() {
		server.addUser(PHONE, "secret1");
		server.addUser("13700000000", "other11");
		// The first account's data is now the local data.
		logIn(guideLogin(), PHONE, "secret1");

		Activity_Login again = guideLogin();
		type(again, R.id.editText1, "13700000000");
		type(again, R.id.editText2, "other11");
		again.findViewById(R.id.button1).performClick();
		// A different phone stops at a confirmation popup, and the recorded account does not
		// change until the popup is confirmed.
		assertTrue(latestPopup().isShowing());
		assertFalse(Account.getInstance().getRecordedAccount().cellphone.equals("13700000000"));
		tapInPopup(R.id.widget_dialog_btn_positive);
		waitFor("the other account", () -> "13700000000".equals(Account.getInstance().getRecordedAccount().cellphone));
	}

	@Test
	public void guideModeSkipLeadsToMainOrToTheBabyInfoThatIsNotSetYet() {
		Activity_Login login = guideLogin();
		tapMenu(login, "跳过");
		tapInPopup(R.id.widget_dialog_btn_positive);
		// With no baby set yet, skipping leads to baby info with its back button hidden.
		assertTrue(next(Activity_BabyInfo.class).getIntent().getBooleanExtra("hideBack", false));

		// A nonzero `editTime` counts as a baby that is set, so the second skip goes straight to
		// Main.
		com.teldenia.app.model.BabyModel.getInstance().getBaby().editTime = 1;
		login = guideLogin();
		tapMenu(login, "跳过");
		tapInPopup(R.id.widget_dialog_btn_positive);
		next(Activity_Main.class);
	}

	@Test
	public void memberLogInUsesItsOwnAccountAndSettingsHidesChangePassword() {
		server.addMember(PHONE, "member1");
		Activity_Login login = guideLogin();
		login.findViewById(R.id.button2).performClick();
		Activity_Login_Xinmahui member = next(Activity_Login_Xinmahui.class);
		// `logIn` takes an `Activity_Login`, so the member screen is a subclass and the same
		// helper fills it.
		Activity_Main main = logIn(member, PHONE, "member1");
		assertEquals(Account.USER_TYPE_TELDENIA, Account.getInstance().getProfile().userType);
		assertEquals(PHONE, PreferencesUtils.getString(app, "Activity_Login_Xinmahui_Account"));
		main.switchFragment(Activity_Main.FRAGMENT_SETTINGS, null);
		idle(500);
		// For a member, `listitem9` of the settings page is hidden.
		assertEquals(View.GONE, main.fragmentActive.getView().findViewById(R.id.listitem9).getVisibility());
	}

	@Test
	public void aResumingScreenLogsInAgainAndARefusalMarksTheAccountUnusable() {
		Server.User user = server.addUser(PHONE, "secret1");
		// Written in the shape that the recorded account is read from: `cellphone`, `id` and
		// `available`.
		String recorded = "{\"cellphone\":\"" + PHONE + "\",\"id\":" + user.id + ",\"available\":true}";
		// on a fresh start, with no profile read yet, the server refuses this phone
		PreferencesUtils.putString(app, "ACCOUNT_LOGIN_ACCOUNT", recorded);
		Account.getInstance().autologin();
		// A refusal clears `available` on the recorded account.
		waitFor("the first refusal", () -> !Account.getInstance().getRecordedAccount().available);

		// Once the server's uuid matches this phone's, it accepts the login.
		user.phoneUuid = Global.getInstance().getUUID();
		Account.getInstance().getProfile().available = true;
		// Puts back the recorded account as it was before the refusal.
		PreferencesUtils.putString(app, "ACCOUNT_LOGIN_ACCOUNT", recorded);
		// Resuming any screen, here About, starts the auto-login.
		Robolectric.buildActivity(Activity_About.class).setup();
		waitFor("the auto-login", () -> Account.getInstance().isUserLogin());

		// A uuid from another phone makes the server refuse; the account becomes unusable and
		// stays logged out.
		user.phoneUuid = "another-phone";
		Account.getInstance().autologin();
		waitFor("the refusal", () -> !Account.getInstance().getRecordedAccount().available);
		assertFalse(Account.getInstance().isUserLogin());
	}

	@Test
	public void logOutClearsTheLoginClosesTheSessionAndOpensLogin() {
		Server.User user = server.addUser(PHONE, "secret1");
		Activity_Main main = logIn(guideLogin(), PHONE, "secret1");
		main.switchFragment(Activity_Main.FRAGMENT_SETTINGS, null);
		idle(500);
		View settings = main.fragmentActive.getView();
		// The settings page's `button1` carries its label in a nested `textView1`.
		assertEquals("退出登录", ((TextView) settings.findViewById(R.id.button1).findViewById(R.id.textView1)).getText().toString());
		settings.findViewById(R.id.button1).performClick();
		idle(100);
		assertFalse(Account.getInstance().isUserLogin());
		assertFalse(Account.getInstance().getRecordedAccount().available);
		assertEquals(Activity_Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Closing the session on the server happens asynchronously, so it is waited for last.
		waitFor("the session to close", () -> server.sessionsOf(user) == 0);
	}

	@Test
	public void resetThePasswordWithTheCodeSentToThePhone() throws Exception {
		server.addUser(PHONE, "old1234");
		Activity_Login login = guideLogin();
		login.findViewById(R.id.textView2).performClick();
		Activity_RetrivePwd retrieve = next(Activity_RetrivePwd.class);
		View s1 = retrieve.curFrag.getView();
		// A phone that was never registered is refused by the server.
		type(s1, R.id.editText1, "13100000000");
		s1.findViewById(R.id.textView1).performClick();
		waitFor("the unknown phone's answer", () -> "手机号未被注册".equals(toast()));
		idle(1000);
		type(s1, R.id.editText1, PHONE);
		s1.findViewById(R.id.textView1).performClick();
		waitFor("the code", () -> "验证码已发送".equals(toast()));
		// a send tapped while the countdown's last tick is still queued counts down once a second
		TextView send = (TextView) s1.findViewById(R.id.textView1);
		// Runs the 60-second countdown almost to its end; the wait then catches the label going
		// back to its start text.
		idle(59000);
		waitFor("the end of the countdown", () -> "获取验证码".equals(send.getText().toString()));
		send.performClick();
		waitFor("the countdown again", () -> "等待60秒".equals(send.getText().toString()));
		idle(1000);
		// One second after the new send the label reads 59, so the countdown still steps once a
		// second and not twice.
		assertEquals("等待59秒", send.getText().toString());
		// `smsCode` gives the code sent to this phone, and here it is the code from the second
		// send.
		type(s1, R.id.editText2, smsCode(PHONE));
		s1.findViewById(R.id.button1).performClick();
		waitFor("step 2", () -> retrieve.curFrag instanceof Fragment_RetrivePwdS2);
		idle(500);

		View s2 = retrieve.curFrag.getView();
		type(s2, R.id.editText1, "new1234");
		type(s2, R.id.editText2, "new1234");
		s2.findViewById(R.id.button1).performClick();
		waitFor("the new password", () -> "修改成功，请重新登录".equals(toast()));
		// A successful reset closes the reset screen.
		assertTrue(retrieve.isFinishing());
		assertEquals("new1234", server.users.get(PHONE).password);
	}

	@Test
	public void changeThePasswordClosesMainAndOpensLogin() {
		server.addUser(PHONE, "secret1");
		Activity_Main main = logIn(guideLogin(), PHONE, "secret1");
		Activity_Changepwd change = Robolectric.buildActivity(Activity_Changepwd.class).setup().get();
		// The two new fields agree, so only the old password decides the refusal.
		type(change, R.id.editText1, "wrong11");
		type(change, R.id.editText2, "better1");
		type(change, R.id.editText4, "better1");
		change.findViewById(R.id.button1).performClick();
		waitFor("the refusal", () -> "修改密码失败".equals(toast()));

		// Only the old password is typed again; both new fields still hold "better1".
		type(change, R.id.editText1, "secret1");
		change.findViewById(R.id.button1).performClick();
		waitFor("the change", () -> "修改成功，请重新登陆".equals(toast()));
		assertEquals("better1", server.users.get(PHONE).password);
		assertTrue(change.isFinishing());
		// Main closes as well, so no logged-in Main remains behind the Login screen.
		assertTrue(main.isFinishing());
		assertEquals(Activity_Login.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneIsNot() {
		// Feedback is sent without logging in.
		Activity_Feedback feedback = Robolectric.buildActivity(Activity_Feedback.class).setup().get();
		tapMenu(feedback, "提交");
		// An empty form is refused locally with a popup, so the check needs no wait.
		assertTrue(popupShows("请填写您的意见"));
		type(feedback, R.id.editText1, "很好用");
		tapMenu(feedback, "提交");
		waitFor("the answer", () -> popupShows("提交成功，感谢您的支持"));
		// The server keeps each feedback text in the order it arrived.
		assertEquals("很好用", server.feedback.get(0));
	}
}
