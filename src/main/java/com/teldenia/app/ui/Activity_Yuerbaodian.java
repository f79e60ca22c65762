/*
 * Lists six child-care articles. Each item opens `Activity_WebView` with the URL of a page bundled
 * in the app's assets and the article's title. Every item shares `mOnClickListener`, which picks
 * the page and title from the clicked view's id.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixlador.teldenia.R;

public class Activity_Yuerbaodian extends Activity_Base {

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String url = "", title = "";
			switch (v.getId()) {
			case R.id.listitem1:
				url = "file:///android_asset/yuer_html/yuer1.html";
				title = "新生儿及婴儿护理篇";
				break;
			case R.id.listitem2:
				url = "file:///android_asset/yuer_html/yuer2.html";
				title = "新生儿常见问题及疾病";
				break;
			case R.id.listitem3:
				url = "file:///android_asset/yuer_html/yuer3.html";
				title = "较大婴儿常见问题及疾病";
				break;
			case R.id.listitem4:
				url = "file:///android_asset/yuer_html/yuer4.html";
				title = "幼儿期常见问题及护理";
				break;
			case R.id.listitem5:
				url = "file:///android_asset/yuer_html/yuer5.html";
				title = "喂养表（辅食）";
				break;
			case R.id.listitem6:
				url = "file:///android_asset/yuer_html/yuer6.html";
				title = "常见问题";
				break;

			default:
				break;
			}
			Intent intent = new Intent(getActivity(), Activity_WebView.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			getActivity().startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRootView(R.layout.activity_yuerbaodian);

		initView();
	}

	void initView() {
		setTitle("育儿宝典");
		// Every item uses the same listener, so adding an item takes both a case in
		// `mOnClickListener` and a registration here.
		findViewById(R.id.listitem1).setOnClickListener(mOnClickListener);
		findViewById(R.id.listitem2).setOnClickListener(mOnClickListener);
		findViewById(R.id.listitem3).setOnClickListener(mOnClickListener);
		findViewById(R.id.listitem4).setOnClickListener(mOnClickListener);
		findViewById(R.id.listitem5).setOnClickListener(mOnClickListener);
		findViewById(R.id.listitem6).setOnClickListener(mOnClickListener);
	}

	@Override
	void refreshDisplay() {
	}

}
