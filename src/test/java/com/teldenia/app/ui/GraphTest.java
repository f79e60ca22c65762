/*
 * Checks the temperature, sleep, ultraviolet and sport graph screens against three records kept 20
 * minutes apart at the start of today. Each screen draws in a WebView. The test finishes the page
 * load by hand, runs the JSInterface callback as the page would, and reads back the last
 * javascript:drawGraph(...) URL, whose array and bounds carry the series; the side items show
 * totals or extremes. today is set by keepRecords and read by record, so keepRecords must run
 * before any record is built.
 */
package com.teldenia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ilmen.commonlib.utils.PreferencesUtils;
import com.ixlador.teldenia.R;
import com.teldenia.app.AppTest;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.HistDataModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import standin.Server;

public class GraphTest extends AppTest {
	/**
	 * Start of the current day in seconds, the unit record times use.
	 */
	long today;

	/**
	 * Builds a record offset seconds from the start of today; temperature is in tenths of a
	 * degree, so 365 draws as 36.5.
	 */
	HistData record(long offset, int temperature, int uv, int sleep, int steps, int calorie) {
		HistData d = new HistData();
		d.setDatausertime(today + offset);
		d.setDatatemperature(temperature);
		d.setDatautral(uv);
		d.setDatasleep(sleep);
		d.setDatastep(steps);
		d.setDatacalorie(calorie);
		d.setDataflag(0);
		return d;
	}

	/** Opens the screen, lets its page load and answer as a browser would; returns the call that reached the page. */
	String open(Activity_GraphBase screen) {
		WebView page = screen.findViewById(R.id.webView1);
		// Robolectric never finishes the load itself, so onPageFinished is called by hand with the
		// URL the screen loaded.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		idle(100);
		// Taken after the page has finished and before the JSInterface callback runs, so it is the
		// call the finished page received.
		String call = shadowOf(page).getLastLoadedUrl();
		((Runnable) shadowOf(page).getJavascriptInterface("JSInterface")).run();
		idle(100);
		assertEquals(View.VISIBLE, page.getVisibility());
		return call;
	}

	static String item(android.app.Activity screen, int item) {
		// The value of a summary item sits in its textView2 child.
		return ((TextView) screen.findViewById(item).findViewById(R.id.textView2)).getText().toString();
	}

	void keepRecords() {
		// The day start comes in milliseconds; dividing by 1000 gives the seconds that record
		// times and offsets use.
		today = HistDataModel.getInstance().getStartTimeADay(new Date()) / 1000;
		HistDataModel.getInstance().add(record(0, 360, 2, 1, 100, 5));
		HistDataModel.getInstance().add(record(1200, 365, 6, 100, 200, 7));
		HistDataModel.getInstance().add(record(2400, 370, 11, 255, 300, 9));
	}

