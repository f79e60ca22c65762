/*
 * Runs a two-step phone registration inside one fragment container, swapping the step fragments in
 * response to messages from the Account singleton. The activity's handler is bound to Account in
 * onResume and unbound with null in onPause. A successful code request starts the step-one
 * fragment's countdown, and a verified code moves the flow to step two. A successful registration
 * clears stored history and baby data and opens the baby-info screen in guide mode. Each failure
 * message shows msg.obj as toast text.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.teldenia.app.model.Account;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.ActionBarHelper;
import com.ixlador.teldenia.R;

public class Activity_Register extends FragmentActivity {
	
	ActionBarHelper actionBarHelper = null;
	Handler handler;
	public final static int FRAGMENT_STEP1 = 0; // 第一阶段，输入电话号码获取验证码
	public final static int FRAGMENT_STEP2 = 1; // 第2阶段，重复密码、输入验证码、完成注册
	public String cellphone = "";
	public String code = "";
	/**
	 * curStep and curFrag are set together in showFragment, and the handler reads curStep before
	 * casting curFrag.
	 */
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
		// The no-argument Handler binds to the looper of the thread that runs onCreate, so
		// handleMessage runs on the UI thread and can touch views and fragments.
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Account.MSG_REGISTER_SUCCESS) {
					//清空旧数据，进入宝宝信息界面（引导模式）
                    HistDataModel.getInstance().clear();
                    BabyModel.getInstance().clear();
					Intent intent = new Intent(Activity_Register.this, Activity_BabyInfo.class);
                    intent.putExtra("GUIDE_MODE", true);
					startActivity(intent);
					// Finishing here keeps Back from returning to the registration form.
					finish();
				} else if (msg.what == Account.MSG_REGISTER_FAIL) {
					Toast.makeText(Activity_Register.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				} else if (msg.what == Account.MSG_GETCODE_SUCCESS) {
					//获取验证码成功
					if (curStep == FRAGMENT_STEP1) {
						// The curStep check guards this cast: a code-sent message arriving while
						// step two is shown would otherwise throw ClassCastException.
						Fragment_RegisterS1 f = (Fragment_RegisterS1) curFrag;
						f.verCodeHelper.start();
					}
					Toast.makeText(Activity_Register.this, "验证码已发送", Toast.LENGTH_SHORT).show();
				} else if (msg.what == Account.MSG_GETCODE_FAIL) {
					//获取验证码失败
					Toast.makeText(Activity_Register.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				} else if (msg.what == Account.MSG_TESTCODE_SUCCESS) {
					// Step two replaces step one; curStep and curFrag follow inside showFragment.
					showFragment(FRAGMENT_STEP2);
				} else if (msg.what == Account.MSG_TESTCODE_FAIL) {
					Toast.makeText(Activity_Register.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	void initView() {
		actionBarHelper.setActionBarTitle("注册");
	}
	
	/**
	 * Builds a new fragment on every call and replaces whatever sits in R.id.fragment1. Only step
	 * two sets the enter and exit animations, which must come before replace to apply to it.
	 */
	public void showFragment(int fragmentId) {
        Fragment_Base frag = null;

		FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
		if (frag == null) {
			switch (fragmentId) {
			case FRAGMENT_STEP1:
				frag = new Fragment_RegisterS1();
				break;
			case FRAGMENT_STEP2:
				trans.setCustomAnimations(R.anim.fragment_enter_animation, R.anim.fragment_exit_animation);
				frag = new Fragment_RegisterS2();
				break;
			}
		}
		// The fields are set before commit, and commit only schedules the transaction, so curFrag
		// names the new fragment before it is attached.
		this.curFrag = frag;
		this.curStep = fragmentId;
		trans.replace(R.id.fragment1, frag);
		trans.commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Account.getInstance().bindHandler(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Account.getInstance().bindHandler(handler);
	}
}
