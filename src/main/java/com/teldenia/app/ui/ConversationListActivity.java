/*
 * Shows the messaging kit's conversation list layout as-is, without the app's action bar.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixlador.teldenia.R;

public class ConversationListActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rongyun_imkit_conversationlist);
	}
	
}