	/**
	 * Builds the tail of an empty series: zeros(2) gives ",0.0,0.0".
	 */
	static String zeros(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(",0.0");
		}
		return sb.toString();
	}

	@Test
	public void temperatureDrawsTheDaysSeriesWithItsRangeAndTheArrowsFetchAnotherDay() throws Exception {
		keepRecords();
		Activity_GraphTemperature screen = Robolectric.buildActivity(Activity_GraphTemperature.class).setup().get();
		String call = open(screen);
		// Three readings fill the first three slots and 70 empty slots follow, 73 values in all;
		// 35.0 and 38.0 are the axis bounds passed to the page.
		assertEquals("javascript:drawGraph('[36.0,36.5,37.0" + zeros(70) + "]',35.0,38.0)", call);
		// item1 shows the highest reading and item3 the lowest; item2 shows 36.5, which is also
		// the mean of the three.
		assertEquals("37.0", item(screen, R.id.item1));
		assertEquals("36.5", item(screen, R.id.item2));
		assertEquals("36.0", item(screen, R.id.item3));

		// a day without records comes from the server
		Server.User user = server.addUser("13912345678", "secret1");
		// One day back plus 1200 s lands in yesterday's second slot, so the fetched series starts
		// 0.0,38.0,0.0.
		long yesterday = today - 86400 + 1200;
		user.keepRecord(yesterday, 380, 1, 1);
		Account.getInstance().login("13912345678", "secret1", 0);
		waitFor("the login", () -> Account.getInstance().isUserLogin());
		ViewGroup picker = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.section1)).getChildAt(0);
		// Child 0 of the picker steps back one day; the series is awaited because that day's data
		// arrives from the server.
		picker.getChildAt(0).performClick();
		WebView page = screen.findViewById(R.id.webView1);
		waitFor("yesterday's series", () -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:drawGraph('[0.0,38.0,0.0"));
		// the last record stays today's newest, though yesterday's was inserted after it
		assertEquals(today + 2400, (long) HistDataModel.getInstance().getLast().getDatausertime());
		// Child 2 steps forward: the first click returns to today, and the second would pass it,
		// so it gets the no-more-data toast instead.
		picker.getChildAt(2).performClick();
		picker.getChildAt(2).performClick();
		assertEquals("没有更多数据啦~", toast());
	}

	@Test
	public void sleepTotalsTheDaysStatesAndHintsOnTheFirstVisit() {
		keepRecords();
		Activity_GraphSleep screen = Robolectric.buildActivity(Activity_GraphSleep.class).setup().get();
		String call = open(screen);
		StringBuilder rest = new StringBuilder();
		// 69 zeros after three values make 72 entries, one fewer than the temperature series.
		for (int i = 0; i < 69; i++) {
			rest.append(",0");
		}
		// the day's first slot is left out of the totals, as the screen works them out
		assertEquals("javascript:drawGraph('[3,2,1" + rest + "]')", call);
		assertEquals("0.0", item(screen, R.id.item1));
		assertEquals("0.3", item(screen, R.id.item2));
		assertEquals("0.3", item(screen, R.id.item3));
		// The first-visit hint shows only after a delay, hence the wait; confirming it sets the
		// flag checked below.
		idle(500);
		assertTrue(popupShows("为了更好地监测宝宝睡眠，请在“设置”中将模式切换为睡眠模式"));
		tapInPopup(R.id.widget_dialog_btn_positive);
		assertTrue(PreferencesUtils.getBoolean(app, "Activity_GraphSleep_NotHintAgain"));
	}

	@Test
	public void ultravioletDrawsTheDaysLevels() {
		keepRecords();
		// A live reading at 3700 s falls in slot 3 (3700 / 1200 rounds down to 3), right after the
		// three stored records.
		HistDataModel.getInstance().setRTData(record(3700, 366, 4, 255, 0, 0));
		Activity_GraphUltraviolet screen = Robolectric.buildActivity(Activity_GraphUltraviolet.class).setup().get();
		String call = open(screen);
		// Each asserted level is half the stored index rounded down: 2, 6, 11 and the live 4 give
		// 1.0, 3.0, 5.0 and 2.0.
		assertTrue(call.startsWith("javascript:drawGraph('[1.0,3.0,5.0,2.0,"));
		// The current level 2 matches the live reading of 4 halved, and the advice shown with it
		// is to wear sunglasses.
		assertEquals("2", ((TextView) screen.findViewById(R.id.section2).findViewById(R.id.textView3)).getText().toString());
		assertEquals("佩戴太阳镜", ((TextView) screen.findViewById(R.id.section2).findViewById(R.id.textView5)).getText().toString());
	}

	@Test
	public void sportShowsTheYearTheMonthAndTheDay() throws Exception {
		keepRecords();
		Date now = new Date();
		int year = Integer.parseInt(new java.text.SimpleDateFormat("yyyy").format(now));
		int month = Integer.parseInt(new java.text.SimpleDateFormat("M").format(now));
		// The previous month, wrapping to December of last year in January, gets a stored total of
		// 50.
		int last = month == 1 ? 12 : month - 1;
		HistDataModel.getInstance().saveMonthData(month == 1 ? year - 1 : year, last, new JSONObject("{\"t\":50}"));
		Activity_GraphSport screen = Robolectric.buildActivity(Activity_GraphSport.class).setup().get();
		WebView page = screen.findViewById(R.id.webView1);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		idle(100);
		// The day's calories add up to 5 + 7 + 9 = 21.
		assertEquals("21", ((TextView) screen.findViewById(R.id.section2).findViewById(R.id.textView2)).getText().toString());
		// the day by the hour, from half an hour before midnight
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:drawGraph('[12.0,9.0,0.0,"));

		ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.section1)).getChildAt(0);
		// Child 0 of the tabs is the year view: last month's 50 plus today's 21 makes 71, and the
		// series ends with those two months.
		tabs.getChildAt(0).performClick();
		idle(100);
		assertEquals("本年消耗", ((TextView) screen.findViewById(R.id.section2).findViewById(R.id.textView1)).getText().toString());
		assertEquals("71", ((TextView) screen.findViewById(R.id.section2).findViewById(R.id.textView2)).getText().toString());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains(",50.0,21.0]'"));
		// Child 2 is the month view, where this month's 21 is the last value.
		tabs.getChildAt(2).performClick(); // the tabs stand between dividers
		idle(100);
		assertEquals("本月消耗", ((TextView) screen.findViewById(R.id.section2).findViewById(R.id.textView1)).getText().toString());
		assertEquals("21", ((TextView) screen.findViewById(R.id.section2).findViewById(R.id.textView2)).getText().toString());
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:drawGraph('[0.0,"));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains(",21.0]'"));
	}
}
