/*
 * Screen for changing the account password. Three text fields are checked by formValidation, which
 * returns the first error message or null when the form is valid. A shared text watcher turns the
 * confirm button green or grey on every edit. The click handler validates again and only then
 * calls Account.changePwd. Replies come back through a Handler that is bound to Account in
 * onResume and unbound in onPause.
 */
package com.teldenia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.teldenia.app.common.Global;
import com.teldenia.app.model.Account;
import com.ixlador.teldenia.R;

public class Activity_Changepwd extends Activity_Base {
	/**
	 * Inclusive bounds for the new password, so lengths from 6 to 18 are accepted.
	 */
	static final int PASSWORD_LENGTH_MIN = 6;
	static final int PASSWORD_LENGTH_MAX = 18; 
		
	View confirmBtn = null;
	
	EditText oldpasswordEt = null;
	
	EditText passwordEt = null;
	
	EditText passwordRptEt = null;
	
	/**
	 * Created in initHandler. It is handed to Account only while the screen is resumed.
	 */
	Handler handler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRootView(R.layout.activity_changepwd);
        
        getActionBarHelper().setActionBarFloating(true);
        getActionBarHelper().setBackgroundDrawable(R.drawable.widget_actionbar_transparent_bg);
		
		initHandler();
        initView();
	}
	
	void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Success and failure are handled; other what values are ignored.
				// msg.obj must be a String.
				if (msg.what == Account.MSG_CHANGE_PWD_SUCCESS) {
					//修改成功，返回登录页面
					Intent intent = new Intent(Activity_Changepwd.this, Activity_Login.class);
					Activity_Changepwd.this.getActivity().startActivity(intent);
					Activity_Changepwd.this.finish();
					//关闭主页
				    Activity act = Global.getInstance().getActivityManager().getActivity(Activity_Main.class.getName());
				    // Activity_Main is looked up by class name in the activity manager and
				    // finished only when an instance is returned.
				    if (act != null) {
				    	act.finish();
				    }
				    //提示用户
					Toast.makeText(Activity_Changepwd.this, (String)(msg.obj), Toast.LENGTH_SHORT).show();
				} else if (msg.what == Account.MSG_CHANGE_PWD_FAIL) {
					//修改失败
					Toast.makeText(Activity_Changepwd.this, (String)(msg.obj), Toast.LENGTH_SHORT).show();
				}
			};
		};
	}
	
	void initView() {
		setTitle("修改密码");
        
		//修改
		confirmBtn = findViewById(R.id.button1);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(
					View v) {
				// The button colour is only a hint, so the form is validated again at click time.
				// Invalid input shows the error text instead of sending a request.
				String validationRes = formValidation();
				if (validationRes == null) {
					// Sends the old and new password. The confirmation field is only used for the
					// match check.
					Account.getInstance().changePwd(oldpasswordEt.getText().toString(), passwordEt.getText().toString());
				} else {
					Toast.makeText(Activity_Changepwd.this, validationRes, Toast.LENGTH_SHORT).show();	
				}
			}
		});
		
		//输入
		oldpasswordEt = (EditText) findViewById(R.id.editText1);
		passwordEt = (EditText) findViewById(R.id.editText2);
		passwordRptEt = (EditText) findViewById(R.id.editText4);	
		//输入验证
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The same watcher is attached to all three fields, so an edit in any of them
				// re-runs the full validation.
				if (formValidation() == null) 
					confirmBtn.setBackgroundResource(R.drawable.button_green);
				else 
					confirmBtn.setBackgroundResource(R.drawable.button_grey);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count ) {
			}
		};
		oldpasswordEt.addTextChangedListener(watcher);
		passwordEt.addTextChangedListener(watcher);
		passwordRptEt.addTextChangedListener(watcher);
	}
	
	/**
	 * Checks run in a fixed order and the first failure wins. A 5-character new password reports
	 * the length rule even when the confirmation differs or the old password is empty.
	 */
	String formValidation() {
		String oldpassword = oldpasswordEt.getText().toString();
		String password = passwordEt.getText().toString();
		String passwordRpt = passwordRptEt.getText().toString();
		
		// For example, a 19-character password fails because 19 > 18, and an empty one fails
		// because 0 < 6.
		if (password.length() < PASSWORD_LENGTH_MIN || password.length() > PASSWORD_LENGTH_MAX) {
			return "有效密码长度为" + PASSWORD_LENGTH_MIN + "-" + PASSWORD_LENGTH_MAX;
		}
		if (!password.equals(passwordRpt)) 
			return "两次输入的密码不一致";
		// The old password only has to be non-empty; its length is not bounded.
		if (oldpassword.length() < 1) 
			return "请输入旧密码";
		
		return null;
	}

    @Override
	void refreshDisplay() {
    }

	@Override
	protected void onPause() {
		super.onPause();
		
		// Unbinding on pause means messages sent while the screen is in the background do not
		// reach this handler.
		Account.getInstance().bindHandler(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Account.getInstance().bindHandler(handler);
	}
}
