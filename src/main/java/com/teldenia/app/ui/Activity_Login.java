/*
 * Drives the login screen: the user enters an account and password, may confirm a local data wipe
 * when the account looks new, and then Account.login runs while section1 slides up and section2
 * fades out. The result arrives as a message on the handler bound in onResume. onLoginDone acts
 * only after both the result has arrived and the slide has ended, whichever comes last. Success
 * stores the account and opens the main screen, failure shows a toast and restores the form, and
 * in guide mode a skip action leaves without logging in.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldenia.app.bean.Baby;
import com.teldenia.app.bean.UserProfile;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.Dialog;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.PreferencesUtils;
import com.ilmen.commonlib.utils.ScreenUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class Activity_Login extends Activity_Base {
	EditText accountEt = null;
	EditText passwordEt = null;

	String loginHint = "";
	View section1 = null;
	View section2 = null;
	/**
	 * loginDone, loginSuccess and toastHint carry the login result from the handler to
	 * onLoginDone, which may run later from the animation end listener.
	 */
	boolean loginDone = false;
	boolean loginSuccess = false;
	String toastHint = "";
	View menuSkip = null;
	/**
	 * Set on each login click; it decides the wipe dialog and whether the main screen later shows
	 * its baby-info dialog.
	 */
	boolean newAccount = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getRootViewResId is overridable, so a subclass inflates its own layout here before
		// initView looks up the same view ids.
		setRootView(getRootViewResId());

		getActionBarHelper().setBackButton(false);
		getActionBarHelper().setActionBarFloating(true);
		getActionBarHelper().setBackgroundDrawable(
				R.drawable.widget_actionbar_transparent_bg);
		getActionBarHelper().setActionBarTitle("");

		initHandler();
		initView();
		initAnimation();
		initMenu();

		// Reset on every creation; the two clear flags become true only when the wipe dialog is
		// confirmed.
		showClearDataHintDialog = true;
		clearData = false;
		clearBabyInfo = false;
		
		// The field is filled from this screen's own preference key, not from the recorded
		// profile, which only decides whether to prefill at all.
		UserProfile recAccount = Account.getInstance().getRecordedAccount();
		if(recAccount != null)
			accountEt.setText(getAccount());

		// Compared with the recorded user's type on the login click, so switching login type
		// counts as a new account.
		thisLoginType = Account.USER_TYPE_NORMAL;
	}

	void saveAccount(String account) {
		if (account != null)
			PreferencesUtils.putString(getActivity(), "Activity_Login_Account",
					account);
	}

	String getAccount() {
		return PreferencesUtils.getString(getActivity(),
				"Activity_Login_Account", "");
	}

	void initMenu() {
		ActionBarHelper helper = getActionBarHelper();
		if (getIntent().getBooleanExtra("GUIDE_MODE", false) == true) {
			menuSkip = helper.addActionBarMenuRight("跳过",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The skip warning is shown until its checkbox has once been saved as
							// ticked; after that skip goes straight to the main screen.
							if (checkNotHintAgain() == false)
								showSkipHintDialog();
							else {
								Intent intent = new Intent(
										Activity_Login.this,
										Activity_Main.class);
								startActivity(intent);
								finish();
							}
						}
					});
		} else
			getActionBarHelper().setBackButton(true);
	}

	int getRootViewResId() {
		return R.layout.activity_login;
	}

	Handler handler;

	void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Account.MSG_LOGIN_SUCCESS) {
					// Local data is wiped only on success, so a failed login after a confirmed
					// wipe leaves the data in place.
					if (Activity_Login.this.clearData)
						HistDataModel.getInstance().clear();
					if (Activity_Login.this.clearBabyInfo)
						BabyModel.getInstance().clear();
					Activity_Login.this.loginDone = true;
					Activity_Login.this.loginSuccess = true;
					Activity_Login.this.toastHint = (String) msg.obj;
					// While the slide is still running nothing happens here; its end listener
					// calls onLoginDone, which then sees loginDone set.
					if (Activity_Login.this.oaSection1.isRunning() == false)
						Activity_Login.this.onLoginDone();
					Activity_Main.checkBabyInfo = true;
					Activity_Main.checkBabyInfoAndShowDialog = !Activity_Login.this.newAccount;
				}
				if (msg.what == Account.MSG_LOGIN_FAIL) {
					Activity_Login.this.loginDone = true;
					Activity_Login.this.loginSuccess = false;
					Activity_Login.this.toastHint = (String) msg.obj;
					if (Activity_Login.this.oaSection1.isRunning() == false)
						Activity_Login.this.onLoginDone();
				}
			}
		};
	}

	int screenHeight;

	void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;

		section1 = findViewById(R.id.section1);
		section2 = findViewById(R.id.section2);

		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) section1.getLayoutParams();
		// Margins scale with screen height, e.g. a 2000px screen gives section1 a 300px and
		// section2 a 140px top margin.
		l.topMargin = (int) (screenHeight * 0.15);

		l = (RelativeLayout.LayoutParams) section2.getLayoutParams();
		l.topMargin = (int) (screenHeight * 0.07);

		accountEt = (EditText) findViewById(R.id.editText1);
		passwordEt = (EditText) findViewById(R.id.editText2);
		passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		View zhuce = findViewById(R.id.textView1);
		if (zhuce != null) {
			zhuce.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Activity_Login.this,
							Activity_Register.class);
					startActivity(intent);
				}
			});
		}
		View zhaohui = findViewById(R.id.textView2);
		if (zhaohui != null) {
			zhaohui.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Activity_Login.this,
							Activity_RetrivePwd.class);
					startActivity(intent);
				}
			});
		}

		findViewById(R.id.button1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserProfile user = Account.getInstance()
								.getRecordedAccount();
						BabyModel.getInstance().getBaby();
						// a different recorded account or login type counts as a new account
						newAccount = (user != null && user.cellphone != null && user.cellphone
								.endsWith(accountEt.getText().toString()) == false);
						if (user != null)
							newAccount |= user.userType != thisLoginType;

						// Cancelling the dialog starts neither the login nor the animations, so
						// the form stays as it is.
						if (showClearDataHintDialog && newAccount) {
							Dialog.create(getActivity())
									.message("登录新的账号将清除本地数据\n确定要清空全部数据吗？")
									.negativeButton()
									.positiveButton("确定",
											new Dialog.OnClickListener() {
												@Override
												public boolean onClick(
														Dialog dlg) {
													Activity_Login.this.clearBabyInfo = true;
													if (Activity_Login.this.newAccount)
														Activity_Login.this.clearData = true;
													Activity_Login.this
															.doLogin();
													Activity_Login.this.loginDone = false;
													if (Activity_Login.this.menuSkip != null)
														Activity_Login.this.menuSkip
																.setVisibility(View.GONE);
													Activity_Login.this.oaSection1
															.start();
													Activity_Login.this.oaSection2FadeOut
															.start();
													return true;
												}
											}).show();
						} else {
							Activity_Login.this.doLogin();
							// Clears any earlier result so onLoginDone ignores the slide's end
							// until this attempt's message arrives.
							Activity_Login.this.loginDone = false;
							if (Activity_Login.this.menuSkip != null)
								Activity_Login.this.menuSkip
										.setVisibility(View.GONE);
							// The skip item is hidden while the request runs and shown again only
							// on failure.
							Activity_Login.this.oaSection1.start();
							Activity_Login.this.oaSection2FadeOut.start();
						}
					}
				});

		View xinmahui = findViewById(R.id.button2);
		if (xinmahui != null) {
			xinmahui.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Activity_Login.this,
							Activity_Login_Xinmahui.class);
					startActivity(intent);
				}
			});
		}
	}

	void doLogin() {
		Account.getInstance().login(accountEt.getText().toString(),
				passwordEt.getText().toString(), Account.USER_TYPE_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume: the handler is bound only while this screen is in the foreground.
		Account.getInstance().bindHandler(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Account.getInstance().bindHandler(handler);
		// Zero-length animations snap both sections back to their start state, for example on
		// returning from the register screen.
		ObjectAnimator.ofFloat(section2, "alpha", 1).setDuration(0).start();
		ObjectAnimator.ofFloat(section1, "translationY", 0).setDuration(0)
				.start();
	}

	@Override
	void refreshDisplay() {
	}

	ObjectAnimator oaSection1;
	ObjectAnimator oaSection2FadeIn;
	ObjectAnimator oaSection2FadeOut;

	void initAnimation() {
		// Slides section1 up by 6% of screen height over one second, e.g. 120px on a 2000px
		// screen.
		ObjectAnimator oa = this.oaSection1 = ObjectAnimator.ofFloat(section1,
				"translationY", (float) (-0.06 * screenHeight)).setDuration(
				1000);
		oa.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Posted rather than called directly, so onLoginDone runs as its own message after
				// the animator's callback returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Activity_Login.this.onLoginDone();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		this.oaSection2FadeIn = ObjectAnimator.ofFloat(section2, "alpha", 0, 1)
				.setDuration(1000);
		this.oaSection2FadeOut = ObjectAnimator.ofFloat(section2, "alpha", 1, 0)
				.setDuration(1000);
	}

	void onLoginDone() {
		// The flag makes each result be handled once; a second call, or one before any result,
		// does nothing.
		if (loginDone) {
			loginDone = false;
			if (loginSuccess) {
				// Stores the recorded account's cellphone under this screen's key, so the next
				// launch prefills it.
				saveAccount(Account.getInstance().getRecordedAccount().cellphone);
				Fragment_Health.SYNC_REMOTE = true;
				Intent intent = new Intent(this, Activity_Main.class);
				Activity_Main.entranceFragment = Activity_Main.FRAGMENT_HEALTH;
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(this, toastHint, Toast.LENGTH_SHORT).show();

				// Fades the form back in and snaps section1 to its start, undoing the slide so the
				// user can retry.
				oaSection2FadeIn.start();
				ObjectAnimator.ofFloat(section1, "translationY", 0)
						.setDuration(0).start();
				if (menuSkip != null)
					menuSkip.setVisibility(View.VISIBLE);
			}
		}
	}

	void showSkipHintDialog() {
		LinearLayout ll1 = new LinearLayout(getActivity());
		ll1.setOrientation(LinearLayout.VERTICAL);
		TextView tv1 = new TextView(getActivity());
		tv1.setText("离线状态下将无法使用部分功能\n确定要跳过吗？");
		ll1.addView(tv1);
		LinearLayout ll2 = new LinearLayout(getActivity());
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll1.addView(ll2);
		CheckBox cb1 = new CheckBox(getActivity());
		TextView tv2 = new TextView(getActivity());
		tv2.setText("不再提醒");
		ll2.addView(cb1);
		ll2.addView(tv2);
		tv1.setPadding(
				0,
				getActivity()
						.getResources()
						.getDimensionPixelSize(
								R.dimen.widget_dialog_content_message_paddingtop),
				0, (int) ScreenUtils.dpToPx(getActivity(), 15));
		tv1.setTextAppearance(getActivity(),
				R.style.widget_dialog_content_message);

		Dialog.create(getActivity())
				.setContentView(ll1)
				.negativeButton()
				.positiveButton("确定", new Dialog.OnClickListener() {
					@Override
					public boolean onClick(Dialog dlg) {
						boolean notHint = cb1.isChecked();
						if (notHint)
							setNotHintAgain();
						dlg.dismiss();

						Baby baby = BabyModel.getInstance().getBaby();
						UserProfile user = Account.getInstance()
								.getRecordedAccount();
						// True only when a baby exists with editTime 0 and either no account is
						// recorded or its cellphone is an empty string; then the baby-info screen
						// opens with its back button hidden instead of the main screen.
						boolean babyInfoClean = !(user != null && (user.cellphone == null
								|| user.cellphone.length() != 0))
								&& baby != null
								&& baby.editTime == 0;

						if (babyInfoClean) {
							Intent intent = new Intent(Activity_Login.this,
									Activity_BabyInfo.class);
							intent.putExtra("hideBack", true);
							startActivity(intent);
							finish();
						} else {
							Intent intent = new Intent(Activity_Login.this,
									Activity_Main.class);
							startActivity(intent);
							finish();
						}
						return true;
					}
				}).show();
	}

	void setNotHintAgain() {
		PreferencesUtils.putBoolean(getActivity(),
				"Activity_Login_NotHintAgain", true);
	}

	boolean checkNotHintAgain() {
		return PreferencesUtils.getBoolean(getActivity(),
				"Activity_Login_NotHintAgain");
	}

	/**
	 * showClearDataHintDialog gates the wipe dialog; clearData and clearBabyInfo are read by the
	 * handler on success to choose which models to clear.
	 */
	boolean showClearDataHintDialog;
	boolean clearData;
	boolean clearBabyInfo;
	
	int thisLoginType;
}
