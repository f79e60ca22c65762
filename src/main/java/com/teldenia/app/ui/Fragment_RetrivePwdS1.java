/*
 * First step of password recovery: it uses the same layout and flow as the first registration
 * step. It stores the phone number and code on Activity_RetrivePwd and calls Account's
 * find-password variants. The next button runs formValidation; on success it passes the values to
 * Account.testVerCodeForFindPwd. The send-code label requests a code through
 * getVerCodeForRetrivePwd only for a number that passes ValidationUtils.phoneCheck. That request
 * is gated by a one-second getCodeEnabled lock and by VerCodeHelper's running state.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldenia.app.model.Account;
import com.teldenia.app.widget.VerCodeHelper;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.ValidationUtils;

public class Fragment_RetrivePwdS1 extends Fragment_Base {
	View rootView = null;
	EditText accountEt = null;
	EditText codeEt = null;
	TextView sendCodeTv = null;
	View nextBtn = null;
	/**
	 * Default false until onCreateView sets it after initView. Each accepted send-code tap closes
	 * it for 1000 ms.
	 */
	boolean getCodeEnabled;
	VerCodeHelper verCodeHelper = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_register_retrive_s1, container, false);
		initView();
		getCodeEnabled = true;
		return rootView;
	}
	
	void initView() {
		nextBtn = rootView.findViewById(R.id.button1);
		accountEt = (EditText) rootView.findViewById(R.id.editText1);
		sendCodeTv = (TextView) rootView.findViewById(R.id.textView1);
		codeEt = (EditText) rootView.findViewById(R.id.editText2);
		
		nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String validationRes = formValidation();
				if (validationRes == null) {
					// The cast requires Activity_RetrivePwd as host. Fragment_RetrivePwdS2 later
					// reads cellphone and code back from it.
					Activity_RetrivePwd act = (Activity_RetrivePwd) getActivity();
					act.cellphone = accountEt.getText().toString();
					act.code = codeEt.getText().toString();
					Account.getInstance().testVerCodeForFindPwd(act.cellphone, act.code);
				} else {
					Toast.makeText(getActivity(), validationRes, Toast.LENGTH_SHORT).show();					
				}
				
				
				
			}
		});
		
		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Re-evaluated after each edit of either field, so the blue background tracks the
				// same rule the next button enforces on click.
				if (formValidation() == null) {
					nextBtn.setBackgroundResource(R.drawable.button_blue);
				} else {
					nextBtn.setBackgroundResource(R.drawable.button_grey);
				}
			}
		};
		accountEt.addTextChangedListener(watcher);
		codeEt.addTextChangedListener(watcher);
		
		sendCodeTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both guards must be open. A tap inside the one-second window, or while
				// verCodeHelper's countdown runs, is silently dropped.
				if (getCodeEnabled && !verCodeHelper.isRunning()) {
					String account = accountEt.getText().toString();
					if (ValidationUtils.phoneCheck(account)) {
						getCodeEnabled = false; //prevent from fast clicking
						// The Handler is created on the clicking thread's looper, so the reset
						// runs on that thread after one second.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								getCodeEnabled = true;
							}
						}, 1000);
						Account.getInstance().getVerCodeForRetrivePwd(accountEt.getText().toString());
					} else {
						Toast.makeText(getActivity(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					}
					
				}
				
			}
		});
		
		// The listener toggles sendCodeTv's selected state opposite to enabled, and only while the
		// fragment is still attached to an activity. preExecute returns true every time. The
		// waiting text is a format with one %d placeholder.
		verCodeHelper = VerCodeHelper.create(sendCodeTv, new VerCodeHelper.Listener() {			
			@Override
			public void refreshUI(boolean enabled, TextView widget) {
				if (getActivity() != null) {
					getActivity().getResources();
					if (enabled) {
						widget.setSelected(false);
					} else {
						widget.setSelected(true);
					}
				}
				
			}
			
			@Override
			public boolean preExecute() {
				return true;
			}
		}).setTextWaiting("等待%d秒").prepare();
		
	}
	
	@Override
	void refreshDisplay() {
	
	}

	/**
	 * Returns null when the phone passes phoneCheck and the code has at least one character.
	 * Otherwise it returns the message for the first failing field, with the phone checked first.
	 */
	String formValidation() {
		String account = accountEt.getText().toString();
		String code = codeEt.getText().toString();
		if (!ValidationUtils.phoneCheck(account)) {
			return "请输入正确的手机号码";
		} else if (code.length() < 1) {
			return "请填入验证码";
		}
		return null;
	}
	
}
