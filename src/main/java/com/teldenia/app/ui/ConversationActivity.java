/*
 * Hosts the messaging kit's conversation layout inside the app's action bar helper, with a back
 * button and an "online customer service" title.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.teldenia.app.widget.ActionBarHelper;
import com.ixlador.teldenia.R;

public class ConversationActivity extends FragmentActivity {

	ActionBarHelper actionBarHelper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBarHelper = new ActionBarHelper(this) ;
		// The layout goes through `actionBarHelper` rather than `setContentView`, so the custom
		// action bar wraps the conversation view.
		actionBarHelper.setContentView(R.layout.rongyun_imkit_conversation) ;
	    //标题
		actionBarHelper.setBackButton() ;
		actionBarHelper.setActionBarTitle("在线客服") ;
	}
}
