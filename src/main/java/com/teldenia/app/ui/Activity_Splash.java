/*
 * Shows a launch screen that either runs a one-time three-page guide or, on later launches, waits
 * briefly and forwards to the main or login screen. onCreate turns a stored flag into firstEnter,
 * which initView uses to pick the visible layout section and to decide whether to build guide
 * pages and their dot indicators. In the guide, the last page's start button fades in, and tapping
 * it checks BLE support, stores the flag and opens login. Between onResume and onPause the
 * activity's handler is bound to Account to record auto-login results, and pending screen switches
 * on the default handler are dropped in onDestroy.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldenia.app.bean.UserProfile;
import com.teldenia.app.common.Global;
import com.teldenia.app.model.Account;
import com.teldenia.app.widget.CommonViewPager;
import com.teldenia.app.widget.Dialog;
import com.ixlador.teldenia.R;
import com.ixlador.braceletsdk.ble.utils.Config;
import com.ilmen.commonlib.utils.PreferencesUtils;
import com.ilmen.commonlib.utils.ScreenUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class Activity_Splash extends Activity_Base {

	/**
	 * Pixel size of the display, read in onCreate before initView runs so createGuidePageView can
	 * size each page from it.
	 */
	int screenW, screenH;
	CommonViewPager viewPager;
	LinearLayout dotContainer;
	View startButton;
	/**
	 * Whether the start button is currently faded in, so onPageScrolled starts each fade only once
	 * rather than on every scroll callback.
	 */
	boolean startButtonShow;
	List<View> viewpageDots;

	WebView browser = null;
	/**
	 * Receives Account auto-login messages, but only while bound between onResume and onPause.
	 */
	Handler handler;
	boolean loginSuccess = false;
	boolean firstEnter = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;

		// Hides the status bar so the splash covers the whole screen.
		final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window window = getWindow();
		window.setFlags(flag, flag);

		setRootView(R.layout.activity_splash);
		// The flag is written only by the guide's start button, so the guide keeps showing on
		// every launch until the user gets through it once.
		firstEnter = !PreferencesUtils.getBoolean(this, "KEY_APP_NOT_FIRST_ENTER_FLAG");

		initHandler();
		initView();
		getActionBarHelper().showActionBar(false);

		// A guide run schedules nothing here; it waits for the start button.
		if(!firstEnter) {

			UserProfile user = Account.getInstance().getRecordedAccount();
			boolean isNetworkAvail = Global.getInstance().checkNetworkConnection();

			// A usable recorded account, or no network: go straight to the main screen
			if(user != null && user.available || !isNetworkAvail) {
				getDefaultHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								Activity_Main.class);
						startActivity(intent);
						// Finishing 300 ms after startActivity lets the next screen begin opening
						// before this one closes.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								finish();
							}
						}, 300);
					}
				}, 2000);
			} else {
				// With network but no usable account, login opens in guide mode after 1000 ms,
				// half the delay of the main-screen branch.
				getDefaultHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								Activity_Login.class);
						intent.putExtra("GUIDE_MODE", true);

						startActivity(intent);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								finish();
							}
						}, 300);
					}
				}, 1000);
			}
		}
		
		MobclickAgent.updateOnlineConfig(this);
	}

	/**
	 * On success it also sets the static Activity_Main.checkBabyInfo flag; a failure only clears
	 * loginSuccess.
	 */
	void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				if (msg.what == Account.MSG_AUTOLOGIN_SUCCESS) {
					loginSuccess = true;
					Activity_Main.checkBabyInfo = true;
				} else if (msg.what == Account.MSG_AUTOLOGIN_FAIL) {
					loginSuccess = false;
				}
			}
		};
	}

	/**
	 * Pages and dots are added in the same loop, so dot i always belongs to page i, which the page
	 * listeners below rely on; without firstEnter only the two sections are swapped.
	 */
	void initView() {
		if (firstEnter) {
			viewpageDots = new ArrayList<View>();

			findViewById(R.id.section1).setVisibility(View.GONE);
			findViewById(R.id.section2).setVisibility(View.VISIBLE);

			viewPager = (CommonViewPager) findViewById(R.id.viewPager1);
			dotContainer = (LinearLayout) findViewById(R.id.linearLayout1);

			int dotSize = (int) ScreenUtils.dpToPx(getActivity(), 10);
			int dotMargin = (int) ScreenUtils.dpToPx(getActivity(), 5);

			for (int i = 0; i < 3; ++i) {

				View page = createGuidePageView(i);
				// Only the third page keeps textView0, as the start button; the other pages hide
				// it.
				if (i == 2) {
					startButton = page.findViewById(R.id.textView0);
					startButton.setVisibility(View.VISIBLE);
				} else {
					View txt0 = page.findViewById(R.id.textView0);
					txt0.setVisibility(View.GONE);
				}
				viewPager.addPage(page);

				final View dot = new View(this);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(dotSize, dotSize);
				lp2.setMargins(dotMargin, 0, dotMargin, 0);
				dot.setLayoutParams(lp2);
				dot.setBackgroundResource(R.drawable.acitivty_splash_pager_dot_default);

				dotContainer.addView(dot);
				viewpageDots.add(dot);

			}

			// Starts on page 0 with the button made invisible at once (alpha 0, duration 0) and
			// the first dot active.
			if (viewPager.getPageCount() != 0) {
				viewPager.setCurrentItem(0);
				ObjectAnimator.ofFloat(startButton, "alpha", 0.f)
						.setDuration(0).start();
				startButtonShow = false;
				viewpageDots.get(0).setBackgroundResource(R.drawable.acitivty_splash_pager_dot_active);
			}

			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {

				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					Log.d("TAG1", position + ", " + positionOffset + ", " + positionOffsetPixels + ", "
							+ startButtonShow);
					// On any page but the last, a visible button fades out over 200 ms; on the
					// last page (position 2 with three dots) it fades in over 700 ms only once the
					// offset reaches 0 pixels, meaning the page has settled. Swiping from page 1
					// to 2 reports position 1 during the drag and position 2 with offset 0 at
					// rest.
					if (position != viewpageDots.size() - 1) {

						if (startButtonShow) {
							ObjectAnimator.ofFloat(startButton, "alpha", 0.f)
									.setDuration(200).start();
							startButtonShow = false;
						}
					} else if (positionOffsetPixels == 0 && !startButtonShow) {
						ObjectAnimator.ofFloat(startButton, "alpha", 0.f, 1.f)
								.setDuration(700).start();
						startButtonShow = true;
					}

				}

				@Override
				public void onPageSelected(int position) {

					// Resets every dot and highlights the selected one; the bounds check ignores
					// positions past the dot list.
					for (View view : viewpageDots) {
						view.setBackgroundResource(R.drawable.acitivty_splash_pager_dot_default);
					}
					if (position < viewpageDots.size()) {
						viewpageDots.get(position).setBackgroundResource(R.drawable.acitivty_splash_pager_dot_active);
					}
				}
			});

			startButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Without BLE support the dialog's button closes the activity without storing
					// the flag, so the guide comes back on the next launch.
					if(!Config.isBluetoothSupported(getApplicationContext())) {
						Dialog.create(getActivity())
							.setTitle("系统不支持")
							.message("很抱歉，您的系统版本低于Android 4.3或不支持蓝牙BLE，"
									+ "请尝试使用更高版本的系统")
							.positiveButton("确定", new Dialog.OnClickListener() {
								
								@Override
								public boolean onClick(Dialog dlg) {
									finish();
									return true;
								}
							}).show();
						Log.d("TAG", "Bluetooth not supported!");
						return;
					}else {
						// Storing the flag before leaving makes later launches skip the guide and
						// take the timed forward instead.
						PreferencesUtils.putBoolean(getActivity(), "KEY_APP_NOT_FIRST_ENTER_FLAG", true);
						Intent intent = new Intent(getActivity(),
								Activity_Login.class);
						intent.putExtra("GUIDE_MODE", true);

						startActivity(intent);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								finish();
							}
						}, 300);
					}
				}
			});

		} else {
			findViewById(R.id.section1).setVisibility(View.VISIBLE);
			findViewById(R.id.section2).setVisibility(View.GONE);
		}

	}

	@Override
	void refreshDisplay() {

	}

	/**
	 * Fills guide page ind from parallel arrays, so ind must be 0 to 2; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	View createGuidePageView(int ind) {

		int pagesDrawableId[] = { R.drawable.guidepage_p2,
				R.drawable.guidepage_p3, R.drawable.guidepage_p4 };
		String pagesTitle[] = { "温度监测", "紫外线强度随时掌握", "距离感知提醒" };
		String pagesTextR1[] = { "戴上示例手环，无论白天夜晚", "使用示例手环", "开启距离感知模式" };
		String pagesTextR2[] = { "都能时刻采集宝宝体温变化", "轻松测量紫外线强度，全方位呵护宝宝健康",
				"一旦孩子超出安全距离，手机报警提示" };
		String pagesTextR3[] = { "24小时", "", "" };

		// The bottom text area is 470/750 of the screen width and the top section takes the rest
		// of the height; on 1080×1920, bottom = 1080*470/750 = 676 and top = 1244.
		final int bottomSectionHeight = screenW * 470 / 750;
		final int topSectionHeight = screenH - bottomSectionHeight;

		View page = LayoutInflater.from(getActivity()).inflate(
				R.layout.guidepage_tpl, null);
		ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		page.setLayoutParams(lp1);
		View icon = page.findViewById(R.id.view1);

		// The icon takes 70% of the smaller of width and top height, with a 640:680 aspect; with
		// limit 1080, w = 756 and h = 756*680/640 = 803.
		final int limitSize = screenW > topSectionHeight ? topSectionHeight
				: screenW;
		int w = (int) (limitSize * 0.7);
		int h = w * 680 / 640;
		icon.getLayoutParams().width = w;
		icon.getLayoutParams().height = h;
		icon.setBackgroundResource(pagesDrawableId[ind]);

		((TextView) page.findViewById(R.id.textView1)).setText(pagesTitle[ind]);
		((TextView) page.findViewById(R.id.textView2))
				.setText(pagesTextR1[ind]);
		((TextView) page.findViewById(R.id.textView3))
				.setText(pagesTextR2[ind]);
		((TextView) page.findViewById(R.id.textView4))
				.setText(pagesTextR3[ind]);

		// Only page 0 has a third text line; it gets a size-22 title, while the others hide
		// textView4.
		if (pagesTextR3[ind].length() > 0)
			((TextView) page.findViewById(R.id.textView1)).setTextSize(22);
		else {
			((TextView) page.findViewById(R.id.textView4)).setVisibility(View.GONE);
		}

		return page;
	}

	@Override
	protected void onStart() {

		super.onStart();
	}
	
	@Override
	protected void onPause () {
		super.onPause();
		// Unbinding on pause means Account messages reach only a visible splash.
		Account.getInstance().bindHandler(null);
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		Account.getInstance().bindHandler(handler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops pending delayed navigation so a splash destroyed early does not open main or login
		// afterwards.
		getDefaultHandler().removeCallbacksAndMessages(null);
	}
}
