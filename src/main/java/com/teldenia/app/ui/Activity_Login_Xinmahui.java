/*
 * Reuses the whole login flow with its own layout, login type and preference key, so this screen
 * remembers its account separately from the normal login.
 */
package com.teldenia.app.ui;

import android.os.Bundle;

import com.teldenia.app.model.Account;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.PreferencesUtils;

public class Activity_Login_Xinmahui extends Activity_Login {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBarHelper().setBackButton(true);
		
		// Set after super.onCreate, which sets the normal type. It is read only on the login click.
		thisLoginType = Account.USER_TYPE_TELDENIA;
	}

	@Override
	int getRootViewResId() {
		return R.layout.activity_login_xinmahui;
	}

	@Override
	void doLogin() {
		Account.getInstance().login(accountEt.getText().toString(),
				passwordEt.getText().toString(), Account.USER_TYPE_TELDENIA);
	}
	
	@Override
	void saveAccount(String account) {
		if(account != null)
			PreferencesUtils.putString(getActivity(), "Activity_Login_Xinmahui_Account", account);
	}
	
	@Override
	String getAccount() {
		return PreferencesUtils.getString(getActivity(), "Activity_Login_Xinmahui_Account", "");
	}
}
