/*
 * About screen with three rows: the first opens the introduction screen, the second runs a manual
 * update check through the Umeng update agent, and the third opens the agreement screen. Taps on
 * all three rows go to one shared click listener, which picks the action from the view id.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.teldenia.app.common.Global;
import com.teldenia.app.widget.Dialog;
import com.ixlador.teldenia.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class Activity_About extends Activity_Base{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because initView looks up the row views by id in
		// it.
		setRootView(R.layout.activity_about);
		initView();
	}

	@Override
	void refreshDisplay(){
	}

	void initView(){
		setTitle("关于我们");
		findViewById(R.id.listitem1).setOnClickListener(mOnClickListener);
		findViewById(R.id.listitem2).setOnClickListener(mOnClickListener);
		findViewById(R.id.listitem3).setOnClickListener(mOnClickListener);
		
	}
	


	View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.listitem1:{
				Intent intent = new Intent(getActivity(), Activity_Introduction.class);
				startActivity(intent);
			}break;
			case R.id.listitem2:{
				
			    // With auto popup off, the listener below decides what to show. With the
			    // Wi-Fi-only limit off, the check also runs on mobile data.
			    UmengUpdateAgent.setUpdateAutoPopup(false);
			    UmengUpdateAgent.setUpdateOnlyWifi(false);
			    // The listener is set again on each tap, before update() is called, so this
			    // check's result reaches it. Any status other than the three handled cases is
			    // dropped without feedback.
			    UmengUpdateAgent.setUpdateListener(new UmengUpdateListener(){
			    	@Override
			    	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
			    		switch (updateStatus) {
			    		case 0: // has update
			    			UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
			    			break;
			    		case 1: // has no update
			    			Dialog.create(getActivity()).positiveButton().message("已是最新版本").modal(false).show();break;
			    		case 3: // time out
			    			Toast.makeText(getActivity(), "请检查您的网络", Toast.LENGTH_SHORT).show();break;
			    		default:
			    			break;
			    		}
			    	}
			    });
			    // When there is no connection, only a toast appears and update() is never called,
			    // so the listener above gets no result for this tap.
			    if(Global.getInstance().checkNetworkConnection() == false){
			    	Toast.makeText(getActivity(), "请检查您的网络", Toast.LENGTH_SHORT).show();
			    }else{
			    	UmengUpdateAgent.update(getActivity());
			    }
			   
			}break;
			case R.id.listitem3:{
				Intent intent = new Intent(getActivity(), Activity_Agreement.class);
				startActivity(intent);
			}break;
			default:
				break;
			}
		}
	};

}
