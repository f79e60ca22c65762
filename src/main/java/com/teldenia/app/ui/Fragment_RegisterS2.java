/*
 * Second step of registration: it collects a password twice and acceptance of the usage agreement.
 * It then calls Account.register with that password and with the phone number and code that
 * Fragment_RegisterS1 left on Activity_Register. formValidation decides both whether a finish
 * click proceeds and whether the button shows green or grey. That colour is recomputed by the
 * watcher on the two password fields and by the checkbox listener. Tapping the link label opens
 * Activity_Agreement.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.teldenia.app.model.Account;
import com.ixlador.teldenia.R;

public class Fragment_RegisterS2 extends Fragment_Base {
	/**
	 * Both bounds are inclusive, so lengths 6 through 18 pass; the two values are also written
	 * into the length message.
	 */
	final static int PASSWORD_LENGTH_MIN = 6;
	final static int PASSWORD_LENGTH_MAX = 18;
	View rootView = null;
	EditText passwordEt = null;
	EditText passwordRptEt = null;
	CheckBox agreement = null;
	View finishBtn = null;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_register_retrive_s2, container, false);
		initView();
		return rootView;
	}
	
	void initView() {
		finishBtn = rootView.findViewById(R.id.button1);
		passwordEt = (EditText) rootView.findViewById(R.id.editText1);
		passwordRptEt = (EditText) rootView.findViewById(R.id.editText2);
		agreement = (CheckBox) rootView.findViewById(R.id.checkBox1);
		
		finishBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String validationRes = formValidation();
				if (validationRes == null) {
					// Needs Fragment_RegisterS1 to have filled cellphone and code on the same
					// Activity_Register. Only passwordEt is sent, because validation has already
					// confirmed the repeat is equal.
					Activity_Register act = (Activity_Register) getActivity();					
					Account.getInstance().register(act.cellphone, passwordEt.getText().toString(), act.code);					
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
				if (formValidation() == null) {					
					finishBtn.setBackgroundResource(R.drawable.button_green);
				} else {
					finishBtn.setBackgroundResource(R.drawable.button_grey);
				}
			}
		};
		passwordEt.addTextChangedListener(watcher);
		passwordRptEt.addTextChangedListener(watcher);
		
		rootView.findViewById(R.id.textView1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), Activity_Agreement.class);
				startActivity(intent);
				
			}
		});
		
		// Needed alongside the text watcher, because ticking or unticking the box changes
		// formValidation's result without any text edit.
		agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (formValidation() == null) {					
					finishBtn.setBackgroundResource(R.drawable.button_green);
				} else {
					finishBtn.setBackgroundResource(R.drawable.button_grey);
				}
				
			}
		});
		
	}

	
	
	@Override
	void refreshDisplay() {


	}

	/**
	 * Checks length, then match, then agreement, and returns the first failure or null. For
	 * example, "abc12" has five characters and fails on length even when it is repeated and the
	 * box is ticked. equals is case-sensitive, so "Abc123" against "abc123" fails as a mismatch.
	 */
	String formValidation() {
		String password = passwordEt.getText().toString();
		String passwordRpt = passwordRptEt.getText().toString();
		if (password.length() < PASSWORD_LENGTH_MIN || password.length() > PASSWORD_LENGTH_MAX) {
			return "有效密码长度为" + PASSWORD_LENGTH_MIN + "-" + PASSWORD_LENGTH_MAX;
		} else if (!password.equals(passwordRpt)) {
			return "两次输入的密码不一致";
		} else if (!agreement.isChecked()) {
			return "您还未同意《使用协议》";
		}
		return null;
	}
	
}
