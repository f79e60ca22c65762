/*
 * Follows the app from its splash screen through four paths: the three-page guide of a first run,
 * the refusal on a phone without Bluetooth LE, the automatic login of a later run into
 * Activity_Main, and the main screen after being recreated. Tests build Activity_Splash, then read
 * the next started intent, the stored preferences and whether the splash is finishing. A later run
 * is arranged by storing the first-enter flag and an account record in preferences before the
 * splash is built.
 */
package com.teldenia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ilmen.commonlib.utils.PreferencesUtils;
import com.ixlador.teldenia.R;
import com.teldenia.app.AppTest;
import com.teldenia.app.common.Global;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.widget.CommonViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Server;

public class StartTest extends AppTest {

	@Test
	public void aFirstRunGoesThroughTheGuideToLogin() {
		Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
		CommonViewPager pager = splash.findViewById(R.id.viewPager1);
		LinearLayout dots = splash.findViewById(R.id.linearLayout1);
		assertEquals(3, pager.getPageCount());
		// The dot row has one dot per guide page.
		assertEquals(3, dots.getChildCount());
		assertEquals("温度监测", ((TextView) pager.getPage(0).findViewById(R.id.textView1)).getText().toString());
		View start = pager.getPage(2).findViewById(R.id.textView0);
		// The start button on the last page stays fully transparent until the user settles on that
		// page.
		assertEquals(0f, start.getAlpha(), 0f);

		idle(100);
		// the user swipes to the last page and lets go there
		pager.setCurrentItem(2, false);
		// A zero-length fake drag gives the pager a drag that ends where it stands, on page 2.
		pager.beginFakeDrag();
		pager.fakeDragBy(0f);
		pager.endFakeDrag();
		// The fade-in takes time, so the alpha is checked a second later.
		idle(1000);
		assertEquals(1f, start.getAlpha(), 0f);
		start.performClick();

		// The guide ends at Activity_Login in guide mode and records that the first run is over.
		Intent login = shadowOf(splash).getNextStartedActivity();
		assertEquals(Activity_Login.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("GUIDE_MODE", false));
		assertTrue(PreferencesUtils.getBoolean(splash, "KEY_APP_NOT_FIRST_ENTER_FLAG"));
		// The splash finishes only after a delay.
		idle(400);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withoutBluetoothLeTheGuideClosesTheApp() {
		// With the Bluetooth LE feature off, the start button shows a dialog instead of opening
		// login; confirming it closes the splash and starts nothing.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
		CommonViewPager pager = splash.findViewById(R.id.viewPager1);
		// The button takes the click even at zero alpha, so the test doesn't swipe to it first.
		pager.getPage(2).findViewById(R.id.textView0).performClick();
		PopupWindow dialog = latestPopup();
		assertTrue(dialog.isShowing());
		dialog.getContentView().findViewById(R.id.widget_dialog_btn_positive).performClick();
		assertTrue(splash.isFinishing());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aLaterRunWithARecordedAccountReachesMainWhoseNavigatorSwitchesTabs() {
		Server.User user = server.addUser("13800000001", "secret");
		// The server user gets this device's UUID from Global, the same phone the recorded account
		// below logs in from.
		user.phoneUuid = Global.getInstance().getUUID();
		// another phone renamed the baby on the server
		for (String[] f : new String[][] { { "babyname", "小红" }, { "babygender", "1" }, { "babybirth", "1700000000" },
				{ "babyheight", "70" }, { "babyweight", "9" }, { "babyedittime", "1700000100" } }) {
			// The check after login shows that the app took the server's baby name, 小红.
			user.baby.put(f[0], f[1]);
		}
		PreferencesUtils.putBoolean(app, "KEY_APP_NOT_FIRST_ENTER_FLAG", true);
		// The recorded account is JSON with the phone, the server's id for the user and available
		// set to true.
		PreferencesUtils.putString(app, "ACCOUNT_LOGIN_ACCOUNT",
				"{\"cellphone\":\"13800000001\",\"id\":" + user.id + ",\"available\":true}");
		Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
		// A recorded account shows section1 while the splash waits.
		assertEquals(View.VISIBLE, splash.findViewById(R.id.section1).getVisibility());
		// Nothing has started at 1900 ms; only after 200 ms more does the automatic login go
		// through.
		idle(1900);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		idle(200);
		waitFor("the auto-login", () -> Account.getInstance().isUserLogin());

		Activity_Main main = next(Activity_Main.class);
		idle(300);
		// The name from the server replaced the local baby's.
		assertEquals("小红", BabyModel.getInstance().getBaby().name);
		assertTrue(main.fragmentActive instanceof Fragment_Health);
		// no bracelet is bound: the health tab shows its bind entry
		assertEquals(View.VISIBLE, main.fragmentActive.getView().findViewById(R.id.frameLayout2).getVisibility());
		// The navigator's button2 opens Community, button3 Settings and button1 returns to Health,
		// and each switch is given 500 ms.
		navigator(main).findViewById(R.id.button2).performClick();
		idle(500);
		assertTrue(main.fragmentActive instanceof Fragment_Community);
		navigator(main).findViewById(R.id.button3).performClick();
		idle(500);
		assertTrue(main.fragmentActive instanceof Fragment_Settings);
		navigator(main).findViewById(R.id.button1).performClick();
		idle(500);
		assertTrue(main.fragmentActive instanceof Fragment_Health);
	}

	@Test
	public void mainMadeAnewAfterATurnShowsOneTab() {
		org.robolectric.android.controller.ActivityController<Activity_Main> main = Robolectric.buildActivity(Activity_Main.class).setup();
		idle(500);
		// Recreating the activity, as a rotation does, must not leave a second fragment in the
		// container.
		main.recreate();
		idle(500);
		assertEquals(1, ((ViewGroup) main.get().findViewById(R.id.fragment1)).getChildCount());
		assertTrue(main.get().fragmentActive instanceof Fragment_Health);
	}

	/** The MainNavigator at the bottom of the tab that shows. */
	static View navigator(Activity_Main main) {
		// The navigator is added last to the tab's topOverlay, so it is the last child there.
		ViewGroup overlay = main.fragmentActive.getView().findViewById(R.id.topOverlay);
		return overlay.getChildAt(overlay.getChildCount() - 1);
	}
}
