/*
 * Second step of password recovery: it reuses the second-step registration layout, hides the
 * agreement checkbox and its link label, and relabels the button. It then calls Account.retrivePwd
 * with the new password and with the phone number and code that Fragment_RetrivePwdS1 stored on
 * Activity_RetrivePwd. formValidation decides the click outcome and the green or grey button
 * background. Watchers on both password fields and the checkbox listener refresh that background.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldenia.app.model.Account;
import com.ixlador.teldenia.R;

public class Fragment_RetrivePwdS2 extends Fragment_Base {
	final static int PASSWORD_LENGTH_MIN = 6;
	final static int PASSWORD_LENGTH_MAX = 18;

	View rootView = null;
	EditText passwordEt = null;
	EditText passwordRptEt = null;
	CheckBox agreement = null;
	/**
	 * Declared as TextView rather than View because setText relabels it below.
	 */
	TextView finishBtn = null;
	TextView agreementEntry = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_register_retrive_s2, container, false);
		initView();
		return rootView;
	}

	void initView() {
		finishBtn = (TextView) rootView.findViewById(R.id.button1);
		passwordEt = (EditText) rootView.findViewById(R.id.editText1);
		passwordRptEt = (EditText) rootView.findViewById(R.id.editText2);
		agreement = (CheckBox) rootView.findViewById(R.id.checkBox1);
		agreementEntry = (TextView) rootView.findViewById(R.id.textView1);
		// GONE removes both views from the layout, not only from sight, so they take no space.
		agreementEntry.setVisibility(View.GONE);
		agreement.setVisibility(View.GONE);

		finishBtn.setText("完成设置");

		finishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String validationRes = formValidation();
				if (validationRes == null) {
					// Assumes Activity_RetrivePwd hosts this fragment and already holds cellphone
					// and code from the first step.
					Activity_RetrivePwd act = (Activity_RetrivePwd) getActivity();
					Account.getInstance().retrivePwd(act.cellphone, passwordEt.getText().toString(), act.code);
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
				Toast.makeText(getActivity(), "使用协议", Toast.LENGTH_SHORT).show();

			}
		});

		// Recomputes the background on a check-state change, since that alters formValidation's
		// result without a text edit.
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
	 * Checks in order: length within 6–18 inclusive, exact equality with the repeat, then
	 * agreement.isChecked(). It returns the first failing message, or null. For example, a
	 * six-character password with an identical repeat passes the first two checks, and the result
	 * then depends only on the checkbox.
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
