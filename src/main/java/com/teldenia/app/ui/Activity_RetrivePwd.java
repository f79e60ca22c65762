/*
 * Runs a two-step password reset with the same structure as registration. A step-one fragment
 * requests a code, and a verified code swaps in the step-two fragment. Results arrive as Account
 * messages on a handler that is bound in onResume and unbound in onPause. A successful reset
 * closes the screen and toasts the server text in msg.obj, and every failure toasts msg.obj.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.teldenia.app.model.Account;
import com.teldenia.app.widget.ActionBarHelper;
import com.ixlador.teldenia.R;

public class Activity_RetrivePwd extends FragmentActivity {
	
	ActionBarHelper actionBarHelper = null;
	Handler handler;
	public final static int FRAGMENT_STEP1 = 0; // 第一阶段，输入电话号码获取验证码
	public final static int FRAGMENT_STEP2 = 1;
	public String cellphone = "";
	public String code = "";
	int curStep;
	Fragment_Base curFrag;
	
	final static int PASSWORD_LENGTH_MIN = 6;
	final static int PASSWORD_LENGTH_MAX = 18;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarHelper = new ActionBarHelper(this);
		actionBarHelper.setContentView(R.layout.activity_register_retrive);
		actionBarHelper.setBackButton();
		actionBarHelper.setActionBarFloating(true);
		actionBarHelper.setBackgroundDrawable(R.drawable.widget_actionbar_transparent_bg);
		initHandler();
		initView();
		showFragment(FRAGMENT_STEP1);
	}
	
	void initHandler() {
		// Created in onCreate on the UI thread, so messages are handled there.
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Account.MSG_RETRIVEPWD_SUCCESS) {
					//修改密码成功
					Activity_RetrivePwd.this.finish();
					Toast.makeText(Activity_RetrivePwd.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				} else if (msg.what == Account.MSG_RETRIVEPWD_FAIL) {
					//修改密码失败
					Toast.makeText(Activity_RetrivePwd.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				} else if (msg.what == Account.MSG_GETCODE_SUCCESS) {
					//获取验证码成功
					if (curStep == FRAGMENT_STEP1) {
						// The step check keeps this cast from failing once step two has replaced
						// step one.
						Fragment_RetrivePwdS1 f = (Fragment_RetrivePwdS1) curFrag;
						f.verCodeHelper.start();
					}
					Toast.makeText(Activity_RetrivePwd.this, "验证码已发送", Toast.LENGTH_SHORT).show();
				} else if (msg.what == Account.MSG_GETCODE_FAIL) {
					//获取验证码失败
					Toast.makeText(Activity_RetrivePwd.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				} else if (msg.what == Account.MSG_TESTCODE_SUCCESS) {
					// Step two replaces step one; curStep and curFrag follow inside showFragment.
					showFragment(FRAGMENT_STEP2);
				} else if (msg.what == Account.MSG_TESTCODE_FAIL) {
					Toast.makeText(Activity_RetrivePwd.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	void initView() {
		actionBarHelper.setActionBarTitle("重置密码");
	}
	
	/**
	 * Each call creates a fresh step fragment that replaces the container content. Only the
	 * step-two transition is animated.
	 */
	public void showFragment(int fragmentId) {
        Fragment_Base frag = null;

		FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
		if (frag == null) {
			switch (fragmentId) {
			case FRAGMENT_STEP1:
				frag = new Fragment_RetrivePwdS1();
				break;
			case FRAGMENT_STEP2:
				trans.setCustomAnimations(R.anim.fragment_enter_animation, R.anim.fragment_exit_animation);
				frag = new Fragment_RetrivePwdS2();
				break;
			}
		}
		// Recorded before commit, which runs later, so handler checks already see the new step.
		this.curFrag = frag;
		this.curStep = fragmentId;
		trans.replace(R.id.fragment1, frag);
		trans.commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unbinding while paused keeps Account from delivering results to a handler whose screen
		// is not in front.
		Account.getInstance().bindHandler(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Account.getInstance().bindHandler(handler);
	}
}
