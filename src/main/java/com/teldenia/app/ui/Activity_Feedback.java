/*
 * Lets the user send free text from a submit button in the action bar and reports the outcome in a
 * dialog. The handler receives Account results only between onResume and onPause.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.teldenia.app.model.Account;
import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.Dialog;
import com.ixlador.teldenia.R;

/**
 * Sends free-text feedback through Account. MSG_FEEDBACK_SUCCESS and MSG_FEEDBACK_FAIL report the
 * result.
 */
public class Activity_Feedback extends Activity_Base {

	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRootView(R.layout.activity_feedback);
		
		initView();
		initMenu();
		initHandler();
	}
	
	void initMenu () {
		ActionBarHelper helper = getActionBarHelper();
		helper.addActionBarMenuRight("提交", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only empty text is rejected locally; any other text, including text that is only
				// spaces, is sent unchanged.
				String content = ((EditText)findViewById(R.id.editText1)).getText().toString();
				if (content.length() == 0) {
					Dialog.create(getActivity())
					.message("请填写您的意见")
					.positiveButton()
					.show();
				} else {
					// The result arrives later on the handler, and the input box is not cleared
					// here.
					Account.getInstance().feedback(content);
				}
			}			
		});
	}
	
	void initHandler () {
		
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// Message codes other than these two are ignored.
				if (msg.what == Account.MSG_FEEDBACK_SUCCESS) {
					Dialog.create(getActivity())
					.message("提交成功，感谢您的支持")
					.positiveButton()
					.show();
				} else if (msg.what == Account.MSG_FEEDBACK_FAIL) {
					Dialog.create(getActivity())
					.message("提交失败，请重试")
					.positiveButton()
					.show();
				}
			}
			
		};
		
	}
	
	void initView () {
		setTitle("用户反馈");
	}

	@Override
	void refreshDisplay() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		Account.getInstance().bindHandler(null);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// onPause binds null again, so results reach this screen only while it is in the
		// foreground.
		Account.getInstance().bindHandler(handler);
	}

}
